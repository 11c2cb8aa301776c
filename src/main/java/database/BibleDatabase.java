/*
 * A single SQLiteOpenHelper builds the database from the bible.sql asset when it is first created
 * and answers the queries below with raw SQL. The read helpers text and number return the first
 * column of the first row. The cursor methods share the VERSES select or the userVerses builder,
 * so each row carries the verse id, its text and numbers, and its mark, which is 0 when unmarked.
 * Each write to favourites, marks or notes ends by notifying content URIs from BooksContract, so
 * loaders over those URIs query again.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import matthew.henry.commentary.bible.core.BooksContract;

/**
 * The one database of the app: books, verses with their commentary, and the user's favourites,
 * marks and notes, all keyed by verse id. Screens pair open() with close(tag); the connection is
 * closed when the last of them is gone and reopened on the next query.
 */
public class BibleDatabase extends SQLiteOpenHelper {
    private static final String TAG = "BibleDatabase";
    /**
     * The chapter and search cursors share this select. The LEFT JOIN keeps verses that have no
     * marks row, and IFNULL turns their missing mark into 0. Callers append further conditions and
     * an ORDER BY.
     */
    private static final String VERSES = "SELECT v._id, v.numero, v.texto, IFNULL(m.mark, 0) AS mark, v.bis"
            + " FROM verses v LEFT JOIN marks m ON m.verse = v._id WHERE v.libro = ? AND v.capitulo = ?";
    /**
     * The process-wide instance, created lazily by getInstance under the class lock.
     */
    private static BibleDatabase instance;
    private final Context context;
    /**
     * Counts the open() calls not yet matched by close(tag). It never drops below 0.
     */
    private int openCount;

