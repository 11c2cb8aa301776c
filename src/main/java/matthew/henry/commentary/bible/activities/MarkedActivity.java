package matthew.henry.commentary.bible.activities;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.core.BooksContract;

/**
 * The marked verses: the favorites screen over the marked-verses URI, with its own title.
 */
public class MarkedActivity extends FavoritesActivity {

    public MarkedActivity() {
        // Set in the constructor, so they are in place before any lifecycle method runs.
        titleId = R.string.title_highlights;
        emptyId = R.string.marked_empty;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the URI differs from the inherited favourites loader.
        return new CursorLoader(this, BooksContract.getInstance().markedUri, null, null, null, null);
    }
}
