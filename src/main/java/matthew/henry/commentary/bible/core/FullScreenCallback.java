/*
 * Reacts to display events of one loaded interstitial, reaching the AdManager, context and unit id
 * through the AdLoadCallback that attached it. Dismissal clears the stored ad and always loads a
 * replacement. A show failure also clears the done flag, so AdManager.showAd returns false until a
 * new load succeeds. That path reloads only under the three-attempt counter that load failures
 * also use.
 */
package matthew.henry.commentary.bible.core;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import matthew.henry.commentary.bible.AppGlobals;

class FullScreenCallback extends FullScreenContentCallback {
    final AdLoadCallback loadCallback;
    FullScreenCallback(AdLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    // Ad dismissed: load the next one.
    @Override
    public void onAdDismissedFullScreenContent() {
        loadCallback.adManager.interstitial = null;
        loadCallback.adManager.tracker.logEvent(loadCallback.context, "Admob", "Interstitial", "Closed");
        loadCallback.adManager.loadAd(loadCallback.context, loadCallback.adUnitId);
    }

    // Ad failed to show.
    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        loadCallback.adManager.interstitial = null;
        AppGlobals.adRequestDone = false;
        if (++AppGlobals.errorCount < 3) {
            loadCallback.adManager.loadAd(loadCallback.context, loadCallback.adUnitId);
        }
        loadCallback.adManager.tracker.logEvent(loadCallback.context, "Admob", "Interstitial", "Failed: " + adError.toString());
    }

    // Ad shown.
    @Override
    public void onAdShowedFullScreenContent() {

    }
}
