/*
 * Opens one note editor at a time for a verse, prefilled with its stored note if there is one.
 * Saving non-empty trimmed text, or deleting the note, writes through BibleDatabase. It then
 * restarts the source screen with a From extra. Source 1 gets no intent.
 */
package dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import database.BibleDatabase;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.activities.NotesActivity;
import matthew.henry.commentary.bible.activities.VersesActivity;

/**
 * The note editor of a verse. Source screens: 0 VersesActivity, 1 FavoritesActivity, 2 NotesActivity.
 */
public enum NoteManager {
    instance;
    private AlertDialog dialog;

    public void openNote(final Context context, int verseId, final int source) {
        // Dismisses any editor still held, so the enum keeps only the new dialog.
        close();
        final String id = String.valueOf(verseId);
        final BibleDatabase database = BibleDatabase.getInstance(context);
        String note = database.getUserNote(id);
        final EditText input = new EditText(context);
        input.setMinLines(3);
        input.setGravity(Gravity.TOP | Gravity.START);
        if (note != null) {
            input.setText(note);
            // Puts the cursor at the end of the existing text.
            input.setSelection(note.length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.note_editor_title)
                .setView(input)
                .setPositiveButton(R.string.note_save, null)
                .setNegativeButton(android.R.string.cancel, null);
        // Delete is offered only when a note exists. Buttons set through the builder also dismiss
        // the dialog when tapped.
        if (note != null) {
            builder.setNeutralButton(R.string.note_delete, (d, which) -> {
                if (database.deleteNote(id)) {
                    // 2 tells the screen the note was deleted. Nothing is sent when no row was
                    // removed.
                    notifySource(context, source, 2);
                }
            });
        }
        dialog = builder.show();
        // Set after show so that an empty note keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The text is trimmed, so text of only spaces counts as empty, and the dialog stays
            // open with a toast.
            String text = input.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(context, R.string.note_empty, Toast.LENGTH_SHORT).show();
            } else if (database.saveNote(id, text)) {
                // The dialog is dismissed before the source screen is started with its intent.
                close();
                notifySource(context, source, 1);
            }
        });
    }

    /**
     * Sends "From" (1 saved, 2 deleted) to the source screen's onNewIntent. FavoritesActivity has
     * none and requeries by itself.
     */
    private void notifySource(Context context, int source, int from) {
        // Source 0 maps to VersesActivity and 2 to NotesActivity. Any other value, such as 1, maps
        // to no target.
        Class<?> target = source == 0 ? VersesActivity.class : source == 2 ? NotesActivity.class : null;
        if (target != null) {
            Intent intent = new Intent(context, target);
            if (context instanceof android.app.Activity) {
                // Keeps the screen's own extras (book, chapter) in the intent it is given.
                intent.putExtras(((android.app.Activity) context).getIntent());
            }
            // Put after the copied extras, so it replaces any From that the screen's own intent
            // carried.
            intent.putExtra("From", from);
            // With CLEAR_TOP and SINGLE_TOP, the screens above an existing instance of the target
            // are cleared. That instance then receives the intent in onNewIntent instead of being
            // recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
