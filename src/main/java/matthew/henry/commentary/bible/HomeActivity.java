/*
 * Shows the home screen: a grid of books loaded from a content URI, three tabs that switch between
 * a full list and two partial lists, the options menu, an exit dialog and prompts shown at launch.
 * onCreate reads saved preferences, counts launches that come from the splash or intro screen,
 * wires the tabs, the grid and swipe gestures, and starts a cursor loader. selectTab sets
 * sourceUri, onCreateLoader reads it each time loader 112 is started or restarted, and
 * onLoadFinished hands the cursor to the adapter. onResume applies the saved font scale and
 * forwards a one-shot ExtraData request to another screen. onDestroy releases the cursor,
 * dismisses dialogs and clears that request.
 */
package matthew.henry.commentary.bible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import adapters.BookAdapter;
import base.BaseActivity;
import gestures.SwipeTouchListener;
import matthew.henry.commentary.bible.core.Analytics;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.core.BooksContract;
import matthew.henry.commentary.bible.common.SettingsActivity;
import matthew.henry.commentary.bible.activities.NotesActivity;
import matthew.henry.commentary.bible.activities.FavoritesActivity;
import matthew.henry.commentary.bible.activities.ChaptersActivity;
import matthew.henry.commentary.bible.activities.MarkedActivity;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;
import matthew.henry.commentary.bible.activities.RemoveAdsActivity;

/**
 * Acts as its own loader callback, so this one instance supplies the query URI, receives the
 * finished cursor and detaches it on reset.
 */
