/*
 * Robolectric tests of the intro pager that MainActivity starts. The number of slides depends on
 * which permissions are still missing. Next requests a slide's permission or opens overlay
 * settings, and Finish stores introCompleted and opens Home. Other tests cover the skip dialog
 * that stores neverPermissions, the toast after a denial, and an extra background-start slide that
 * the ShadowBuild manufacturer adds until that slide has been opened.
 */
package matthew.henry.commentary.bible;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matthew.henry.commentary.bible.activities.IntroActivity;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /** Starts the intro the way MainActivity does on this device. */
    private static IntroActivity intro() {
        // MainActivity routes to the intro here, and nextStarted returns that intent with its
        // extras.
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(IntroActivity.class, nextStarted()).setup().get();
    }

    /** The slide the pager shows. */
    private static View slide(ViewPager pager) {
        // instantiateItem returns the fragment for the current position, and its view is the slide
        // on display.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static String title(ViewPager pager) {
        return ((TextView) slide(pager).findViewById(R.id.sshoulEkjqu)).getText().toString();
    }

    @Test
    public void slidesAskEachMissingPermissionInTurnAndFinishOpensHome() {
        IntroActivity a = intro();
        ViewPager pager = a.findViewById(R.id.intro_pager);
        Button next = a.findViewById(R.id.button);
        // All permissions are missing, so there are five slides: welcome, three permission slides
        // and the final one.
        assertEquals(5, pager.getAdapter().getCount());
        ShadowActivity sa = shadowOf(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            titles.add(title(pager));
            // Passing the first two slides requested nothing; Next on the phone slide requests
            // READ_PHONE_STATE and Next on the overlay slide opens overlay settings, as the
            // asserts after the loop check.
            if (i == 2) assertNull(sa.getLastRequestedPermission());
            // The last slide is not clicked inside the loop, so Finish is pressed separately.
            if (i < 4) next.performClick();
            idle();
        }
        assertEquals(Arrays.asList("Welcome", "Location", "Phone calls", "Display over other apps", "All set"), titles);
        assertEquals("Finish", next.getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, sa.getLastRequestedPermission().requestedPermissions);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        next.performClick();
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home receives Ref "IntroActivity" to know where it was opened from.
        assertEquals("IntroActivity", home.getStringExtra("Ref"));
        assertTrue(prefs().getBoolean("introCompleted", false));
    }

    /**
     * Clicks Next until the slide with this title shows, failing if the last slide is reached
     * first.
     */
    private static View goTo(IntroActivity a, String slide) {
        ViewPager pager = a.findViewById(R.id.intro_pager);
        while (!title(pager).equals(slide)) {
            assertNotEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
            a.findViewById(R.id.button).performClick();
            idle();
        }
        return slide(pager);
    }

    @Test
    public void neverAskAgainOnTheLastSlideIsStoredAndStartGoesHome() {
        // With all three permissions granted, only the welcome and final slides remain.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        IntroActivity a = intro();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.intro_pager)).getAdapter().getCount());
        TextView skip = goTo(a, "All set").findViewById(R.id.iumkdjAcdtq);
        assertEquals("Don't ask for permissions", skip.getText().toString());
        skip.performClick();
        assertTrue(latestDialogTexts().contains("Skip permissions?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button closes the dialog without storing neverPermissions.
        assertFalse(prefs().getBoolean("neverPermissions", false));
        skip.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once neverPermissions is stored, MainActivity goes straight to Home.
        assertTrue(prefs().getBoolean("neverPermissions", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void allowOnASlideRequestsItsPermissionAndADenialIsToldToTheUser() {
        IntroActivity a = intro();
        View slide = goTo(a, "Phone calls");
        assertNull(shadowOf(a).getLastRequestedPermission());
        // The slide's own allow button requests its permission, which Next had not done on the way
        // there.
        slide.findViewById(R.id.iumkdjAcdtq).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Passing a denial back through the result callback makes the screen show the toast.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void xiaomiDeviceGetsTheBackgroundStartSlideUntilItWasOpened() {
        // With this manufacturer, a sixth slide opens the vendor permission editor for the
        // package, and a second intro shows five slides, so having opened it is remembered.
        ShadowBuild.setManufacturer("Xiaomi");
        IntroActivity a = intro();
        goTo(a, "Start in background").findViewById(R.id.oishmaeYxnio).performClick();
        Intent editor = nextStarted();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals(a.getPackageName(), editor.getStringExtra("extra_pkgname"));
        assertEquals(6, ((ViewPager) a.findViewById(R.id.intro_pager)).getAdapter().getCount());
        assertEquals(5, ((ViewPager) intro().findViewById(R.id.intro_pager)).getAdapter().getCount());
    }
}
