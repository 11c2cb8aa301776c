/*
 * One enum instance keeps at most one chapter dialog, and each call to show dismisses the previous
 * one before building labels 1 to chapterCount. A tap stores the chosen chapter as the book's last
 * one. It then starts VersesActivity with the book id, chapter, chapter count and book name.
 */
package dialogs;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import matthew.henry.commentary.bible.activities.VersesActivity;

/**
 * Lists the chapters of a book; a choice opens it in the reader.
 */
public enum ChapterPicker {
    instance;
    private AlertDialog dialog;

    public void show(final Context context, final int bookId, final int chapterCount, final String bookName) {
        applyChange();
        // The click index is 0-based, so label i+1 sits at index i. For example, 3 chapters give
        // 1, 2, 3. A count of 0 gives an empty list.
        String[] chapters = new String[chapterCount];
        for (int i = 0; i < chapterCount; i++) {
            chapters[i] = String.valueOf(i + 1);
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(bookName)
                .setItems(chapters, (d, which) -> {
                    // The key is "last" plus the book name, and the chapter is stored as a string.
                    context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).edit()
                            .putString("last" + bookName, String.valueOf(which + 1)).apply();
                    Intent intent = new Intent(context, VersesActivity.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", which + 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    context.startActivity(intent);
                })
                .show();
    }

    /**
     * Does nothing when no dialog is held. Clearing the field keeps a later call from dismissing
     * the same dialog twice.
     */
    public void applyChange() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
