/*
 * Robolectric tests of the daily-verse chain. RescheduleReceiver schedules a repeating alarm from
 * the verTime and verFreq preferences. IncorruMoment handles the fired intent by storing a
 * pipe-separated record under "dailyVerse" and posting notification 3010, and tapping that
 * notification opens the share screen. Further tests check that broadcasts without a command
 * change nothing, and that InitReceiver or IncorruMoment with action "2" lets Home stay open after
 * the running flag was cleared.
 */
package matthew.henry.commentary.bible;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import database.BibleDatabase;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.persiacoverin.IncorruMoment;
import matthew.henry.commentary.bible.persiacoverin.InitReceiver;
import matthew.henry.commentary.bible.persiacoverin.RescheduleReceiver;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyVerseTest {
    @Before
    public void freshDatabase() throws Exception {
        TestSupport.freshDatabase();
    }

    @Test
    public void rescheduledAlarmPostsDailyVerseWhoseTapOpensShareScreen() throws Exception {
        // "7:30" and "week" should yield an alarm at 07:30 local time, repeating every 7 *
        // INTERVAL_DAY.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("verTime", "7:30").putString("verFreq", "week").commit();
        new RescheduleReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The alarm's PendingIntent carries the intent for IncorruMoment, which is then delivered
        // directly as the alarm would deliver it.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(IncorruMoment.class.getName(), fired.getComponent().getClassName());

        new IncorruMoment().onReceive(app(), fired);
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3010);
        // split takes a regex, so the pipe is escaped; the record has 8 fields.
        String[] rec = prefs().getString("dailyVerse", "").split("\\|");
        assertEquals(8, rec.length);
        // The citation joins field 6 (book name), field 2 (chapter) and field 3 (verse), for
        // example "Genesis 3:2", and field 7 holds the fixture's verse text.
        String citation = rec[6] + " " + rec[2] + ":" + rec[3];
        assertEquals("Sample verse " + rec[3] + " of " + rec[6] + " " + rec[2] + ".", rec[7]);
        assertEquals(citation + " \"" + rec[7] + "\"", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Verse of the day", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Field 1 must be the book code that the database gives for the book id in field 0.
        assertEquals(BibleDatabase.getInstance(app()).getBookCode(Integer.parseInt(rec[0])), rec[1]);

        // Sending the content intent records the started activity, which nextStarted then returns.
        n.contentIntent.send();
        Intent tap = nextStarted();
        assertEquals(VerseShareActivity.class.getName(), tap.getComponent().getClassName());
        VerseShareActivity share = Robolectric.buildActivity(VerseShareActivity.class, tap).setup().get();
        idle();
        assertEquals(citation, ((TextView) share.findViewById(R.id.ikindrBlamele)).getText().toString());
        assertEquals("\"" + rec[7] + "\"", ((TextView) share.findViewById(R.id.emotheriBehol)).getText().toString());
    }

    @Test
    public void broadcastsWithoutCommandDoNothing() {
        // An intent with no action, one with an empty action, and a bare intent to
        // RescheduleReceiver must post nothing, store nothing and schedule nothing.
        new IncorruMoment().onReceive(app(), new Intent());
        new IncorruMoment().onReceive(app(), new Intent(""));
        new RescheduleReceiver().onReceive(app(), new Intent());
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertFalse(prefs().contains("dailyVerse"));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void reinitialisingLetsHomeStayOpenAfterAnExit() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Three cases run in turn: InitReceiver on package replaced, IncorruMoment with action
        // "2", and no call at all. Each clears the running flag first, and after a restart Home
        // finishes only in the case with no call.
        for (Runnable reinit : new Runnable[]{
                () -> new InitReceiver().onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)),
                () -> new IncorruMoment().onReceive(app(), new Intent("2")), null}) {
            AppHelper.INSTANCE.setRunning(app(), false);
            if (reinit != null) reinit.run();
            home.pause().stop().restart().resume();
            assertEquals(reinit == null, home.get().isFinishing());
        }
        // Restores the running flag so later tests start with Home allowed to stay open.
        AppHelper.INSTANCE.setRunning(app(), true);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }
}
