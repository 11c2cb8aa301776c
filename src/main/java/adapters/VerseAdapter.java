package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import matthew.henry.commentary.bible.R;

/**
 * The verse rows of the favourites and notes lists. Each row carries a VerseViewHolder as its tag;
 * the bound columns are set when getView returns.
 */
public class VerseAdapter extends SimpleCursorAdapter {
    /** The screen the list belongs to, the same value it passes to the note editor. */
    public final int source;

    /**
     * Built once per row, so views are not looked up again when a row is rebound.
     */
    public static class VerseViewHolder {
        public final TextView verseNumber, verseText, chapterView, bookView, commentView, noteView;
        public final ImageView menuIcon, shareIcon;

        /**
         * A view whose id is missing from the row layout stays null here. Callers check for it if
         * a layout may lack it.
         */
        VerseViewHolder(View row) {
            verseNumber = row.findViewById(R.id.ver_num);
            verseText = row.findViewById(R.id.vwroteRobbers);
            chapterView = row.findViewById(R.id.ver_chap);
            bookView = row.findViewById(R.id.verse_book);
            commentView = row.findViewById(R.id.verse_commentary);
            noteView = row.findViewById(R.id.verse_notes);
            menuIcon = row.findViewById(R.id.verse_menu);
            shareIcon = row.findViewById(R.id.verse_share);
        }
    }

    /**
     * source is kept as given. It is not checked against the 0-2 values NoteManager knows.
     */
    public VerseAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, int source) {
        super(context, layout, cursor, from, to, flags);
        this.source = source;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // SimpleCursorAdapter calls newView only for rows it inflates. Recycled rows keep the
        // holder, so getTag always returns a VerseViewHolder.
        View row = super.newView(context, cursor, parent);
        row.setTag(new VerseViewHolder(row));
        return row;
    }
}