    private BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
    }

    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept because this object outlives any one screen.
            instance = new BibleDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema and seed are run statement by statement; each statement ends a line with ";".
        try (InputStream in = context.getAssets().open("bible.sql")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. Chunks of up to 8192
            // bytes are appended in order.
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            // Splitting on a semicolon followed by a newline drops that separator. Blank pieces,
            // such as the one after the last statement, are skipped.
            for (String sql : data.toString("UTF-8").split(";\n")) {
                if (!sql.trim().isEmpty()) {
                    db.execSQL(sql);
                }
            }
        } catch (IOException e) {
            // The helper cannot work without the schema, so the failure surfaces as an unchecked
            // exception from the first database access.
            throw new IllegalStateException("Cannot read bible.sql", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void open() {
        // The counter rises before the connection is requested, so each open needs one matching
        // close(tag).
        openCount++;
        getWritableDatabase();
    }

    /** The tag only names the caller in the log; the last close releases the connection. */
    public synchronized void close(String tag) {
        // The clamp keeps extra closes from driving the count negative. For example, with a count
        // of 1, two closes give 0 and then 0 again, and close() runs both times.
        openCount = Math.max(0, openCount - 1);
        Log.d(TAG, "close by " + tag + ", still open: " + openCount);
        if (openCount == 0) {
            close();
        }
    }

    private String text(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // Only the first column of the first row is read. No row gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int number(String sql, String... args) {
        String value = text(sql, args);
        // A missing row or a NULL value gives 0. A non-numeric value makes parseInt throw
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    private String verseColumn(String column, int key, int chapter, int verse) {
        // The column name is joined into the SQL, while the key, chapter and verse are bound as
        // arguments. The callers in this class pass fixed column names.
        return text("SELECT " + column + " FROM verses WHERE libro = ? AND capitulo = ? AND numero = ?",
                String.valueOf(key), String.valueOf(chapter), String.valueOf(verse));
    }

    public String getBookName(int bookId) {
        return text("SELECT nombre FROM books WHERE _id = ?", String.valueOf(bookId));
    }

    public String getBookCode(int bookId) {
        return text("SELECT code FROM books WHERE _id = ?", String.valueOf(bookId));
    }

    /** 0 for an unknown book, such as book 0. */
    public int getChapterCount(int bookId) {
        return number("SELECT chapters FROM books WHERE _id = ?", String.valueOf(bookId));
    }

    /** The key of the commentary and note lookups: the book's row, 0 when there is none. */
    public int getBookIndex(int bookId) {
        // The id is looked up in its own table, so the result is the same id for an existing book
        // and 0 otherwise. For example, 5 gives 5 when book 5 exists.
        return number("SELECT _id FROM books WHERE _id = ?", String.valueOf(bookId));
    }

    public String getCommentary(int key, int chapter, int verse) {
        return verseColumn("commentary", key, chapter, verse);
    }

    /** Cross-reference text, fields separated by "|". */
    public String getNote(int key, int chapter, int verse) {
        return verseColumn("refs", key, chapter, verse);
    }

    /** The short label of a verse. */
    public String getVerseNote(int key, int chapter, int verse) {
        return verseColumn("label", key, chapter, verse);
    }

    /** One random verse as [verse, book id, chapter, book name, text]; empty when there is none. */
    public ArrayList<String> getVerseInfo() {
        ArrayList<String> info = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT v.numero, v.libro, v.capitulo, b.nombre, v.texto"
                + " FROM verses v JOIN books b ON b._id = v.libro ORDER BY RANDOM() LIMIT 1", null)) {
            if (c.moveToFirst()) {
                // The five columns come in select order: numero, libro, capitulo, nombre, texto.
                // Each is read as a string.
                for (int i = 0; i < 5; i++) {
                    info.add(c.getString(i));
                }
            }
        }
        return info;
    }

    /** Books of one part (1 or 2), or all of them for part 0. */
    public Cursor getBooks(int part) {
        String sql = "SELECT _id, nombre FROM books";
        // Part 0 selects all books, and any other value filters by the part column. A part with no
        // books gives an empty cursor.
        return part == 0 ? getReadableDatabase().rawQuery(sql + " ORDER BY _id", null)
                : getReadableDatabase().rawQuery(sql + " WHERE part = ? ORDER BY _id", new String[]{String.valueOf(part)});
    }

    public Cursor getChapters(int bookId) {
        // Cursor adapters need an _id column, so the chapter number doubles as the id. GROUP BY
        // gives one row for each chapter that has verses.
        return getReadableDatabase().rawQuery("SELECT capitulo AS _id, capitulo FROM verses WHERE libro = ?"
                + " GROUP BY capitulo ORDER BY capitulo", new String[]{String.valueOf(bookId)});
    }

    public Cursor getChapterCursor(int bookId, int chapter) {
        return getReadableDatabase().rawQuery(VERSES + " ORDER BY v.numero",
                new String[]{String.valueOf(bookId), String.valueOf(chapter)});
    }

    public Cursor searchVerses(int bookId, int chapter, String query) {
        // Lowering both sides makes instr a case-insensitive substring test. instr returns 0 when
        // the query text is absent.
        return getReadableDatabase().rawQuery(VERSES + " AND instr(lower(v.texto), lower(?)) > 0 ORDER BY v.numero",
                new String[]{String.valueOf(bookId), String.valueOf(chapter), query});
    }

    private Cursor userVerses(String columns, String join, String where) {
        // The columns and join arguments must start with their own comma or space, as the three
        // callers do. Each row has v._id, texto, numero, capitulo, libro, mark and bis, followed
        // by any extra columns.
        return getReadableDatabase().rawQuery("SELECT v._id, v.texto, v.numero, v.capitulo, v.libro,"
                + " IFNULL(m.mark, 0) AS mark, v.bis" + columns + " FROM verses v" + join
                + " LEFT JOIN marks m ON m.verse = v._id" + where + " ORDER BY v._id", null);
    }

    public Cursor getFavoritesCursor() {
        return userVerses("", " JOIN favorites f ON f.verse = v._id", "");
    }

    public Cursor getMarkedCursor() {
        // Unmarked verses get NULL from the LEFT JOIN. NULL compared with 0 is not true, so only
        // verses with a non-zero mark remain.
        return userVerses("", "", " WHERE m.mark <> 0");
    }

    public Cursor getNotesCursor() {
        return userVerses(", n.notas, n.date", " JOIN notes n ON n.verse = v._id", "");
    }

    public boolean isFavorite(String verseId) {
        // Any favourites row with this verse id makes the verse a favourite.
        return text("SELECT verse FROM favorites WHERE verse = ?", verseId) != null;
    }

    /** Returns true when the verse became a favourite, false when it was removed. */
    public boolean toggleFavorite(String verseId) {
        boolean added = !isFavorite(verseId);
        if (added) {
            ContentValues values = new ContentValues();
            // Long.valueOf throws NumberFormatException for an id that is not a number.
            values.put("verse", Long.valueOf(verseId));
            getWritableDatabase().insert("favorites", null, values);
        } else {
            getWritableDatabase().delete("favorites", "verse = ?", new String[]{verseId});
        }
        // Only the favourites URI is notified, since only that list changes here.
        changed(BooksContract.getInstance().favoritesUri);
        return added;
    }

    /** Sets the colour index of a verse; 0 clears it. */
    public boolean setMark(String verseId, int index) {
        boolean done;
        if (index == 0) {
            // Clearing a mark removes its marks row rather than storing 0. The VERSES and
            // userVerses selects then read the missing mark as 0.
            done = getWritableDatabase().delete("marks", "verse = ?", new String[]{verseId}) >= 0;
        } else {
            ContentValues values = new ContentValues();
            values.put("verse", Long.valueOf(verseId));
            values.put("mark", index);
            // insertWithOnConflict returns -1 on failure. With CONFLICT_REPLACE, a new row that
            // violates a unique constraint replaces the old one instead of failing.
            done = getWritableDatabase().insertWithOnConflict("marks", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        }
        BooksContract contract = BooksContract.getInstance();
        // A mark appears in the chapter, favourites, notes and marked lists, so all four URIs are
        // notified.
        changed(contract.contentUri, contract.favoritesUri, contract.notesUri, contract.markedUri);
        return done;
    }

    /** The user's note on a verse, or null. */
    public String getUserNote(String verseId) {
        return text("SELECT notas FROM notes WHERE verse = ?", verseId);
    }

    public boolean saveNote(String verseId, String text) {
        ContentValues values = new ContentValues();
        values.put("verse", Long.valueOf(verseId));
        values.put("notas", text);
        // Each save stamps the current local time. Locale.US fixes the digits and pattern
        // regardless of the device language.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        boolean done = getWritableDatabase().insertWithOnConflict("notes", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        changed(BooksContract.getInstance().notesUri);
        return done;
    }

    public boolean deleteNote(String verseId) {
        // The result is true only when a row was removed. The notes URI is notified either way.
        boolean done = getWritableDatabase().delete("notes", "verse = ?", new String[]{verseId}) > 0;
        changed(BooksContract.getInstance().notesUri);
        return done;
    }

    /** Lets the loaders over these URIs query again. */
    private void changed(Uri... uris) {
        for (Uri uri : uris) {
            // With a null observer argument, no registered observer is left out of the
            // notification.
            context.getContentResolver().notifyChange(uri, null);
        }
    }
}
