/*
 * Shows ten text-size steps from 100% to 190%, with the stored step preselected. OK stores the
 * step, applies the scale through AppHelper and recreates the calling activity. Cancel changes
 * nothing.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.core.AppHelper;

/**
 * The text-size dialog: stores the step 0-9 as "fontSize" (scale "1." + step).
 */
public enum Statistics {
    instance;
    private AlertDialog dialog;

    public void showFontDialog(final Context context, int verse, int bookId, int chapter, int chapterCount, String bookName, int source) {
        stop();
        final SharedPreferences prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // A one-element array, so the click lambda can change the chosen step.
        final int[] size = {prefs.getInt("fontSize", 0)};
        String[] steps = new String[10];
        for (int i = 0; i < steps.length; i++) {
            // Step i is labelled 100 + 10i percent. For example, step 3 reads 130%.
            steps[i] = (100 + i * 10) + "%";
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.title_text_size)
                .setSingleChoiceItems(steps, size[0], (d, which) -> size[0] = which)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    prefs.edit().putInt("fontSize", size[0]).apply();
                    // The step becomes the decimal digit of the scale. Step 3 gives 1.3, step 0
                    // gives 1.0 and step 9 gives 1.9, matching the labels.
                    AppHelper.INSTANCE.applyFontScale(context, context.getResources().getConfiguration(), Float.parseFloat("1." + size[0]));
                    // The dialog is dismissed before the activity is recreated.
                    stop();
                    // The calling screen is rebuilt so the new size applies at once.
                    if (context instanceof Activity) {
                        ((Activity) context).recreate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void stop() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
