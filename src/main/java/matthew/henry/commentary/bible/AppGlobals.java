package matthew.henry.commentary.bible;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import matthew.henry.commentary.bible.core.AppHelper;

// The application object and the process-wide state the screens share.
public class AppGlobals extends Application {
    public static String textMode;
    public static boolean adsInitialized, servicesInitialized, admobEnabled, facebookEnabled, adRequestDone;
    public static int errorCount, backPressCount, screenOpenCount, counter, activeScreen, position;
    public static Location location;
    private static AppGlobals instance;
    /**
     * permissionStep is held in memory only and is 0 again in a new process.
     */
    private int sessionCount, permissionStep;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance and getAppContext work for code run after this.
        instance = this;
        // Each process start is one session; the count is kept across starts.
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(this, "AppGlobals");
        // The first start stores 1.
        sessionCount = prefs.getInt("sessionCount", 0) + 1;
        prefs.edit().putInt("sessionCount", sessionCount).apply();
    }

    public static AppGlobals getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return instance == null ? null : instance.getApplicationContext();
    }

    public int getSessionCount() {
        return sessionCount;
    }

    // Title-string id of the permission slide last made visible, 0 = none.
    public int getPermissionStep() {
        return permissionStep;
    }

    public void setPermissionStep(int step) {
        permissionStep = step;
    }
}
