package matthew.henry.commentary.bible.core;

import android.content.Context;
import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import matthew.henry.commentary.bible.AppGlobals;

public enum AdManager {
    INSTANCE;
    final Analytics tracker = Analytics.INSTANCE;
    private boolean adShown;
    private final AppHelper utils = AppHelper.INSTANCE;
    public InterstitialAd interstitial;

    public void loadAd(Context context, String adUnitId) {
        AdRequest.Builder builder = new AdRequest.Builder();
        Location location = AppGlobals.location;
        if (location != null) {
            builder.setLocation(location);
        }
        InterstitialAd.load(context, adUnitId, builder.build(), new AdLoadCallback(this, context, adUnitId));
    }

    public synchronized boolean showAd(Context context, AppCompatActivity activity) {

        // When the helper says to skip, or no interstitial is loaded, no ad is shown and false is
        // returned.
        adShown = false;
        if (utils.shouldSkipAd(context)) {
            utils.onAdSkipped(context, "");
        } else if (interstitial != null && AppGlobals.adRequestDone) {
            // adShown is set before display, so it reports this call only.
            adShown = true;
            interstitial.show(activity);
        }
        return adShown;
    }

}
