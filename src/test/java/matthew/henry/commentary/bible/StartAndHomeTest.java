/*
 * Checks the launch path and the home screen. MainActivity decides which screen to start.
 * HomeActivity counts runs, schedules a daily alarm, shows a tip or promo dialog, switches book
 * lists by tab and swipe, forwards toolbar shortcuts and shows an exit dialog on back. No screen
 * is really launched: each step reads the next intent from Robolectric's started-activity queue
 * and, where the flow goes on, builds that screen from it. Steps share state through the
 * BiblePreferences file that prefs() reads and seeds.
 */
package matthew.henry.commentary.bible;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import matthew.henry.commentary.bible.activities.ChaptersActivity;
import matthew.henry.commentary.bible.activities.FavoritesActivity;
import matthew.henry.commentary.bible.activities.IntroActivity;
import matthew.henry.commentary.bible.activities.NotesActivity;
import matthew.henry.commentary.bible.common.SettingsActivity;
import matthew.henry.commentary.bible.helpers.ToolbarService;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    /**
     * Builds and resumes a home screen; a null ref leaves the Ref extra out entirely.
     */
    private static ActivityController<HomeActivity> home(String ref) {
        Intent i = new Intent(app(), HomeActivity.class);
        if (ref != null) i.putExtra("Ref", ref);
        return Robolectric.buildActivity(HomeActivity.class, i).setup();
    }

    /**
     * Runs MainActivity with the given intent, which may be null, and asserts the first screen it
     * starts. It returns that intent so the next screen can be built from it.
     */
    private static Intent start(Class<?> screen, Intent i) {
        Robolectric.buildActivity(MainActivity.class, i).setup();
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void mainOpensIntroOnFirstRunAndHomeAfter() {
        // On first run there is no introCompleted, so main starts the intro with Perm_State false
        // and stores a book total of 66.
        Intent intro = start(IntroActivity.class, null);
        assertFalse(intro.getBooleanExtra("Perm_State", true));
        assertEquals(66, prefs().getInt("bookTotal", 0));
        // neverPermissions alone also sends main to home; after the clear, introCompleted does
        // too, adding Ref "Splash".
        prefs().edit().putBoolean("neverPermissions", true).apply();
        start(HomeActivity.class, null);
        prefs().edit().clear().putBoolean("introCompleted", true).apply();
        assertEquals("Splash", start(HomeActivity.class, null).getStringExtra("Ref"));
    }

    @Test
    public void homeCountsRunsSchedulesAlarmOnceAndShowsTipAndPromo() {
        AlarmManager am = app().getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(am);
        // A home with Ref Splash counts a run; the null-ref home below leaves numRun at 1.
        home("Splash");
        assertEquals(1, prefs().getInt("numRun", 0));
        // The alarm's pending intent targets the IncorruMoment component and repeats once a day;
        // this run shows no dialog.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("persiacoverin.IncorruMoment"));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // The alarm is cancelled here and nothing is scheduled at the end, so the later home
        // screens did not schedule it again.
        am.cancel(alarm.operation);
        home(null);
        assertEquals(1, prefs().getInt("numRun", 0));
        // Arriving from the intro shows a tip; the next Splash run shows the rating promo, which
        // is the second dialog in all.
        home("IntroActivity");
        assertTrue(latestDialogTexts().contains("Tip"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        home("Splash");
        assertTrue(latestDialogTexts().contains("Enjoying the app?"));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void homeTabsAndSwipesSwitchBookListsAndReturnToLastBook() {
        HomeActivity h = home(null).get();
        // Books load in the background, so each list size is awaited rather than read at once.
        GridView g = h.findViewById(R.id.lflocksSuffe);
        waitFor(() -> g.getCount() == 66);
        assertEquals("Genesis", texts(g).get(0));
        // The tab click shows 39 books. Leftward swipes then go from 39 to 27 to 66, and a
        // rightward swipe from 66 returns to 27, which is stored as lastTab.
        h.findViewById(R.id.wtalkeReste).performClick();
        waitFor(() -> g.getCount() == 39);
        swipe(g, -200);
        waitFor(() -> g.getCount() == 27);
        swipe(g, -200);
        waitFor(() -> g.getCount() == 66);
        swipe(g, 200);
        waitFor(() -> g.getCount() == 27 && g.getChildCount() > 0);
        assertEquals("kgropeMpdx", prefs().getString("lastTab", ""));
        // Romans is book 45; tapping it starts the chapters screen with that id and name.
        tap(g, "Romans");
        Intent book = nextStarted();
        assertEquals(ChaptersActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(45, book.getIntExtra("Book", 0));
        assertEquals("Romans", book.getStringExtra("BookName"));
        // A fresh home reopens the 27-book list and, after 500 ms, has Romans selected; column 1
        // of the cursor holds the book name.
        GridView again = home(null).get().findViewById(R.id.lflocksSuffe);
        waitFor(() -> again.getCount() == 27);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("Romans", ((Cursor) again.getSelectedItem()).getString(1));
    }

    @Test
    public void toolbarButtonsOpenTheirScreensOnceThroughMainAndHome() {
        prefs().edit().putBoolean("introCompleted", true).putString("dailyVerse", "1|Gen|3|2|4|50|Genesis|Text").apply();
        // The foreground notification's remote views hold the toolbar buttons; applying them into
        // a frame gives real views to click.
        Notification n = shadowOf(Robolectric.buildService(ToolbarService.class).create().startCommand(0, 1).get()).getLastForegroundNotification();
        int[] buttons = {R.id.toolbar_daily, R.id.toolbar_random, R.id.toolbar_favorites, R.id.toolbar_notes, R.id.toolbar_settings};
        Class<?>[] screens = {VerseShareActivity.class, VerseShareActivity.class, FavoritesActivity.class, NotesActivity.class, SettingsActivity.class};
        ActivityController<HomeActivity> h = null;
        for (int i = 0; i < screens.length; i++) {
            n.contentView.apply(app(), new FrameLayout(app())).findViewById(buttons[i]).performClick();
            // Each click starts main, main must forward to home, and home then opens the chosen
            // screen; only the daily button passes b_name Genesis.
            Intent toHome = start(HomeActivity.class, nextStarted());
            h = Robolectric.buildActivity(HomeActivity.class, toHome).setup();
            Intent opened = nextStarted();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(i == 0 ? "Genesis" : null, opened.getStringExtra("b_name"));
        }
        // Pausing and resuming home, or a plain ACTION_MAIN launch, must not open the forwarded
        // screen a second time.
        h.pause().resume();
        assertNull(nextStarted());
        Robolectric.buildActivity(HomeActivity.class, start(HomeActivity.class, new Intent(Intent.ACTION_MAIN))).setup();
        assertNull(nextStarted());
    }

    @Test
    public void backShowsExitDialogThatStaysOpensMoreAppsOrLeaves() {
        HomeActivity h = home(null).get();
        // No closes the dialog and keeps home open. More opens a web page and finishes home. Yes
        // finishes home and leaves exits reading -1.
        Dialog d = back(h);
        d.findViewById(R.id.no).performClick();
        assertFalse(d.isShowing());
        back(h).findViewById(R.id.more).performClick();
        assertEquals("https://example.com/apps", nextStarted().getDataString());
        assertTrue(h.isFinishing());
        h = home(null).get();
        back(h).findViewById(R.id.yes).performClick();
        assertTrue(h.isFinishing());
        assertEquals(-1, prefs().getInt("exits", -1));
    }

    @Test
    public void exitAdCountsDownFromTheSecondSessionWhenOnline() {
        // With exits stored as 2, the application's onCreate is run again before home opens.
        prefs().edit().putInt("exits", 2).apply();
        ((AppGlobals) app()).onCreate();
        // Online, Yes lowers exits from 2 to 1; the offline pass, with no active network, still
        // reads 1 afterwards.
        for (boolean online : new boolean[]{true, false}) {
            if (!online) shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            HomeActivity h = home(null).get();
            back(h).findViewById(R.id.yes).performClick();
            assertEquals(1, prefs().getInt("exits", -1));
            assertTrue(h.isFinishing());
        }
    }

    private static Dialog back(HomeActivity h) {
        h.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Searches only the grid's laid-out children. The adapter position is the first visible
     * position plus the child index: child 2 with first visible 10 is position 12. The test fails
     * when the text is not on screen.
     */
    static void tap(GridView g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (texts(v).contains(text)) {
                int pos = g.getFirstVisiblePosition() + i;
                g.performItemClick(v, pos, g.getItemIdAtPosition(pos));
                return;
            }
        }
        fail("no " + text);
    }

    /**
     * Sends down, move and up events 10 ms apart along y 100; with dx -200 the touch goes from x
     * 150 through 50 to -50, a leftward swipe.
     */
    private static void swipe(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150 + dx / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150 + dx, 100, 0));
    }
}
