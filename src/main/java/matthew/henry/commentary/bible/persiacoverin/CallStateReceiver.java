/*
 * Listens for phone-state broadcasts and, only when the helper reports quiet mode, opens
 * VerseShareActivity on the idle state after first recording the call origin with setFromCall. The
 * new-task flag is required because the activity is started from a receiver context rather than an
 * activity.
 */
package matthew.henry.commentary.bible.persiacoverin;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

public class CallStateReceiver extends BroadcastReceiver {
    private final AppHelper app = AppHelper.INSTANCE;

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean quiet = app.isQuietMode(context);
        if (quiet) {
            // When the call has ended, the share screen shows a verse in call mode.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                app.setFromCall(context, true);
                context.startActivity(new Intent(context, VerseShareActivity.class).putExtra("from", "call").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

}
