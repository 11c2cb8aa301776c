package matthew.henry.commentary.bible.persiacoverin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.core.AppHelper;

public class RescheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Broadcasts with no action are ignored; any non-null action reschedules.
        if (intent.getAction() == null) return;

        AppHelper app = AppHelper.INSTANCE;
        app.init(AppGlobals.getInstance());
        // The default time is getDefaultTime(), an "H:MM" string such as "8:00";
        // frequency defaults to "day" and the alarm action is "1".
        app.setAlarm(1, prefs.getString("verTime", app.getDefaultTime()), context, prefs.getString("verFreq", "day"), "persiacoverin.IncorruMoment", 1, "verTime");
    }
}
