// Stand-in for the Google Mobile Ads SDK, which is not served here: no native ad is ever loaded, so
// nothing makes one; the members are those the app reads.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract void destroy();
}
