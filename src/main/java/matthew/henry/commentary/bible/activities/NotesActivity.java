/*
 * Shows the verses that carry notes in a ListView, which a CursorLoader fills from the notes
 * content URI. A subclass of VerseAdapter builds each row, adding the book name, commentary,
 * references and mark colour from BibleDatabase. Long-press menu items and bottom-sheet buttons
 * write favourites, marks and notes to the database, then restart loader 112 so the list reloads.
 * Picking a colour takes two steps: showColorSheet saves the chosen verse to SharedPreferences,
 * and onBottomMenuClick reads it back when a sheet button is tapped. onPause and onDestroy drop
 * the delayed message and the sheet, and onDestroy also releases the cursor and closes the
 * database.
 */
package matthew.henry.commentary.bible.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.CursorAdapter;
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

import java.lang.ref.WeakReference;

import adapters.VerseAdapter;
import base.BaseActivity;
import database.BibleDatabase;
import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.HomeActivity;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.core.Analytics;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.core.BooksContract;
import matthew.henry.commentary.bible.common.SettingsActivity;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;
import dialogs.NoteManager;

/**
 * Implements LoaderCallbacks, so the LoaderManager calls onCreateLoader, onLoadFinished and
 * onLoaderReset for loader 112, the only loader id used here.
 */
