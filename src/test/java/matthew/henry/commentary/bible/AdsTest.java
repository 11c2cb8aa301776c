/*
 * Robolectric tests of the ad flow on the share and reader screens. With no ad network answering,
 * each source is tried, its failures are logged under the "Analytics" tag, and a WebView banner
 * with a fixed URL is shown in the end. Further tests check that the isPurchased and noBanner
 * preferences stop all ad loading, and that the Remove ads screen reports the purchase as
 * unavailable. freshState resets the static AppGlobals flags and the AdManager singleton before
 * each test, since they outlive a single test.
 */
package matthew.henry.commentary.bible;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import database.BibleDatabase;
import matthew.henry.commentary.bible.activities.FavoritesActivity;
import matthew.henry.commentary.bible.activities.RemoveAdsActivity;
import matthew.henry.commentary.bible.activities.VersesActivity;
import matthew.henry.commentary.bible.core.AdManager;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Expected URL of the fallback banner; assertWebBanner compares the WebView's last loaded URL
     * against it.
     */
    private static final String BANNER = "https://example.com/a/matthew.henry.commentary.bible.banner.html";

    @Before
    public void freshState() throws Exception {
        TestSupport.freshDatabase();
        // Chained assignment sets all four static flags to false in one statement.
        AppGlobals.adsInitialized = AppGlobals.servicesInitialized = AppGlobals.admobEnabled = AppGlobals.facebookEnabled = false;
        AppGlobals.adRequestDone = false;
        AppGlobals.errorCount = 0;
        // Drops any interstitial a previous test left on the singleton.
        AdManager.INSTANCE.interstitial = null;
        // Registers an installed package under this name, so code that checks whether that app is
        // present finds it.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app().getPackageManager()).installPackage(facebook);
    }

    @Test
    public void shareScreenTriesEveryNetworkThenShowsWebBannerAndInterstitialRetriesThrice() {
        // The extras give the share screen one verse, Jude 1:1 (book id 65, one chapter).
        Activity a = Robolectric.buildActivity(VerseShareActivity.class, new Intent(app(), VerseShareActivity.class)
                .putExtra("v_text", "Sample verse 1 of Jude 1.").putExtra("b_name", "Jude").putExtra("v_number", 1)
                .putExtra("c_number", 1).putExtra("b_id", 65).putExtra("ChapQuant", 1)).setup().get();
        assertWebBanner(a, R.id.wverilyThron);
        // A count of 2 means each of these requests failed twice before the screen fell back to
        // the web banner.
        assertEquals(2, logged("Admob / Native / Error"));
        assertEquals(2, logged("Admob / Banner / Error"));
        assertEquals(2, logged("Facebook / Native / Error"));
        // Three failed interstitial loads are logged, after which no interstitial is kept.
        assertEquals(3, logged("Admob / Interstitial / Failed"));
        assertNull(AdManager.INSTANCE.interstitial);
        // showAd returns false while no interstitial is loaded.
        assertFalse(AdManager.INSTANCE.showAd(a, (VerseShareActivity) a));
        // Once an ad was shown, a call with none loaded still reports that nothing was shown.
        AppGlobals.adRequestDone = true;
        // Anonymous subclass whose show does nothing, so showAd finds a loaded ad without
        // displaying anything under Robolectric.
        AdManager.INSTANCE.interstitial = new InterstitialAd() {
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) {}
            @Override public void show(Activity activity) {}
        };
        assertTrue(AdManager.INSTANCE.showAd(a, (VerseShareActivity) a));
        AdManager.INSTANCE.interstitial = null;
        assertFalse(AdManager.INSTANCE.showAd(a, (VerseShareActivity) a));
    }

    @Test
    public void readerTriesEveryNetworkThenShowsWebBanner() {
        Activity a = Robolectric.buildActivity(VersesActivity.class, reader()).setup().get();
        assertWebBanner(a, R.id.gvhxibBegin);
        assertEquals(2, logged("Admob / Native / Error"));
        assertEquals(2, logged("Admob / Banner / Error"));
        assertEquals(2, logged("Facebook / Native / Error"));
    }

    @Test
    public void purchaseOrNoBannerLoadsNoAds() {
        // commit writes synchronously, so the screen built next already reads isPurchased as true.
        prefs().edit().putBoolean("isPurchased", true).commit();
        Activity share = Robolectric.buildActivity(VerseShareActivity.class, new Intent(app(), VerseShareActivity.class)).setup().get();
        idle();
        // assertNotEquals accepts both GONE and INVISIBLE for an ad view that was never shown.
        assertNotEquals(View.VISIBLE, share.findViewById(R.id.wverilyThron).getVisibility());
        // Clears the purchase and sets noBanner alone, to check that this flag by itself also
        // suppresses ads.
        prefs().edit().putBoolean("isPurchased", false).putBoolean("noBanner", true).commit();
        Activity reader = Robolectric.buildActivity(VersesActivity.class, reader()).setup().get();
        idle();
        assertEquals(View.GONE, reader.findViewById(R.id.nmindsSlaught).getVisibility());
        assertNotEquals(View.VISIBLE, reader.findViewById(R.id.gvhxibBegin).getVisibility());
        // logged matches by substring, so these two calls count banner and native errors from
        // every network together.
        assertEquals(0, logged("Banner / Error") + logged("Native / Error"));
    }

    @Test
    public void removeAdsFromMenuStaysUnpaid() {
        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        list.onOptionsItemSelected(actionBarMenu(list).findItem(R.id.menu_ads));
        Intent open = nextStarted();
        assertEquals(RemoveAdsActivity.class.getName(), open.getComponent().getClassName());
        // Opens the intent the menu started, so the screen gets exactly the extras the menu sent.
        RemoveAdsActivity a = Robolectric.buildActivity(RemoveAdsActivity.class, open).setup().get();
        idle();
        String unavailable = a.getString(R.string.purchase_unavailable);
        // The status line shows the unavailable text, and tapping buy toasts the same text while
        // isPurchased stays false.
        assertEquals(unavailable, ((TextView) a.findViewById(R.id.purchase_status)).getText().toString());
        a.findViewById(R.id.purchase_buy).performClick();
        idle();
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("isPurchased", false));
        assertEquals("Remove ads", a.getTitle().toString());
    }

    /**
     * Reader intent for book 65, chapter 1, named Jude, with a chapter count of 1.
     */
    private static Intent reader() {
        return new Intent(app(), VersesActivity.class).putExtra("Book", 65).putExtra("Chap", 1)
                .putExtra("ChapQuant", 1).putExtra("BookName", "Jude");
    }

    /**
     * Waits until the WebView with this id becomes visible, then checks that BANNER was the last
     * URL it loaded.
     */
    private static void assertWebBanner(Activity a, int id) {
        WebView web = a.findViewById(id);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        assertEquals(BANNER, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Counts log lines under the "Analytics" tag whose message contains event anywhere, so "Banner
     * / Error" also matches "Admob / Banner / Error".
     */
    private static int logged(String event) {
        return (int) ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.contains(event)).count();
    }
}
