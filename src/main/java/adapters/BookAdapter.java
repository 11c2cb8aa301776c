package adapters;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/** The book grid: binds each book's "nombre"; the row id is the book id. */
public class BookAdapter extends SimpleCursorAdapter {

    /** Told which book was chosen in the grid. */
    public interface Listener {
        /**
         * Receives the grid's row id, which this adapter's cursor supplies as the book's _id.
         */
        void onBookChosen(long bookId);
    }

    /**
     * from[i] is the cursor column bound to the view with id to[i].
     */
    public BookAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
