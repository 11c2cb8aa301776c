/*
 * Singleton helper that the screens, receivers and ad code call for shared work: preferences, ad
 * and service start-up, the repeating daily-verse alarm, links and dialogs, verse marks and share
 * text, share images, and permission checks. Most methods keep no state and only read one shared
 * preferences file, the default preferences, system services or the fixed colour tables. Besides
 * the random generator, the changing state is the Application reference and three flags. init
 * stores the Application and marks the app running, setRunning changes that mark (showExitAd
 * passes false), and shouldClose reads it. initAds and initServices record that they ran in
 * AppGlobals flags.
 */
package matthew.henry.commentary.bible.core;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.HomeActivity;
import matthew.henry.commentary.bible.MainActivity;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.activities.VersesActivity;
import matthew.henry.commentary.bible.helpers.ToolbarService;
import pub.devrel.easypermissions.PermissionRequest;

// Everything the screens, receivers and ad classes share that is not screen-specific.
public enum AppHelper {
    /**
     * The single instance; as an enum constant it is created once, and every caller shares the
     * fields below.
     */
    INSTANCE;

    /**
     * MARKS and MARK_COLORS are parallel arrays: the name at index i has the colour at index i and
     * the mark id i + 1, so both must keep the same length and order.
     */
    private static final String[] MARKS = {"SoftGray", "SoftBlue", "SoftPink", "SoftSkyblue", "SoftMarineblue",
            "SoftYellow", "SoftOrange", "SoftViolet", "SoftGreen", "SoftBrown"};
    private static final int[] MARK_COLORS = {0xFFE0E0E0, 0xFFBBDEFB, 0xFFF8BBD0, 0xFFB3E5FC, 0xFF9FA8DA,
            0xFFFFF59D, 0xFFFFCC80, 0xFFD1C4E9, 0xFFC8E6C9, 0xFFD7CCC8};
    // Share-image backgrounds; a background id is an index into this list.
    private static final int[] BACKGROUNDS = {0xFF37474F, 0xFF1E6FB8, 0xFF4E342E, 0xFF2E7D32, 0xFF6A1B9A, 0xFFAD1457};
    // Message tints per style: 0 copy/empty, 1 favourite, 2 info, 3 mark, 4 speech warning.
    private static final int[] MESSAGE_COLORS = {0xFF323232, 0xFFAD1457, 0xFF1E6FB8, 0xFF2E7D32, 0xFFE65100};
    /**
     * Package names that isFacebookAvailable checks in turn; any one installed counts.
     */
    private static final String[] FACEBOOK = {"com.facebook.katana", "com.facebook.orca", "com.facebook.android", "com.facebook.lite"};

    // Vendor screens where the user allows the app to start on its own, tried in order.
    public final List<Intent> autostartIntents = components(
            "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.letv.android.letvsafe/com.letv.android.letvsafe.AutobootManageActivity",
            "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity",
            "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity",
            "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
            "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.asus.mobilemanager/com.asus.mobilemanager.entry.FunctionActivity");

    /**
     * Source of the share-image background chosen in getImageBackground.
     */
    private final Random random = new Random();
    /**
     * Set by init; isInitialized only tests that it is non-null.
     */
    private Application app;
    /**
     * running starts true; activityActive and fromCall only record what their setters are given.
     */
    private boolean running = true, activityActive, fromCall;

    /**
     * Each "package/class" string becomes an explicit Intent for that component;
     * unflattenFromString returns null for a string without '/', which would leave that intent
     * with no component.
     */
    private static List<Intent> components(String... names) {
        List<Intent> list = new ArrayList<>();
        for (String name : names) list.add(new Intent().setComponent(ComponentName.unflattenFromString(name)));
        return list;
    }

    // --- Preferences and start-up ---

