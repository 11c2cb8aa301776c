package matthew.henry.commentary.bible.core;

import android.net.Uri;

/** The URIs that BooksProvider serves. Each is made once, so callers may compare them by reference. */
public final class BooksContract {
    /**
     * BooksProvider registers its paths under this authority, so every path here must also appear
     * in its PATHS table.
     */
    public static final String AUTHORITY = "matthew.henry.commentary.bible.provider";
    private static final Uri BASE = Uri.parse("content://" + AUTHORITY);
    private static final BooksContract INSTANCE = new BooksContract();
    public final Uri allBooksUri = Uri.withAppendedPath(BASE, "books");
    public final Uri oldTestamentUri = Uri.withAppendedPath(BASE, "books/old");
    public final Uri newTestamentUri = Uri.withAppendedPath(BASE, "books/new");
    public final Uri chaptersUri = Uri.withAppendedPath(BASE, "chapters");
    public final Uri contentUri = Uri.withAppendedPath(BASE, "verses");
    public final Uri favoritesUri = Uri.withAppendedPath(BASE, "favorites");
    public final Uri notesUri = Uri.withAppendedPath(BASE, "notes");
    public final Uri markedUri = Uri.withAppendedPath(BASE, "marked");

    private BooksContract() {
    }

    public static BooksContract getInstance() {
        return INSTANCE;
    }
}
