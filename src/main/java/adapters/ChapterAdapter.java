/*
 * Each new chapter cell built by SimpleCursorAdapter gets a ViewHolder tag that holds its
 * chapter_number view. Recycled cells keep the holder they were given, so code that reads the tag
 * finds that view without another lookup.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import matthew.henry.commentary.bible.R;

/** The chapter grid: binds "capitulo"; each cell carries a ViewHolder as its tag. */
public class ChapterAdapter extends SimpleCursorAdapter {

    public static class ViewHolder {
        public final TextView textView;

        ViewHolder(View cell) {
            textView = cell.findViewById(R.id.chapter_number);
        }
    }

    public ChapterAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View cell = super.newView(context, cursor, parent);
        // The holder is set only in newView, which runs once per new cell. bindView later reuses
        // the cell together with its tag.
        cell.setTag(new ViewHolder(cell));
        return cell;
    }
}