    // One shared file for every caller; the name is only the caller's label.
    public SharedPreferences getPreferences(Context context, String name) {
        // Because the name is not used, getPreferences(c, "HomeActivity") and getPreferences(c,
        // "AdManager") read and write the same keys, so a key must mean the same thing for every
        // caller.
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    public void init(Application application) {
        app = application;
        // Setting running back to true means a restart after showExitAd no longer reports that the
        // app should close.
        running = true;
    }

    public boolean isInitialized(Context context) {
        // Only tells whether init has run in this process.
        return app != null;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline; a network
        // that is still connecting also gives false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Starts both ad SDKs and loads the interstitial.
    public void initAds(Context context) {
        // The callback runs once AdMob reports it is ready and only logs; the lines after it do
        // not wait for it.
        MobileAds.initialize(context, status -> Analytics.INSTANCE.logEvent(context, "Admob", "Init", "Complete"));
        AudienceNetworkAds.initialize(context);
        // These flags are set as soon as both initialize calls return, whatever the SDKs report
        // later.
        AppGlobals.adsInitialized = true;
        AppGlobals.admobEnabled = true;
        AppGlobals.facebookEnabled = true;
        AdManager.INSTANCE.loadAd(context, context.getString(R.string.helper_interstitial_id));
    }

    // Takes the last known coarse location for ad requests when that permission is held.
    public void initServices(Context context) {
        // Without the coarse-location permission no location is stored, but the services are still
        // marked started below.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                // Only the network provider's cached fix is read, and it may be null or old; a
                // SecurityException or an IllegalArgumentException for a missing provider leaves
                // AppGlobals.location unchanged.
                if (lm != null) AppGlobals.location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        AppGlobals.servicesInitialized = true;
        Analytics.INSTANCE.logEvent(context, "App", "Services", "Started");
    }

    // --- Window and text size ---

    public void setupWindow(Context context, Window window) {
        TypedValue value = new TypedValue();
        // When the theme has no colorPrimaryDark, resolveAttribute returns false and the status
        // bar keeps its colour; otherwise references are followed, so value.data holds the final
        // colour.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true)) {
            window.setStatusBarColor(value.data);
        }
    }

    public void applyFontScale(Context context, Configuration configuration, float scale) {
        // Font scale and scaledDensity are both set, so one sp becomes scale × density pixels;
        // e.g. density 2.0 and scale 1.15 give 2.3 px per sp. Views that are already inflated keep
        // their old text sizes.
        configuration.fontScale = scale;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        metrics.scaledDensity = scale * metrics.density;
        context.getResources().updateConfiguration(configuration, metrics);
    }

    // --- Daily-verse alarm ---

    // Daily or weekly alarm at "H:M" that broadcasts String.valueOf(action) to the receiver; "never" cancels.
    public void setAlarm(int id, String time, Context context, String frequency, String receiver, int action, String key) {
        // Time and frequency are saved before anything else, so "never" is remembered too; the
        // frequency always goes under "verFreq", whatever key is passed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, time).putString("verFreq", frequency).apply();
        // The receiver class is named relative to the package of AppGlobals, and the action is the
        // number as text, so action 5 broadcasts the action "5".
        Intent intent = new Intent(String.valueOf(action)).setClassName(context, AppGlobals.class.getPackage().getName() + "." + receiver);
        // The same id, action and receiver give back the same PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes, so the cancel below removes an earlier alarm set with
        // that id.
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pending);
        // Returning after the cancel is what turns the alarm off for "never".
        if ("never".equals(frequency)) return;
        // Expects "H:M" such as "8:00"; a string without ':' throws
        // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String[] parts = time.split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        at.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time that is now or already past moves to the next day, so at 9:30 a time of "8:00"
        // first fires at 8:00 tomorrow.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
        // Any frequency other than "week" repeats daily; a weekly alarm repeats every 7 × 24 h
        // from the first trigger, so it keeps that day of the week.
        long interval = "week".equals(frequency) ? 7 * AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY;
        // Since Android 4.4, setRepeating alarms are inexact, so the broadcast may arrive some
        // time after the set minute.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), interval, pending);
    }

    public String getDefaultTime() {
        // In the "H:M" form that setAlarm parses.
        return "8:00";
    }

    // The "dailyVerse" record (bookId|bookCode|chapter|verse|imageId|chapterCount|bookName|text) in Home's
    // order: chapterCount, text, bookId, bookName, verse, chapter, time (none kept: "0"), imageId.
    public ArrayList<String> getDailyVerse(Context context) {
        ArrayList<String> verse = new ArrayList<>();
        // The limit of 8 keeps any '|' inside the final text field in f[7]; with no record stored,
        // "" splits into one field and the list stays empty.
        String[] f = getPreferences(context, "HomeActivity").getString("dailyVerse", "").split("\\|", 8);
        // E.g. "1|GEN|3|15|2|50|Genesis|text" gives [50, text, 1, Genesis, 15, 3, 0, 2]; the book
        // code f[1] is dropped.
        if (f.length == 8) verse.addAll(Arrays.asList(f[5], f[7], f[0], f[6], f[3], f[2], "0", f[4]));
        return verse;
    }

