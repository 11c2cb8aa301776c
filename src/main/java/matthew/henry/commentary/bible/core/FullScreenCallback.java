package matthew.henry.commentary.bible.core;

import k3.j_2;

import matthew.henry.commentary.bible.BibleApp;

class FullScreenCallback extends j_2 {
    final AdLoadCallback loadCallback;
    FullScreenCallback(AdLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    // Ad dismissed: load the next one.
    @Override
    public void b() {
        // The shown interstitial cannot be reused, so it is dropped before another is requested.
        loadCallback.dAds.interstitial = null;
        loadCallback.dAds.tracker.trackEvent(loadCallback.context, "Admob", "Interstitial", "Closed");
        loadCallback.dAds.loadAd(loadCallback.context, loadCallback.adUnitId);
    }

    // Ad failed to show.
    @Override
    public void c(k3.a_2 adError) {
        loadCallback.dAds.interstitial = null;
        BibleApp.adRequestDone = false;
        // Uses the same errorCount as load failures, so show and load failures together share the
        // limit of three.
        if (++BibleApp.errorCount < 3) {
            loadCallback.dAds.loadAd(loadCallback.context, loadCallback.adUnitId);
        }
        loadCallback.dAds.tracker.trackEvent(loadCallback.context, "Admob", "Interstitial", "Failed: " + adError.toString());
    }

    // Ad shown.
    @Override
    public void e() {

    }
}
