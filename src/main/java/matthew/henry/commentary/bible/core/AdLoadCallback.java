/*
 * Handles the result of an interstitial load started by AdManager.loadAd. Success stores the ad on
 * the manager, sets the request-done flag and attaches a FullScreenCallback that reuses this
 * object's context and unit id. Failure clears the ad and retries through loadAd.
 */
package matthew.henry.commentary.bible.core;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import matthew.henry.commentary.bible.AppGlobals;

class AdLoadCallback extends InterstitialAdLoadCallback {
    final Context context;
    final String adUnitId;
    final AdManager adManager;
    AdLoadCallback(AdManager adManager, Context context, String adUnitId) {
        this.adManager = adManager;
        this.context = context;
        this.adUnitId = adUnitId;
    }

    // Interstitial loaded.
    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        AppGlobals.adRequestDone = true;
        adManager.interstitial = interstitialAd;

        interstitialAd.setFullScreenContentCallback(new FullScreenCallback(this));
    }

    // Loading failed; retried while fewer than three attempts were made.
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        adManager.interstitial = null;
        AppGlobals.adRequestDone = false;
        // The pre-increment counts this failure first: from 0, failures one and two reload, and
        // the third reaches 3 and stops. FullScreenCallback raises the same counter.
        if (++AppGlobals.errorCount < 3) {
            adManager.loadAd(context, adUnitId);
        }
        adManager.tracker.logEvent(context, "Admob", "Interstitial", "Failed: " + loadAdError.toString());
    }
}