    // --- Menus, dialogs and links ---

    private String sectionUrl(Context context, String section) {
        // Only "vid" selects the video URL; every other section name maps to the store URL.
        return context.getString("vid".equals(section) ? R.string.helper_video_url : R.string.helper_store_url);
    }

    public boolean isSectionEnabled(Context context, String section) {
        // An empty URL resource turns a section off, and openSection then does nothing.
        return !sectionUrl(context, section).isEmpty();
    }

    public void openSection(Context context, String section) {
        if (isSectionEnabled(context, section)) openExternalLink(context, sectionUrl(context, section));
    }

    public void openExternalLink(Context context, String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity; when
            // no app handles the URL, the URL is shown in a toast instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, url, Toast.LENGTH_SHORT).show();
        }
    }

    public void rateApp(Context context) {
        // Tries the store app's market: link first and falls back to the web page for the same
        // package when no app takes it.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            openExternalLink(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    // A short tip: "tool" on Home, "dial" on Chapters.
    public Dialog showDialog(Context context, String kind) {
        // Any kind other than "tool" gets the "dial" tip; the button has no listener, so it only
        // closes the dialog.
        return new AlertDialog.Builder(context).setTitle(R.string.helper_tip_title)
                .setMessage("tool".equals(kind) ? R.string.helper_tip_tool : R.string.helper_tip_dial)
                .setPositiveButton(R.string.plovethBurned, null).show();
    }

    public Dialog showPromoDialog(Context context, Activity activity) {
        // Built from the activity so it uses that activity's window; only the positive button does
        // anything.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.helper_promo_title)
                .setMessage(R.string.helper_promo_text)
                .setPositiveButton(R.string.helper_promo_rate, (d, w) -> rateApp(context))
                .setNegativeButton(R.string.awhoseForsak, null).create();
        // Showing a dialog on a finishing activity can fail for lack of a live window, so it is
        // skipped then, but the dialog is still returned.
        if (!activity.isFinishing()) dialog.show();
        return dialog;
    }

    // Shows the exit interstitial while prompts remain, then leaves the app.
    public void showExitAd(int prompts, Context context, AppCompatActivity activity) {
        // Each exit with prompts > 0 saves prompts − 1 under "exits"; if the caller passes the
        // stored value, a count of 2 shows the ad on the next two exits and then stops.
        if (prompts > 0) {
            getPreferences(context, "HomeActivity").edit().putInt("exits", prompts - 1).apply();
            AdManager.INSTANCE.showAd(context, activity);
        }
        // In every case the app is marked closed and all activities of this task affinity are
        // finished.
        setRunning(context, false);
        activity.finishAffinity();
    }

    public void handleVerseReferral(Context context, AppCompatActivity activity) {
        // The interstitial is shown unless the purchase flag is set.
        if (!shouldSkipAd(context)) AdManager.INSTANCE.showAd(context, activity);
    }

    public boolean shouldSkipAd(Context context) {
        // Reads "isPurchased" from the one shared file, so the same key counts wherever it was
        // written.
        return getPreferences(context, "AdManager").getBoolean("isPurchased", false);
    }

    public void onAdSkipped(Context context, String label) {
        Analytics.INSTANCE.logEvent(context, "Admob", "Interstitial", "Skipped " + label);
    }

    // --- App state flags ---

    public void setRunning(Context context, boolean isRunning) {
        running = isRunning;
    }

    // True once the app was marked closed, until it is started again (init).
    public boolean shouldClose(Activity activity) {
        return !running;
    }

    public void setActivityActive(boolean active, Context context) {
        activityActive = active;
    }

    public void setFromCall(Context context, boolean call) {
        fromCall = call;
    }

    public boolean isQuietMode(Context context) {
        // Reads the default preferences, not the shared file from getPreferences, and is off until
        // "pref_caller" is written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_caller", false);
    }

    // --- Intro, shortcut, last chapter, navigation ---

    public void setCompleted(Context context, String screen) {
        // The flag goes into the shared file, so every screen sees the same "introCompleted"; Home
        // is then opened with the screen name as "Ref".
        getPreferences(context, screen).edit().putBoolean("introCompleted", true).apply();
        context.startActivity(newTask(context, new Intent(context, HomeActivity.class).putExtra("Ref", screen)));
    }

    public int getShortcutVersion(Context context) {
        return context.getResources().getInteger(R.integer.helper_shortcut_version);
    }

    public boolean canAddShortcut(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    // Home-screen shortcut to the daily verse.
    public void addShortcut(Context context) {
        Intent intent = new Intent(context, MainActivity.class).setAction("Daily");
        // The fixed id "daily" makes each request refer to the same shortcut; MainActivity
        // receives the action "Daily".
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, "daily")
                .setShortLabel(context.getString(R.string.helper_shortcut_label))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher)).setIntent(intent).build();
        // True only means the launcher took the pin request, and the user may still decline; the
        // current shortcut version is recorded at that point.
        if (ShortcutManagerCompat.requestPinShortcut(context, info, null)) {
            getPreferences(context, "ChaptersActivity").edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
        }
    }

    public String getLastChapter(Context context, String bookName) {
        // The key is "last" plus the book name, e.g. "lastGenesis"; the result is null when no
        // chapter has been stored for that book.
        return getPreferences(context, "ChaptersActivity").getString("last" + bookName, null);
    }

    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int daily) {
        Intent intent = new Intent(context, VersesActivity.class).putExtra("BookName", bookName).putExtra("Chap", chapter)
                .putExtra("Book", bookId).putExtra("Ver", verse).putExtra("ChapQuant", chapterCount).putExtra("Daily", daily);
        context.startActivity(newTask(context, intent));
    }

    private static Intent newTask(Context context, Intent intent) {
        // From an Activity the new screen joins the current task; a service, receiver or
        // application context needs FLAG_ACTIVITY_NEW_TASK, or startActivity fails.
        return context instanceof Activity ? intent : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // --- Verse rows ---

    public void showMessage(Context context, ViewGroup root, String text, String duration, int style) {
        // Only "LONG" gives the long duration; any other string gives the short one.
        boolean isLong = "LONG".equals(duration);
        // Without a root view a plain toast is shown and the style is ignored.
        if (root == null) {
            Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            return;
        }
        Snackbar bar = Snackbar.make(root, text, isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        // The style is clamped to the table, so −1 uses tint 0 and 9 uses tint 4.
        bar.getView().setBackgroundColor(MESSAGE_COLORS[Math.max(0, Math.min(style, MESSAGE_COLORS.length - 1))]);
        bar.show();
    }

    // Plain text plus the citation "Book chapter:verse"; WhatsApp gets the citation in bold.
    public String buildShareText(Context context, String target, String bookName, String chapter, String verse, String text) {
        // HTML in the verse is reduced to plain text; null text gives an empty quote.
        String plain = Html.fromHtml(text == null ? "" : text).toString().trim();
        String citation = bookName + " " + chapter + ":" + verse;
        // E.g. Genesis 1:1 with text "In the beginning": "WA" puts the starred citation on its own
        // first line, "FB" gives the quote then "Genesis 1:1", and any other target adds the app
        // name on a new line after that.
        if ("WA".equals(target)) return "*" + citation + "*\n" + plain;
        if ("FB".equals(target)) return "\"" + plain + "\" " + citation;
        return "\"" + plain + "\" " + citation + "\n" + context.getString(R.string.app_name);
    }

    // Applies the text mode ("DEFAULT" leaves the text unchanged).
    public String formatText(String text, String mode) {
        if (text == null) return null;
        // Locale.ROOT makes case mapping independent of the device language, so for instance 'i'
        // does not become a dotted capital İ.
        if ("UPPER".equals(mode)) return text.toUpperCase(Locale.ROOT);
        return "LOWER".equals(mode) ? text.toLowerCase(Locale.ROOT) : text;
    }

    // Mark index 1-10 of a colour name; 0 = unmarked.
    public int getColorId(String colorName) {
        // indexOf gives −1 for an unknown or null name, so +1 yields 0; "SoftGray" gives 1 and
        // "SoftBrown" gives 10.
        return Arrays.asList(MARKS).indexOf(colorName) + 1;
    }

    public String getColorName(int index) {
        // Inverse of getColorId; 0 or any index past the table gives the empty string.
        return index >= 1 && index <= MARKS.length ? MARKS[index - 1] : "";
    }

    public int getMarkColor(Context context, String colorName) {
        int id = getColorId(colorName);
        // Unknown names draw as transparent; e.g. "SoftBlue" → id 2 → 0xFFBBDEFB.
        return id == 0 ? Color.TRANSPARENT : MARK_COLORS[id - 1];
    }

    public void animateViewColor(Context context, View view, int fromColor, int toColor, int ms, int flag) {
        if (view == null) return;
        // ArgbEvaluator blends each colour channel separately, so the background passes through
        // the colours in between.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor).setDuration(ms);
        animator.addUpdateListener(a -> view.setBackgroundColor((Integer) a.getAnimatedValue()));
        animator.start();
    }

    // The row view of a list position, or null when it is scrolled off.
    public View getViewByPosition(int position, ListView list) {
        // Child indexes count only the visible rows, so position 12 with first visible row 10 is
        // child 2; getChildAt returns null when the index is out of range.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    // Fades in a grid or list that is being reloaded.
    public void animateView(View view, int ms) {
        // Alpha is set to 0 first so each fade starts from invisible.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(ms).start();
    }

    public int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 16 dp at density 2.75 is 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        // Rounded as well: 45 px at density 2.75 is 16.36, so 16 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    // --- Share targets ---

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is absent; from
            // Android 11 it also depends on which packages the app may see.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isInstagramAvailable(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public boolean isFacebookAvailable(Context context) {
        // True as soon as any listed package is found.
        for (String pkg : FACEBOOK) if (isPackageInstalled(context, pkg)) return true;
        return false;
    }

    // --- Speech ---

    // True when the media volume is at a quarter or less.
    public boolean needsTtsWarning(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Compares without dividing: volume 3 of 15 gives 12 ≤ 15, so a warning; 4 of 15 gives 16
        // > 15, so none; without an audio service there is no warning.
        return audio != null && audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 4 <= audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // --- Ads inside screens ---

    // 0 clear then second network, 1 second network native, 2 AdMob chain, 3 web banner.
    public int getAdProvider(Context context) {
        return context.getResources().getInteger(R.integer.helper_ad_provider);
    }

    // 1 = native ad, otherwise banner.
    public int getNativeAdType(Context context) {
        return context.getResources().getInteger(R.integer.helper_native_ad_type);
    }

    public AdSize getAdSize(Context context, AppCompatActivity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width in dp is the pixel width over the density, truncated, e.g. 1080 px at 2.625 is 411
        // dp; the adaptive size then picks a banner height for that width in the current
        // orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (metrics.widthPixels / metrics.density));
    }

    // Adds headline (and body when asked) views to the ad view and binds the ad.
    public void populateNativeAd(NativeAd ad, NativeAdView adView, boolean withBody) {
        // The views are created in code from the ad view's context; they are registered as
        // headline and body before setNativeAd, so the SDK can attach its clicks and impressions
        // to them.
        Context context = adView.getContext();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView headline = new TextView(context);
        headline.setTypeface(Typeface.DEFAULT_BOLD);
        headline.setText(ad.getHeadline());
        box.addView(headline);
        adView.setHeadlineView(headline);
        if (withBody) {
            TextView body = new TextView(context);
            body.setText(ad.getBody());
            box.addView(body);
            adView.setBodyView(body);
        }
        adView.addView(box);
        adView.setNativeAd(ad);
    }

    // --- Share image ---

    private static int background(int id) {
        // Math.abs and the modulo wrap ids into the table: 7 maps to 1 and −2 maps to 2.
        return BACKGROUNDS[Math.abs(id) % BACKGROUNDS.length];
    }

    public int getImageBackground(Context context) {
        // A random id from 0 to 5, which background uses directly as an index.
        return random.nextInt(BACKGROUNDS.length);
    }

    public Drawable getBackgroundDrawable(Context context, int backgroundId) {
        return new ColorDrawable(background(backgroundId));
    }

    public Bitmap loadBitmap(Context context, int backgroundId) {
        // A solid 640×320 image in the chosen colour; at 4 bytes per pixel in ARGB_8888 it takes
        // about 800 KB.
        Bitmap bitmap = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background(backgroundId));
        return bitmap;
    }

    // Scales a bitmap down to at most 320 px wide, small enough for a notification.
    public Bitmap prepareBitmap(Bitmap bitmap) {
        // Images at most 320 px wide and null come back unchanged.
        if (bitmap == null || bitmap.getWidth() <= 320) return bitmap;
        // The height keeps the aspect ratio in integer maths: 1280×720 becomes 320×180, and
        // Math.max keeps a very flat image at least 1 px high.
        return Bitmap.createScaledBitmap(bitmap, 320, Math.max(1, bitmap.getHeight() * 320 / bitmap.getWidth()), true);
    }

    public Bitmap getBitmapFromView(View view) {
        // A view that has not been laid out has a side of 0, which createBitmap rejects, so each
        // side is at least 1; the white fill shows through any transparent parts of the view.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    // Writes the image (kept in the app's pictures when save, else in the cache) and returns its content Uri, or null.
    public Uri saveImage(Context context, Bitmap bitmap, boolean save, String citation, String text, String fileName, String folder, boolean jpeg) {
        // getExternalFilesDir can return null when shared storage is not available, and then there
        // is nowhere to write.
        File dir = save ? context.getExternalFilesDir("Pictures") : new File(context.getCacheDir(), "images");
        if (dir == null) return null;
        // The sub-folder is added before mkdirs, so nested folders are created in one step.
        if (!folder.isEmpty()) dir = new File(dir, folder);
        File file = new File(dir, fileName + (jpeg ? ".jpg" : ".png"));
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 95 only affects JPEG; PNG ignores the quality value.
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
            // The authority is the package name plus ".fileprovider"; if no declared FileProvider
            // covers this file, getUriForFile throws IllegalArgumentException, which the catch
            // below logs, returning null.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            Analytics.INSTANCE.logEvent(context, "After", "Save image", "Error: " + citation);
            return null;
        }
    }

    // Shrinks the base size for long texts, down to 55 %.
    public float fitTextSize(int baseSp, String text) {
        // E.g. base 20 sp: 100 characters give 20 (factor capped at 1), 200 give 15, and 400 or
        // more give 11; an empty text counts as one character.
        return baseSp * Math.max(0.55f, Math.min(1f, 150f / Math.max(1, text.length())));
    }

    // --- Settings and permissions ---

    // A readable label: a country code becomes its name, other parts are capitalised.
    public String formatLanguage(String part) {
        // Any two-letter part is read as a region code, e.g. "gb" becomes "United Kingdom" in the
        // device language; longer parts are only trimmed.
        String label = part.length() == 2 ? new Locale("", part).getDisplayCountry() : part.trim();
        // Only the first character is changed, so "english" becomes "English"; an empty label
        // returns the part unchanged.
        return label.isEmpty() ? part : Character.toUpperCase(label.charAt(0)) + label.substring(1);
    }

    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int code, String permission) {
        // The request code identifies this request in the fragment's permission callbacks.
        return new PermissionRequest.Builder(fragment, code, permission)
                .setRationale(context.getString(R.string.helper_rationale))
                .setPositiveButtonText(context.getString(R.string.plovethBurned))
                .setNegativeButtonText(context.getString(R.string.awhoseForsak))
                .setTheme(R.style.popupRationaleStyle).build();
    }

    // True when drawing over other apps is allowed; otherwise opens that permission screen for a result.
    public boolean checkOverlayPermission(Context context, Fragment fragment) {
        // Before Android 6 drawing over other apps needs no runtime grant, so the answer is true;
        // otherwise this package's overlay settings screen opens with request code 7, and the
        // fragment's onActivityResult gets the reply later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) return true;
        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), 7);
        return false;
    }

    public boolean isToolbarEnabled(Context context) {
        // Off until "pref_toolbar" is set in the default preferences.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    public void startToolbar(Context context) {
        // From Android 8 a service started this way must call startForeground within a few
        // seconds, or the system stops the app.
        ContextCompat.startForegroundService(context, new Intent(context, ToolbarService.class));
    }
}
