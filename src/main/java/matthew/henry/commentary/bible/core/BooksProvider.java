/*
 * Read-only content provider. onCreate registers each path under a match code equal to its index
 * in PATHS, and query turns that code into one BibleDatabase cursor call. Before returning, query
 * tags the cursor with the requested URI for change notices. getType, insert, delete and update
 * change nothing and return null or 0.
 */
package matthew.henry.commentary.bible.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import database.BibleDatabase;

/**
 * Serves the BooksContract URIs from BibleDatabase. The loaders pass their values in the query
 * arguments: chapters take the book id as sortOrder; verses take the chapter as selection and the
 * book id as sortOrder.
 */
public class BooksProvider extends ContentProvider {
    private static final String[] PATHS = {"books", "books/old", "books/new", "chapters", "verses", "favorites", "notes", "marked"};
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        for (int i = 0; i < PATHS.length; i++) {
            // The switch in query depends on this order, so moving a path changes its code.
            matcher.addURI(BooksContract.AUTHORITY, PATHS[i], i);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        BibleDatabase db = BibleDatabase.getInstance(getContext());
        Cursor cursor;
        switch (matcher.match(uri)) {
            case 0: case 1: case 2:
                // The match code itself goes to getBooks: 0 for "books", 1 for "books/old" and 2
                // for "books/new".
                cursor = db.getBooks(matcher.match(uri));
                break;
            case 3:
                // A null or non-numeric sortOrder throws NumberFormatException, and so does a bad
                // selection for verses below.
                cursor = db.getChapters(Integer.parseInt(sortOrder));
                break;
            case 4:
                cursor = db.getChapterCursor(Integer.parseInt(sortOrder), Integer.parseInt(selection));
                break;
            case 5:
                cursor = db.getFavoritesCursor();
                break;
            case 6:
                cursor = db.getNotesCursor();
                break;
            case 7:
                cursor = db.getMarkedCursor();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Anyone watching this cursor is told when notifyChange is called for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
