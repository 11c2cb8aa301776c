/*
 * Exercises the verse list of Genesis 1 through each row's context menu, the bottom sheet that an
 * unmarked row opens, and the action-bar menu: favourites, highlights, notes, copying, sharing,
 * share-as-image and reading aloud. Each test acts through the UI, then checks the database, the
 * clipboard, in-window messages, toasts or the next started intent. Changing data reloads the
 * list, so reload waits for a new cursor before rows are read. choose stores the menu titles in
 * titles for the checks that follow.
 */
package matthew.henry.commentary.bible;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import database.BibleDatabase;
import matthew.henry.commentary.bible.activities.FavoritesActivity;
import matthew.henry.commentary.bible.activities.NotesActivity;
import matthew.henry.commentary.bible.activities.VersesActivity;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerseActionsTest {
    private static final String VERSE1 = "Sample verse 1 of Genesis 1.";
    /**
     * Kept so that a note's result intent can be delivered back through newIntent.
     */
    private ActivityController<VersesActivity> controller;
    private VersesActivity a;
    private BibleDatabase db;
    /**
     * Context menu titles recorded by the latest choose call.
     */
    private List<String> titles;

    @Before
    public void openGenesis1() throws Exception {
        TestSupport.freshDatabase();
        db = BibleDatabase.getInstance(app());
        // Opens Genesis 1 with a chapter count of 50; the tests treat row 0 as verse id "1" and
        // row 1 as verse id "2".
        Intent i = new Intent(app(), VersesActivity.class).putExtra("Book", 1).putExtra("Chap", 1)
                .putExtra("ChapQuant", 50).putExtra("BookName", "Genesis");
        a = (controller = Robolectric.buildActivity(VersesActivity.class, i).setup()).get();
        reload(null);
    }

    private ListView list() {
        return a.findViewById(android.R.id.list);
    }

    /** Runs the action, then waits until the list shows a freshly loaded cursor and animations end. */
    private void reload(Runnable action) {
        // The cursor before the action is the baseline; with no action it is null, so any loaded
        // cursor ends the wait.
        Object before = action == null ? null : ((CursorAdapter) list().getAdapter()).getCursor();
        if (action != null) action.run();
        waitFor(() -> {
            Object now = ((CursorAdapter) list().getAdapter()).getCursor();
            return now != null && now != before && list().getChildCount() > 0;
        });
        // The extra 500 ms lets row animations finish before colours or texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the row's menu icon and then the context menu item (none for 0); keeps the titles shown. */
    private void choose(int row, int itemId) {
        list().getChildAt(row).findViewById(R.id.verse_menu).performClick();
        idle();
        // The context menu shows as a platform AlertDialog whose list items are MenuItems; the
        // titles are recorded before any click.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        titles = new ArrayList<>();
        int at = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            titles.add(item.getTitle().toString());
            if (item.getItemId() == itemId) at = i;
        }
        // With itemId 0 nothing is clicked, so only the titles are checked.
        if (itemId != 0) menu.performItemClick(null, at, at);
        idle();
    }

    private void tapRow(int row) {
        // Goes through the list's item click with the row's adapter id, the same path as a user
        // tap.
        list().performItemClick(list().getChildAt(row), row, list().getItemIdAtPosition(row));
    }

    /** Taps an unmarked row, which opens the bottom sheet, then one of its buttons. */
    private void sheet(int row, int buttonId) {
        // Both the tap and the button press are wrapped in reload, so each must be followed by a
        // newly loaded cursor.
        reload(() -> tapRow(row));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        reload(() -> ShadowDialog.getLatestDialog().findViewById(buttonId).performClick());
    }

    private int background(int row) {
        // Rows show highlights as a ColorDrawable background.
        return ((ColorDrawable) list().getChildAt(row).getBackground()).getColor();
    }

    private String clip() {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private boolean message(String text) {
        // Status messages are looked for as text in the activity's own view tree, unlike the toast
        // checked in the note test.
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void favouriteTogglesFromTheContextMenu_andTheMenuOpensFavourites() {
        // The first choice adds verse 1 to favourites; the second, now titled Remove from
        // favorites, removes it.
        choose(0, R.id.fav);
        assertTrue(db.isFavorite("1"));
        assertTrue(message("Added to favorites."));
        choose(0, R.id.fav);
        assertTrue(titles.contains("Remove from favorites"));
        assertFalse(db.isFavorite("1"));
        assertTrue(message("Removed from favorites."));
        actionBarMenu(a).performIdentifierAction(R.id.favorites, 0);
        assertEquals(FavoritesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void highlightInTenColours_tappingAMarkedVerseClearsIt() {
        // ids and colors pair by index: the k-th sheet button must paint row 1 with the k-th ARGB
        // colour, so yellow at index 5 gives 0xFFFFF59D.
        int[] ids = {R.id.gray, R.id.blue, R.id.pink, R.id.skyblue, R.id.marineblue, R.id.yellow, R.id.orange,
                R.id.violet, R.id.green, R.id.brown};
        int[] colors = {0xFFE0E0E0, 0xFFBBDEFB, 0xFFF8BBD0, 0xFFB3E5FC, 0xFF9FA8DA, 0xFFFFF59D, 0xFFFFCC80,
                0xFFD1C4E9, 0xFFC8E6C9, 0xFFD7CCC8};
        int plain = a.getResources().getColor(R.color.qterrifyPersons);
        for (int k = 0; k < ids.length; k++) {
            sheet(1, ids[k]);
            assertEquals(colors[k], background(1));
            // Tapping a marked row clears its highlight instead of opening the sheet, restoring
            // the plain colour qterrifyPersons.
            reload(() -> tapRow(1));
            assertEquals(plain, background(1));
        }
        assertTrue(message("Highlight removed."));

        // The context menu acts on its own row, whatever other row is marked.
        sheet(2, R.id.yellow);
        // Highlight in the context menu opens the same bottom sheet for row 0, while row 2 keeps
        // its yellow.
        choose(0, R.id.mark);
        assertTrue(titles.contains("Highlight"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        reload(() -> ShadowDialog.getLatestDialog().findViewById(R.id.green).performClick());
        assertEquals(Arrays.asList(0xFFC8E6C9, plain, 0xFFFFF59D), Arrays.asList(background(0), background(1), background(2)));
        // Once row 0 is marked, the item reads Remove highlight and clears only that row.
        reload(() -> choose(0, R.id.mark));
        assertTrue(titles.contains("Remove highlight"));
        assertEquals(plain, background(0));
        assertEquals(0xFFFFF59D, background(2));
    }

    private EditText noteInput() {
        // Breadth-first search over the dialog's view tree: children are appended while the list
        // is walked, and the first EditText found is returned.
        List<View> all = new ArrayList<>(Arrays.asList(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof EditText) return (EditText) v;
            if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) all.add(((ViewGroup) v).getChildAt(c));
        }
        throw new AssertionError("no note editor");
    }

    @Test
    public void noteEditor_refusesAnEmptyNote_savesAndDeletes_andTheMenuOpensNotes() {
        choose(0, R.id.note);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Whitespace only counts as empty: a toast refuses it, the dialog stays open and no note
        // is stored.
        noteInput().setText("   ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Write a note before saving.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertNull(db.getUserNote("1"));

        noteInput().setText("Keep this");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals("Keep this", db.getUserNote("1"));
        // Saving starts an intent back to this screen with From, Book and Chap all 1; delivering
        // it through newIntent reloads the list and shows the saved message.
        Intent back = nextStarted();
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(back.getIntExtra("From", 0), back.getIntExtra("Book", 0), back.getIntExtra("Chap", 0)));
        reload(() -> controller.newIntent(back));
        assertTrue(message("Note saved."));

        choose(0, R.id.note);
        assertEquals("Keep this", noteInput().getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(db.getUserNote("1"));
        reload(() -> controller.newIntent(nextStarted()));
        assertTrue(message("Note deleted."));

        actionBarMenu(a).performIdentifierAction(R.id.notes, 0);
        assertEquals(NotesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void copyShareMessagingLinkPostAndImage_fromTheContextMenu() {
        String cited = "\"" + VERSE1 + "\" Genesis 1:1";
        choose(0, R.id.copy);
        assertEquals(cited + "\nCommentary Reader", clip());
        assertTrue(message("Copied to clipboard."));
        choose(0, R.id.copycom);
        // Copy commentary puts only the commentary text on the clipboard, with no citation.
        assertEquals("Sample commentary. A short remark on verse 1 of chapter 1, written for this project.", clip());
        // Verse 2 has no commentary but a note text: the menu adapts.
        choose(1, 7777);
        assertTrue(titles.containsAll(Arrays.asList("Edit note", "Copy note")));
        assertFalse(titles.contains("Copy commentary") || titles.contains("Share via messenger"));
        assertEquals("Compare verse 1 of this chapter.", clip());

        // The plain share carries the same text as the copy, through a chooser.
        choose(0, R.id.share);
        assertEquals(cited + "\nCommentary Reader", sharedText(nextStarted()));
        // Installing the messenger package enables the direct option, which targets it and puts
        // the citation between asterisks above the verse.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.whatsapp";
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = "com.whatsapp";
        shadowOf(a.getPackageManager()).installPackage(messenger);
        choose(0, R.id.whats);
        Intent wa = nextStarted();
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("*Genesis 1:1*\n" + VERSE1, wa.getStringExtra(Intent.EXTRA_TEXT));
        choose(0, R.id.face);
        // The post option and the row's share icon both add a line starting with a web address
        // after the citation.
        assertTrue(sharedText(nextStarted()).startsWith("\"" + VERSE1 + "\" Genesis 1:1\nhttps://"));
        list().getChildAt(0).findViewById(R.id.verse_share).performClick();
        assertTrue(sharedText(nextStarted()).startsWith("\"" + VERSE1 + "\" Genesis 1:1\nhttps://"));

        // Share as image passes the verse text, book name, verse, chapter and book id to the share
        // screen.
        choose(0, R.id.share_as_img);
        Intent img = nextStarted();
        assertEquals(VerseShareActivity.class.getName(), img.getComponent().getClassName());
        assertEquals(Arrays.asList(VERSE1, "Genesis", 1, 1, 1), Arrays.asList(img.getStringExtra("v_text"),
                img.getStringExtra("b_name"), img.getIntExtra("v_number", 0), img.getIntExtra("c_number", 0), img.getIntExtra("b_id", 0)));
    }

    @Test
    public void bottomSheetActions_favouriteCopyShareImageAndNote() {
        // Each sheet call taps row 1, verse id "2", again and presses one button.
        sheet(1, R.id.txt_favorites);
        assertTrue(db.isFavorite("2"));
        sheet(1, R.id.txt_copy);
        assertEquals("Sample verse 2 of Genesis 1.", clip());
        sheet(1, R.id.ktemplesWaters);
        assertEquals("\"Sample verse 2 of Genesis 1.\" Genesis 1:2\nCommentary Reader", sharedText(nextStarted()));
        sheet(1, R.id.txt_img);
        assertEquals(2, nextStarted().getIntExtra("v_number", 0));
        // A verse with no note opens the editor empty.
        sheet(1, R.id.txt_note);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", noteInput().getText().toString());
    }

    @Test
    public void readAloudOneVerse_withItsLabel() {
        choose(0, R.id.listen);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test fires onInit with SUCCESS itself, then idles so the queued speech runs before
        // the spoken list is read.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        // Spoken in order: the citation as words, the label Opening, then the verse.
        assertEquals(Arrays.asList("Genesis 1 1", "Opening", VERSE1), tts.getSpokenTextList());
    }
}
