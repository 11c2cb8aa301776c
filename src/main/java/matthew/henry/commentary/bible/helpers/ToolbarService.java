package matthew.henry.commentary.bible.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import matthew.henry.commentary.bible.MainActivity;
import matthew.henry.commentary.bible.R;

/**
 * The quick toolbar: an ongoing notification whose buttons open the Home actions through
 * MainActivity.
 */
public class ToolbarService extends Service {

    private static final String CHANNEL = "toolbar";
    private static final int NOTIFICATION_ID = 3011;
    private static final String[] ACTIONS = {"Daily", "Random", "Favorites", "Notes", "Settings"};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.title_toolbar), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        for (int i = 0; i < ACTIONS.length; i++) {
            Intent open = new Intent(this, MainActivity.class).setAction(ACTIONS[i]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.addAction(R.drawable.ic_notification, ACTIONS[i],
                    PendingIntent.getActivity(this, i, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
