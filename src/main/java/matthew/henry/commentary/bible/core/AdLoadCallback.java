package matthew.henry.commentary.bible.core;

import android.content.Context;

import k3.k_2;

import matthew.henry.commentary.bible.BibleApp;

class AdLoadCallback extends t3.b_2 {
    final Context context;
    final String adUnitId;
    final AdManager dAds;
    AdLoadCallback(AdManager dAds, Context context, String adUnitId) {
        this.dAds = dAds;
        this.context = context;
        this.adUnitId = adUnitId;
    }

    // Interstitial loaded.
    @Override
    public void b(t3.a_2 interstitialAd) {
        // Marks the interstitial as ready; AdManager.showAd shows nothing until this flag is true.
        BibleApp.adRequestDone = true;
        dAds.interstitial = interstitialAd;

        // Attaching the full-screen callback lets a dismissal trigger the next load.
        interstitialAd.b(new FullScreenCallback(this));
    }

    // Loading failed; retried while fewer than three attempts were made.
    @Override
    public void a(k_2 loadAdError) {
        dAds.interstitial = null;
        BibleApp.adRequestDone = false;
        // errorCount is shared with show failures and never reset here, so three failures in total
        // stop all retries.
        if (++BibleApp.errorCount < 3) {
            dAds.loadAd(context, adUnitId);
        }
        dAds.tracker.trackEvent(context, "Admob", "Interstitial", "Failed: " + loadAdError.toString());
    }
}
