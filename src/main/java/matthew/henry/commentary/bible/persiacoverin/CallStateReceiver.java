package matthew.henry.commentary.bible.persiacoverin;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import matthew.henry.commentary.bible.core.AppHelper;

public class CallStateReceiver extends BroadcastReceiver {
    private final AppHelper app = AppHelper.INSTANCE;

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only in quiet mode is the call state looked at.
        boolean quiet = app.isQuietMode(context);
        if (quiet) {
            // The call state is read but not acted on.
            intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        }
    }

}
