/*
 * Shared helpers for the Robolectric tests. They give access to the application and its
 * BiblePreferences file, reset the database singleton, idle and poll the main looper, read the
 * started-activity queue, and collect the non-empty texts of view trees and dialogs.
 */
package matthew.henry.commentary.bible;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import database.BibleDatabase;

import static org.robolectric.Shadows.shadowOf;

/** Small helpers the Robolectric tests share. */
public final class TestSupport {
    private TestSupport() {}

    public static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * The tests both seed and read the app's settings through this file.
     */
    public static SharedPreferences prefs() { return app().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE); }

    /** Robolectric gives each test a fresh app, but the database singleton outlives it: drop it. */
    public static void freshDatabase() throws Exception {
        // Sets the private static instance field to null by reflection, so the next getInstance
        // call builds a new database for the current app.
        Field f = BibleDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the tasks already queued on the main looper.
     */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the condition holds (loaders run on background threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Polls about every 10 ms against a 10-second wall-clock deadline, idling the main looper
        // on each pass so results posted back are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Removes and returns the oldest started-activity intent not yet read, or null when none is
     * queued.
     */
    public static Intent nextStarted() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /** The options menu of an AppCompat screen's action bar. */
    public static Menu actionBarMenu(AppCompatActivity a) {
        return ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Every text shown in a view tree. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    public static List<String> latestDialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty list when no dialog has been shown.
        return d == null ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        // Walks depth-first with the parent before its children and skips empty TextViews;
        // EditTexts count because they are TextViews.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