public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppHelper utils = AppHelper.INSTANCE;
    /**
     * Paired by index with toViewIds: "texto" goes to R.id.vwroteRobbers, "numero" to
     * R.id.ver_num, and so on for all five. A new column needs a view id at the same index.
     */
    String[] fromColumns = new String[]{"texto", "numero", "capitulo", "notas", "date"};
    int[] toViewIds = new int[]{R.id.vwroteRobbers, R.id.ver_num, R.id.ver_chap, R.id.ymentioRushing, R.id.note_date};
    private ListView listView;
    private BibleDatabase database;
    private ViewGroup rootView;
    private RelativeLayout loadingLayout;
    private VerseAdapter adapter;
    /**
     * Shared between getView, which resets it to the adapter cursor for each row, and
     * onContextItemSelected. onDestroy closes it unless the activity is being recreated for a
     * configuration change.
     */
    private Cursor currentCursor;
    public Context context;
    private AppCompatActivity activity;
    /**
     * Holder of the most recently bound row, overwritten by each getView call and cleared in
     * onDestroy.
     */
    private VerseAdapter.VerseViewHolder viewHolder;
    /**
     * Created by showColorSheet. Dismissed and set to null in onPause, onDestroy and
     * onBottomMenuClick, so each sheet is shown at most once.
     */
    private BottomSheetDialog bottomSheet;
    private SharedPreferences prefs;
    /**
     * List position from the "Ver" extra, counting the header at 0. A value of 0 means no scroll
     * is done.
     */
    private int initialPosition;
    /**
     * Default row colour. onCreateContextMenu compares a row's background to it to tell marked
     * rows from unmarked ones, and unmarking animates back to it.
     */
    private int backgroundColor;
    private TextView titleView;
    /**
     * Read once in onCreate; onResume turns it into a font scale such as 1.2 for a value of 2.
     */
    private int fontSize;
    /**
     * Set whenever the note editor is opened, so onDestroy closes NoteManager only if it was used.
     */
    private boolean notesChanged;
    private final ViewHandler handler = new ViewHandler(this);
    /**
     * Delayed message posted by onNewIntent; kept so onPause and onDestroy can cancel it before it
     * fires on a hidden screen.
     */
    private Runnable pendingRunnable;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor hands back the old cursor without closing it, so it is closed here once the
        // loader's data is gone.
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hides the overlay added in onCreate now that data has arrived. INVISIBLE keeps it in the
        // layout but no longer drawn.
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(cursor);
        // An empty notes query shows a long message on the content root instead of an empty list.
        if (cursor.getCount() == 0) {
            utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.nchambZykch))
                    , "LONG", 0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info comes from the ListView registered in onCreate, so info.position includes
        // the header row.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Obtiene la posición directamente de menuInfo
        int position = info.position;

        // Verifica si tienes un cursor válido
        currentCursor = adapter.getCursor();
        // The header takes list position 0, so cursor row = position - 1; a long-press on the
        // first note (list position 1) reads cursor row 0.
        currentCursor.moveToPosition(position - 1);
        // With no rows there is nothing to act on, and the item goes to the default handler.
        if (currentCursor == null || currentCursor.getCount() == 0) {
            return super.onContextItemSelected(item); // Verifica que hay datos en el cursor
        }

        final LinearLayout targetView = (LinearLayout) info.targetView;
        // Text values are taken from the row's bound views rather than the cursor, so they match
        // what getView displayed, book name and formatting included.
        final VerseAdapter.VerseViewHolder holder = (VerseAdapter.VerseViewHolder) targetView.getTag();

        final TextView verseNumberView = holder.verseNumber;
        final TextView verseTextView = holder.verseText;
        final TextView commentView = holder.commentView;
        final TextView refView = holder.noteView;
        final TextView chapterView = holder.chapterView;
        final TextView bookView = holder.bookView;
        // info.id is the adapter's row id for the pressed row and serves as the verse key for
        // every database call below.
        final String verse_id = String.valueOf(info.id);
        final String verse_number = String.valueOf(verseNumberView.getText());
        // getView shows the chapter as "3:", so the colon is removed to give "3" for sharing and
        // for parseInt.
        final String capitulo = String.valueOf(chapterView.getText()).replace(":", "");
        final String verse_text = String.valueOf(verseTextView.getText());
        final String verse_nombre_libro = String.valueOf(bookView.getText());
        final String verse_comment = String.valueOf(commentView.getText());
        final String verse_refs = String.valueOf(refView.getText());
        // Share texts for the three targets are built up front, whichever item was chosen; each
        // branch uses the one it needs.
        final String shareFB = utils.buildShareText(context, "FB", verse_nombre_libro, capitulo, verse_number, verse_text);
        final String shareOt = utils.buildShareText(context, "Other", verse_nombre_libro, capitulo, verse_number, verse_text);
        final String shareWA = utils.buildShareText(context, "WA", verse_nombre_libro, capitulo, verse_number, verse_text);
        int itemId = item.getItemId();

        if (itemId == R.id.fav) {
            // The message depends on what toggleFavorite returns, and the loader restarts
            // afterwards so the rows show the new state.
            if (this.database.toggleFavorite(verse_id)) {
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.osghjZurie)),
                        "SHORT", 1);
            } else {
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.jwealthNaught)),
                        "SHORT", 1);
            }
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
            return true;


        } else if (itemId == R.id.share) {

            // Generic plain-text share through the system chooser, with a subject string and the
            // "Other" share text.
            Intent sendV = new Intent();
            sendV.setAction(Intent.ACTION_SEND);
            sendV.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.yiyerfGersh));
            sendV.putExtra(Intent.EXTRA_TEXT, shareOt);
            sendV.setType("text/plain");
            startActivity(Intent.createChooser(sendV, getResources().getString(R.string.hbeloveJehdeia)));
            return true;
        } else if (itemId == R.id.whats) {
            // Only tried when the app is installed; ActivityNotFoundException is swallowed and the
            // item still counts as handled.
            if (utils.isWhatsAppInstalled(context)) {
                try {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                    }
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareWA);
                    whatsappIntent.setType("text/plain");
                    startActivity(whatsappIntent);
                } catch (ActivityNotFoundException ex) {
                }
            }
            return true;
        } else if (itemId == R.id.face) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Facebook");
            }
            // Builds a share-dialog post that quotes the verse and links to this app's store page,
            // with a referrer query that carries the package name.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(shareFB)
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() +
                            "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                    .build();

            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(content);
            return true;
        } else if (itemId == R.id.note) {
            // Opens the note editor for this verse with mode 2. The flag makes onDestroy close
            // NoteManager afterwards.
            NoteManager.instance.openNote(context, Integer.parseInt(verse_id), 2);
            notesChanged=true;
            return true;
        } else if (itemId == R.id.copy) {
            // Copies the "Other" share text, not the bare verse, and confirms with a short
            // message.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shareOt);
                clipboard.setPrimaryClip(clip);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)),
                        "SHORT", 0);
            }
            return true;

        } else if (itemId == R.id.copycom) {
            // The comment is copied only when the row shows one; getView clears the text to ""
            // when the commentary is hidden.
            if (!verse_comment.equals("")) {
                ClipboardManager clipboardcom = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboardcom != null) {
                    ClipData clipcom = ClipData.newPlainText(getResources().getText(R.string.app_name), verse_comment);
                    clipboardcom.setPrimaryClip(clipcom);
                    utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)),
                            "SHORT", 0);
                }
            }
            return true;

        } else if (itemId == 7777) {
            ClipboardManager clipboardref = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboardref != null) {
                ClipData clipref = ClipData.newPlainText(getResources().getText(R.string.app_name), verse_refs);
                clipboardref.setPrimaryClip(clipref);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)),
                        "SHORT", 0);
            }
            return true;

        } else if (itemId == R.id.mark) {
            // getView always sets row backgrounds with setBackgroundColor, which installs a
            // ColorDrawable, so this cast reads the colour on screen.
            final int currentColor = ((ColorDrawable) targetView.getBackground()).getColor();

            String id_color = currentCursor.getString(currentCursor.getColumnIndexOrThrow("mark"));
            int bookpos = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndexOrThrow("libro")));
            // A "mark" value of "0" means unmarked, so the colour sheet opens. Any other value
            // clears the mark to 0 and fades the row back to backgroundColor over 300 ms.
            if (id_color.equals("0")) {
                showColorSheet(verse_id, position, currentColor, verse_number, verse_text, verse_nombre_libro, Integer.parseInt(capitulo), bookpos);
            } else {
                this.database.setMark(verse_id, 0);

                utils.animateViewColor(context, targetView, currentColor, backgroundColor, 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.opottersAmxwq)),
                        "SHORT", 3);
            }
            // Restarts even when the sheet has just opened; the colour choice in onBottomMenuClick
            // restarts the loader again.
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
            return true;
        } else if (itemId == R.id.share_as_img) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share with img");
            }
            // Book id comes from the "libro" column of the cursor row set at the top, and the
            // launch gets the book's chapter count too.
            int id_bookpos = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndexOrThrow("libro")));
            Intent startVerseShareActivity = new Intent(context, VerseShareActivity.class);
            startVerseShareActivity.putExtra("ChapQuant", database.getChapterCount(id_bookpos));
            startVerseShareActivity.putExtra("v_text", verse_text);
            startVerseShareActivity.putExtra("b_name", verse_nombre_libro);
            startVerseShareActivity.putExtra("v_number", Integer.parseInt(verse_number));
            startVerseShareActivity.putExtra("c_number", Integer.parseInt(capitulo));
            startVerseShareActivity.putExtra("b_id", id_bookpos);
            startVerseShareActivity.putExtra("imgBg", utils.getImageBackground(context));
            startVerseShareActivity.putExtra("ref", "Verses");
            startVerseShareActivity.putExtra("from", "verse");
            // A timestamp action gives each launch a distinct action string, so two launches do
            // not compare equal under Intent.filterEquals.
            startVerseShareActivity.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(startVerseShareActivity);

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.heathe_moreov);
        context = this;
        activity = this;
        utils.setupWindow(this, getWindow());
        // The default title is replaced by a custom view whose TextView is kept in titleView and
        // filled below.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false); // Oculta el título predeterminado
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.ebavj_jerobo, null); // Crea una vista personalizada
            // Encuentra el TextView personalizado dentro de la vista
            titleView = customView.findViewById(R.id.eoverflStrong);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true); // Muestra la vista personalizada como título
        }
        // Resets a shared counter in AppGlobals each time this screen is created.
        AppGlobals.counter = 0;
        if (analytics != null) {
            analytics.logScreen(this, "Notes");
        }

        String ss = getResources().getString(R.string.gtestiRequest);

        titleView.setText(ss);


        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

        // fontSize defaults to 0, a scale of 1.0 in onResume. textMode is stored globally because
        // formatText in getView reads it for every row.
        fontSize = prefs.getInt("fontSize", 0);
        AppGlobals.textMode = prefs.getString("pazvrmoJnwvq", "DEFAULT");
        // Loaders deliver results only once the activity has started, after onCreate returns, so
        // the adapter and loadingLayout built below exist before onLoadFinished runs.
        LoaderManager.getInstance(this).initLoader(112, null, this);


        backgroundColor = getResources().getColor(R.color.qterrifyPersons);

        rootView = findViewById(android.R.id.content);


        // Obtener el argumento desde la Intent
        Bundle data = getIntent().getExtras();
        if (data != null) {
            initialPosition = data.getInt("Ver");
        }
        // Shared database instance, opened here and closed in onDestroy under this class's simple
        // name.
        database = BibleDatabase.getInstance(context);
        database.open();
        listView = findViewById(R.id.sremnantNothing);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Full-screen overlay in the row background colour, with a large indeterminate spinner
        // centred in a 100×100 box. It covers the list until onLoadFinished hides it.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(this.getResources().getColor(R.color.qterrifyPersons));

        // Configurar ProgressBar
        ProgressBar progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);

        // Asegurarse de que el ListView use este ProgressBar cuando esté vacío
        listView.setEmptyView(progressBar);

        // Agregar el ProgressBar al contenedor
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); // Centrar en el layout
        loadingLayout.addView(progressBar, layoutParams);

        // Agregar el layout temporal sobre el contenido principal
        rootView.addView(loadingLayout);

        // Screen-wide title row at 34 sp with 15 dp padding on start, top and bottom, added as a
        // list header below.
        TextView headerTextView = new TextView(this);
        headerTextView.setText(getResources().getString(R.string.gtestiRequest));
        headerTextView.setTextSize(34);
        headerTextView.setTextColor(getResources().getColor(R.color.packnowlLonger));
        headerTextView.setPadding(
                utils.dpToPx(context, 15f),
                utils.dpToPx(context, 15f),
                0,
                utils.dpToPx(context, 15f)
        );
        headerTextView.setGravity(Gravity.START);

        // Ajustar el ancho del TextView al ancho completo del ListView
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerTextView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        headerTextView.setLayoutParams(params);

        // Agregar el TextView como header del ListView
        listView.addHeaderView(headerTextView, null, false); // 'false' porque no queremos que sea clickeable
        // Starts with no cursor; onLoadFinished swaps one in. The anonymous subclass adds the
        // per-row decoration in getView.
        adapter = new VerseAdapter(this, R.layout.trans_keeper, null, fromColumns, toViewIds,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, 2) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // Columns are read only after super.getView, so the cursor is on this row when
                // "mark", "bis" and "libro" are read.
                currentCursor = getCursor();


                // Aquí llama al método de la superclase sin sobrescribir `notifyDataSetChanged()`
                View view = super.getView(position, convertView, parent);

                viewHolder = (VerseAdapter.VerseViewHolder) view.getTag();
                final TextView verseTextView = viewHolder.verseText;
                final TextView verseNumberView = viewHolder.verseNumber;
                final TextView chapterView = viewHolder.chapterView;
                final TextView bookView = viewHolder.bookView;
                final TextView commentView = viewHolder.commentView;
                final TextView refView = viewHolder.noteView;
                final ImageView imageView = viewHolder.menuIcon;
                final ImageView shareView = viewHolder.shareIcon;

                // Chapter and verse come from views the superclass bound from "capitulo" and
                // "numero", and must parse as integers for the lookups below.
                final String capitulo = chapterView.getText().toString();
                final String verse_number = verseNumberView.getText().toString();
                String verse_text = verseTextView.getText().toString();
                // The formatted text is what both the row and the share icon use.
                verse_text = utils.formatText(verse_text, AppGlobals.textMode);
                final String verseTextForShare = verse_text;

                String id_color = currentCursor.getString(currentCursor.getColumnIndexOrThrow("mark"));
                String bis = currentCursor.getString(currentCursor.getColumnIndexOrThrow("bis"));

                final int cap = Integer.parseInt(capitulo);
                final int verse = Integer.parseInt(verse_number);
                int bookpos = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndexOrThrow("libro")));

                // The "libro" value is a book position. getBookIndex maps it to the index that the
                // commentary and note lookups expect, while the chapter count and openChapter use
                // the position itself.
                int bookIndex = database.getBookIndex(bookpos);
                final int id_libro = bookpos;
                String bookName = database.getBookName(bookpos);
                String verse_nombre_libro = utils.formatText(bookName, AppGlobals.textMode);


                // The verse text may hold HTML markup, so it is rendered instead of set as plain
                // text.
                verseTextView.setText(Html.fromHtml(verse_text));
                bookView.setText(verse_nombre_libro);
                chapterView.setText(String.format("%s:", capitulo));

                int mark_color;
                // A non-"0" mark is an integer id that getColorName turns into a colour name. When
                // the "modType" preference is 2, marked rows also get different icon and label
                // colours.
                if (!id_color.equals("0")) {
                    mark_color = utils.getMarkColor(context, utils.getColorName(Integer.parseInt(id_color)));
                    view.setBackgroundColor(mark_color);

                    //theme color
                    int modType = prefs.getInt("modType", 1);


                    if (modType == 2) {
                        shareView.setColorFilter(context.getResources().getColor(R.color.otwkTaking));
                        imageView.setColorFilter(context.getResources().getColor(R.color.bstyadGive));
                        chapterView.setTextColor(context.getResources().getColor(R.color.bstyadGive));
                        verseNumberView.setTextColor(context.getResources().getColor(R.color.bstyadGive));
                        bookView.setTextColor(context.getResources().getColor(R.color.bstyadGive));
                    }
                } else {
                    // Unmarked rows get the default background plus default icon and label
                    // colours.
                    view.setBackgroundColor(backgroundColor);
                    shareView.setColorFilter(context.getResources().getColor(R.color.paccepDxbvr));
                    imageView.setColorFilter(context.getResources().getColor(R.color.packnowlLonger));
                    chapterView.setTextColor(context.getResources().getColor(R.color.otwkTaking));
                    verseNumberView.setTextColor(context.getResources().getColor(R.color.otwkTaking));
                    bookView.setTextColor(context.getResources().getColor(R.color.otwkTaking));
                }
                // A "bis" value of "1" sets the verse text in italics; any other value sets normal
                // type.
                verseTextView.setTypeface(null, bis.equals("1") ? Typeface.ITALIC : Typeface.NORMAL);
                //comment
                String verseComment;
                // Commentary shows only when the resource flag is "1" and the database has an
                // entry for this book index, chapter and verse. Otherwise the view is hidden and
                // emptied.
                if (getResources().getString(R.string.uijehoUcxpt).equals("1")) {
                    verseComment = database.getCommentary(bookIndex, cap, verse);
                    if (verseComment != null) {
                        commentView.setVisibility(View.VISIBLE);
                        commentView.setText(Html.fromHtml(verseComment));
                    } else {
                        commentView.setVisibility(View.GONE);
                        commentView.setText("");
                    }
                } else {
                    commentView.setVisibility(View.GONE);
                    commentView.setText("");
                }

                // When the second resource flag is "1", only the text before the first "|" of the
                // note is shown, in quotes: "a|b" displays as "a".
                if (getResources().getString(R.string.sirdsxJehos).equals("1")) {
                    String v_refs = database.getNote(bookIndex, cap, verse);
                    if (v_refs != null) {
                        refView.setVisibility(View.VISIBLE);
                        String text = String.format("\"%s\"", v_refs.split("\\|")[0]);
                        refView.setText(text);
                    } else {
                        refView.setVisibility(View.GONE);
                    }
                } else {
                    refView.setVisibility(View.GONE);
                }

                // Tapping a row opens its chapter at this verse, passing the chapter count for the
                // book.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        utils.openChapter(context, verse_nombre_libro, cap, id_libro, verse, database.getChapterCount(id_libro), 0);
                    }
                });


                // Tapping the menu icon calls openContextMenu with the icon view.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });

                // The share icon goes straight to the share dialog with the "FB" text, logging a
                // "Verse" event instead of the "Chapter" one used by the context menu.
                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String shareMsg = utils.buildShareText(context, "FB", verse_nombre_libro, capitulo, verse_number, verseTextForShare);
                        if (analytics != null) {
                            analytics.logEvent(context, "Verse", "Menu", "Facebook");
                        }
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(shareMsg)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() +
                                        "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();

                        ShareDialog shareDialog = new ShareDialog(NotesActivity.this);
                        shareDialog.show(content);
                    }
                });


                return view;
            }
        };

        listView.setAdapter(adapter);

        // Registration makes a long-press call onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(listView);

        // Manejar clics en los ítems de la lista
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped view selected, which the single-choice mode set above shows as
                // the current item.
                view.setSelected(true);
            }
        });
        // Scroll a la posición si es necesario
        if (initialPosition != 0) {
            // Asegura que el scroll ocurra después de que la vista esté completamente cargada
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(initialPosition); // Desplazar el ListView a la posición
                }
            });
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Visibility and titles of the inflated items are then adjusted for the pressed row.
        inflater.inflate(R.menu.shall_resist, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copyMenuItem = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout targetView = (LinearLayout) info.targetView;

        VerseAdapter.VerseViewHolder holder = (VerseAdapter.VerseViewHolder) targetView.getTag();

        TextView commentView = holder.commentView;
        final TextView refView = holder.noteView;
        final String verse_id = String.valueOf(info.id);

        final String verse_comment = String.valueOf(commentView.getText());
        final String verse_refs = String.valueOf(refView.getText());

        // The listen item is always hidden on this screen.
        listen.setVisible(false);

        //comments

        if (getResources().getString(R.string.uijehoUcxpt).equals("0")) {
            copyMenuItem.setVisible(false);
        }
        //empty comment
        if (verse_comment.equals("") || verse_comment.contentEquals(context.getResources().getText(R.string.ksanctTheirs))) {
            copyMenuItem.setVisible(false);
        }

        // When note display is on and the row shows reference text, the note item gets another
        // title and an extra item with id 7777 is added at order 9; onContextItemSelected handles
        // 7777 by copying that text.
        if (getResources().getString(R.string.sirdsxJehos).equals("0")) {
            note.setVisible(false);
        } else {
            if (!verse_refs.equals("")) {

                note.setTitle(getResources().getText(R.string.krenewQntsi));
                menu.add(Menu.NONE, 7777, 9, context.getResources().getText(R.string.pjehieHowbeit));
            }
        }

        // The share item for the messaging app shows only when that app is installed.
        boolean allowWhats = utils.isWhatsAppInstalled(context);
        whats.setVisible(allowWhats);

        //favorite title
        if (this.database.isFavorite(verse_id)) {
            fav.setTitle(getResources().getText(R.string.ibaptistDressed));
        }

        // A row whose background equals backgroundColor is unmarked, and the two titles follow
        // from that.
        final int currentColor = ((ColorDrawable) targetView.getBackground()).getColor();

        if (currentColor == backgroundColor) {
            markItem.setTitle(getResources().getText(R.string.ltaberBuilde));
        } else {
            markItem.setTitle(getResources().getText(R.string.shaplyKjst));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Divider lines between groups are turned on, and items for sections not enabled are
        // hidden.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.heaps_believ, menu);
        MenuItem notes = menu.findItem(R.id.menu_notes);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);
        if (!utils.isSectionEnabled(context, "str")) {
            store.setVisible(false);
        }
        if (!utils.isSectionEnabled(context, "vid")) {
            video.setVisible(false);
        }
        // The notes entry is always hidden because this screen already shows the notes.
        notes.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the delayed message from onNewIntent so it cannot run after destruction.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (adapter != null) {
            // Detaches the cursor first. The cursor is closed only if this is not a configuration
            // change.
            adapter.swapCursor(null);
        }
        if (currentCursor != null && !isChangingConfigurations()) {
            currentCursor.close();
        }
        if (listView != null) {
            listView.setAdapter(null); // Evitar retenciones de referencia
        }
        if (viewHolder != null) {
            viewHolder = null;
        }
        if (notesChanged) {
            // Closed only if the note editor was opened during this activity's life.
            NoteManager.instance.close();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        if (database != null) {
            // The database opened in onCreate is closed under this class's simple name.
            database.close(activity.getClass().getSimpleName());
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one.
        setIntent(intent);

        Bundle data = intent.getExtras();
        if (data != null) {

            // A non-zero "From" reloads the list and shows a message 300 ms later. From == 1 picks
            // the first string; any other non-zero value, such as 2, picks the second.
            int from = data.getInt("From");
            if (from != 0) {
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                final int messageResId = (from == 1) ? R.string.dflowethChedorl : R.string.nwonderGroun;
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        utils.showMessage(context, rootView, String.valueOf(getResources().getText(messageResId)), "LONG", 0);
                    }
                };

                handler.postDelayed(pendingRunnable, 300);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Most branches set i and fall through to the shared startActivity at the end. Store,
        // video and the ads case with an empty key return on their own.
        Intent i = null;

        if (id == R.id.menu_fav) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Favorites");
            }
            i = new Intent(this, FavoritesActivity.class);

        } else if (id == R.id.menu_high) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Marked");
            }
            i = new Intent(this, MarkedActivity.class);

        } else if (id == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Feedback");
            }

            // Feedback mail goes through a chooser limited to message/rfc822 handlers; the
            // recipient comes from a string resource and the subject ends with ": " plus the
            // package name.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String[] emailTo = new String[]{getResources().getString(R.string.vservileViolen)};

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.hunfeigStretch) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");

            i = Intent.createChooser(emailIntent, getResources().getString(R.string.hjkigEptkr));

        } else if (id == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Settings");
            }
            i = new Intent(this, SettingsActivity.class);

        } else if (id == R.id.menu_store) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Store");
            }
            utils.openSection(context, "str");
            return true;

        } else if (id == R.id.menu_video) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Video");
            }
            utils.openSection(context, "vid");
            return true;

        } else if (id == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Remove ads");
            }
            String apiKey = context.getResources().getString(R.string.cqkaytUpon);
            String storeKey = context.getResources().getString(R.string.cnighWhori);

            // If either resource key is empty, the item is consumed and nothing opens.
            if (apiKey.equals("") || storeKey.equals("")) {
                return true;
            } else {
                i = new Intent(this, RemoveAdsActivity.class);
            }

        } else if (id == R.id.menu_home) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Home");
            }
            i = new Intent(this, HomeActivity.class);

        } else if (id == android.R.id.home) {
            // The up arrow acts like Back, then still passes the item to the default handler.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

        if (i != null) {
            startActivity(i);
        }
        return true;
    }



    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending message and drops the colour sheet, so neither outlives the visible
        // screen. The verse details saved by showColorSheet stay in preferences.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();  // Cierra el BottomSheet solo si no está null
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds a scale string and parses it: fontSize 0 gives "1.0f" = 1.0 and 3 gives "1.3f" =
        // 1.3. parseFloat accepts the trailing f.
        String sizer = "1." + fontSize + "f";

        utils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(sizer));
        SharedPreferences.Editor editor = prefs.edit();
        // "ExtraData" is reset to "" in preferences each time the screen resumes.
        editor.putString("ExtraData", "");
        editor.apply();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * The sheet's buttons are handled in onBottomMenuClick, which gets only the clicked view. The
     * chosen verse is therefore saved under the "ver_*" preference keys before the sheet is shown.
     */
    public void showColorSheet(String verseId, int position, int currentColor, String verseNumber, String verseText, String verse_nombre_libro, int capitulo, int id_libro) {
        runOnUiThread(new Runnable() {
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", verseId);
                editor.putInt("ver_position_color", position);  // Guarda la posición
                editor.putInt("ver_prior_color", currentColor);
                editor.putInt("ver_capitulo", capitulo);
                editor.putInt("ver_id_libro", id_libro);
                editor.putString("ver_number", verseNumber);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", verse_nombre_libro);

                // apply() writes asynchronously, but the in-memory preference values are updated
                // at once, so onBottomMenuClick reads them even before the disk write ends.
                editor.apply();


                int layoutResId;
                // API 21 and above use one sheet layout, older versions the other.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    layoutResId = R.layout.wildern_samuel;
                } else {
                    layoutResId = R.layout.golden_priest;
                }

                View layout = getLayoutInflater().inflate(layoutResId, null);

                // Crear el bottom sheet
                bottomSheet = new BottomSheetDialog(NotesActivity.this);

                bottomSheet.setContentView(layout);
                // Verificar que la actividad sigue activa antes de mostrar el BottomSheet
                if (activity != null) {
                    // Mostrar el BottomSheet si la actividad no ha sido destruida
                    if (!activity.isFinishing()) {
                        bottomSheet.show();
                    }
                }

            }

        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Loader id and bundle are ignored; the whole notes URI is queried with no projection,
        // selection or sort order.
        Uri uri = BooksContract.getInstance().notesUri;
        return new CursorLoader(context, uri, null, null, null, null);
    }

    public void onBottomMenuClick(View v) {
        // The sheet is closed first so it goes away whichever button was tapped.
        if (bottomSheet != null) {
            bottomSheet.dismiss();  // Cierra el BottomSheet solo si no está null
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // Recuperar los datos del verso seleccionado desde las preferencias compartidas
        String verse_id = prefs.getString("ver_id_color", "1");
        String verse_number = prefs.getString("ver_number", "1");
        String verse_text = prefs.getString("ver_text", "");
        String verse_nombre_libro = prefs.getString("ver_nombre_libro", "");
        int position = prefs.getInt("ver_position_color", 0);  // Obtiene la posición
        int verse_prior_color = prefs.getInt("ver_prior_color", backgroundColor);
        int verse_capitulo = prefs.getInt("ver_capitulo", 0);
        int verse_id_libro = prefs.getInt("ver_id_libro", 0);

        // The saved position is a list position, header included, and locates the row view to
        // animate.
        View targetView = utils.getViewByPosition(position,listView);
        String shareOt = utils.buildShareText(context, "Other", verse_nombre_libro, String.valueOf(verse_capitulo), verse_number, verse_text);

        // Each colour button passes its name to getColorId and getMarkColor. When setMark returns
        // true the row fades from its prior colour to the new one and a message shows; otherwise
        // it fades from the new colour back to the prior one.
        if (v.getId() == R.id.gray) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftGray"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftGray"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftGray"), verse_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.blue) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftBlue"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftBlue"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftBlue"), verse_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.pink) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftPink"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftPink"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftPink"), verse_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.skyblue) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftSkyblue"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftSkyblue"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftSkyblue"), verse_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.marineblue) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftMarineblue"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftMarineblue"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftMarineblue"), verse_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.yellow) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftYellow"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftYellow"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftYellow"), verse_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.orange) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftOrange"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftOrange"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftOrange"), verse_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.violet) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftViolet"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftViolet"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftViolet"), verse_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.green) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftGreen"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftGreen"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftGreen"), verse_prior_color, 300, 0);
            }
        } else if (v.getId() == R.id.brown) {
            if (this.database.setMark(verse_id, utils.getColorId("SoftBrown"))) {
                utils.animateViewColor(context, targetView, verse_prior_color, utils.getMarkColor(context, "SoftBrown"), 300, 0);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            } else {
                utils.animateViewColor(context, targetView, utils.getMarkColor(context, "SoftBrown"), verse_prior_color, 300, 0);
            }

        } else if (v.getId() == R.id.gtarshiBerites) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
            }
            // Toggles the favourite; the message depends on the returned value, as in the context
            // menu.
            boolean isFavorite = this.database.toggleFavorite(verse_id);
            if (isFavorite) {
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.osghjZurie)),
                        "SHORT", 1);
            } else {
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.jwealthNaught))
                        , "SHORT", 1);
            }
        } else if (v.getId() == R.id.nnotBurden) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
            }
            // Opens the note editor with mode 2 and sets notesChanged, as the context-menu note
            // item does.
            NoteManager.instance.openNote(context, Integer.parseInt(verse_id), 2);
            notesChanged=true;

        } else if (v.getId() == R.id.iwouldeBrideg) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Copies the saved verse text alone, unlike the context-menu copy, which copies
                // the built share text.
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verse_text);
                clipboard.setPrimaryClip(clip);
                utils.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)),
                        "SHORT", 0);
            }
        } else if (v.getId() == R.id.hselfMending) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share");
            }

            Intent sendV = new Intent();
            sendV.setAction(Intent.ACTION_SEND);
            sendV.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.yiyerfGersh));
            sendV.putExtra(Intent.EXTRA_TEXT, shareOt);
            sendV.setType("text/plain");
            startActivity(Intent.createChooser(sendV,
                    getResources().getString(R.string.hbeloveJehdeia)));

        } else if (v.getId() == R.id.bcastingHusba) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share as img");
            }
            // Same image-share launch as the context menu, but the book id and chapter come from
            // preferences instead of the cursor.
            Intent i = new Intent(context, VerseShareActivity.class);
            i.putExtra("ChapQuant", database.getChapterCount(verse_id_libro));
            i.putExtra("v_text", verse_text);
            i.putExtra("b_name", verse_nombre_libro);
            i.putExtra("v_number", Integer.parseInt(verse_number));
            i.putExtra("c_number", verse_capitulo);
            i.putExtra("b_id", verse_id_libro);
            i.putExtra("imgBg", utils.getImageBackground(context));
            i.putExtra("ref", "Verses");
            i.putExtra("from", "verse");
            i.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(i);

        }

        // The loader restarts after every button so new marks, favourites and notes reach the
        // rows.
        v.setSelected(true);

        // Reinicializar el loader para reflejar los cambios
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
    }
    // Clase estática para manejar las tareas del Handler

    private static class ViewHandler extends Handler {
        /**
         * Built as a field initializer on the main thread, so the implicit Handler() constructor
         * binds it to that thread's Looper, and the runnable posted in onNewIntent runs on the UI
         * thread.
         */
        public ViewHandler(NotesActivity activity) {
            new WeakReference<>(activity);
        }
    }
}
