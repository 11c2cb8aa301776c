/*
 * Drives the verse share screen in three ways: with a verse passed in extras, with no extras so
 * the screen picks a verse from the database, and as the screen that a call's end opens. Each test
 * reads the shown texts, clicks the screen's views and checks the intents those clicks start.
 * Those intents are pulled in order from the app's started-activity queue by shared() and
 * nextStarted(). assertConsistent ties the citation line to the verse line through the test data's
 * "Sample verse v of Book c." wording.
 */
package matthew.henry.commentary.bible;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import database.BibleDatabase;
import matthew.henry.commentary.bible.activities.VersesActivity;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTest {
    /**
     * Runs before every test here, so a test that empties the verses table still leaves the next
     * test a newly built database.
     */
    @Before
    public void freshDatabase() throws Exception {
        TestSupport.freshDatabase();
    }

    @Test
    public void shareScreenShowsVerseChangesBackgroundSharesAndOpensChapter() {
        // The asserts below read these extras back as the quoted verse, as the citation "Ruth 3:2"
        // built from b_name, c_number and v_number, and as the extras that open the chapter.
        Intent in = new Intent(app(), VerseShareActivity.class).putExtra("v_text", "Sample verse 2 of Ruth 3.")
                .putExtra("b_name", "Ruth").putExtra("v_number", 2).putExtra("c_number", 3).putExtra("b_id", 8)
                .putExtra("ChapQuant", 4).putExtra("imgBg", 0).putExtra("from", "verse");
        VerseShareActivity a = Robolectric.buildActivity(VerseShareActivity.class, in).setup().get();
        idle();
        assertEquals("\"Sample verse 2 of Ruth 3.\"", text(a, R.id.emotheriBehol));
        assertEquals("Ruth 3:2", text(a, R.id.ikindrBlamele));
        View image = a.findViewById(R.id.hwhereasNobles);
        // A click on psuretyOfbqd may leave the colour unchanged, so the loop clicks up to 40
        // times until it differs from the first colour. The verse text must survive the change.
        int first = ((ColorDrawable) image.getBackground()).getColor();
        for (int i = 0; i < 40 && ((ColorDrawable) image.getBackground()).getColor() == first; i++) {
            a.findViewById(R.id.psuretyOfbqd).performClick();
        }
        assertNotEquals(first, ((ColorDrawable) image.getBackground()).getColor());
        assertEquals("Sample verse 2 of Ruth 3.", text(a, R.id.emotheriBehol).replace("\"", ""));

        // The plain share goes through a chooser wrapping an ACTION_SEND with no package; its text
        // is the quoted verse, a space, the citation, a new line and the app name.
        a.findViewById(R.id.hselfMending).performClick();
        Intent all = shared();
        assertNull(all.getPackage());
        assertEquals("\"Sample verse 2 of Ruth 3.\" Ruth 3:2\n" + a.getString(R.string.app_name), all.getStringExtra(Intent.EXTRA_TEXT));

        // With no matching app installed, this button falls back to the open chooser, so the
        // wrapped intent has no package.
        a.findViewById(R.id.tiniquFlock).performClick();
        assertNull("no Facebook app: open share", shared().getPackage());

        // Installing the messenger package and registering an activity for an image/jpeg
        // ACTION_SEND aimed at it gives the screen a target, so ystronghExchang sends the image
        // straight to that package.
        install("com.whatsapp");
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.whatsapp";
        target.activityInfo.name = "com.whatsapp.Share";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage("com.whatsapp"), target);
        a.findViewById(R.id.ystronghExchang).performClick();
        Intent one = shared();
        assertEquals("com.whatsapp", one.getPackage());
        assertEquals("image/jpeg", one.getType());
        // The image travels as a Uri under the app's file provider authority.
        Uri image1 = one.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("matthew.henry.commentary.bible.fileprovider", image1.getAuthority());

        // Tapping the citation opens that chapter: Book, Chap, Ver and ChapQuant echo b_id 8,
        // c_number 3, v_number 2 and ChapQuant 4.
        a.findViewById(R.id.ikindrBlamele).performClick();
        Intent open = nextStarted();
        assertEquals(VersesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(8, open.getIntExtra("Book", 0));
        assertEquals(3, open.getIntExtra("Chap", 0));
        assertEquals(2, open.getIntExtra("Ver", 0));
        assertEquals(4, open.getIntExtra("ChapQuant", 0));
    }

    @Test
    public void randomVerseModeLoadsVersesFromTheBookAndOpensTheirChapter() {
        VerseShareActivity a = Robolectric.buildActivity(VerseShareActivity.class,
                new Intent(app(), VerseShareActivity.class)).setup().get();
        idle();
        assertConsistent(text(a, R.id.ikindrBlamele), text(a, R.id.emotheriBehol));
        String before = text(a, R.id.ikindrBlamele);
        // A new pick can repeat the same verse, so jhezekiaBlossom is clicked up to five times
        // until the citation changes.
        for (int i = 0; i < 5 && text(a, R.id.ikindrBlamele).equals(before); i++) {
            a.findViewById(R.id.jhezekiaBlossom).performClick();
        }
        assertNotEquals(before, text(a, R.id.ikindrBlamele));
        assertConsistent(text(a, R.id.ikindrBlamele), text(a, R.id.emotheriBehol));
        // Here the verse text opens the chapter. The book name is looked up from the Book extra,
        // so the rebuilt citation must equal the one shown, and ChapQuant must equal that book's
        // chapter count in the database.
        a.findViewById(R.id.emotheriBehol).performClick();
        Intent open = nextStarted();
        int book = open.getIntExtra("Book", 0);
        assertEquals(text(a, R.id.ikindrBlamele), BibleDatabase.getInstance(app()).getBookName(book) + " "
                + open.getIntExtra("Chap", 0) + ":" + open.getIntExtra("Ver", 0));
        assertEquals(BibleDatabase.getInstance(app()).getChapterCount(book), open.getIntExtra("ChapQuant", -1));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // With no verse to pick, the screen still opens.
        BibleDatabase.getInstance(app()).getWritableDatabase().delete("verses", null, null);
        Robolectric.buildActivity(VerseShareActivity.class, new Intent(app(), VerseShareActivity.class)).setup();
    }

    @Test
    public void callEndOpensCallModeWithARandomVerseWhenTheSwitchIsOn() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_caller", true).commit();
        // Ringing starts nothing; only the change to idle, the end of the call, opens the share
        // screen with from set to call.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(nextStarted());
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        Intent call = nextStarted();
        assertEquals(VerseShareActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("call", call.getStringExtra("from"));
        VerseShareActivity a = Robolectric.buildActivity(VerseShareActivity.class, call).setup().get();
        idle();
        assertConsistent(text(a, R.id.ikindrBlamele), text(a, R.id.emotheriBehol));
        a.findViewById(R.id.ikindrBlamele).performClick();
        Intent open = nextStarted();
        assertEquals(VersesActivity.class.getName(), open.getComponent().getClassName());
        int book = open.getIntExtra("Book", 0);
        assertEquals(text(a, R.id.ikindrBlamele), BibleDatabase.getInstance(app()).getBookName(book) + " "
                + open.getIntExtra("Chap", 0) + ":" + open.getIntExtra("Ver", 0));
        assertEquals(BibleDatabase.getInstance(app()).getChapterCount(book), open.getIntExtra("ChapQuant", -1));

        // With the switch off, the same idle broadcast starts no activity.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_caller", false).commit();
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(nextStarted());
    }

    /**
     * Sends the phone-state broadcast and idles the main looper, so any receiver for it has run
     * before the caller checks the started activities.
     */
    private static void callState(String state) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    /** The verse shown is the one the citation names ("Sample verse v of Book c."). */
    private static void assertConsistent(String citation, String verse) {
        // Worked example: "1 Samuel 3:2" splits at the last colon into verse "2" and "1 Samuel 3",
        // expecting "Sample verse 2 of 1 Samuel 3."; the text between the last space and the
        // colon, "3", must be all digits.
        int colon = citation.lastIndexOf(':'), space = citation.lastIndexOf(' ');
        assertEquals("Sample verse " + citation.substring(colon + 1) + " of " + citation.substring(0, colon) + ".",
                verse.replace("\"", ""));
        assertTrue(citation.substring(space + 1, colon).matches("\\d+"));
    }

    /**
     * Asserts the next started activity is a chooser wrapping an ACTION_SEND and returns that
     * inner intent; each call consumes one queue entry.
     */
    private static Intent shared() {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static String text(VerseShareActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Registers a bare package with the shadow package manager so the screen sees that app as
     * installed.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
