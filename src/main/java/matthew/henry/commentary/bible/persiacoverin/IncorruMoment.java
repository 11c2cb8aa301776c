/*
 * Handles broadcasts by action string: "1" builds and posts the daily-verse notification, "2"
 * re-initialises the helper, and null or empty actions are ignored. For "1" it opens the Bible
 * database and reads one verse record. It saves that record as a pipe-separated dailyVerse
 * preference and posts a notification whose tap opens VerseShareActivity with the verse in extras.
 * Icon, layout and expanded view depend on the platform release, and the database is closed
 * whether or not a verse was found.
 */
package matthew.henry.commentary.bible.persiacoverin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;

import database.BibleDatabase;
import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.MainActivity;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

public class IncorruMoment extends BroadcastReceiver {
    /**
     * Assigned only in the Lollipop-and-later branch; both later uses of it are guarded to
     * releases where that branch ran.
     */
    private RemoteViews bigView;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();

        if (action ==null || action.equals("")) return;
        AppHelper app = AppHelper.INSTANCE;
        // Makes sure the helper is ready before its preference, image and bitmap methods are used
        // below.
        if (!app.isInitialized(ctx)) app.init(AppGlobals.getInstance());

        if (action.equals("1")) {
            int imgId;
            BibleDatabase db = BibleDatabase.getInstance(ctx);
            db.open();
            // [0] verse number, [1] book id, [2] chapter, [3] book name, [4] verse text
            ArrayList<String> bookD = db.getVerseInfo();
            String channel = ctx.getResources().getString(R.string.notification_channel_id);

            // An empty list means no verse came back: nothing is saved or posted, but the database
            // is still closed below.
            if (bookD.size() > 0) {
                String verse = bookD.get(4), bookName = bookD.get(3);
                int verNo = Integer.parseInt(bookD.get(0)), chapterNo = Integer.parseInt(bookD.get(2)),
                        bid = Integer.parseInt(bookD.get(1)), maxChapter = db.getChapterCount(bid);
                // For book Genesis, chapter 1 and verse 1 this gives Genesis 1:1 followed by the
                // quoted verse; it is used as the collapsed content text.
                String txtMsg = bookName + " " + chapterNo + ":" + verNo + " " + "\"" + verse + "\"";
                imgId = app.getImageBackground(ctx);

                // Field order is book id, book code, chapter, verse, image id, chapter count, book
                // name and verse text, with the verse text last. The preference file is named
                // after this class.
                app.getPreferences(ctx, getClass().getSimpleName()).edit()
                        .putString("dailyVerse", bid +"|"+ db.getBookCode(bid) +"|"+ chapterNo+"|"+ verNo +"|"+ imgId + "|"+ maxChapter +"|"+ bookName +"|"+ verse).apply();

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                int icon, layout;
                Intent shareIntent = new Intent(ctx, VerseShareActivity.class);
                shareIntent.putExtra("ChapQuant", maxChapter);
                shareIntent.putExtra("v_text", verse);
                shareIntent.putExtra("b_name", bookName);
                shareIntent.putExtra("v_number", verNo);
                shareIntent.putExtra("c_number", chapterNo);
                shareIntent.putExtra("b_id", bid);
                shareIntent.putExtra("imgBg", imgId);
                shareIntent.putExtra("from", "daily");
                // A unique action per call makes each share intent differ under
                // Intent.filterEquals. Because of that, an earlier notification's pending intent
                // is not matched and reused with its old extras.
                shareIntent.setAction(Long.toString(System.currentTimeMillis()));

                Intent mainIntent = new Intent(ctx, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mainIntent.putExtra("Daily", 1);

                // The request code is the millisecond clock truncated to int, and FLAG_ONE_SHOT
                // lets this pending intent fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), shareIntent, PendingIntent.FLAG_ONE_SHOT);
                PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), mainIntent, PendingIntent.FLAG_ONE_SHOT);

                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    icon = R.drawable.ic_launcher;
                    layout = R.layout.notification_verse_legacy;
                } else {
                    icon = R.drawable.ic_notification;
                    layout = R.layout.notification_verse;
                    bigView = new RemoteViews(ctx.getPackageName(), R.layout.notification_verse_big);
                    bigView.setTextViewText(R.id.verse_text, "\"" + verse + "\"");
                    bigView.setTextViewText(R.id.verse_reference, bookName + " " + chapterNo + ":" + verNo);

                    Bitmap bitmap = app.loadBitmap(ctx, imgId);
                    bitmap = app.prepareBitmap(bitmap);
                    bigView.setImageViewBitmap(R.id.verse_image, bitmap);
                }
                RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), layout);
                // The collapsed text ends in (+), while the expanded view shows the quoted verse
                // alone.
                remoteViews.setTextViewText(R.id.verse_text, "\"" + verse + "\" " + "(+)");
                remoteViews.setTextViewText(R.id.verse_reference, bookName + " " + chapterNo + ":" + verNo);
                Bitmap bitmap = app.loadBitmap(ctx, imgId);
                bitmap = app.prepareBitmap(bitmap);
                remoteViews.setImageViewBitmap(R.id.verse_image, bitmap);
                Notification.Builder builder = new Notification.Builder(ctx)
                        .setSmallIcon(icon)
                        .setContentTitle(ctx.getResources().getString(R.string.daily_verse_title))
                        .setContentText(txtMsg)
                        .setAutoCancel(true)
                        .setContent(remoteViews)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSound(soundUri);

                // setCustomBigContentView exists only from Nougat on, so older releases assign the
                // expanded view on the built notification instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setCustomBigContentView(bigView);
                }
                builder.setContentIntent(pendingIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // The channel name is the package name, and re-creating an existing channel id
                    // on each broadcast only updates it.
                    NotificationChannel mChannel = new NotificationChannel(channel, ctx.getPackageName(), NotificationManager.IMPORTANCE_HIGH);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(mChannel);
                    }

                    builder.setChannelId(channel);
                }

                Notification notification = builder.build();
                // Covers releases from Lollipop and before Nougat, where bigView has been built and
                // the builder has no expanded-view setter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.bigContentView = bigView;
                }
                if (notificationManager != null) {
                    // The fixed id makes each new daily verse replace the previous notification
                    // rather than stack beside it.
                    notificationManager.notify(3010, notification);
                }
            }
            // Reached for both empty and non-empty results; the tag passed is the context's simple
            // class name.
            db.close(ctx.getClass().getSimpleName());

        } else if (action.equals("2")) {
            // Action "2" re-initialises even when isInitialized was already true above.
            app.init(AppGlobals.getInstance());
        }
    }
}
