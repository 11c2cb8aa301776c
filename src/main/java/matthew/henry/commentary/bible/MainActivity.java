/*
 * Runs once per launch and finishes at once. It records the requested Home action in preferences,
 * with the Daily extra taking precedence over the intent action. It stores how many books the
 * provider returns. It then opens HomeActivity with Ref set to Splash, or IntroActivity with flags
 * for the permissions already granted and for the device maker.
 */
package matthew.henry.commentary.bible;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;
import matthew.henry.commentary.bible.activities.IntroActivity;
import matthew.henry.commentary.bible.core.BooksContract;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The launcher: stores the requested Home action and the book count, then opens the intro
 * until it was completed or declined, else the Home screen.
 */
public class MainActivity extends BaseActivity {

    private static final List<String> ACTIONS = Arrays.asList("Daily", "Random", "Favorites", "Notes", "Settings");
    /** Makers whose devices have their own autostart manager. */
    private static final List<String> AUTOSTART_MAKERS = Arrays.asList("huawei", "honor", "oppo", "vivo", "letv", "asus", "meizu", "oneplus");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Intent incoming = getIntent();
        String action = incoming.getAction();
        // A Daily extra of 1 takes precedence. Otherwise only an action listed in ACTIONS is
        // stored, and an unknown or null action leaves the earlier ExtraData in place.
        if (incoming.getIntExtra("Daily", 0) == 1) {
            editor.putString("ExtraData", "Daily");
        } else if (ACTIONS.contains(action)) {
            editor.putString("ExtraData", action);
        }

        Cursor books = getContentResolver().query(BooksContract.getInstance().allBooksUri, null, null, null, null);
        // A null cursor leaves bookTotal unchanged.
        if (books != null) {
            editor.putInt("bookTotal", books.getCount());
            books.close();
        }
        // apply updates the in-memory preferences at once and writes them to disk later.
        editor.apply();

        Intent next;
        // The choice reads stored flags that this launch does not change.
        if (prefs.getBoolean("introCompleted", false) || prefs.getBoolean("neverPermissions", false)) {
            next = new Intent(this, HomeActivity.class);
            next.putExtra("Ref", "Splash");
        } else {
            // Lower-casing with the root locale makes the match independent of the device
            // language. A null maker becomes empty and matches neither list.
            String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            next = new Intent(this, IntroActivity.class);
            next.putExtra("Perm_Location", EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION));
            next.putExtra("Perm_State", EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE));
            // Before API 23, overlays need no runtime grant and Settings.canDrawOverlays does not
            // exist, so the version check comes first and short-circuits.
            next.putExtra("Perm_Overlay", Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this));
            next.putExtra("Perm_Chinese", prefs.getInt("chinesePermission", 0) == 1);
            next.putExtra("Perm_Xiaomi", prefs.getInt("xiaomiPermission", 0) == 1);
            next.putExtra("Is_Chinese", AUTOSTART_MAKERS.contains(maker));
            next.putExtra("Is_Xiaomi", maker.equals("xiaomi"));
        }
        startActivity(next);
        // Finishing here keeps this screen out of the back stack.
        finish();
    }
}
