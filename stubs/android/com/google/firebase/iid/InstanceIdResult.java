// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase instance id): own code written from this app's calls.
package com.google.firebase.iid;

/**
 * The push token of this install.
 */
public interface InstanceIdResult {

    String getToken();
}
