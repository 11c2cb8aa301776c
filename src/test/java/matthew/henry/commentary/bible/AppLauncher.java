/*
 * Runs the manifest's launcher activity under Robolectric with native graphics on a 360x640dp
 * xhdpi screen. It then follows up to five activity starts to reach the screen that is finally
 * shown. It prints that screen's view tree and its visible texts to standard output. If the
 * start.screenshot system property names a path, it also saves the screen as a PNG there.
 */
package matthew.henry.commentary.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The start command's body: launches the manifest's launcher activity inside Robolectric and prints the screen. */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest; its component's class name is loaded by
        // reflection, hence the unchecked cast.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        Activity shown = null;
        // The launcher routes on to the next screen: follow the started activities.
        for (int hop = 0; hop < 5; hop++) {
            // Ten idle passes with 50 ms sleeps, about half a second per hop, let posted work and
            // background threads that post back to the main thread finish.
            for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // When no further start was recorded, the activity built last is the screen on
            // display.
            if (next == null) break;
            shown = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
        // shown stays null when the launcher started nothing, since the launcher itself is never
        // assigned to it.
        if (shown == null) throw new AssertionError("the launcher opened no screen");
        for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        View root = shown.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        System.out.println("=== " + shown.getClass().getName() + " : " + shown.getTitle());
        dump(root, "", texts);
        System.out.println("=== visible text: " + texts);
        // An empty default means no screenshot unless the property is set.
        String png = System.getProperty("start.screenshot", "");
        if (!png.isEmpty()) {
            // The bitmap takes the decor view's laid-out size, and native graphics mode makes the
            // drawing produce real pixels.
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            // getAbsoluteFile gives a bare file name a parent directory, so mkdirs has something
            // to create.
            new File(png).getAbsoluteFile().getParentFile().mkdirs();
            // PNG is lossless, so the quality value 100 has no effect.
            try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("=== screenshot: " + png);
        }
    }

    private static void dump(View v, String indent, List<String> texts) {
        // A view that is hidden or has no visible area is skipped together with all its children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        // Only views with an id get a resource entry name; NO_ID views print without one.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Only text views with non-empty text are added to the visible-text list.
        if (!text.isEmpty() && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            // Children are printed two spaces deeper than their parent.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", texts);
        }
    }
}
