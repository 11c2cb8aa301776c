/*
 * Robolectric tests of the content provider and BibleDatabase on fixture data. They query the
 * book, testament, chapter and verse URIs, where the chapter and verse queries take the book
 * through sortOrder and the chapter through selection. They also check favourites, marks and notes
 * kept by verse id, and how the stored daily-verse record is reordered into Home's list.
 */
package matthew.henry.commentary.bible;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import database.BibleDatabase;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.core.BooksContract;
import matthew.henry.commentary.bible.persiacoverin.IncorruMoment;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final BooksContract uris = BooksContract.getInstance();

    /** One column of every row, as the screens read it. */
    private static List<String> column(Uri uri, String selection, String sortOrder, String name) {
        List<String> out = new ArrayList<>();
        // try-with-resources closes the cursor, and getColumnIndexOrThrow fails on a column name
        // the provider does not return.
        try (Cursor c = app().getContentResolver().query(uri, null, selection, null, sortOrder)) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        return out;
    }

    @Test
    public void providerServesBooksChaptersAndVersesFromTheLoaderArguments() {
        List<String> all = column(uris.allBooksUri, null, null, "nombre");
        assertEquals(66, all.size());
        assertEquals("Genesis", all.get(0));
        // The Old Testament ids run from 1 to 39 and the New from 40 to 66, which together cover
        // all 66 books.
        assertEquals(Arrays.asList("1", "39"), ends(column(uris.oldTestamentUri, null, null, "_id")));
        assertEquals(Arrays.asList("40", "66"), ends(column(uris.newTestamentUri, null, null, "_id")));
        assertEquals(27, column(uris.newTestamentUri, null, null, "nombre").size());
        // For chaptersUri, sortOrder holds the book id: book 19 has 150 chapter rows and book 57 a
        // single one.
        assertEquals(150, column(uris.chaptersUri, null, "19", "capitulo").size());
        assertEquals(Arrays.asList("1"), column(uris.chaptersUri, null, "57", "capitulo"));
        // For contentUri, selection "5" is the chapter and sortOrder "43" the book, which gives
        // three verses of John 5.
        assertEquals(Arrays.asList("1", "2", "3"), column(uris.contentUri, "5", "43", "numero"));
        assertEquals("Sample verse 2 of John 5.", column(uris.contentUri, "5", "43", "texto").get(1));
        try {
            // An unknown path under the books URI must throw IllegalArgumentException.
            column(Uri.withAppendedPath(uris.allBooksUri, "x"), null, null, "_id");
            fail("unknown URI served");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Returns the first and last elements of the list.
     */
    private static List<String> ends(List<String> l) { return Arrays.asList(l.get(0), l.get(l.size() - 1)); }

    @Test
    public void favouritesMarksAndNotesAreKeptByVerseId() {
        BibleDatabase db = BibleDatabase.getInstance(app());
        // Verse ids of book 2, chapter 3; a is the first verse and b the third.
        List<String> ids = column(uris.contentUri, "3", "2", "_id");
        String a = ids.get(0), b = ids.get(2);
        // toggleFavorite returns true when it adds a verse and false when it removes it.
        assertTrue(db.toggleFavorite(a));
        assertEquals(Arrays.asList(a), column(uris.favoritesUri, null, null, "_id"));
        assertEquals(Arrays.asList("2"), column(uris.favoritesUri, null, null, "libro"));
        assertFalse(db.toggleFavorite(a));
        assertTrue(column(uris.favoritesUri, null, null, "_id").isEmpty());
        // Setting mark 0 clears a mark, so only b stays marked; the mark column then reads 0, 0, 4
        // across the three verses.
        db.setMark(b, 4);
        db.setMark(a, 6);
        db.setMark(a, 0);
        assertEquals(Arrays.asList(b), column(uris.markedUri, null, null, "_id"));
        assertEquals(Arrays.asList("0", "0", "4"), column(uris.contentUri, "3", "2", "mark"));
        db.saveNote(b, "first");
        // A second save replaces the first, leaving one note row that carries the verse's mark 4
        // and a non-empty date.
        db.saveNote(b, "second");
        assertEquals(Arrays.asList(b), column(uris.notesUri, null, null, "_id"));
        assertEquals(Arrays.asList("second"), column(uris.notesUri, null, null, "notas"));
        assertEquals(Arrays.asList("4"), column(uris.notesUri, null, null, "mark"));
        assertFalse(column(uris.notesUri, null, null, "date").get(0).isEmpty());
        // deleteNote returns true once, then false when no note is left.
        assertTrue(db.deleteNote(b));
        assertFalse(db.deleteNote(b));
        assertTrue(column(uris.notesUri, null, null, "_id").isEmpty());
    }

    @Test
    public void dailyVerseRecordBecomesHomesListInItsOrder() {
        assertTrue(AppHelper.INSTANCE.getDailyVerse(app()).isEmpty());
        // IncorruMoment with action "1" writes a record, whose field 5 must equal the chapter
        // count of the book in field 0.
        new IncorruMoment().onReceive(app(), new Intent("1"));
        String[] r = prefs().getString("dailyVerse", "").split("\\|");
        BibleDatabase db = BibleDatabase.getInstance(app());
        assertEquals(db.getChapterCount(Integer.parseInt(r[0])), Integer.parseInt(r[5]));
        // getDailyVerse reorders the fields, for example "1|Gen|2|3|0|50|Genesis|t" becomes [50,
        // t, 1, Genesis, 3, 2, 0, 0].
        assertEquals(Arrays.asList(r[5], r[7], r[0], r[6], r[3], r[2], "0", r[4]), AppHelper.INSTANCE.getDailyVerse(app()));
        // Pipes inside the verse text stay in the text, so field 7 holds everything after the
        // seventh separator.
        prefs().edit().putString("dailyVerse", "1|Gen|2|3|0|50|Genesis|a | b").commit();
        assertEquals("a | b", AppHelper.INSTANCE.getDailyVerse(app()).get(1));
    }
}
