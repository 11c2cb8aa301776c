/*
 * Robolectric tests of the favourites, notes and highlights list screens. Each test reads and
 * changes the BibleDatabase singleton, builds a list activity, and checks the rows, the texts on
 * screen, the intents started and the stored data. The helpers share one flow: rows waits for a
 * given row count, see lets loaders finish and the main looper run until a text appears, and
 * contextItem opens a row's verse menu dialog and clicks an entry by its title. In every list,
 * position 0 is one extra entry, so the first verse row is child 1 and n verses give n + 1
 * entries.
 */
package matthew.henry.commentary.bible;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import database.BibleDatabase;
import matthew.henry.commentary.bible.activities.FavoritesActivity;
import matthew.henry.commentary.bible.activities.MarkedActivity;
import matthew.henry.commentary.bible.activities.NotesActivity;
import matthew.henry.commentary.bible.activities.VersesActivity;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Re-fetched before each test, after the reset, so every test starts from the data that
     * TestSupport.freshDatabase leaves.
     */
    private BibleDatabase db;

    @Before
    public void freshDatabase() throws Exception {
        TestSupport.freshDatabase();
        db = BibleDatabase.getInstance(app());
    }

    @Test
    public void favouritesShowOpenAndActFromMenuAndSheet() {
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // The screen is built before any favourite exists, so the rows that appear next show that
        // the open list follows later database changes.
        see(a, "You have no favorite verses yet.");
        // Favourite ids are strings: the asserts below expect "6" to be Genesis 2:3 and "151" to
        // be a verse in Exodus.
        db.toggleFavorite("6");
        db.toggleFavorite("151");
        // Two favourites mean three list entries, because the extra entry sits at position 0.
        ListView list = rows(a, 2);
        see(a, "Sample verse 3 of Genesis 2.");
        see(a, "Exodus");
        // Child 1 is the first verse row, Genesis 2:3, so its intent must carry book 1, chapter 2
        // and verse 3.
        list.getChildAt(1).performClick();
        Intent open = nextStarted();
        assertEquals(VersesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Genesis", open.getStringExtra("BookName"));
        assertEquals(1, open.getIntExtra("Book", 0));
        assertEquals(2, open.getIntExtra("Chap", 0));
        assertEquals(3, open.getIntExtra("Ver", 0));

        // Child 2 is the Exodus row, and removing it leaves one row and clears favourite "151" in
        // the database.
        contextItem(list.getChildAt(2), "Remove from favorites");
        see(a, "Removed from favorites.");
        rows(a, 1);
        assertFalse(db.isFavorite("151"));

        // After the removal, child 1 is still the Genesis row.
        contextItem(list.getChildAt(1), "Highlight");
        ShadowDialog.getLatestDialog().findViewById(R.id.yellow).performClick();
        see(a, "Verse highlighted.");
        // Polled, because the new background only shows once the list has reloaded; the value is
        // the colour this test expects after the yellow choice.
        waitFor(() -> ((ColorDrawable) list.getChildAt(1).getBackground()).getColor() == 0xFFFFF59D);

        // Sharing passes the verse text and its chapter and verse numbers to VerseShareActivity,
        // and not the row's position.
        contextItem(list.getChildAt(1), "Share as image");
        Intent share = nextStarted();
        assertEquals(VerseShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Sample verse 3 of Genesis 2.", share.getStringExtra("v_text"));
        assertEquals(2, share.getIntExtra("c_number", 0));
        assertEquals(3, share.getIntExtra("v_number", 0));
    }

    @Test
    public void notesShowAndReportSaveAndDelete() {
        // The note exists before the screen is built, so it must show on the first load.
        db.saveNote("2", "First thought");
        ActivityController<NotesActivity> c = Robolectric.buildActivity(NotesActivity.class).setup();
        NotesActivity a = c.get();
        ListView list = rows(a, 1);
        see(a, "First thought");
        see(a, "Notes");

        // A blank text is refused: the note_empty toast appears, the editor stays open and the
        // stored note keeps its old text.
        contextItem(list.getChildAt(1), "Edit note");
        androidx.appcompat.app.AlertDialog editor = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(editor.getWindow().getDecorView(), EditText.class);
        assertEquals("First thought", input.getText().toString());
        input.setText("  ");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.note_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isShowing());
        assertEquals("First thought", db.getUserNote("2"));
        input.setText("Second thought");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The editor ends by starting NotesActivity again; the test hands that intent to the open
        // screen so it can report "Note saved."
        c.newIntent(toNotes());
        see(a, "Note saved.");
        see(a, "Second thought");

        contextItem(list.getChildAt(1), "Edit note");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        c.newIntent(toNotes());
        see(a, "Note deleted.");
        rows(a, 0);
        assertNull(db.getUserNote("2"));
    }

    @Test
    public void markedListShowsMarkedVersesUnderItsTitle() {
        MarkedActivity a = Robolectric.buildActivity(MarkedActivity.class).setup().get();
        see(a, "You have not highlighted any verses yet.");
        // Verse id "4" with mark 2 is expected to show as Genesis 2:1 on the background colour
        // checked below.
        db.setMark("4", 2);
        ListView list = rows(a, 1);
        see(a, "Highlights");
        see(a, "Sample verse 1 of Genesis 2.");
        assertEquals(0xFFBBDEFB, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        // The screen must carry the Highlights title, and "Favorites" must not appear anywhere in
        // its views.
        assertFalse(texts(a.getWindow().getDecorView()).contains("Favorites"));
    }

    @Test
    public void favouritesAndNotesKeepTheirRowsWhenRecreated() {
        db.toggleFavorite("6");
        db.saveNote("2", "First thought");
        ActivityController<FavoritesActivity> f = Robolectric.buildActivity(FavoritesActivity.class).setup();
        rows(f.get(), 1);
        // After the activity is recreated, the new instance must load the same single row.
        f.recreate();
        rows(f.get(), 1);
        see(f.get(), "Sample verse 3 of Genesis 2.");
        ActivityController<NotesActivity> n = Robolectric.buildActivity(NotesActivity.class).setup();
        rows(n.get(), 1);
        n.recreate();
        rows(n.get(), 1);
        see(n.get(), "First thought");
    }

    @Test
    public void aRowReusedForAVerseWithoutReferencesOffersNoCopyOfThem() {
        // Verse id "2" has cross-references, so its row shows REFS; it is then swapped for id "3",
        // which lands in the same child view.
        db.toggleFavorite("2");
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = rows(a, 1);
        see(a, "Compare verse 1 of this chapter.");
        db.toggleFavorite("2");
        db.toggleFavorite("3");
        see(a, "Sample verse 3 of Genesis 1.");
        list.getChildAt(1).findViewById(R.id.verse_menu).performClick();
        idle();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // A menu item left over from the earlier verse in that reused view must not appear.
        for (int i = 0; i < items.getCount(); i++) assertNotEquals("Copy note", String.valueOf(items.getItem(i)));
    }

    /** The note editor hands the result back to the notes screen. */
    private static Intent toNotes() {
        // Fails unless the next started intent targets NotesActivity.
        Intent back = nextStarted();
        assertEquals(NotesActivity.class.getName(), back.getComponent().getClassName());
        return back;
    }

    private static ListView rows(Activity a, int n) {
        ListView list = a.findViewById(R.id.sremnantNothing);
        // Both the adapter count and the laid-out children must reach n + 1, so getChildAt calls
        // made later find real views.
        waitFor(() -> list.getCount() == n + 1 && list.getChildCount() == n + 1);
        return list;
    }

    /** Taps the row's menu icon and picks the context menu item with this title. */
    private static void contextItem(View row, String title) {
        // Fails the test if no entry in the dialog list has exactly this title.
        row.findViewById(R.id.verse_menu).performClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItem(i)).equals(title)) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** Waits for the lists to load, then lets time pass until the text is on the screen. */
    private static void see(FragmentActivity a, String text) {
        // Stops polling only once no loaders are running, then allows up to 5000 ms, moving the
        // main looper on 20 ms at a time; on timeout the failure lists every text it found.
        waitFor(() -> !LoaderManager.getInstance(a).hasRunningLoaders());
        long end = System.currentTimeMillis() + 5000;
        while (!texts(a.getWindow().getDecorView()).contains(text)) {
            if (System.currentTimeMillis() > end) fail(text + " not in " + texts(a.getWindow().getDecorView()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Depth-first search: returns the first view of the type in child order, or null when none
     * exists.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
