// Stand-in for the Audience Network SDK, which is not served here: initialisation has nothing to reach.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "Initialised; no ad server is reachable, so every load fails");
    }
}
