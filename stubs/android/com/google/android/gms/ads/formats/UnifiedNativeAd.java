// Stand-in for com.google.android.gms.ads.formats.UnifiedNativeAd (AdMob): own code written from this app's calls.
package com.google.android.gms.ads.formats;

/**
 * A native ad as a headline. After destroy() it has none.
 */
public class UnifiedNativeAd {
    private String headline;

    public UnifiedNativeAd(String headline) {
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }

    public void destroy() {
        headline = null;
    }

    public interface OnUnifiedNativeAdLoadedListener {

        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
