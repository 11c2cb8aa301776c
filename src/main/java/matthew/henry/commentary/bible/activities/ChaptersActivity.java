/*
 * Shows the chapters of one book as a grid of numbered cells and opens the chosen chapter's
 * verses. onCreate reads the book number, name and daily flag from the intent extras and starts a
 * cursor loader whose results fill the grid through onLoadFinished. It highlights the chapter that
 * helper.getLastChapter reports for the book. Tapping a cell stores that chapter in the
 * BiblePreferences file under "last" plus the book name, then starts VersesActivity with the book,
 * chapter, loaded chapter count and name. The options menu opens other screens, toggles night mode
 * and shares the app, and onRestart rebuilds the whole activity, so each return reloads this
 * state.
 */
package matthew.henry.commentary.bible.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import adapters.ChapterAdapter;
import base.BaseActivity;
import handler.TitleClickHandler;
import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.core.BooksContract;
import matthew.henry.commentary.bible.common.SettingsActivity;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.core.Analytics;

public class ChaptersActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Analytics tracker = Analytics.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;

    private ChapterAdapter chapterAdapter;
    private GridView chapterGrid;
    private SharedPreferences prefs;
    /**
     * Holder of the most recently drawn cell, overwritten on every getView call and cleared in
     * onDestroy.
     */
    private ChapterAdapter.ViewHolder selectedHolder;
    /**
     * lastChapter holds the chapter number as text and is compared with each cell's label; when it
     * is null there is no highlight and no scroll.
     */
    private String bookName, lastChapter;
    /**
     * readMode 1 means day and 2 means night for the menu toggle; fontSize is the digit appended
     * after "1." to form the font scale.
     */
    private int readMode, fontSize;
    private TextView bookTitleView, selectedChapterView;
    /**
     * These are boxed, so chapterCount stays null until the loader delivers its first cursor.
     */
    private Integer bookNumber, chapterCount, dailyFlag;
    /**
     * Set once the title is tapped; it gates the TitleClickHandler release in onStop and
     * onDestroy.
     */
    private boolean adShown;
    private Context context;
    private Dialog dialog;

    /**
     * Maps the cursor column "capitulo" to the chapter_number text view of each cell; the two
     * arrays are matched by index.
     */
    String[] columnNames = new String[]{"capitulo"};
    int[] viewIds = new int[]{R.id.chapter_number};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapters);
        context = this;
        helper.setupWindow(this, getWindow());

        AppGlobals.position = 0;
        ActionBar appBar = getSupportActionBar();

        if (tracker != null) {
            tracker.logScreen(this, "Chapters");
        }

        // Get bundle.
        Bundle bundle = getIntent().getExtras();

        // Without extras the title view is never inflated, so the click listener below is set only
        // when it exists.
        if (bundle != null) {
            // getInt returns 0 for a missing key, so a missing Daily extra acts like a non-daily
            // launch.
            bookNumber = bundle.getInt("Book");
            bookName = bundle.getString("BookName");
            dailyFlag = bundle.getInt("Daily");

            LoaderManager.getInstance(this).initLoader(112, null, this);
            prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);

            lastChapter = helper.getLastChapter(context, bookName);
            readMode = prefs.getInt("modType", 1);
            fontSize = prefs.getInt("fontSize", 0);
            int shortCutFlag = prefs.getInt("ShorcutInstalled", 0);
            int runNum = prefs.getInt("numRun", 0);

            // From the second run on, even counts show the "dial" dialog and odd counts check the
            // shortcut. For example, numRun 4 shows the dialog, while numRun 5 adds a shortcut
            // only if the stored ShorcutInstalled value differs from the helper's version and
            // adding is allowed.
            if (runNum >= 2) {
                if (runNum % 2 == 0) {
                    // The dialog is kept in a field so onDestroy can dismiss it.
                    dialog = helper.showDialog(context, "dial");
                } else if (shortCutFlag != helper.getShortcutVersion(context)) {
                    if (helper.canAddShortcut(context)) {
                        helper.addShortcut(context);
                    }
                }
            }

            if (appBar != null) {
                appBar.setDisplayHomeAsUpEnabled(true);
                appBar.setDisplayShowHomeEnabled(true);
                appBar.setDisplayShowTitleEnabled(false);

                // The stock title is hidden and replaced by a custom view whose text view shows
                // the book name and later receives the title click listener.
                View customView = LayoutInflater.from(this).inflate(R.layout.ebavj_jerobo, null);
                bookTitleView = customView.findViewById(R.id.eoverflStrong);
                appBar.setCustomView(customView);
                appBar.setDisplayShowCustomEnabled(true);

                bookTitleView.setText(bookName);
            }

            chapterGrid = findViewById(R.id.chapter_grid);
            // Single choice lets setItemChecked mark just the last-read cell.
            chapterGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

            // Initialize adapter.
            chapterAdapter = new ChapterAdapter(this, R.layout.chapter_item, null, columnNames, viewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Every call overwrites selectedHolder with this cell's holder, taken from the
                    // view tag, so it ends up pointing at the last cell drawn.
                    selectedHolder = (ChapterAdapter.ViewHolder) v.getTag();

                    if (selectedHolder != null) {
                        TextView chapterNum = selectedHolder.textView;

                        // Cells are recycled, so both branches must set the background and text
                        // colour, or a reused cell would keep the current-chapter style. For
                        // example, with lastChapter "3" only the cell labelled 3 gets the current
                        // background and white text.
                        if (chapterNum.getText().toString().equals(lastChapter)) {
                            chapterGrid.setItemChecked(position, true);
                            chapterNum.setBackground(ContextCompat.getDrawable(context, R.drawable.chapter_current_background));
                            chapterNum.setTextColor(getResources().getColor(android.R.color.white));

                        } else {
                            chapterNum.setBackground(ContextCompat.getDrawable(context, R.drawable.chapter_background));
                            chapterNum.setTextColor(getResources().getColor(R.color.chapter_text));

                        }
                    }

                    return v;
                }

            };

            chapterGrid.setAdapter(chapterAdapter);

            chapterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The label text is the chapter number; a label that is not numeric would make
                    // Integer.valueOf throw NumberFormatException.
                    selectedChapterView = view.findViewById(R.id.chapter_number);
                    Integer chapterNum = Integer.valueOf(selectedChapterView.getText().toString());
                    view.setSelected(true);

                    // Gives immediate feedback for the tap before the new activity covers the
                    // grid.
                    selectedChapterView.setBackgroundResource(R.drawable.chapter_selected_background);
                    selectedChapterView.setTextColor(getResources().getColor(android.R.color.white));

                    SharedPreferences.Editor editor = prefs.edit();
                    // The chapter is stored as text; for a book named Ruth and chapter 4, the key
                    // is "lastRuth" and the value is "4".
                    editor.putString("last" + bookName, String.valueOf(chapterNum));
                    editor.apply();

                    // Start VersesActivity.
                    Intent intent = new Intent(ChaptersActivity.this, VersesActivity.class);
                    intent.putExtra("Book", bookNumber);
                    intent.putExtra("Chap", chapterNum);
                    // chapterCount is still null if the tap comes before the loader has delivered
                    // a cursor.
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);

                    // In daily mode this screen is finished first, so going back from the verses
                    // does not return to the chapter grid.
                    if (dailyFlag != 0) {
                        finish();
                    }

                    startActivity(intent);
                }
            });
        }

        // bookTitleView is assigned only inside the extras branch and only when an action bar
        // exists, hence the null check.
        if (bookTitleView != null) bookTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitleClickHandler.INSTANCE.handle(context, bookNumber);
                // Remembered so that the handler is released when the activity stops or is
                // destroyed.
                adShown = true;
            }
        });

        // Scroll to the last read chapter, if any -- after the grid view is rendered.
        if (lastChapter != null) {
            // lastChapter is assigned only in the extras branch, where chapterGrid is also set, so
            // the grid is available here.
            chapterGrid.post(new Runnable() {
                public void run() {
                    // Chapter n is cell n - 1. Posting defers this until the grid has laid out.
                    chapterGrid.setSelection(Integer.parseInt(lastChapter) - 1);
                }
            });
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // The release happens only after a title tap; onDestroy repeats the same check.
        if (adShown) {
            TitleClickHandler.INSTANCE.release();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds the scale from the stored digit: fontSize 0 gives "1.0f", parsed as 1.0, and
        // fontSize 2 gives 1.2.
        String stringInfo = "1." + fontSize + "f";
        helper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(stringInfo));

    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Restart the activity.
        Intent intent = getIntent();
        // Finishing and restarting with the same intent reruns onCreate on every return from
        // another activity, so the last chapter, read mode and font size are read again.
        finish();
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chapters_menu, menu);

        MenuItem nightMode = menu.findItem(R.id.menu_night);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);


        // The store and video items stay visible only when the helper reports their sections as
        // enabled.
        if (!helper.isSectionEnabled(context, "str")) {
            storeItem.setVisible(false);
        }

        if (!helper.isSectionEnabled(context, "vid")) {
            videoItem.setVisible(false);
        }


        // In night mode the toggle item gets the alternate title string.
        if (readMode == 2) {
            nightMode.setTitle(getResources().getString(R.string.vstretcQuiver));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch either returns early or assigns intent, which the shared startActivity call
        // at the end launches.
        Intent intent;
        int itemId = item.getItemId();

        if (itemId == R.id.menu_fav) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Favorites");
            }

            intent = new Intent(this, FavoritesActivity.class);

        } else if (itemId == R.id.menu_notes) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Notes");
            }

            intent = new Intent(this, NotesActivity.class);

        } else if (itemId == R.id.menu_high) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Marked");
            }

            intent = new Intent(this, MarkedActivity.class);

        } else if (itemId == R.id.menu_night) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Night");
            }

            // Set night mode.
            if (readMode == 2 || readMode != 1) {
                // Any mode other than 1 switches to day, and only mode 1 switches to night:
                // readMode 2 becomes 1, and readMode 1 becomes 2.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                readMode = 1;

            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                readMode = 2;

            }

            // The new mode is saved before recreate so that the rebuilt activity reads it from the
            // preferences.
            prefs.edit().putInt("modType", readMode).apply();
            recreate();
            return true;

        } else if (itemId == R.id.menu_rateus) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Rate Us");
            }

            helper.rateApp(context);
            return true;

        } else if (itemId == R.id.menu_more) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "More apps");
            }

            // Open the more apps link.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(R.string.wvhagyVesse)));

        } else if (itemId == R.id.menu_feedback) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Feedback");
            }

            Intent intent2 = new Intent(Intent.ACTION_SEND);
            intent2.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.vservileViolen)});
            intent2.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.hunfeigStretch) + ": " + this.getPackageName());
            // The message/rfc822 type makes the chooser offer email apps.
            intent2.setType("message/rfc822");
            intent = Intent.createChooser(intent2, getResources().getString(R.string.hjkigEptkr));

        } else if (itemId == R.id.menu_settings) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Settings");
            }

            intent = new Intent(this, SettingsActivity.class);

        } else if (itemId == R.id.menu_ads) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Remove ads");
            }

            // Returns without opening anything when either of two configured string resources is
            // empty.
            if (context.getResources().getString(R.string.cqkaytUpon).equals("") || context.getResources().getString(R.string.cnighWhori).equals("")) {
                return true;
            }

            intent = new Intent(this, RemoveAdsActivity.class);

        } else if (itemId == R.id.menu_share) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Share app");
            }

            Intent intent2 = new Intent();
            intent2.setAction(Intent.ACTION_SEND);
            intent2.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
            intent2.putExtra(Intent.EXTRA_TEXT,
                    getResources().getString(R.string.share_text) + "\n https://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName());
            intent2.setType("text/plain");
            intent = Intent.createChooser(intent2, getResources().getString(R.string.share_chooser_title));

        } else if (itemId == R.id.menu_store) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Store");
            }

            helper.openSection(context, "str");
            return true;

        } else if (itemId == R.id.menu_video) {
            if (tracker != null) {
                tracker.logEvent(context, "Chapter menu", "Click", "Video");
            }

            helper.openSection(context, "vid");
            return true;

        } else if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item);

        } else {
            // Home (up) goes back first, and then the base class also handles the item.
            onBackPressed();
            return super.onOptionsItemSelected(item);

        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (chapterAdapter != null) {
            // Clean up Adapter, gridView and selectedView.
            chapterAdapter.swapCursor(null);
        }

        if (chapterGrid != null) {
            chapterGrid.setAdapter(null);
        }

        if (selectedHolder != null) {
            selectedHolder = null;
        }

        if (adShown) {
            TitleClickHandler.INSTANCE.release();
        }

        // If theres a dialog then go ahead and dismiss it and cancel it.
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The book number is passed in the sort order argument.
        Uri uri = BooksContract.getInstance().chaptersUri;

        return new CursorLoader(this, uri, null, null, null, String.valueOf(bookNumber));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        chapterAdapter.swapCursor(cursor);
        // The row count is kept and passed to VersesActivity as ChapQuant.
        chapterCount = cursor.getCount();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (chapterAdapter != null) {
            // swapCursor returns the previous cursor, which is closed here because the adapter no
            // longer refers to it.
            Cursor cursor = chapterAdapter.swapCursor(null);
            if (cursor != null){
                cursor.close();
            }
        }
    }

}
