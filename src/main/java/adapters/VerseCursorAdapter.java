/*
 * Each verse row of a chapter is inflated by SimpleCursorAdapter and gets a ViewHolder. The holder
 * looks up the row's text, number, commentary, notes, note label and two icons once. Code that
 * later fills the row reads these views from the tag instead of searching the row again.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import matthew.henry.commentary.bible.R;

/** The verses of one chapter. Each row carries a ViewHolder as its tag. */
public class VerseCursorAdapter extends SimpleCursorAdapter {

    public static class ViewHolder {
        public final TextView verseText, verseNumber, commentary, notes, noteLabel;
        public final ImageView markIcon, shareIcon;

        /**
         * Each field holds whatever findViewById returns for that id in the inflated layout. A
         * layout that lacks one of the ids leaves that field null.
         */
        ViewHolder(View row) {
            verseText = row.findViewById(R.id.vwroteRobbers);
            verseNumber = row.findViewById(R.id.xregardeWefbi);
            commentary = row.findViewById(R.id.verse_commentary);
            notes = row.findViewById(R.id.verse_notes);
            noteLabel = row.findViewById(R.id.verse_note_label);
            markIcon = row.findViewById(R.id.verse_menu);
            shareIcon = row.findViewById(R.id.verse_share);
        }
    }

    public VerseCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = super.newView(context, cursor, parent);
        // Only new rows get a holder. Recycled rows come back to bindView with the tag already
        // set.
        row.setTag(new ViewHolder(row));
        return row;
    }
}
