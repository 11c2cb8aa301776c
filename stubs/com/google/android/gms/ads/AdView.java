// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad server is reachable, so every
// load reports a network error on the main thread and the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // The listener is read when the failure is delivered, so one set right after loadAd still hears it.
    public void loadAd(AdRequest request) {
        // Mobile Ads throws if size or unit id is unset; this never checks.
        main.post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error: no ad server is reachable"));
            }
        });
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
    }

    // No ad is ever shown, so there is nothing to pause or resume.
    public void pause() {
    }

    public void resume() {
    }
}