public class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Size of the first partial list, parsed from a string resource on every onCreate. selectTab
     * uses it as the boundary between the two partial lists when it turns the saved lastBook into
     * a grid position.
     */
    public static int oldTestamentBooks;
    private GridView bookGrid;
    private Context context;
    private AppCompatActivity activity;
    private Dialog exitDialog;
    private Dialog promoDialog;
    private Dialog tipDialog;
    /**
     * Holds the "Ref" extra from the launching intent. "nulo" stands for no value, so the later
     * equals checks never run on null.
     */
    private String reference = "nulo";
    private final Analytics tracker = Analytics.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;
    /**
     * fromColumns and toViews are passed to BookAdapter together. The single view id here is also
     * the view the grid click reads the book title from.
     */
    private final String[] fromColumns = {"nombre"};
    private final int[] toViews = {R.id.uassyrMultipl};
    private BookAdapter cursorAdapter;
    private BookAdapter.Listener adapterListener;
    private TextView selectedBookView;
    private TextView titleView;
    private TextView firstTab,secondTab,thirdTab;
    /**
     * Read from preferences, with a default parsed from a string resource. The exit dialog takes
     * the ad path only while this is above zero.
     */
    private int exitPrompts;
    /**
     * Appended after "1." in onResume to build the font scale, so it acts as the decimal part of
     * the scale.
     */
    private int fontSize;
    private Uri sourceUri;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Read once in onCreate. A grid click saves a new id to preferences but does not update this
     * field, so tab switches keep scrolling to the value loaded when the screen was created.
     */
    private int lastBook;
    /**
     * Passed straight to AppCompatDelegate.setDefaultNightMode, where 1 is MODE_NIGHT_NO and 2 is
     * MODE_NIGHT_YES. The menu toggles between these two values.
     */
    private int themeMode;
    private boolean purchased;
    /**
     * One-shot request read from preferences. onResume opens the matching screen once and then
     * clears it.
     */
    private String extraData;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.reasone_candles);

        context = this;
        activity = this;

        // Ads and services are set up only if they have not been set up yet and a network is
        // present. Without a network the step is skipped here and checked again the next time this
        // screen is created.
        if (!AppGlobals.adsInitialized) {
            if (helper.isNetworkAvailable(this)) {
                helper.initAds(context.getApplicationContext());
            }
        }
        if (!AppGlobals.servicesInitialized) {
            if (helper.isNetworkAvailable(context)) {
                helper.initServices(context.getApplicationContext());
            }
        }

        helper.setupWindow(context, getWindow());

        firstTab = findViewById(R.id.tswguNeedlew);
        thirdTab = findViewById(R.id.wtalkeReste);
        secondTab = findViewById(R.id.kgropeMpdx);

        // Integer.parseInt throws if the resource holds anything but an integer, so creation
        // depends on that resource being numeric.
        oldTestamentBooks = Integer.parseInt(context.getString(R.string.dwickeJanohah));

        // Hide the testament tabs when the first part has fewer than 30 books
        LinearLayout tabLayout = findViewById(R.id.hobededoBreadth);
        if (oldTestamentBooks < 30) {
            tabLayout.setVisibility(View.GONE);
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // prefs comes from the helper and is keyed by this class's simple name, while sharedPrefs
        // is the app's default file. Only verTime and the permission flags are kept in the default
        // file; every other key here lives in prefs.
        prefs = helper.getPreferences(context, this.getClass().getSimpleName());
        AppGlobals.textMode = prefs.getString("pazvrmoJnwvq", "DEFAULT");
        fontSize = prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "tswguNeedlew");
        int numRun = prefs.getInt("numRun", 0);
        int isAlarm = prefs.getInt("isAlarm", 0);
        themeMode = prefs.getInt("modType", 1);
        String verTime = sharedPrefs.getString("verTime", helper.getDefaultTime());
        exitPrompts = prefs.getInt("exits", Integer.parseInt(getString(R.string.gpestilShuppim)));
        purchased = prefs.getBoolean("isPurchased", false);
        extraData = prefs.getString("ExtraData", "");

        // Copies the current grant state into the default preferences on every creation. The
        // overlay flag stays false below API 23, because Settings.canDrawOverlays does not exist
        // there.
        boolean has_location = pub.devrel.easypermissions.EasyPermissions.hasPermissions(activity.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean has_state = pub.devrel.easypermissions.EasyPermissions.hasPermissions(activity.getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE);
        boolean has_overlay = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            has_overlay = Settings.canDrawOverlays(context);
        }
        sharedPrefs.edit().putBoolean("pref_perm_location", has_location).apply();
        sharedPrefs.edit().putBoolean("pref_perm_state", has_state).apply();
        sharedPrefs.edit().putBoolean("pref_perm_overlay", has_overlay).apply();

        // With readAgain set to false, the XML defaults are written only if they have not been
        // applied before, so values the user already chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        prefsEditor = prefs.edit();

        // Applied on every creation so the saved mode is still in effect after the menu calls
        // recreate().
        AppCompatDelegate.setDefaultNightMode(themeMode);

        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            reference = extras.getString("Ref");
        }

        // Both null and empty are turned into the "nulo" sentinel, so the equals calls below can
        // never throw.
        if (reference == null) {
            reference = "nulo";
        } else if (reference.isEmpty()) {
            reference = "nulo";
        }

        if (tracker != null) {
            // GENERAL ANALYTICS
            tracker.logScreen(this, "Home");
        }

        // Launch bookkeeping runs only when the screen is reached from the splash or intro screen.
        // Coming back from other screens does not count as a new run.
        if (reference.equals("Splash") || reference.equals("IntroActivity")) {

            numRun += 1;
            prefs.edit().putInt("numRun", numRun).apply();

            // Check alarms
            if (isAlarm == 0) {
                // The alarm is set at most once, because isAlarm is saved as 1 afterwards, and
                // only while this resource equals "1". verTime must have the form hours:minutes,
                // otherwise the split or the parse throws. The parts are rebuilt without leading
                // zeros, so "07:05" is passed as "7:5".
                String dayNotify = getResources().getString(R.string.gwindowsDaytime);
                if (dayNotify.equals("1")) {
                    String[] sep = verTime.split(":");
                    int minutes = Integer.parseInt(sep[1]);
                    int hours = Integer.parseInt(sep[0]);
                    helper.setAlarm(1, hours + ":" + minutes, context, "day", "persiacoverin.IncorruMoment", 1, "verTime");
                    prefs.edit().putInt("isAlarm", 1).apply();
                }
            }

            // The tip appears on every even run from the second one on: runs 2, 4 and 6 show it.
            // The promo list below contains only odd runs, so a single launch never shows both
            // dialogs.
            if (numRun >= 2) {
                if (numRun % 2 == 0) {
                    tipDialog = helper.showDialog(context, "tool");
                }
            }

            // The promo also needs a network. Runs not in this list, such as 9 or 13, show
            // nothing.
            if (numRun == 3 || numRun == 5 || numRun == 7 || numRun == 11 || numRun == 15 || numRun == 19 || numRun == 23 || numRun == 27 || numRun == 33 || numRun == 39 || numRun == 45) {
                if (helper.isNetworkAvailable(context) && reference != null) {
                    if (tracker != null) {
                        promoDialog = helper.showPromoDialog(context, this);
                    }
                }
            }

        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The custom header replaces the default title. Its text view is kept in a field so
            // that tapping the title can open the promo dialog.
            View headView = inflater.inflate(R.layout.ebavj_jerobo, null);

            titleView = headView.findViewById(R.id.eoverflStrong);

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(headView); //Set custom view in ActionBar
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0);
            titleView.setText(getResources().getString(R.string.iunwasSeedtim));
        }

        bookGrid = findViewById(R.id.lflocksSuffe);
        bookGrid.setTextFilterEnabled(true);
        bookGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // selectTab runs before initLoader, so sourceUri already points to the restored tab's list
        // when onCreateLoader first reads it.
        selectTab(lastTab, bookGrid);

        //Prepare loader manager and init it
        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        // Every restartLoader call in the tab handlers uses this same id, so each restart replaces
        // the previous query instead of adding a second loader. The adapter created next starts
        // with no cursor; rows reach it only through onLoadFinished.
        loaderManager.initLoader(112, null, this);

        // Initialize cursor adapter
        cursorAdapter = new BookAdapter(context, R.layout.preach_heaven, null, fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
        };

        //Set the adapter to a gridview
        bookGrid.setAdapter(cursorAdapter);

        // All three tab handlers follow the same order: save the tab key, let selectTab set
        // sourceUri, then restart loader 112 so that onCreateLoader queries the new URI.
        // Restarting before selectTab would reload the previous list.
        firstTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                helper.animateView(bookGrid,1000);
                prefsEditor.putString("lastTab", "tswguNeedlew").apply();
                selectTab("tswguNeedlew",bookGrid);
                LoaderManager.getInstance(activity).restartLoader(112, null, HomeActivity.this);
            }

        });

        thirdTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                helper.animateView(bookGrid,1000);
                prefsEditor.putString("lastTab", "wtalkeReste").apply();
                selectTab("wtalkeReste",bookGrid);
                LoaderManager.getInstance(activity).restartLoader(112, null, HomeActivity.this);
            }

        });

        secondTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                helper.animateView(bookGrid,1000);
                prefsEditor.putString("lastTab", "kgropeMpdx").apply();
                selectTab("kgropeMpdx",bookGrid);
                LoaderManager.getInstance(activity).restartLoader(112, null, HomeActivity.this);
            }

        });

        // Opens the chapters screen for the tapped book.
        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                // The title is taken from the cell's text view rather than from the cursor. id is
                // the row id the adapter reports for this cell; it is saved as lastBook and sent
                // as the Book extra.
                selectedBookView = view.findViewById(R.id.uassyrMultipl);
                String title = selectedBookView.getText().toString();
                prefsEditor.putInt("lastBook", (int)id);
                prefsEditor.apply();
                view.setSelected(true);

                Intent bookIntent = new Intent(HomeActivity.this, ChaptersActivity.class);
                bookIntent.putExtra("Book", (int)id);
                bookIntent.putExtra("BookName", title);
                startActivity(bookIntent);

            }

        });

        // A tap on the header logs an event and opens the promo dialog. Unlike the launch-time
        // promo, this path does not check for a network.
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (tracker != null) {
                    tracker.logEvent(context, "Home title", "Click", "Play");
                    promoDialog = helper.showPromoDialog(context, HomeActivity.this);
                }

            }

        });

        // Swiping left moves to the next tab and swiping right to the previous one, both through
        // navigateTab.
        bookGrid.setOnTouchListener(new SwipeTouchListener(HomeActivity.this) {
            @Override
            public void onSwipeLeft() {
                navigateTab("next");
            }
            @Override
            public void onSwipeRight() {
                navigateTab("prev");
            }
        });

        helper.init(AppGlobals.getInstance());

    }

    /**
     * Highlights the chosen tab, selects the URI for its list and schedules a scroll to the saved
     * book. The keys are the names of the tab view ids. Any unknown saved key falls into the
     * default case and shows the full list.
     */
    public void selectTab(final String tab, final GridView grid) {

        switch (tab) {
            case "wtalkeReste":
                thirdTab.setBackgroundResource(R.drawable.discipl_great);
                secondTab.setBackgroundResource(0);
                firstTab.setBackgroundResource(0);
                firstTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(getResources().getColor(R.color.bstyadGive));
                sourceUri = BooksContract.getInstance().oldTestamentUri;
                // lastBook is a position in the full book list. In this list it is used unchanged,
                // and any value past oldTestamentBooks resets the scroll to the top.
                if (lastBook > oldTestamentBooks) {
                    scrollGridTo(grid, 0);
                } else {
                    scrollGridTo(grid, lastBook);
                }

                break;

            case "kgropeMpdx":
                secondTab.setBackgroundResource(R.drawable.discipl_great);
                firstTab.setBackgroundResource(0);
                thirdTab.setBackgroundResource(0);
                firstTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(getResources().getColor(R.color.bstyadGive));
                thirdTab.setTextColor(Color.WHITE);
                sourceUri = BooksContract.getInstance().newTestamentUri;
                // The second list starts where the first part ends, so its position is offset. For
                // example, oldTestamentBooks 39 and lastBook 45 scroll to 6, while lastBook 10 (below
                // 39) scrolls to the top.
                if (lastBook < oldTestamentBooks) {
                    scrollGridTo(grid, 0);
                } else {
                    scrollGridTo(grid,lastBook-oldTestamentBooks);
                }
                break;

            default:
                firstTab.setBackgroundResource(R.drawable.discipl_great);
                secondTab.setBackgroundResource(0);
                thirdTab.setBackgroundResource(0);
                firstTab.setTextColor(getResources().getColor(R.color.bstyadGive));
                secondTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(Color.WHITE);
                sourceUri = BooksContract.getInstance().allBooksUri;
                // The full list uses lastBook as the grid position without any offset.
                scrollGridTo(grid,lastBook);
                break;
        }

    }

    /**
     * Changes tab by simulating a click, so that tab's handler saves the key, highlights the tab
     * and reloads. "next" goes from the full list to the third tab's list, then to the second
     * tab's list, then back. "prev" goes round the same cycle in reverse. Any other string does
     * nothing.
     */
    public void navigateTab(String dir) {

        switch (dir) {
            case "next":
                if (sourceUri == BooksContract.getInstance().allBooksUri) {
                    thirdTab.performClick();
                } else if (sourceUri == BooksContract.getInstance().oldTestamentUri) {
                    secondTab.performClick();
                } else if (sourceUri == BooksContract.getInstance().newTestamentUri) {
                    firstTab.performClick();
                }
                break;

            case "prev":
                if (sourceUri == BooksContract.getInstance().allBooksUri) {
                    secondTab.performClick();
                } else if (sourceUri == BooksContract.getInstance().oldTestamentUri) {
                    firstTab.performClick();
                } else if (sourceUri == BooksContract.getInstance().newTestamentUri) {
                    thirdTab.performClick();
                }
                break;
        }

    }

    /**
     * Runs 500 ms later on the UI thread. A position of 0 or less does nothing, so the grid keeps
     * its current scroll. Otherwise it selects position - 1 and smooth-scrolls position - 2 to the
     * top over 120 ms: position 5 selects item 4 and brings item 3 to the top.
     */
    public void scrollGridTo(final GridView grid, final int position) {

        if (grid != null) {
            grid.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (position > 0) {
                        grid.setSelection(position - 1);
                        grid.smoothScrollToPositionFromTop((position - 2), 0, 120);
                    }
                }
            }, 500);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuCompat.setGroupDividerEnabled(menu, true);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chapters_menu, menu);
        MenuItem night, store, video;

        night = menu.findItem(R.id.menu_night);
        store = menu.findItem(R.id.menu_store);
        video = menu.findItem(R.id.menu_video);

        // The store and video entries are hidden when the helper reports their section as
        // disabled.
        if (!helper.isSectionEnabled(context, "str")) {
            store.setVisible(false);
        }
        if (!helper.isSectionEnabled(context, "vid")) {
            video.setVisible(false);
        }

        // In night mode (2) the night entry gets a different title.
        if (themeMode == 2) {
            night.setTitle(getResources().getString(R.string.vstretcQuiver));
        }

        return true;
    }

    /**
     * Branches that open a screen only set i and fall through to a single startActivity call.
     * Branches that handle the action themselves return early, as does any unknown id, so i is
     * never null when startActivity is reached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        Intent i = null;

        if (id == R.id.menu_fav) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Favorites");
            }
            i = new Intent(HomeActivity.this, FavoritesActivity.class);

        } else if (id == R.id.menu_notes) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Notes");
            }
            i = new Intent(HomeActivity.this, NotesActivity.class);

        } else if (id == R.id.menu_high) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Marked");
            }
            i = new Intent(HomeActivity.this, MarkedActivity.class);

        } else if (id == R.id.menu_night) {

            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Night");
            }

            // Toggles between 1 and 2, and any other stored value falls back to day mode. The new
            // value is saved before recreate() rebuilds the screen, so onCreate reads it back.
            switch (themeMode) {
                case 2:
                    themeMode = 1;
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;

                case 1:
                    themeMode = 2;
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;

                default:
                    themeMode = 1;
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }

            prefs.edit().putInt("modType", themeMode).apply();

            // Recreate the activity
            recreate();
            return true;

        } else if (id == R.id.menu_rateus) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Rate Us");
            }
            helper.rateApp(context);

            return true;

        } else if (id == R.id.menu_more) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "More apps");
            }
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.wvhagyVesse)));

        } else if (id == R.id.menu_feedback) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Feedback");
            }
            // The message/rfc822 type limits the chooser to mail apps. The subject is a string
            // resource followed by the package name.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.vservileViolen)});
            send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.hunfeigStretch) + ": " + getPackageName());
            send.setType("message/rfc822");
            i = Intent.createChooser(send, getResources().getString(R.string.hjkigEptkr));

        } else if (id == R.id.menu_settings) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Settings");
            }

            i = new Intent(HomeActivity.this, SettingsActivity.class);
        } else if (id == R.id.menu_store) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Store");
            }

            helper.openSection(context, "str");

            return true;
        } else if (id == R.id.menu_video) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Video");
            }

            helper.openSection(context, "vid");

            return true;
        } else if (id == R.id.menu_ads) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Remove ads");
            }

            // The remove-ads screen opens only when both string resources are non-empty; otherwise
            // the tap is consumed and nothing happens.
            if (getResources().getString(R.string.cqkaytUpon).equals("") ||
                    getResources().getString(R.string.cnighWhori).equals("")) {
                return true;
            }

            i = new Intent(HomeActivity.this, RemoveAdsActivity.class);

        } else if (id == R.id.menu_share) {
            if (tracker != null) {
                tracker.logEvent(context, "Home menu", "Click", "Share app");
            }

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sharingIntent.setType("text/plain");

            i = Intent.createChooser(sharingIntent, getResources().getString(R.string.share_chooser_title));

        } else {
            return true;
        }

        startActivity(i);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The same check runs in onStart, so the screen closes on whichever of the two callbacks
        // sees it first.
        if (helper.shouldClose(this)) {
            finish();
        }

        // fontSize 2 builds "1.2f", which parses to 1.2, and 0 gives 1.0. Float.parseFloat accepts
        // the trailing f. A two-digit value such as 15 gives 1.15.
        String sized = "1." + fontSize + "f";
        helper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(sized));

        if (extraData != null) {
            if (!extraData.equals("")) {

                Intent intent = null;

                // An unrecognised value leaves intent null. Nothing opens, and the request stays
                // saved for the next resume.
                switch (extraData) {
                    case "Daily":

                        intent = new Intent(context, VerseShareActivity.class);

                        // The helper's list is read by position: 0 chapter count, 1 text, 2 book
                        // id, 3 book name, 4 verse, 5 chapter, 6 time, 7 background. The numeric
                        // entries must parse or this throws. An empty list still opens the share
                        // screen, just without verse extras.
                        ArrayList<String> verse = helper.getDailyVerse(context);
                        int chapterCount, bookId, verseNumber, chapterNumber, time, imgBg;
                        String vText, bName;

                        if (verse.size() > 0) {
                            chapterCount = Integer.parseInt(verse.get(0));
                            vText = verse.get(1);
                            bookId = Integer.parseInt(verse.get(2));
                            bName = verse.get(3);
                            verseNumber = Integer.parseInt(verse.get(4));
                            chapterNumber = Integer.parseInt(verse.get(5));
                            time = Integer.parseInt(verse.get(6));
                            imgBg = Integer.parseInt(verse.get(7));

                            intent.putExtra("ChapQuant", chapterCount);
                            intent.putExtra("v_text", vText);

                            intent.putExtra("b_name", bName);
                            intent.putExtra("v_number", verseNumber);
                            intent.putExtra("c_number", chapterNumber);
                            intent.putExtra("b_id", bookId);

                            intent.putExtra("imgBg", imgBg);
                            intent.putExtra("from", "daily");
                        }

                        break;
                    case "Random":
                        intent = new Intent(context, VerseShareActivity.class);
                        break;
                    case "Favorites":
                        intent = new Intent(context, FavoritesActivity.class);
                        break;
                    case "Notes":
                        intent = new Intent(context, NotesActivity.class);
                        break;
                    case "Settings":
                        intent = new Intent(context, SettingsActivity.class);
                        break;
                }

                if (intent != null) {

                    // The request is cleared in memory and in preferences before the launch, so a
                    // later resume does not open it again.
                    extraData = null;
                    prefs.edit().putString("ExtraData", "").apply();

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }

            }
        }

    }

    /**
     * Checks the same close condition as onResume, one step earlier in the lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (helper.shouldClose(this)) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Detaches the adapter and drops its cursor, and dismisses any dialog this screen created.
     * swapCursor returns the old cursor without closing it; the cursor loader closes the cursors
     * it delivered when it is reset.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        helper.setActivityActive(false, this);

        extraData = null;

        if (bookGrid != null) {
            bookGrid.setAdapter(null);
        }

        if (cursorAdapter != null) {
            cursorAdapter.swapCursor(null);
        }

        if (adapterListener != null) {
            adapterListener = null;
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }

        if (promoDialog != null) {
            promoDialog.dismiss();
            promoDialog.cancel();
        }

        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog.cancel();
        }

        // Also clears ExtraData in the named BiblePreferences file, reached through the
        // application context, apart from the in-memory field that was cleared above.
        SharedPreferences.Editor appPreferencesEditor = getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS).edit();

        appPreferencesEditor.putString("ExtraData", "").apply();

    }

    /**
     * Detaches the cursor from the adapter before closing it, so the grid no longer reads rows
     * from a closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        if (cursorAdapter != null) {
            Cursor oldCursor = cursorAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

    }

    /**
     * Back never closes this screen directly: super is not called, and a new exit dialog is built
     * on every press. The dialog is shown only while the activity is not finishing, because
     * showing a window on a finishing activity can fail.
     */
    @Override
    public void onBackPressed() {

        exitDialog = new Dialog(this, R.style.popupRationaleStyle);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);
        LinearLayout exitLayout =  (LinearLayout) LayoutInflater.from(this).inflate(R.layout.subur_uazxg, null);
        Button yes = exitLayout.findViewById(R.id.yes);
        Button more = exitLayout.findViewById(R.id.more);
        Button no = exitLayout.findViewById(R.id.no);
        ImageView close = exitLayout.findViewById(R.id.cruz_de_salir);
        exitDialog.setContentView(exitLayout);
        if (activity != null) {
            if (!activity.isFinishing()) {
                exitDialog.show();
            }
        }

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();
                // The ad path needs four things: prompts left, a network, no purchase and more
                // than one session. Otherwise the app marks itself as not running, and
                // finishAffinity closes every activity below this one that shares its affinity.
                if (exitPrompts > 0 && helper.isNetworkAvailable(context) && !purchased && ((AppGlobals) getApplication()).getSessionCount() > 1) {
                    helper.showExitAd(exitPrompts, context, activity);
                } else {

                    helper.setRunning(getApplicationContext(), false);

                    finishAffinity();
                }
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();

                if (tracker != null) {
                    tracker.logEvent(context, "Exit menu", "Button", "More");
                }

                // Opens the URI from a string resource, then exits the same way as the plain exit
                // path.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.wvhagyVesse)));
                startActivity(i);

                helper.setRunning(getApplicationContext(), false);

                finishAffinity();
            }
        });

        // "No" and the close icon only dismiss the dialog, leaving the home screen as it was.
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();

            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (exitDialog != null) {
                    exitDialog.dismiss();
                }

            }
        });

    }

    /**
     * A closed cursor is ignored, so the grid keeps its previous rows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (!data.isClosed()) {
            cursorAdapter.swapCursor(data);
        }

    }

    /**
     * Reads sourceUri each time the loader is created or restarted, and null falls back to the
     * full list. The query passes no projection, selection or sort order, so the provider's
     * defaults decide the columns and the row order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (sourceUri == null) {
            sourceUri = BooksContract.getInstance().allBooksUri;
        }

        return new CursorLoader(activity, sourceUri, null, null, null, null);

    }

}
