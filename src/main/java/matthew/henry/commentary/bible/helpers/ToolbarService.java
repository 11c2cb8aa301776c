/*
 * Runs as a foreground service that keeps an ongoing, low-priority notification on screen. The
 * notification uses a custom five-button view. onStartCommand creates the channel where needed and
 * gives each button a PendingIntent that opens MainActivity with that button's action string. It
 * then promotes the service with startForeground. onDestroy takes the notification down again, and
 * binding is not offered.
 */
package matthew.henry.commentary.bible.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import matthew.henry.commentary.bible.MainActivity;
import matthew.henry.commentary.bible.R;

/**
 * The quick toolbar: an ongoing notification whose buttons open the Home actions through
 * MainActivity.
 */
public class ToolbarService extends Service {

    /**
     * Channel id used both to create the channel and to build the notification, so the two must
     * match or the notification has no channel on Android 8.0 and later.
     */
    private static final String CHANNEL = "toolbar";
    /**
     * Id of the foreground notification, so each restart replaces the same notification rather
     * than adding one.
     */
    private static final int NOTIFICATION_ID = 3011;
    /**
     * ACTIONS and BUTTONS are parallel: index i pairs an action string with the layout view it is
     * wired to, so both must keep the same length and order.
     */
    private static final String[] ACTIONS = {"Daily", "Random", "Favorites", "Notes", "Settings"};
    private static final int[] BUTTONS = {R.id.toolbar_daily, R.id.toolbar_random, R.id.toolbar_favorites, R.id.toolbar_notes, R.id.toolbar_settings};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8.0, and creating one with an existing id
        // does not add a second; older versions rely on setPriority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.title_toolbar), NotificationManager.IMPORTANCE_LOW));
        }
        // A custom view, since a notification shows at most three action buttons.
        RemoteViews buttons = new RemoteViews(getPackageName(), R.layout.toolbar_notification);
        for (int i = 0; i < ACTIONS.length; i++) {
            // The action string is what MainActivity receives to tell the buttons apart, and a new
            // task is needed because the start comes from outside any activity.
            Intent open = new Intent(this, MainActivity.class).setAction(ACTIONS[i]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code i gives each button its own PendingIntent; FLAG_IMMUTABLE is required
            // on recent Android versions, and FLAG_UPDATE_CURRENT refreshes an existing one on
            // restart.
            buttons.setOnClickPendingIntent(BUTTONS[i],
                    PendingIntent.getActivity(this, i, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setCustomContentView(buttons)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW).build());
        // START_STICKY lets the system recreate the service after killing it, passing a null
        // intent, which is harmless since the intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the notification, so the toolbar disappears with the service.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; a null binder refuses any bind request.
        return null;
    }
}
