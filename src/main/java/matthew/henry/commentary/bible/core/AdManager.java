package matthew.henry.commentary.bible.core;

import android.content.Context;
import android.location.Location;

import k3.e_2;

import matthew.henry.commentary.bible.BibleApp;

public enum AdManager {
    INSTANCE;
    final Analytics tracker = Analytics.INSTANCE;
    private boolean adShown;
    private final AppHelper utils = AppHelper.INSTANCE;
    public t3.a_2 interstitial;

    public void loadAd(Context context, String adUnitId) {
        e_2.a_2 builder = new e_2.a_2();
        Location location = BibleApp.location;
        if (location != null) {
            builder.d(location);
        }
        t3.a_2.a(context, adUnitId, builder.c(), new AdLoadCallback(this, context, adUnitId));
    }

    public synchronized boolean showAd(Context context, e.b_2 listener) {

        // When the helper says to skip, no ad is shown and the earlier value of adShown is
        // returned unchanged.
        if (utils.shouldSkipAd(context)) {
            utils.onAdSkipped(context, "");
        } else if (interstitial != null && BibleApp.adRequestDone) {
            // adShown is set before display and never cleared here, so once true every later call
            // returns true.
            adShown = true;
            interstitial.d(listener);
        }
        return adShown;
    }

}
