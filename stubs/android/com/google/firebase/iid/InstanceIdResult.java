// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase instance id): own code written from this app's calls.
package com.google.firebase.iid;

/**
 * The instance id of this install and its push token.
 */
public interface InstanceIdResult {

    String getId();

    String getToken();
}
