/*
 * Robolectric tests of the VersesActivity chapter reader. open stores a book total of 66, builds
 * the screen from the Book, Chap, ChapQuant and BookName extras, and waits for its first cursor;
 * reload then runs an action and waits until the list's adapter holds a different cursor with
 * laid-out rows. The tests check which texts the rows show and how the toggles change them and the
 * stored preferences, chapter navigation across book borders, the chapter picker, search within
 * the chapter, read-aloud through the text-to-speech shadow, the text size dialog and the
 * back-press exit dialog. shown collects the visible, non-empty TextView texts in depth-first
 * order, so the asserts also fix their order.
 */
package matthew.henry.commentary.bible;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import database.BibleDatabase;
import matthew.henry.commentary.bible.activities.VersesActivity;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Expected texts from the seeded test data: the commentary on Genesis 1:1 and the
     * cross-references shown under verse 2.
     */
    private static final String COMMENT = "Sample commentary. A short remark on verse 1 of chapter 1, written for this project.";
    private static final String REFS = "Compare verse 1 of this chapter.";
    /**
     * Kept so tests can drive the lifecycle and fetch the instance the controller holds after the
     * screen is rebuilt.
     */
    private ActivityController<VersesActivity> controller;

    @Before
    public void fresh() throws Exception {
        TestSupport.freshDatabase();
        // The back-press counter is static, so it must be reset or counts from earlier tests would
        // carry over.
        AppGlobals.backPressCount = 0;
    }

    private VersesActivity open(int book, int chap, int count, String name) {
        // The total of 66 books is what lets the next button on Revelation stop instead of moving
        // on.
        prefs().edit().putInt("bookTotal", 66).apply();
        Intent i = new Intent(app(), VersesActivity.class).putExtra("Book", book).putExtra("Chap", chap)
                .putExtra("ChapQuant", count).putExtra("BookName", name);
        // The controller is stored as a side effect, so it always refers to the screen opened
        // last.
        VersesActivity a = (controller = Robolectric.buildActivity(VersesActivity.class, i).setup()).get();
        // With no action, before stays null, so any loaded cursor that has laid-out rows ends the
        // wait.
        reload(a, null);
        return a;
    }

    /** Runs the action, then waits until the list shows a freshly loaded cursor. */
    private void reload(VersesActivity a, Runnable action) {
        ListView list = a.findViewById(android.R.id.list);
        // The cursor is compared by identity; the adapter is looked up again on each poll because
        // a toggle can install a new adapter.
        Object before = action == null ? null : ((CursorAdapter) list.getAdapter()).getCursor();
        if (action != null) action.run();
        waitFor(() -> {
            Object now = ((CursorAdapter) list.getAdapter()).getCursor();
            return now != null && now != before && list.getChildCount() > 0;
        });
    }

    private static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        collectShown(v, out);
        return out;
    }

    private static void collectShown(View v, List<String> out) {
        // isShown drops views that are hidden themselves or have a hidden parent, so texts
        // switched off by toggles don't count.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectShown(((ViewGroup) v).getChildAt(i), out);
    }

    private static int rows(VersesActivity a) {
        // Counts adapter entries, not laid-out children, so it works for short lists during
        // search.
        return ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    private static void tap(VersesActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void readerShowsCommentaryNotesLabelsAndNumbers_andTheirToggles() {
        VersesActivity a = open(1, 1, 50, "Genesis");
        View list = a.findViewById(android.R.id.list);
        // Verse 1 shows its number, its text, the commentary and the label "Opening"; verse 2
        // shows REFS; verse 3 shows only its number and text.
        assertEquals(Arrays.asList("1", "Sample verse 1 of Genesis 1.", COMMENT, "Opening", "2", "Sample verse 2 of Genesis 1.",
                REFS, "3", "Sample verse 3 of Genesis 1."), shown(list));
        assertEquals("Genesis 1", ((TextView) a.findViewById(R.id.eoverflStrong)).getText().toString());

        reload(a, () -> tap(a, R.id.comments));
        assertFalse(shown(list).contains(COMMENT));
        // The toggle is stored as showComments, and the menu item's title switches to the action
        // that would undo it.
        assertFalse(prefs().getBoolean("showComments", true));
        assertEquals("Show commentary", actionBarMenu(a).findItem(R.id.comen).getTitle().toString());

        reload(a, () -> tap(a, R.id.numbers));
        // Hiding numbers drops the "2" label; a second tap brings it back.
        assertFalse(shown(list).contains("2"));
        reload(a, () -> tap(a, R.id.numbers));
        assertTrue(shown(list).contains("2"));

        // Without any note of the user the notes toggle is refused with a message.
        reload(a, () -> tap(a, R.id.notes));
        // With no user note the refs stay visible and the screen shows the refusal text.
        assertTrue(shown(list).contains(REFS));
        assertTrue(texts(a.getWindow().getDecorView()).contains("You have not written any notes yet."));
        // After one note exists, the same tap hides REFS and stores showNotes as false.
        BibleDatabase.getInstance(a).saveNote("5", "A note");
        reload(a, () -> tap(a, R.id.notes));
        assertFalse(shown(list).contains(REFS));
        assertFalse(prefs().getBoolean("showNotes", true));
    }

    private void assertOpens(VersesActivity a, int button, int book, int chap, int count, String name) {
        tap(a, button);
        Intent next = nextStarted();
        assertEquals(VersesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList(book, chap, count, name), Arrays.asList(next.getIntExtra("Book", 0),
                next.getIntExtra("Chap", 0), next.getIntExtra("ChapQuant", 0), next.getStringExtra("BookName")));
        // The chapter opened is stored as a string under "last" plus the book name, for example
        // lastGenesis = "2".
        assertEquals(String.valueOf(chap), prefs().getString("last" + name, null));
    }

    @Test
    public void previousAndNextChapter_crossBooksForwardAndBack_andStopAtTheEnds() {
        assertOpens(open(1, 1, 50, "Genesis"), R.id.next, 1, 2, 50, "Genesis");
        // Going past the last chapter: Genesis 50 moves to Exodus 1 and passes Exodus's count of
        // 40; going back from Exodus 1 lands on Genesis 50.
        assertOpens(open(1, 50, 50, "Genesis"), R.id.next, 2, 1, 40, "Exodus");
        assertOpens(open(2, 1, 40, "Exodus"), R.id.prev, 1, 50, 50, "Genesis");
        assertOpens(open(2, 3, 40, "Exodus"), R.id.prev, 2, 2, 40, "Exodus");
        // Neither end moves: back from Genesis 1 and next from Revelation 22 start nothing, so no
        // intent is queued after both taps.
        tap(open(1, 1, 50, "Genesis"), R.id.prev);
        tap(open(66, 22, 22, "Revelation"), R.id.next);
        assertNull(nextStarted());

        // A swipe to the left on the verses turns to the next chapter.
        ListView list = open(40, 3, 28, "Matthew").findViewById(android.R.id.list);
        // A leftward swipe over 40 ms from x 300 to x 20, just below the top of child 2, turns
        // Matthew 3 into chapter 4.
        long t = SystemClock.uptimeMillis();
        int y = list.getChildAt(2).getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, y, 0));
        idle();
        assertEquals(4, nextStarted().getIntExtra("Chap", 0));
    }

    @Test
    public void chapterPicker_opensTheChosenChapter() {
        VersesActivity a = open(2, 1, 40, "Exodus");
        // Tapping the title opens a picker listing the book name and one entry per chapter, 40
        // here from ChapQuant.
        tap(a, R.id.eoverflStrong);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(latestDialogTexts().contains("Exodus"));
        assertEquals(40, d.getListView().getAdapter().getCount());
        // Positions count from zero, so position 4 opens chapter 5 and stores lastExodus = "5".
        d.getListView().performItemClick(null, 4, 4);
        idle();
        assertFalse(d.isShowing());
        Intent next = nextStarted();
        assertEquals(Arrays.asList(2, 5, 40), Arrays.asList(next.getIntExtra("Book", 0), next.getIntExtra("Chap", 0), next.getIntExtra("ChapQuant", 0)));
        assertEquals("5", prefs().getString("lastExodus", null));
    }

    private void search(VersesActivity a, SearchView view, String query, int expectedRows) {
        // The query is set without submitting it, so the filter must react to the text change
        // alone.
        view.setQuery(query, false);
        waitFor(() -> rows(a) == expectedRows);
    }

    @Test
    public void searchInTheChapter_oneCharacterKeepsAllVerses_twoCharactersFilter() {
        VersesActivity a = open(1, 1, 50, "Genesis");
        // Searching must still work after the view was toggled (the list gets a new adapter).
        reload(a, () -> tap(a, R.id.comments));
        MenuItem item = actionBarMenu(a).findItem(R.id.sexcepObserv);
        reload(a, item::expandActionView);
        SearchView view = (SearchView) item.getActionView();
        View notice = a.findViewById(android.R.id.empty);
        // " 3" is two characters long with its leading space, so it filters down to verse 3; "2"
        // is one character and keeps all 3 verses.
        search(a, view, " 3", 1);
        // While searching, the content area shows a "Search results" heading in place of the
        // chapter title.
        assertEquals(Arrays.asList("Search results", "3", "Sample verse 3 of Genesis 1."), shown(a.findViewById(R.id.contenido)));
        search(a, view, "2", 3);
        search(a, view, "zz", 0);
        // When no verse matches, the android.R.id.empty view becomes visible.
        assertEquals(View.VISIBLE, notice.getVisibility());
        // An empty query brings the whole chapter back.
        search(a, view, "", 3);
    }

    @Test
    public void searchResultsSurviveLeavingAndComingBack() {
        VersesActivity a = open(1, 1, 50, "Genesis");
        MenuItem item = actionBarMenu(a).findItem(R.id.sexcepObserv);
        reload(a, item::expandActionView);
        search(a, (SearchView) item.getActionView(), " 3", 1);
        // A full stop and restart must not reload the whole chapter over the filtered result.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(1, rows(a));
        assertTrue(shown(a.findViewById(android.R.id.list)).contains("Sample verse 3 of Genesis 1."));
    }

    @Test
    public void readAloud_chapterAfterTheEngineIsReady_messageOnEngineError() {
        VersesActivity a = open(1, 1, 50, "Genesis");
        tap(a, R.id.sound);
        // Failing to start the engine only shows a toast; the next tap makes a new engine
        // instance.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("Text-to-speech is not available right now.", ShadowToast.getTextOfLatestToast());
        tap(a, R.id.sound);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Nothing is spoken before the engine reports success.
        assertTrue(tts.getSpokenTextList().isEmpty());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The test reports the utterances done, as the engine does, to the listener the screen registered.
        UtteranceProgressListener engine = tts.getUtteranceProgressListener();
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null);
        idle();
        List<String> chapter = Arrays.asList("Genesis 1", "Opening", "Sample verse 1 of Genesis 1.",
                "Sample verse 2 of Genesis 1.", "Sample verse 3 of Genesis 1.");
        // The heading "Genesis 1", the label and the three verses are spoken, and the commentary
        // is not.
        assertEquals(chapter, tts.getSpokenTextList());
        assertEquals("en", tts.getCurrentLanguage().getLanguage());
        // Nine completions, one per spoken or silent utterance id, mark the whole chapter as done,
        // so the next tap starts again from the heading.
        for (String id : Arrays.asList("Header", "Silence", "Silence", "Chapter", "Silence", "Chapter", "Silence", "Chapter", "Silence")) {
            engine.onDone(id);
        }
        tap(a, R.id.sound);
        // The first reading filled entries 0 to 4, so the second reading is at entries 5 to 9.
        assertEquals(chapter, tts.getSpokenTextList().subList(5, tts.getSpokenTextList().size()));
        // Stopped after verse 1: the next Listen goes on at verse 2.
        for (String id : Arrays.asList("Header", "Silence", "Silence", "Chapter", "Silence")) {
            engine.onDone(id);
        }
        tap(a, R.id.sound);
        // Entries 0 to 9 came from the two full readings, so entries from 10 on must be verses 2
        // and 3 only.
        assertEquals(chapter.subList(3, 5), tts.getSpokenTextList().subList(10, tts.getSpokenTextList().size()));
    }

    @Test
    public void textSizeDialog_storesTheSizeAndTheReaderAppliesIt() {
        // In these cases the scale is 1 plus a tenth of the stored size: 4 gives 1.4 and 2 gives
        // 1.2.
        prefs().edit().putInt("fontSize", 4).apply();
        VersesActivity a = open(1, 1, 50, "Genesis");
        assertEquals(1.4f, a.getResources().getConfiguration().fontScale, 0.001f);
        tap(a, R.id.text);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog opens with the stored size already checked.
        assertEquals(4, d.getListView().getCheckedItemPosition());
        d.getListView().performItemClick(null, 2, 2);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, prefs().getInt("fontSize", 0));
        assertEquals(1.2f, a.getResources().getConfiguration().fontScale, 0.001f);
        // The screen is rebuilt at once and shows the chapter again.
        VersesActivity b = controller.get();
        assertNotSame(a, b);
        // Waits until the rebuilt screen has laid out the three verse rows.
        waitFor(() -> ((ListView) b.findViewById(android.R.id.list)).getChildCount() == 3);
    }

    @Test
    public void tenthBack_opensTheExitDialog() {
        VersesActivity a = open(1, 1, 50, "Genesis");
        // The counter counts presses across screens: nine presses on a only finish it, and the
        // first press on b is the tenth, which opens the dialog.
        for (int k = 0; k < 9; k++) a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        VersesActivity b = open(1, 1, 50, "Genesis");
        b.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(latestDialogTexts().containsAll(Arrays.asList("Do you want to leave?", "Exit", "More apps")));
        d.findViewById(R.id.no).performClick();
        // Answering no resets the counter to 0 and still finishes the screen.
        assertEquals(0, AppGlobals.backPressCount);
        assertFalse(d.isShowing());
        assertTrue(b.isFinishing());
        // Set to 9 so that the next press is the tenth; answering yes also finishes the screen and
        // resets the counter.
        AppGlobals.backPressCount = 9;
        VersesActivity c = open(1, 1, 50, "Genesis");
        c.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(c.isFinishing());
        assertEquals(0, AppGlobals.backPressCount);
    }
}
