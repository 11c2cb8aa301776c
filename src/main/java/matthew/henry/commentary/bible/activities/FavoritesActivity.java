/*
 * Shows the verses returned by the favorites content URI in a list and lets the user share, copy,
 * color-mark, annotate or unfavorite each one. A CursorLoader with id 112 runs the query, and
 * onLoadFinished hands the cursor to an anonymous VerseAdapter subclass that reformats each bound
 * row. Favoriting, marking, list clicks and color-sheet actions restart that loader so the rows
 * are rebuilt from the database. The list has one non-selectable header, so each list position is
 * one more than its cursor row. Marking takes two steps: showColorSheet writes the chosen verse
 * into SharedPreferences and opens a bottom sheet, and onBottomMenuClick reads those values back
 * when a sheet button is pressed.
 */
package matthew.henry.commentary.bible.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import adapters.VerseAdapter;
import base.BaseActivity;
import database.BibleDatabase;
import dialogs.NoteManager;

import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.HomeActivity;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.core.Analytics;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.core.BooksContract;
import matthew.henry.commentary.bible.common.SettingsActivity;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

/**
 * Implements the loader callbacks itself, so this is passed as the callback each time loader 112
 * is started or restarted.
 */
public class FavoritesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * At most one color sheet is referenced at a time; showColorSheet replaces it, and onPause,
     * onDestroy and onBottomMenuClick dismiss it and set it to null.
     */
    private BottomSheetDialog bottomSheet;
    private ListView listView;
    /**
     * Set to this in onCreate; used for LoaderManager lookups and to skip showing the sheet while
     * the activity is finishing.
     */
    private AppCompatActivity activity;
    public Context context;
    /**
     * Full-screen overlay holding a spinner, added over the content in onCreate and hidden once a
     * load finishes.
     */
    private RelativeLayout loadingLayout;
    private TextView titleView;
    protected int titleId = R.string.uywtcMercifu, emptyId = R.string.isakeWonderf; // subclasses (MarkedActivity) set their own title and empty-list message
    private VerseAdapter adapter;
    private SharedPreferences prefs;
    private final AppHelper utils = AppHelper.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    private BibleDatabase database;
    /**
     * Holder of the row most recently bound in getView; it is only cleared in onDestroy.
     */
    private VerseAdapter.VerseViewHolder viewHolder;
    /**
     * Paired by index with fromColumns: the texto, numero and capitulo columns fill the verse
     * text, verse number and chapter views, which getView then reads and reformats.
     */
    int[] toViewIds = new int[]{R.id.vwroteRobbers, R.id.ver_num, R.id.ver_chap};
    String[] fromColumns = new String[]{"texto", "numero", "capitulo"};
    /**
     * The adapter's cursor as last read by getView or onContextItemSelected, positioned by
     * whichever of them used it last.
     */
    private Cursor currentCursor;
    /**
     * Color of an unmarked row; getView paints with it, and onCreateContextMenu compares a row's
     * background with it to decide whether the row is marked.
     */
    private int backgroundColor;
    /**
     * Read from the fontSize preference in onCreate and turned into a font scale in onResume.
     */
    private int fontSize;
    /**
     * List position taken from the Ver extra; zero means no scrolling is done.
     */
    private int initialPosition;
    private ViewGroup rootView;
    /**
     * Set once a note editor has been opened, so onDestroy knows to close the NoteManager.
     */
    private boolean notesChanged;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Loader 112 is being reset, so the adapter stops using the cursor before it is closed;
        // with no adapter there is nothing to release.
        if (this.adapter != null) {
            Cursor oldCursor = this.adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The overlay is hidden even when cursor is null, so a failed query does not leave the
        // spinner up.
        this.loadingLayout.setVisibility(View.INVISIBLE);
        if (cursor != null) {
            // swapCursor does not close the previous cursor; the CursorLoader owns the cursors it
            // delivers and closes them itself.
            this.adapter.swapCursor(cursor);
            // An empty result still replaces the list, and a long message with the emptyId text
            // then tells the user there is nothing to show.
            if (cursor.getCount() == 0)
                utils.showMessage(this.context, this.rootView, String.valueOf(this.getResources().getText(emptyId)), "LONG", 0);
        }
    }

    /**
     * Saves the chosen verse's id, list position, current background color, number, text, book
     * name, chapter and book id under fixed preference keys, then opens the color sheet on the UI
     * thread. onBottomMenuClick reads the same keys back, so the names here and there must match.
     * The position is a list position that includes the header row.
     */
    public void showColorSheet(final String ver_id_color, final int ver_position_color, final int ver_prior_color, final String ver_number, final String ver_text, final String ver_nombre_libro, final int ver_capitulo, final int ver_id_libro) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", ver_id_color);
                editor.putInt("ver_position_color", ver_position_color);
                editor.putInt("ver_prior_color", ver_prior_color);
                editor.putInt("ver_capitulo", ver_capitulo);
                editor.putInt("ver_id_libro", ver_id_libro);
                editor.putString("ver_number", ver_number);
                editor.putString("ver_text", ver_text);
                editor.putString("ver_nombre_libro", ver_nombre_libro);
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so a sheet button read in onBottomMenuClick sees these values.
                editor.apply();
                // Lollipop and newer use one sheet layout, older releases the other.
                int layout = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.layout.wildern_samuel : R.layout.golden_priest;
                View bottomSheetView = getLayoutInflater().inflate(layout, null);
                bottomSheet = new BottomSheetDialog(FavoritesActivity.this);
                bottomSheet.setContentView(bottomSheetView);
                // A dialog shown for a finishing activity cannot attach its window, so the sheet
                // is built but left hidden in that case.
                if (activity != null && !activity.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles a row's context-menu choice: it reads the row's values from the view holder of the
     * pressed view and from the adapter cursor, then runs the action for the item id. Items that
     * change stored data restart loader 112 so the rows are rebuilt; an unmatched id falls through
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position counts the header row, so the cursor row is one less: list position 3 is
        // cursor row 2.
        int pos = info.position;
        currentCursor = adapter.getCursor();
        currentCursor.moveToPosition(pos - 1);
        if (currentCursor.getCount() != 0 && currentCursor != null) {
            LinearLayout selectedVerse = (LinearLayout) info.targetView;
            VerseAdapter.VerseViewHolder holder = (VerseAdapter.VerseViewHolder) selectedVerse.getTag();
            TextView vtextnumber = holder.verseNumber;
            TextView vtext = holder.verseText;
            TextView commentView = holder.commentView;
            TextView noteView = holder.noteView;
            TextView vchap = holder.chapterView;
            TextView vlibro = holder.bookView;
            // info.id is the adapter's row id for the pressed row and serves as the verse id for
            // favorites, marks and notes.
            final String ver_id_color = String.valueOf(info.id);
            final String ver_number = String.valueOf(vtextnumber.getText());
            // getView displays the chapter as, for example, 12: so the colon is stripped to get 12
            // back for parsing.
            final String ver_chapter = String.valueOf(vchap.getText()).replace(":", "");
            final String ver_text = String.valueOf(vtext.getText());
            final String ver_book_name = String.valueOf(vlibro.getText());
            final String commentText = String.valueOf(commentView.getText());
            final String noteText = String.valueOf(noteView.getText());
            // The same reference is formatted three ways, one per share target, before it is known
            // which item was chosen.
            final String fbVerseS = utils.buildShareText(context, "FB", ver_book_name, ver_chapter, ver_number, ver_text);
            final String otherVerseS = utils.buildShareText(context, "Other", ver_book_name, ver_chapter, ver_number, ver_text);
            final String waVerseS = utils.buildShareText(context, "WA", ver_book_name, ver_chapter, ver_number, ver_text);
            int id = item.getItemId();
            if (id == R.id.fav) {
                // toggleFavorite reports the new state: true shows the added message, false the
                // removed one.
                if (database.toggleFavorite(ver_id_color))
                    utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.osghjZurie)), "SHORT", 1);
                else
                    utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.jwealthNaught)), "SHORT", 1);
                // Reloading rebuilds the rows from the favorites query, so the change to this
                // verse shows in the list.
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            } else if (id == R.id.share) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.yiyerfGersh));
                i.putExtra(Intent.EXTRA_TEXT, otherVerseS);
                i.setType("text/plain");
                // The chooser lists every app that accepts plain text.
                startActivity(Intent.createChooser(i, getResources().getString(R.string.hbeloveJehdeia)));
                return true;
            } else if (id == R.id.whats) {
                // Nothing happens when WhatsApp is not installed; onCreateContextMenu also hides
                // the item in that case.
                if (utils.isWhatsAppInstalled(context)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                        }
                        Intent whatsapp = new Intent();
                        whatsapp.setAction(Intent.ACTION_SEND);
                        // Targets the WhatsApp package directly; if it still cannot take the
                        // intent, the ActivityNotFoundException is swallowed.
                        whatsapp.setPackage("com.whatsapp");
                        whatsapp.putExtra(Intent.EXTRA_TEXT, waVerseS);
                        whatsapp.setType("text/plain");
                        startActivity(whatsapp);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            } else if (id == R.id.face) {
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Facebook");
                }
                // The quote carries the formatted verse, and the link points to this app's Play
                // Store page with a referrer tagged with source app, medium fb and the package
                // name.
                ShareLinkContent linkVerse = new ShareLinkContent.Builder().setQuote(fbVerseS).setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                new ShareDialog(this).show(linkVerse);
                return true;
            } else if (id == R.id.note) {
                // The row id is parsed as an int; notesChanged makes onDestroy close the
                // NoteManager.
                NoteManager.instance.openNote(context, Integer.parseInt(ver_id_color), 1);
                notesChanged = true;
                return true;
            } else if (id == R.id.copy) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData centerClip = ClipData.newPlainText(getResources().getText(R.string.app_name), otherVerseS);
                    clipboard.setPrimaryClip(centerClip);
                    utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)), "SHORT", 0);
                }
                return true;
            } else if (id == R.id.copycom) {
                // Nothing is copied when the row shows no commentary text.
                if (!commentText.equals("")) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData centerClip = ClipData.newPlainText(getResources().getText(R.string.app_name), commentText);
                        clipboard.setPrimaryClip(centerClip);
                        utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)), "SHORT", 0);
                    }
                }
                return true;
            } else if (id == 7777) {
                // Item added in onCreateContextMenu: copies the verse's note
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData centerClip = ClipData.newPlainText(getResources().getText(R.string.app_name), noteText);
                    clipboard.setPrimaryClip(centerClip);
                    utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)), "SHORT", 0);
                }
                return true;
            } else if (id == R.id.mark) {
                // getView always paints rows with setBackgroundColor, so the background is a
                // ColorDrawable whose color is the row's current color.
                ColorDrawable drawable = (ColorDrawable) selectedVerse.getBackground();
                int color = drawable.getColor();
                // A mark value of 0 means the verse is unmarked and opens the color sheet; any
                // other value is cleared to 0 and the row fades from its color back to
                // backgroundColor over 300 ms.
                String markHex = currentCursor.getString(currentCursor.getColumnIndexOrThrow("mark"));
                int libro = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndexOrThrow("libro")));
                if (markHex.equals("0")) {
                    // pos is passed as is, header included, because onBottomMenuClick looks the
                    // row view up by list position.
                    showColorSheet(ver_id_color, pos, color, ver_number, ver_text, ver_book_name, Integer.parseInt(ver_chapter), libro);
                } else {
                    database.setMark(ver_id_color, 0);
                    utils.animateViewColor(context, selectedVerse, color, backgroundColor, 300, 0);
                    utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.opottersAmxwq)), "SHORT", 3);
                }
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            } else if (id == R.id.share_as_img) {
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share with img");
                }
                // The book id comes from the cursor's libro column; the intent carries the book's
                // chapter count, the verse and chapter numbers as ints, and an action string made
                // from the current time so each intent differs.
                int bookId = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndexOrThrow("libro")));
                Intent intent = new Intent(context, VerseShareActivity.class);
                intent.putExtra("ChapQuant", database.getChapterCount(bookId));
                intent.putExtra("v_text", ver_text);
                intent.putExtra("b_name", ver_book_name);
                intent.putExtra("v_number", Integer.parseInt(ver_number));
                intent.putExtra("c_number", Integer.parseInt(ver_chapter));
                intent.putExtra("b_id", bookId);
                intent.putExtra("imgBg", utils.getImageBackground(context));
                intent.putExtra("ref", "Verses");
                intent.putExtra("from", "verse");
                intent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(intent);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: action bar title, preferences, the loader, the database, the loading
     * overlay, the list header and the adapter, then scrolls to the Ver position if one was given.
     * Results of the loader started here arrive in onLoadFinished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zonca_seest);
        AppGlobals.activeScreen = 0;
        context = this;
        activity = this;

        utils.setupWindow(this, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // A custom view replaces the default title; titleView is its text view and shows the
            // titleId string.
            View customNav = LayoutInflater.from(this).inflate(R.layout.ebavj_jerobo, null);
            titleView = customNav.findViewById(R.id.eoverflStrong);
            actionBar.setCustomView(customNav);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        if (analytics != null) {
            analytics.logScreen(this, "Favorites");
        }
        titleView.setText(getResources().getString(titleId));

        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // fontSize defaults to 0, which onResume turns into a scale of 1.0.
        fontSize = prefs.getInt("fontSize", 0);
        // The text mode defaults to DEFAULT and is kept in AppGlobals, where getView passes it to
        // formatText for verse and book text.
        AppGlobals.textMode = prefs.getString("pazvrmoJnwvq", "DEFAULT");

        // 112 is the id every restart in this class uses; initLoader reuses an existing loader and
        // its cursor after a configuration change.
        LoaderManager.getInstance(this).initLoader(112, null, this);
        backgroundColor = getResources().getColor(R.color.qterrifyPersons);

        rootView = findViewById(android.R.id.content);

        // Without extras initialPosition stays 0 and no scroll is done.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            initialPosition = b.getInt("Ver");
        }

        // Opened here and closed in onDestroy with this class's simple name.
        database = BibleDatabase.getInstance(context);
        database.open();
        listView = findViewById(R.id.sremnantNothing);
        // The overlay uses the same background color as unmarked rows and centers a 100 by 100
        // spinner; it stays until onLoadFinished hides it.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.qterrifyPersons));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same spinner also serves as the list's empty view.
        listView.setEmptyView(progressBar);
        RelativeLayout.LayoutParams paramsLoading = new RelativeLayout.LayoutParams(100, 100);
        paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, paramsLoading);
        // Added on top of the content view so it covers the list while loading.
        rootView.addView(loadingLayout);

        // Header row showing the title in 34 sp text with 15 dp padding on the start, top and
        // bottom.
        TextView tv = new TextView(this);
        tv.setText(getResources().getString(titleId));
        tv.setTextSize(34);
        tv.setTextColor(getResources().getColor(R.color.packnowlLonger));
        int paddingInDp = utils.dpToPx(context, 15);
        tv.setPadding(paddingInDp, paddingInDp, 0, paddingInDp);
        tv.setGravity(Gravity.START);

        // A freshly made view usually has no layout params, so the else branch creates them;
        // ListView rows use AbsListView params.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) tv.getLayoutParams();
        if (lp != null) {
            lp.width = AbsListView.LayoutParams.MATCH_PARENT;
            lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        tv.setLayoutParams(lp);
        // The header cannot be selected and shifts every list position up by one, which
        // onContextItemSelected undoes.
        listView.addHeaderView(tv, null, false);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter starts with no cursor; onLoadFinished supplies it, and getView is overridden
        // to reformat each bound row.
        adapter = new VerseAdapter(this, R.layout.servant_ndmro, null, fromColumns, toViewIds, 0, 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super.getView binds the raw column values first, so the chapter and number texts
                // read next are plain numbers, not the text reformatted by an earlier binding of
                // this view.
                currentCursor = getCursor();
                View view = super.getView(position, convertView, parent);
                viewHolder = (VerseAdapter.VerseViewHolder) view.getTag();
                TextView vtext = viewHolder.verseText;
                TextView vtextnumber = viewHolder.verseNumber;
                TextView vchap = viewHolder.chapterView;
                TextView vlibro = viewHolder.bookView;
                TextView commentView = viewHolder.commentView;
                TextView noteView = viewHolder.noteView;
                ImageView vMore = viewHolder.menuIcon;
                ImageView vShare = viewHolder.shareIcon;

                String chapter = vchap.getText().toString();
                final String ver_number = vtextnumber.getText().toString();
                String verseText = utils.formatText(vtext.getText().toString(), AppGlobals.textMode);
                String mark = currentCursor.getString(currentCursor.getColumnIndexOrThrow("mark"));
                // Chapter, verse number, mark and libro are parsed as ints; a non-numeric value
                // would throw NumberFormatException here.
                final int cid = Integer.parseInt(chapter);
                final int ver_no = Integer.parseInt(ver_number);
                int libro = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndexOrThrow("libro")));
                // libro is the cursor's book value; getBookIndex maps it to the index used for
                // commentary and note lookups, while libro itself is used to open the chapter and
                // count its chapters.
                final int book_id = database.getBookIndex(libro);
                final String book_name = utils.formatText(database.getBookName(libro), AppGlobals.textMode);
                vtext.setText(Html.fromHtml(verseText));
                vlibro.setText(book_name);
                // The colon appended here is why onContextItemSelected strips one before parsing.
                vchap.setText(String.format("%s:", chapter));
                // A nonzero mark is an index that getColorName turns into a color name and
                // getMarkColor into the row's background; 0 means unmarked.
                int markColorIndex = Integer.parseInt(mark);
                if (!mark.equals("0")) {
                    view.setBackgroundColor(utils.getMarkColor(context, utils.getColorName(markColorIndex)));
                    // Theme type 2, from the modType preference that defaults to 1, gets its own
                    // icon tints and text colors on marked rows.
                    if (prefs.getInt("modType", 1) == 2) {
                        vShare.setColorFilter(context.getResources().getColor(R.color.otwkTaking));
                        vMore.setColorFilter(context.getResources().getColor(R.color.bstyadGive));
                        vchap.setTextColor(context.getResources().getColor(R.color.bstyadGive));
                        vtextnumber.setTextColor(context.getResources().getColor(R.color.bstyadGive));
                        vlibro.setTextColor(context.getResources().getColor(R.color.bstyadGive));
                    }
                } else {
                    // Unmarked rows reset background, icon tints and text colors, since a recycled
                    // view may come from a marked row.
                    view.setBackgroundColor(backgroundColor);
                    vShare.setColorFilter(context.getResources().getColor(R.color.paccepDxbvr));
                    vMore.setColorFilter(context.getResources().getColor(R.color.packnowlLonger));
                    vchap.setTextColor(context.getResources().getColor(R.color.otwkTaking));
                    vtextnumber.setTextColor(context.getResources().getColor(R.color.otwkTaking));
                    vlibro.setTextColor(context.getResources().getColor(R.color.otwkTaking));
                }
                // A string resource equal to 1 turns commentary on; a null lookup hides the view
                // and blanks its text, so onCreateContextMenu sees it empty.
                if (getResources().getString(R.string.uijehoUcxpt).equals("1")) {
                    String commentary = database.getCommentary(book_id, cid, ver_no);
                    if (commentary != null) {
                        commentView.setVisibility(View.VISIBLE);
                        commentView.setText(Html.fromHtml(commentary));
                    } else {
                        commentView.setVisibility(View.GONE);
                        commentView.setText("");
                    }
                } else {
                    commentView.setVisibility(View.GONE);
                    commentView.setText("");
                }
                // The same switch for notes; a stored note can hold parts separated by a vertical
                // bar and only the first is shown, so a|b shows a.
                if (getResources().getString(R.string.sirdsxJehos).equals("1")) {
                    String note = database.getNote(book_id, cid, ver_no);
                    if (note != null) {
                        noteView.setVisibility(View.VISIBLE);
                        String[] noteParts = note.split("\\|");
                        noteView.setText(noteParts[0]);
                    } else {
                        noteView.setVisibility(View.GONE);
                        noteView.setText("");
                    }
                } else {
                    noteView.setVisibility(View.GONE);
                }
                // Tapping a row opens its chapter at that verse, passing the book's chapter count.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        utils.openChapter(context, book_name, cid, libro, ver_no, database.getChapterCount(libro), 0);
                    }
                });
                vMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });
                vShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the Facebook text from the book name, chapter and number captured
                        // for this row, with verseText already passed through formatText.
                        String fbVerseS = utils.buildShareText(context, "FB", book_name, chapter, ver_number, verseText);
                        if (analytics != null) {
                            analytics.logEvent(context, "Verse", "Menu", "Facebook");
                        }
                        ShareLinkContent linkContent = new ShareLinkContent.Builder().setQuote(fbVerseS).setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                        new ShareDialog(FavoritesActivity.this).show(linkContent);
                    }
                });
                return view;
            }
        };
        // Registering the list lets a long press on a row open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                v.setSelected(true);
                // A click on the list restarts the loader, which rebinds every row.
                LoaderManager.getInstance(activity).restartLoader(112, null, FavoritesActivity.this);
            }
        });

        // post delays the scroll until the list has been laid out.
        if (initialPosition != 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(initialPosition);
                }
            });
        }
    }

    /**
     * Builds the row menu and adjusts it for the pressed row, reading the same view holder texts
     * that onContextItemSelected later uses.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.shall_resist, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copycom = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout selectedVerse = (LinearLayout) info.targetView;
        VerseAdapter.VerseViewHolder holder = (VerseAdapter.VerseViewHolder) selectedVerse.getTag();
        TextView commentView = holder.commentView;
        TextView noteView = holder.noteView;
        String ver_id_color = String.valueOf(info.id);
        String commentText = String.valueOf(commentView.getText());
        String noteText = String.valueOf(noteView.getText());
        // The listen item is always hidden on this screen.
        listen.setVisible(false);
        if (getResources().getString(R.string.uijehoUcxpt).equals("0")) {
            copycom.setVisible(false);
        }
        // The copy-commentary item is also hidden when the row's commentary text is empty or
        // equals the ksanctTheirs string.
        if (commentText.equals("") || commentText.contentEquals(context.getResources().getText(R.string.ksanctTheirs))) {
            copycom.setVisible(false);
        }
        if (getResources().getString(R.string.sirdsxJehos).equals("0")) {
            note.setVisible(false);
        } else {
            // A note that is present and differs from the zvisioLepros text retitles the note item
            // and adds item 7777 at order 9, which onContextItemSelected handles as copy note.
            if (!noteText.equals("") && !noteText.contentEquals(context.getResources().getText(R.string.zvisioLepros))) {
                note.setTitle(getResources().getText(R.string.krenewQntsi));
                menu.add(Menu.NONE, 7777, 9, context.getResources().getText(R.string.pjehieHowbeit));
            }
        }
        whats.setVisible(utils.isWhatsAppInstalled(context));
        // Verses already favorited get the other title on the fav item.
        if (database.isFavorite(ver_id_color)) {
            fav.setTitle(getResources().getText(R.string.ibaptistDressed));
        }
        ColorDrawable drawable = (ColorDrawable) selectedVerse.getBackground();
        int color = drawable.getColor();
        // A row whose background equals backgroundColor counts as unmarked; this matches the
        // colors getView applies.
        if (color == backgroundColor) {
            mark.setTitle(getResources().getText(R.string.ltaberBuilde));
        } else {
            mark.setTitle(getResources().getText(R.string.shaplyKjst));
        }
    }

    /**
     * Hides the store and video items when those sections are off; the favorites item is always
     * hidden on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.heaps_believ, menu);

        MenuItem favoritos = menu.findItem(R.id.menu_fav);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);

        if (!utils.isSectionEnabled(context, "str")) {
            storeItem.setVisible(false);
        }
        if (!utils.isSectionEnabled(context, "vid")) {
            videoItem.setVisible(false);
        }
        favoritos.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter drops the cursor before it is closed so nothing can bind from a closed
        // cursor. The loader keeps the cursor across a recreate, so it is closed only at the end.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
        if (currentCursor != null && !isChangingConfigurations()) {
            currentCursor.close();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (viewHolder != null) {
            viewHolder = null;
        }

        // NoteManager is closed only if a note was opened from this screen.
        if (notesChanged) {
            NoteManager.instance.close();
        }

        // An open sheet is dismissed so its window is not left attached to the destroyed activity.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // Pairs with database.open in onCreate; the class name is passed along to close.
        if (database != null) {
            database.close(activity.getClass().getSimpleName());
        }
    }

    /**
     * Navigation items set i and fall through to one startActivity; store, video, the up arrow and
     * unmatched ids return early instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        int id = item.getItemId();
        if (id == R.id.menu_notes) {
            if (analytics != null) {
                analytics.logEvent(context, "Fav menu", "Click", "Notes");
            }
            i = new Intent(this, NotesActivity.class);
        } else if (id == R.id.menu_high) {
            if (analytics != null) {
                analytics.logEvent(context, "Fav menu", "Click", "Marked");
            }
            i = new Intent(this, MarkedActivity.class);

        } else if (id == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent(context, "Fav menu", "Click", "Feedback");
            }
            // The feedback mail goes to the address string resource with the package name in the
            // subject; the message/rfc822 type targets email apps.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.vservileViolen)});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.hunfeigStretch) + ": " + getPackageName());
            sendIntent.setType("message/rfc822");
            i = Intent.createChooser(sendIntent, getResources().getString(R.string.hjkigEptkr));
        } else if (id == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(context, "Fav menu", "Click", "Settings");
            }
            i = new Intent(this, SettingsActivity.class);
        } else if (id == R.id.menu_store) {
            if (analytics != null) {
                analytics.logEvent(context, "Fav menu", "Click", "Store");
            }
            utils.openSection(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            if (analytics != null) {
                analytics.logEvent(context, "Fav menu", "Click", "Video");
            }
            utils.openSection(context, "vid");
            return true;
        } else if (id == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(context, "Fav menu", "Click", "Remove ads");
            }
            // When either of two string resources is empty the item does nothing and
            // RemoveAdsActivity is not started.
            if (context.getResources().getString(R.string.cqkaytUpon).equals("") || context.getResources().getString(R.string.cnighWhori).equals(""))
                return true;
            i = new Intent(this, RemoveAdsActivity.class);
        } else if (id == R.id.menu_home) {
            if (analytics != null) {
                analytics.logEvent(context, "Fav menu", "Click", "Home");
            }
            i = new Intent(this, HomeActivity.class);
        } else if (id == android.R.id.home) {
            // The up arrow behaves like Back, and the item is still passed on to the superclass.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(i);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the sheet on pause leaves no dialog open across a stop; the verse it was for
        // stays in preferences.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fontSize preference becomes the digits after 1.: 0 gives 1.0f, 3 gives 1.3f and 25
        // gives 1.25f; parseFloat accepts the trailing f.
        String scale = "1." + fontSize + "f";
        float f = Float.parseFloat(scale);
        utils.applyFontScale(this, getResources().getConfiguration(), f);
        // Clears the ExtraData preference each time this screen resumes.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every loader id gets the same favorites query with no projection, selection or sort
        // order, so all columns come back, including mark and libro read by getView.
        Uri uri = BooksContract.getInstance().favoritesUri;
        return new CursorLoader(context, uri, null, null, null, null);
    }

    /**
     * Handles a color-sheet button for the verse stored by showColorSheet, with defaults when a
     * key is missing. The sheet is closed first, then the chosen action runs, and last the loader
     * restarts so the rows show the stored changes.
     */
    public void onBottomMenuClick(View v) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        String ver_id_color = prefs.getString("ver_id_color", "1");
        String ver_number = prefs.getString("ver_number", "1");
        String ver_text = prefs.getString("ver_text", "");
        String ver_nombre_libro = prefs.getString("ver_nombre_libro", "");
        int ver_position_color = prefs.getInt("ver_position_color", 0);
        int ver_prior_color = prefs.getInt("ver_prior_color", backgroundColor);
        int ver_capitulo = prefs.getInt("ver_capitulo", 0);
        int ver_id_libro = prefs.getInt("ver_id_libro", 0);
        // The stored position includes the header, so getViewByPosition finds the row that was
        // pressed when the sheet opened.
        View selectedVerse = utils.getViewByPosition(ver_position_color, listView);
        // Plain share text, built in the Other format from the stored values.
        String fbVerseS = utils.buildShareText(context, "Other", ver_nombre_libro, String.valueOf(ver_capitulo), ver_number, ver_text);

        // Color buttons: on success animate to the new color, otherwise animate back to the prior one
        if (v.getId() == R.id.gray) {
            // setMark reports success as a boolean; every color branch below repeats this shape
            // with its own color name, and only success shows the marked message.
            if (database.setMark(ver_id_color, utils.getColorId("SoftGray"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftGray"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftGray"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.blue) {
            if (database.setMark(ver_id_color, utils.getColorId("SoftBlue"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftBlue"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftBlue"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.pink) {
            if (database.setMark(ver_id_color, utils.getColorId("SoftPink"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftPink"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftPink"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.skyblue) {
            if (database.setMark(ver_id_color, utils.getColorId("SoftSkyblue"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftSkyblue"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftSkyblue"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.marineblue) {
            if (database.setMark(ver_id_color, utils.getColorId("SoftMarineblue"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftMarineblue"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftMarineblue"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.yellow) {
            if (database.setMark(ver_id_color, utils.getColorId("SoftYellow"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftYellow"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftYellow"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.orange) {
            if (database.setMark(ver_id_color, utils.getColorId("SoftOrange"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftOrange"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftOrange"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.violet) {
            if (database.setMark(ver_id_color, utils.getColorId("SoftViolet"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftViolet"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftViolet"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.green) {
            if (database.setMark(ver_id_color, utils.getColorId("SoftGreen"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftGreen"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftGreen"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.brown) {
            if (database.setMark(ver_id_color, utils.getColorId("SoftBrown"))) {
                utils.animateViewColor(context, selectedVerse, ver_prior_color, utils.getMarkColor(context, "SoftBrown"), 300, 0);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, selectedVerse, utils.getMarkColor(context, "SoftBrown"), ver_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.gtarshiBerites) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
            }
            // Toggles the favorite state; the loader restart at the end then reloads the favorites
            // query.
            if (database.toggleFavorite(ver_id_color))
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.osghjZurie)), "SHORT", 1);
            else
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.jwealthNaught)), "SHORT", 1);
        } else if (v.getId() == R.id.nnotBurden) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
            }
            // Opens the note editor for the stored verse id and flags notesChanged for onDestroy.
            NoteManager.instance.openNote(this.context, Integer.parseInt(ver_id_color), 1);
            notesChanged = true;
        } else if (v.getId() == R.id.hselfMending) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share");
            }
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.yiyerfGersh));
            i.putExtra(Intent.EXTRA_TEXT, fbVerseS);
            i.setType("text/plain");
            startActivity(Intent.createChooser(i, getResources().getString(R.string.hbeloveJehdeia)));
        } else if (v.getId() == R.id.iwouldeBrideg) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Copies the stored verse text alone, not the formatted share text.
                ClipData centerClip = ClipData.newPlainText(getResources().getText(R.string.app_name), ver_text);
                clipboard.setPrimaryClip(centerClip);
                utils.showMessage(this.context, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)), "SHORT", 0);
            }
        } else if (v.getId() == R.id.bcastingHusba) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share as img");
            }
            Intent intent = new Intent(context, VerseShareActivity.class);
            // Uses the stored book id and chapter, while the context-menu path reads them from the
            // cursor and the chapter view.
            intent.putExtra("ChapQuant", database.getChapterCount(ver_id_libro));
            intent.putExtra("v_text", ver_text);
            intent.putExtra("b_name", ver_nombre_libro);
            intent.putExtra("v_number", Integer.parseInt(ver_number));
            intent.putExtra("c_number", ver_capitulo);
            intent.putExtra("b_id", ver_id_libro);
            intent.putExtra("imgBg", utils.getImageBackground(context));
            intent.putExtra("ref", "Verses");
            intent.putExtra("from", "verse");
            intent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(intent);
        }

        // Runs after every button, so even a failed mark reloads the list.
        v.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
    }
}
