// Stand-in for com.google.android.gms.ads.AdRequest (AdMob): own code written from this app's calls.
package com.google.android.gms.ads;

/**
 * A request for one ad, with no targeting.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
