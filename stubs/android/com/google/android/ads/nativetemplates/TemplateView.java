// Stand-in for com.google.android.ads.nativetemplates.TemplateView (AdMob native templates): own code written from this app's calls.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Shows a native ad: its headline, centred.
 */
public class TemplateView extends FrameLayout {
    private TextView headlineView;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        if (headlineView == null) {
            headlineView = new TextView(getContext());
            headlineView.setGravity(Gravity.CENTER);
            addView(headlineView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        headlineView.setText(nativeAd.getHeadline());
    }
}
