package matthew.henry.commentary.bible.persiacoverin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import matthew.henry.commentary.bible.BibleApp;
import matthew.henry.commentary.bible.core.AppHelper;

public class RescheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Broadcasts with no action are ignored; any non-null action reschedules.
        if (intent.getAction() == null) return;

        AppHelper app = AppHelper.INSTANCE;
        app.init(BibleApp.getInstance());
        // The default time is built as "hour:minute" from getDefaultTime, e.g. "8:0" for {8, 0};
        // frequency defaults to "day" and the alarm action is "1".
        app.scheduleAlarm(1, prefs.getString("verTime", app.getDefaultTime()[0] + ":" + app.getDefaultTime()[1]), context, prefs.getString("verFreq", "day"), "persiacoverin.IncorruMoment", 1, "verTime");
    }
}
