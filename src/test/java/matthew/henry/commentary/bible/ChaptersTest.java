/*
 * Robolectric tests of the chapter grid for Genesis (book 1, 50 chapters) and of the Home screen.
 * They cover marking the last-read chapter and opening the reader, and the tip dialog and
 * daily-verse shortcut chosen by run count. Also covered are night-mode switching from both menus
 * and the targets of the shared options menu. genesis returns the controller so a test can drive
 * the lifecycle, and chapters or home return only the built activity.
 */
package matthew.henry.commentary.bible;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Set;

import matthew.henry.commentary.bible.activities.ChaptersActivity;
import matthew.henry.commentary.bible.activities.FavoritesActivity;
import matthew.henry.commentary.bible.activities.MarkedActivity;
import matthew.henry.commentary.bible.activities.NotesActivity;
import matthew.henry.commentary.bible.activities.RemoveAdsActivity;
import matthew.henry.commentary.bible.activities.VersesActivity;
import matthew.henry.commentary.bible.common.SettingsActivity;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChaptersTest {

    private static ActivityController<ChaptersActivity> genesis() {
        Intent i = new Intent(app(), ChaptersActivity.class).putExtra("Book", 1).putExtra("BookName", "Genesis");
        return Robolectric.buildActivity(ChaptersActivity.class, i).setup();
    }

    private static ChaptersActivity chapters() {
        return genesis().get();
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void gridMarksTheLastReadChapterATapOpensTheReaderAndTheMarkFollowsOnReturn() {
        // Stores chapter 3 as last read under the key "lastGenesis", which the grid reads when it
        // opens.
        prefs().edit().putString("lastGenesis", "3").apply();
        ActivityController<ChaptersActivity> c = genesis();
        assertTrue(texts(c.get().getSupportActionBar().getCustomView()).contains("Genesis"));
        // Checks that 3 is highlighted and 4 is not, then taps the cell showing 8.
        StartAndHomeTest.tap(marked(c.get(), "3", "4"), "8");
        Intent reader = nextStarted();
        assertEquals(VersesActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("Book", 0));
        assertEquals(8, reader.getIntExtra("Chap", 0));
        // ChapQuant 50 is the chapter count of Genesis, handed on to the reader.
        assertEquals(50, reader.getIntExtra("ChapQuant", 0));
        assertEquals("Genesis", reader.getStringExtra("BookName"));
        // Returning to the stopped grid makes it finish and start a fresh copy, in which the mark
        // has moved to 8 while 7 stays unmarked.
        c.pause().stop().restart();
        assertTrue(c.get().isFinishing());
        marked(Robolectric.buildActivity(ChaptersActivity.class, nextStarted()).setup().get(), "8", "7");
        // Without extras there is no title, and the screen still opens.
        Robolectric.buildActivity(ChaptersActivity.class).setup();
    }

    /**
     * Waits for all 50 items and at least one laid-out cell, then checks the colours; the checked
     * position is the chapter minus 1, so chapter "3" is item 2.
     */
    private static GridView marked(ChaptersActivity c, String last, String other) {
        GridView g = c.findViewById(R.id.chapter_grid);
        waitFor(() -> g.getCount() == 50 && g.getChildCount() > 0);
        assertEquals(Color.WHITE, cell(g, last).getCurrentTextColor());
        assertNotEquals(Color.WHITE, cell(g, other).getCurrentTextColor());
        assertTrue(g.isItemChecked(Integer.parseInt(last) - 1));
        return g;
    }

    private static TextView cell(GridView g, String text) {
        // Searches only the laid-out children, so a chapter whose cell is off screen fails with
        // AssertionError.
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView t = g.getChildAt(i).findViewById(R.id.chapter_number);
            if (t.getText().toString().equals(text)) return t;
        }
        throw new AssertionError("no cell " + text);
    }

    @Test
    public void tipOnEvenRunsAndDailyShortcutOnceOnOddRunsThatOpensTheDailyVerse() {
        // An even run count (2) shows the tip dialog.
        prefs().edit().putInt("numRun", 2).apply();
        chapters();
        assertTrue(latestDialogTexts().contains("Long-press a verse to mark it with a color, add a note or share it."));
        // On an odd run (3), with the intro done and a daily-verse record stored, one shortcut is
        // pinned and the dialog count stays at 1, so no second tip appears.
        prefs().edit().putInt("numRun", 3).putBoolean("introCompleted", true).putString("dailyVerse", "1|Gen|3|2|4|50|Genesis|Text").apply();
        chapters();
        ShortcutManager sm = app().getSystemService(ShortcutManager.class);
        assertEquals(1, sm.getPinnedShortcuts().size());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Intent tap = sm.getPinnedShortcuts().get(0).getIntent();
        sm.disableShortcuts(Arrays.asList("daily"));
        prefs().edit().putInt("numRun", 5).apply();
        chapters();
        // The shortcut's intent goes through MainActivity to Home, which opens the share screen
        // with chapter 3 from the record and from="daily".
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        Robolectric.buildActivity(HomeActivity.class, nextStarted()).setup();
        Intent daily = nextStarted();
        assertEquals(VerseShareActivity.class.getName(), daily.getComponent().getClassName());
        assertEquals(3, daily.getIntExtra("c_number", 0));
        assertEquals("daily", daily.getStringExtra("from"));
    }

    @Test
    public void nightModeSwitchesFromHomeAndChaptersMenus() {
        // AppCompat would also relaunch the screens that earlier tests left open
        ReflectionHelpers.<Set<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
        // The night toggle starts on Home; the chapters screen opened afterwards must already be
        // in night mode.
        ActivityController<HomeActivity> h = Robolectric.buildActivity(HomeActivity.class).setup();
        toggleNight(h, true);
        h.pause().stop();
        ActivityController<ChaptersActivity> c = genesis();
        assertNight(c.get(), true);
        toggleNight(c, false);
    }

    private static void toggleNight(ActivityController<? extends AppCompatActivity> a, boolean night) {
        // Waits until the grid of either screen has items, so the menu exists before it is used.
        waitFor(() -> ((GridView) a.get().findViewById(a.get() instanceof HomeActivity ? R.id.lflocksSuffe : R.id.chapter_grid)).getCount() > 0);
        actionBarMenu(a.get()).performIdentifierAction(R.id.menu_night, 0);
        idle();
        // modType stores 2 for night and 1 for day.
        assertEquals(night ? 2 : 1, prefs().getInt("modType", 0));
        assertNight(a.get(), night);
    }

    private static void assertNight(AppCompatActivity a, boolean night) {
        // Masking uiMode keeps only the night bits of the configuration.
        assertEquals(night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO,
                a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // The menu item's title names the mode it switches to, not the current one.
        assertEquals(night ? "Day mode" : "Night mode", actionBarMenu(a).findItem(R.id.menu_night).getTitle().toString());
    }

    @Test
    public void menusOfHomeAndChaptersOpenTheirTargets() {
        // Both screens must offer the same menu with the same targets.
        for (AppCompatActivity a : new AppCompatActivity[]{home(), chapters()}) {
            String pkg = a.getPackageName();
            assertEquals("market://details?id=" + pkg, menu(a, R.id.menu_rateus).getDataString());
            assertEquals("https://example.com/apps", menu(a, R.id.menu_more).getDataString());
            assertEquals("https://example.com/store", menu(a, R.id.menu_store).getDataString());
            assertEquals("https://example.com/videos", menu(a, R.id.menu_video).getDataString());
            // Feedback and share are chooser intents; the wrapped intent is read from
            // EXTRA_INTENT.
            Intent mail = menu(a, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("message/rfc822", mail.getType());
            Intent share = menu(a, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + pkg));
            // ids and screens are parallel: each menu id must open the activity at the same index.
            int[] ids = {R.id.menu_fav, R.id.menu_notes, R.id.menu_high, R.id.menu_settings, R.id.menu_ads};
            Class<?>[] screens = {FavoritesActivity.class, NotesActivity.class, MarkedActivity.class, SettingsActivity.class, RemoveAdsActivity.class};
            for (int i = 0; i < ids.length; i++) {
                assertEquals(screens[i].getName(), menu(a, ids[i]).getComponent().getClassName());
            }
        }
        ChaptersActivity c = chapters();
        // The up button finishes the chapters screen.
        shadowOf(c).clickMenuItem(android.R.id.home);
        assertTrue(c.isFinishing());
    }

    private static Intent menu(AppCompatActivity a, int id) {
        // Asserts the item is visible, runs it, and returns the intent it started.
        assertTrue(actionBarMenu(a).findItem(id).isVisible());
        actionBarMenu(a).performIdentifierAction(id, 0);
        return nextStarted();
    }
}
