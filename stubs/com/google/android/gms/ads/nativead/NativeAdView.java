// Stand-in for the Google Mobile Ads SDK, which is not served here: the frame a native ad is shown in,
// holding the views the app fills.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    /**
     * Only stored; Mobile Ads also binds the views.
     */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }
}
