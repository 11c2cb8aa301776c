package matthew.henry.commentary.bible.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

// Event and screen log; writes to the system log, so it is safe to call at any time.
public enum Analytics {
    /**
     * The single enum constant makes this one instance for the whole process.
     */
    INSTANCE;
    private static final String TAG = "Analytics";

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public void logScreen(Activity activity, String name) {
        // A null activity only drops the class suffix from the line.
        Log.i(TAG, "Screen " + name + (activity == null ? "" : " (" + activity.getClass().getSimpleName() + ")"));
    }
}
