/*
 * Re-initialises the shared AppHelper from the application instance on any broadcast that carries
 * an action; broadcasts with a null action are ignored.
 */
package matthew.henry.commentary.bible.persiacoverin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.core.AppHelper;

public class InitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null) return;

        AppHelper.INSTANCE.init(AppGlobals.getInstance());
    }
}
