// Stand-in for com.google.android.gms.ads.MobileAds (AdMob): own code written from this app's calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Set-up of the ads SDK. There is no ad service here: initializing only notes the app id in the log.
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "ads for " + applicationCode + " in " + context.getPackageName());
    }
}
