/*
 * Shows one Bible chapter as a list of verses, loaded through a CursorLoader with id 112 into a
 * VerseCursorAdapter, and adds commentary, notes, highlight colors, favorites, sharing and
 * text-to-speech around it. onCreate reads the launching intent's extras (book, chapter, verse,
 * chapter count, name, daily flag) and the stored preferences, builds the list and adapter, starts
 * the loader and wires the toolbar icons. Most user actions write through BibleDatabase and then
 * restart loader 112, so the adapter swaps in a fresh cursor in onLoadFinished. Speech runs
 * through a static, softly referenced TextToSpeech that initSpeech creates; its caller code
 * decides whether a whole chapter or one verse is spoken once the engine is ready. Ads are tried
 * in a chain of AdMob native, AdMob banner and Facebook native banner, counting tries in adAttempt
 * until a WebView banner takes over, and chapter navigation starts a new instance of this activity
 * with the next or previous chapter's extras.
 */
package matthew.henry.commentary.bible.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import adapters.VerseCursorAdapter;
import base.BaseActivity;
import dialogs.ChapterPicker;
import dialogs.NoteManager;
import dialogs.Statistics;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import database.BibleDatabase;
import utils.LinkMovement;
import gestures.SwipeTouchListener;

import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.MainActivity;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.core.Analytics;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.core.BooksContract;
import matthew.henry.commentary.bible.common.SettingsActivity;
import matthew.henry.commentary.bible.rcyanrxqgm.VerseShareActivity;

/**
 * The activity is its own search text listener and its own loader callbacks. onCreateLoader,
 * onLoadFinished and onLoaderReset serve the single loader id 112 that every refresh in this class
 * restarts.
 */
public class VersesActivity extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The color ints are resolved once in onCreate from resources. verseNumber is the verse to
     * scroll to and highlight. cursorCount and speakPosition track chapter speech progress across
     * utterance callbacks. adAttempt counts ad fallbacks and starts at 1. themeMode holds the
     * stored night-mode value passed to AppCompatDelegate.
     */
    private int                                             highlightColor, backgroundColor, textColor, noteColor,
            accentColor, verseNumber, cursorCount, speakPosition,
            imageBackground, adAttempt = 1, chapterNumber, chapterCount, bookTotal, bookId, dailyFlag, bookIndex,
            themeMode, fontSize;

    /**
     * language and voiceSetting are re-read from preferences on every initSpeech call. bookName
     * comes from the "BookName" extra and is used in titles, speech headers, share texts and the
     * per-book "last" preference keys.
     */
    private String                                          language, voiceSetting, bookName;

    /**
     * The three show flags are persisted under keys of the same name. searching is true while the
     * search view is expanded and blocks speech. The three changed flags record that a dialog
     * singleton was used, so the lifecycle methods call its close, applyChange or stop. ttsReady
     * is set only after a successful engine init.
     */
    private boolean                                         showComments, showNotes, showNumbers, searching, notesChanged,
            chapterChanged, fontChanged, ttsReady;

    /**
     * The speech rate and pitch are derived in initSpeech from stored integer tenths and applied
     * to the engine as floats.
     */
    private double                                          speechRate, speechPitch;

    private ViewGroup                                       rootView;

    /**
     * Holds the progress listener only so the lifecycle methods can drop it; the engine keeps its
     * own reference.
     */
    private UtteranceProgressListener                       utteranceListener;

    private SharedPreferences                               prefs;

    private ImageView                                       soundIcon, commentsIcon, notesIcon, numbersIcon;

    /**
     * A spinner shown while the speech engine starts. Any utterance start, range or done callback
     * dismisses it, and so do an init error and onDestroy.
     */
    private ProgressDialog                                  loadingDialog;

    /**
     * The delayed message posted by onNewIntent, kept so onPause and onDestroy can remove it
     * before it runs on a stale screen.
     */
    private Runnable                                        pendingRunnable;

    /**
     * Created only once the global back-press counter reaches 10. It is dismissed in onDestroy if
     * it exists.
     */
    private Dialog                                          exitDialog;

    /**
     * appContext and activity are both set to this activity in onCreate and are used
     * interchangeably as the context.
     */
    private AppCompatActivity                               activity;

    private Context                                         appContext;

    /**
     * The last-resort web banner. It is assigned only when loadWebAd runs with a network, is
     * paused and resumed with the activity, and is destroyed in onDestroy.
     */
    private WebView                                         webView;

    /**
     * The database singleton, opened in onCreate and closed in onDestroy with this class's simple
     * name. Every note, commentary, mark and favorite lookup goes through it.
     */
    private BibleDatabase                                   bibleDb;

    /**
     * emptyView is shown while a search query is non-empty. titleView sits in the custom action
     * bar view, shows "book chapter" and opens the chapter picker when tapped.
     */
    private TextView                                        emptyView, titleView;

    private com.facebook.ads.NativeBannerAd                 fbNativeBanner;

    private NativeAdLayout                                  fbAdLayout;

    /**
     * adContainer receives the AdMob native view or banner. fbAdContent is the inflated Facebook
     * ad row. controlsLayout is hidden and shown by vertical swipes on the list.
     */
    private LinearLayout                                    fbAdContent, adContainer,
            controlsLayout;

    /**
     * A full-screen overlay holding the loading spinner, added to the content root in onCreate and
     * hidden on the first onLoadFinished.
     */
    private RelativeLayout                                  progressLayout;

    private ListView                                        verseList;

    /**
     * The AdMob native ad currently shown. It is destroyed before a replacement is stored, and
     * again in onStop and onDestroy.
     */
    private NativeAd                                        nativeAd;

    private NativeAdView                                    nativeAdView;

    /**
     * The cursor last seen by getView, by an item click or by the context menu. onDestroy closes
     * it unless the activity is only being recreated for a configuration change.
     */
    private Cursor                                          currentCursor;

    private AdView                                          adBanner;

    /**
     * Static, so a recreated activity can still reach an engine created by an earlier instance.
     * Being a SoftReference, the engine may be collected, so every use checks both ttsRef and
     * get() for null.
     */
    private static SoftReference<TextToSpeech>              ttsRef;

    /**
     * Saved at the end of onCreateOptionsMenu. It is null until then, which is why toggleOption
     * looks its items up defensively.
     */
    private Menu                                            optionsMenu;

    /**
     * The color and action sheet from showColorSheet. onPause, onResume, navigateChapter,
     * onBottomMenuClick and onDestroy dismiss it and set it to null.
     */
    private BottomSheetDialog                               bottomSheet;

    private final Analytics                                 analytics = Analytics.INSTANCE;

    private final AppHelper                                 helper = AppHelper.INSTANCE;

    /**
     * Replaced by a whole new instance in toggleOption, because the show flags are captured when
     * the adapter is built.
     */
    private VerseCursorAdapter                              verseAdapter;

    /**
     * The ViewHolder of the row last bound in getView; onDestroy clears it.
     */
    private VerseCursorAdapter.ViewHolder                   holder;


    /**
     * Cursor columns bound to row views by position. "numero" is parsed as the verse number in
     * getView and speakChapter, and "texto" is the text that is spoken and shared.
     */
    private final String[] fromColumns = new String[] { "numero", "texto" };

    /**
     * The view ids receiving fromColumns in the same order: the first gets "numero" and the second
     * "texto". getView later reads both back from holder.verseNumber and holder.verseText.
     */
    private final int[] toViewIds = new int[] {
            R.id.xregardeWefbi ,
            R.id.vwroteRobbers
         };

    /**
     * Creates a new speech engine and, once it reports SUCCESS, dispatches on caller: 1 speaks the
     * adapter's chapter cursor, 2 speaks the given verse text and number, and any other value only
     * closes the spinner. The chapter paths pass empty strings, which also selects the chapter
     * title for the dialog.
     */
    private void initSpeech(final int caller, final String text, final String verse)
    {
        loadingDialog = new ProgressDialog(appContext);
        // A non-empty verse argument (the single-verse path) selects the mnourishProvisi title;
        // empty or null selects srachelLeddest.
        loadingDialog.setTitle(verse != null && !verse.equals("")
                ? getResources().getString(R.string.mnourishProvisi)
                : getResources().getString(R.string.srachelLeddest));

        loadingDialog.setMessage(getResources().getString(R.string.ogibeonPvu));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        loadingDialog.setCancelable(true);
        // Showing a dialog on an activity that is finishing fails with a window token error, so
        // the spinner is skipped then. It is still created so the later dismiss calls have an
        // object.
        if (activity != null && !activity.isFinishing()) {
            loadingDialog.show();
        }

        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // The language falls back to a string resource when no audio language was chosen in
        // settings.
        language = p.getString("pref_audio_lang", getString(R.string.zpraisMoreh));
        voiceSetting = p.getString("pref_audio_voices", null);
        // Speed and pitch are stored as integers, where 0 means unset.
        speechRate = p.getInt("pref_audio_speed", 0);
        speechPitch = p.getInt("pref_audio_voice", 0);

        // Stored values are tenths. For example, speed 15 becomes 1.5 and speed 0 falls back to
        // 1.1; pitch 12 becomes 1.2 and pitch 0 falls back to 0.8. The cast and division happen
        // before the ternary picks, so a stored 5 gives 0.5.
        speechRate = speechRate != 0 ? (float) speechRate / 10 : 1.1;
        speechPitch = speechPitch != 0 ? (float) speechPitch / 10 : 0.8;

        // The engine is held through a static soft reference, so every use checks for null. It can
        // be cleared under memory pressure or nulled by releaseSpeech. An earlier engine, such as
        // one that reported an error, is released first.
        releaseSpeech();
        // Asks for the "com.google.android.tts" engine package. Its OnInitListener reports the
        // result later, after the progress listener below has been attached to the same engine.
        ttsRef = new SoftReference<>(new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status)
            {
                // On SUCCESS, language, pitch and rate are applied first. A stored voice, if any,
                // then overrides the language's default voice.
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (ttsRef != null && ttsRef.get() != null) {
                            ttsRef.get().setLanguage(new Locale(language));
                            ttsRef.get().setPitch((float) speechPitch);
                            ttsRef.get().setSpeechRate((float) speechRate);
                        }
                        // Stored voice format: name;lang_country;quality;latency;network;[features]
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && voiceSetting != null && voiceSetting.contains(";")) {

                            // The stored voice needs six ";" fields, an underscore in the second
                            // and a bracketed list in the sixth. For example
                            // "v;en_US;400;200;false;[a,b]" gives locale en/US, quality 400,
                            // latency 200, no network and features {a, b}; the brackets are
                            // removed by trimming one character from each end.
                            final String[]   vars = voiceSetting.split(";");
                            String[]         varsFinal = vars[1].split("_");
                            String[]         features = vars[5].substring(1, vars[5].length() - 1).split(",");

                            final Set<String> set = new HashSet<>(Arrays.asList(features));

                            // "female" contains "male", so the first test must exclude it. A name
                            // containing "female" gains the "female" feature, a name with only
                            // "male" gains "male", and any other name gains neither.
                            if (vars[0].contains("male") && !vars[0].contains("female")) {
                                set.add("male");
                            } else if (vars[0].contains("female")) {
                                set.add("female");
                            }

                            // Voice arguments, in order: name, locale, quality, latency, network
                            // requirement and feature set.
                            final Voice voice = new Voice(vars[0],
                                    new Locale(varsFinal[0], varsFinal[1]),
                                    Integer.parseInt(vars[2]),
                                    Integer.parseInt(vars[3]),
                                    Boolean.parseBoolean(vars[4]),
                                    set);
                            if (ttsRef != null && ttsRef.get() != null) {
                                ttsRef.get().setVoice(voice);
                            }
                        }
                        // The ready flag is set before the dispatch so speakChapter and speakVerse
                        // pass their own readiness guard.
                        VersesActivity.this.ttsReady = true;
                        if (caller == 1) {
                            speakChapter(verseAdapter.getCursor());
                        } else if (caller == 2) {
                            speakVerse(text, verse);
                        } else {
                            loadingDialog.dismiss();
                        }
                    } catch (NullPointerException ignored) {
                    }
                } else if (status == TextToSpeech.ERROR) {
                    // An init error leaves the engine unusable. The next sound tap sees ttsReady
                    // false and calls initSpeech again.
                    VersesActivity.this.ttsReady = false;
                    loadingDialog.dismiss();
                    // The first entry of the utreesRepaire array is the shared speech failure
                    // toast, also used by onError, speakChapter and speakVerse.
                    Toast.makeText(activity, getResources().getStringArray(R.array.utreesRepaire)[0], Toast.LENGTH_LONG).show();
                }
            }

        }, "com.google.android.tts"));

        // The soft reference may already be empty; in that case no progress listener is attached
        // and the spinner is only dismissed by the init callbacks.
        if (ttsRef.get() != null) {
            ttsRef.get().setOnUtteranceProgressListener(utteranceListener = new UtteranceProgressListener() {
                @Override
                public void onDone(final String utteranceId)
                {
                    // Every finished utterance, including headers and silences, closes the
                    // spinner.
                    loadingDialog.dismiss();
                    // Each finished verse text ("Chapter") advances speakPosition by one row. When
                    // it reaches cursorCount, or a single verse ("Verse") finishes, the position
                    // resets to 0 and the sound icon goes back to idle.
                    if (utteranceId.equals("Chapter") && speakPosition + 1 == cursorCount || utteranceId.equals("Verse")) {
                        // The progress callbacks are not delivered on the main thread, so the icon
                        // tint goes through verseList.post. Exceptions from a torn-down view are
                        // swallowed.
                        verseList.post(() -> {
                            try {
                                soundIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
                            } catch (final Exception ignored) {
                            }
                        });
                        speakPosition = 0;
                    } else if (utteranceId.equals("Chapter")) {
                        speakPosition++;
                    }
                }

                @Override
                public void onError(final String utteranceId)
                {
                    // An engine error resets the position and readiness, so the next request
                    // creates a fresh engine through initSpeech.
                    speakPosition = 0;
                    VersesActivity.this.ttsReady = false;
                    loadingDialog.dismiss();
                    Toast.makeText(VersesActivity.this.activity, getResources().getStringArray(R.array.utreesRepaire)[0], Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRangeStart(final String utteranceId, final int start, final int end, final int frame)
                {
                    // Audio has started, so the spinner is no longer needed.
                    loadingDialog.dismiss();
                }

                @Override
                public void onStart(final String utteranceId)
                {
                    loadingDialog.dismiss();
                }

            });
        }
    }

    /**
     * Flips one display option (1 commentary, 2 notes, 3 verse numbers), tints its toolbar icon,
     * retitles its menu item and persists the flag. It then rebuilds the adapter, because
     * createVerseAdapter captures the flags when it is created. lcamelsFinish is the tint used for
     * off and packnowlLonger the tint used for on.
     */
    private void toggleOption(final int type) {
        // Clears the search empty view, since the list is rebuilt with the full chapter.
        emptyView.setVisibility(View.GONE);

        // The options menu exists only after onCreateOptionsMenu, so each item may be null here
        // and is checked before it is retitled.
        final MenuItem   commentsItem = optionsMenu != null ? optionsMenu.findItem(R.id.comen) : null;
        final MenuItem   notesItem = optionsMenu != null ? optionsMenu.findItem(R.id.note) : null;
        final MenuItem   numbersItem = optionsMenu != null ? optionsMenu.findItem(R.id.numbers) : null;

        switch (type) {
            case 1:
                if (showComments) {
                    showComments = false;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.lcamelsFinish));
                    if (commentsItem != null) {
                        commentsItem.setTitle(getResources().getString(R.string.wincreaDevou));
                    }
                } else {
                    showComments = true;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
                    if (commentsItem != null) {
                        commentsItem.setTitle(getResources().getString(R.string.ejrynFrien));
                    }
                }
                prefs.edit().putBoolean("showComments", showComments).apply();
                break;
            case 2:
                // Counts the stored notes and closes the cursor at once. With zero notes the
                // option is not toggled and a message explains why; the preference is written only
                // when the flag actually changes.
                final Cursor notesCursor = bibleDb.getNotesCursor();
                final int count = notesCursor.getCount();
                notesCursor.close();
                if (count == 0) {
                    helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.nchambZykch)), "LONG", 2);
                } else if (showNotes) {
                    showNotes = false;
                    notesIcon.setColorFilter(getResources().getColor(R.color.lcamelsFinish));
                    if (notesItem != null) {
                        notesItem.setTitle(getResources().getString(R.string.athirstyGenealo));
                    }
                    prefs.edit().putBoolean("showNotes", showNotes).apply();
                } else {
                    showNotes = true;
                    notesIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
                    if (notesItem != null) {
                        notesItem.setTitle(getResources().getString(R.string.qfourthVanit));
                    }
                    prefs.edit().putBoolean("showNotes", showNotes).apply();
                }
                break;
            case 3:
                if (showNumbers) {
                    showNumbers = false;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.lcamelsFinish));
                    if (numbersItem != null) {
                        numbersItem.setTitle(getResources().getString(R.string.peastwarCruel));
                    }
                } else {
                    showNumbers = true;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
                    if (numbersItem != null) {
                        numbersItem.setTitle(getResources().getString(R.string.kthatMidian));
                    }
                }
                prefs.edit().putBoolean("showNumbers", showNumbers).apply();
                break;
        }

        // The filter provider set in onCreate lives on the old adapter. It is carried over,
        // because a new adapter has none and search would stop querying the database.
        final FilterQueryProvider filterProvider = verseAdapter.getFilterQueryProvider();
        // The new adapter starts with no cursor, which is why loader 112 is restarted below to
        // deliver data for it.
        verseList.setAdapter(verseAdapter = createVerseAdapter(showComments, showNotes, showNumbers));
        verseAdapter.setFilterQueryProvider(filterProvider);
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
        // Fades the list in over 650 ms while the reload runs.
        helper.animateView(verseList, 650);
        verseAdapter.notifyDataSetChanged();
    }

    /**
     * A Handler bound to the looper of the thread that constructs the activity, which is the main
     * thread. It is used only to post and remove pendingRunnable.
     */
    private static class VerseHandler extends Handler {
        public VerseHandler(final VersesActivity activity) {
            new WeakReference<>(activity);
        }
    }

    /**
     * Initialized during construction, so it exists before onCreate and for the whole life of the
     * activity.
     */
    private final VerseHandler handler = new VerseHandler(this);

    /**
     * Builds the legacy speak params map, where the "utteranceId" key makes the engine report this
     * id to the progress listener. Each call returns a new map so callers can hold several ids at
     * once.
     */
    private HashMap<String, String> utteranceParams(final String utteranceId) {
        final HashMap<String, String> map = new HashMap<>();

        map.put("utteranceId", utteranceId);

        return map;
    }

    /**
     * Queues the chapter from row speakPosition to the end. For each row it queues the note, if
     * any, with 900 ms of silence, then the verse text under id "Chapter" with 800 ms of silence.
     * QUEUE_ADD appends after anything already queued, so a repeated tap while the engine is idle
     * starts again from the recorded position.
     */
    private void speakChapter(final Cursor cursor) {
        if (analytics != null) {
            analytics.logEvent(appContext, "Chapter", "TTS", bookName + " " + chapterNumber);
        }
        // Speech is refused while the search view is expanded, when the filtered cursor would not
        // match the chapter, and while the engine is not ready. The shared failure toast is shown
        // instead.
        if (ttsReady && !searching) {
            if (ttsRef == null || ttsRef.get() == null) {
                return;
            }
            int   index=0;

            final HashMap<String, String> map = utteranceParams("Chapter");
            final HashMap<String, String> hashHeader = utteranceParams("Header");
            final HashMap<String, String> hashSilence = utteranceParams("Silence");

            // The helper decides whether the speech warning message is shown; the message goes out
            // before any audio is queued.
            final boolean showWarnings = helper.needsTtsWarning(appContext);

            if (showWarnings) {
                helper.showMessage(appContext, rootView,
                        String.valueOf(getResources().getText(R.string.qgivenCorrupt)),
                        "SHORT",
                        4);
            }

            // otwkTaking is the tint used while speaking. The listener, stop actions and
            // releaseSpeech set it back to packnowlLonger.
            soundIcon.setColorFilter(getResources().getColor(R.color.otwkTaking));

            // The "book chapter" header and its one-second pause are spoken only on a fresh start.
            // A resumed chapter continues straight from the next unfinished verse.
            if (speakPosition == 0) {

                ttsRef.get().speak(bookName + " " + chapterNumber,
                        TextToSpeech.QUEUE_ADD,
                        hashHeader);

                ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, hashSilence);
            }

            if (cursor != null && !cursor.isClosed()) {
                // Recorded so onDone can tell when the last verse has finished. For example, with
                // 31 rows the finish of the verse at position 30 makes speakPosition + 1 equal 31
                // and resets everything.
                cursorCount = cursor.getCount();
                // If speakPosition is beyond the rows, the move fails and only the header, if any,
                // is queued.
                if (cursor.moveToPosition(speakPosition)) {
                    do {
                        String verseNote;

                        // The "numero" column must hold a number. It is used with bookIndex and
                        // chapterNumber to look up the user's note for that verse.
                        index = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("numero")));

                        verseNote = bibleDb.getVerseNote(bookIndex, chapterNumber, index);

                        if (verseNote != null && !verseNote.equals("")) {
                            // The note has no utterance id, so it does not advance speakPosition.
                            // Only verse texts do.
                            ttsRef.get().speak(verseNote, TextToSpeech.QUEUE_ADD, null);
                            ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, hashSilence);
                        }

                        // An empty or null verse text queues nothing, not even its pause.
                        String verse = cursor.getString(cursor.getColumnIndexOrThrow("texto"));

                        if (verse != null && !verse.equals("")) {
                            ttsRef.get().speak(verse, TextToSpeech.QUEUE_ADD, map);
                            ttsRef.get().playSilence(800, TextToSpeech.QUEUE_ADD, hashSilence);
                        }

                    }
                    while (cursor.moveToNext());
                }
            }
        } else {
            // The same toast as every other speech failure, shown here when not ready or when
            // searching.
            Toast.makeText(activity, getResources().getStringArray(R.array.utreesRepaire)[0], Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops and shuts the engine down and drops the reference, so the next speech request must go
     * through initSpeech. It is called before a new engine is created, on back press, on theme
     * change and in onDestroy. speakPosition is left as it is.
     */
    private void releaseSpeech()
    {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
            ttsRef.get().shutdown();
            // The reference is cleared only when its engine was still alive. If the soft referent
            // had already been collected, ttsRef stays non-null but get() returns null, which
            // every caller tests.
            ttsRef = null;
        }
        ttsReady = false;
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        // soundIcon is null if this runs before onCreate has looked it up.
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
        }
    }

    /**
     * The last ad fallback. It loads a page named after this package, "a/<package>.banner.html"
     * under the base held in the rdsebvMxnsp resource, into a WebView with JavaScript, DOM storage
     * and multiple windows enabled.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebAd()
    {
        // Without a network nothing is loaded and the WebView keeps its layout visibility.
        if (!helper.isNetworkAvailable(this)) {
            return;
        }

        webView = findViewById(R.id.gvhxibBegin);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);

            // Hardware layers on KitKat and later, software layers before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            final WebSettings settings = webView.getSettings();
            // setAcceptThirdPartyCookies exists only from Lollipop, and earlier versions keep the
            // default cookie behavior.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }

            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setLoadWithOverviewMode(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setDomStorageEnabled(true);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setSupportMultipleWindows(true);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url)
                {
                    // Any http, https or market link that is not a ".banner.html" page is handed
                    // to openExternalLink and kept out of the WebView by returning true. The
                    // banner page itself, and any other scheme, loads inside the view.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url
                            .startsWith("market://")) && !url.endsWith(".banner.html")) {
                        helper.openExternalLink(appContext, url);
                        return true;
                    }
                    return false;
                }
            });

            webView.loadUrl(getResources().getString(R.string.rdsebvMxnsp) + "a/"
                    + getPackageName() + ".banner.html");
        }
    }

    /**
     * The first step of the ad chain. Past six attempts it hands over to the web banner. If AdMob
     * is off or there is no container, it counts an attempt and moves to Facebook. With native
     * type 1 it loads an AdMob native ad whose failure falls through to the banner. If every
     * network fails each time, adAttempt runs 1 to 7 through native, banner, Facebook, native,
     * banner and Facebook, and the next loadAdChain then loads the web banner.
     */
    @SuppressLint("InflateParams")
    private void loadAdChain()
    {
        if (adAttempt > 6) {
            loadWebAd();
            return;
        }
        if (!AppGlobals.admobEnabled || adContainer == null) {
            advanceAdAttempt();
            loadFacebookNative();
            return;
        }
        // The helper picks the native format only for type 1; any other type goes straight to the
        // banner, and that step does not count as an attempt.
        if (helper.getNativeAdType(appContext) == 1) {

            AdLoader.Builder builder = new AdLoader.Builder(appContext, getString(R.string.dvirgiFaces));

            builder.forNativeAd(loadedAd -> {
                // isDestroyed exists only from API 17, so older devices treat the activity as not
                // destroyed. An ad that arrives after the activity is gone, finishing or
                // recreating is destroyed instead of being shown.
                final boolean isDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : false;
                if (isDestroyed || isFinishing() || isChangingConfigurations()) {
                    loadedAd.destroy();
                } else {
                    // The previous native ad is destroyed before the new one replaces it, so only
                    // one is held at a time.
                    if (nativeAd != null) {
                        nativeAd.destroy();
                    }
                    nativeAd = loadedAd;

                    // Inflated without a parent and populated by the helper. It then replaces
                    // whatever the container held.
                    nativeAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.falleth_wicked, null);
                    helper.populateNativeAd(loadedAd, nativeAdView, false);
                    adContainer.removeAllViews();
                    adContainer.addView(nativeAdView);
                }
            });

            // Video creatives in the native ad start muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            builder.withNativeAdOptions(new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build());

            AdRequest.Builder request = new AdRequest.Builder();
            // A location stored globally, if any, is attached to the request.
            final Location location = AppGlobals.location;
            if (location != null) {
                request.setLocation(location);
            }
            builder.withAdListener(new AdListener()
            {
                @Override
                public void onAdFailedToLoad( LoadAdError error)
                {
                    // A failed native load removes its view, logs the error, counts an attempt and
                    // tries the AdMob banner next.
                    adContainer.removeView(nativeAdView);
                    analytics.logEvent(appContext, "Admob", "Native", "Error: " + error.toString());
                    advanceAdAttempt();
                    loadAdmobBanner();
                }

                @Override
                public void onAdClosed()
                {
                    analytics.logEvent(appContext, "Admob", "Native", "Closed");
                }

                @Override
                public void onAdClicked()
                {
                    analytics.logEvent(appContext, "Admob", "Native", "Click");
                }

            }).build().loadAd(request.build());
        } else {
            // The banner path for native types other than 1.
            loadAdmobBanner();
        }
    }

    /**
     * Every fallback that counts calls this, and adAttempt > 6 in the three loaders ends the chain
     * with the web banner.
     */
    private void advanceAdAttempt() {
        adAttempt++;
    }

    /**
     * Loads a new AdMob banner into adContainer. A failure counts an attempt and moves on to
     * Facebook. If AdMob is off or there is no container, it goes to Facebook without counting;
     * that step still stays bounded, because the Facebook step counts its own skip.
     */
    private void loadAdmobBanner()
    {
        if (adAttempt > 6) {
            loadWebAd();
            return;
        }
        if (!AppGlobals.admobEnabled || adContainer == null) {
            loadFacebookNative();
            return;
        }

        // A new AdView is created on every call. Its size comes from the helper for this
        // activity's screen.
        adBanner = new AdView(appContext);
        adBanner.setAdSize(helper.getAdSize(appContext, activity));
        adBanner.setAdUnitId(getString(R.string.hfatheriKcqis));
        adContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        AdRequest.Builder request = new AdRequest.Builder();
        final Location location = AppGlobals.location;
        if (location != null) {
            request.setLocation(location);
        }

        // The banner is added to the container before loading, so it takes its place as soon as
        // content arrives. A failure removes it again.
        adContainer.addView(adBanner);

        adBanner.loadAd(request.build());

        adBanner.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad( LoadAdError error)
            {
                // The failed banner leaves the container before the chain moves to Facebook.
                adContainer.removeView(adBanner);
                analytics.logEvent(appContext, "Admob", "Banner", "Error: " + error.toString());
                advanceAdAttempt();
                loadFacebookNative();
            }

            @Override
            public void onAdClosed()
            {
                analytics.logEvent(appContext, "Admob", "Banner", "Closed");
            }

            @Override
            public void onAdLoaded()
            {
            }

            @Override
            public void onAdOpened()
            {
            }

            @Override
            public void onAdClicked()
            {
                analytics.logEvent(appContext, "Admob", "Banner", "Click");
            }
        });
    }

    /**
     * Loads a Facebook native banner into its own NativeAdLayout. If Facebook is unavailable or
     * disabled, or there is no container, it counts an attempt and returns to the start of the
     * chain. For example, with both networks off, adAttempt climbs 1 to 7 through chain, Facebook,
     * chain, Facebook and so on, and then the web banner loads.
     */
    private void loadFacebookNative()
    {
        if (adAttempt > 6) {
            loadWebAd();
            return;
        }

        if (!helper.isFacebookAvailable(this) || !AppGlobals.facebookEnabled || adContainer == null) {
            advanceAdAttempt();
            loadAdChain();
            return;
        }
        // A new ad object replaces any earlier one in the field, and onDestroy destroys only the
        // last.
        fbNativeBanner = new com.facebook.ads.NativeBannerAd(appContext, getString(R.string.thebrewsDelight));

        final com.facebook.ads.NativeAdListener listener = new com.facebook.ads.NativeAdListener()
        {
            @SuppressLint("InflateParams")
            @Override
            public void onAdLoaded(final com.facebook.ads.Ad ad)
            {
                // If the field was cleared before the callback arrived, this is logged and the
                // chain restarts without counting an attempt.
                if (fbNativeBanner == null) {
                    analytics.logEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                    adContainer.removeView(fbAdContent);
                    loadAdChain();
                    return;
                }

                // Detaches any views registered by an earlier load before new ones are bound.
                fbNativeBanner.unregisterView();

                // The Facebook layout is separate from adContainer and is made visible only once
                // an ad has actually loaded.
                fbAdLayout = findViewById(R.id.kmagnifOrdina);
                fbAdLayout.setVisibility(View.VISIBLE);

                final LayoutInflater inflater = LayoutInflater.from(VersesActivity.this);
                // Inflated without attaching so the null checks below can run before it is added.
                fbAdContent = (LinearLayout) inflater.inflate(R.layout.pomegr_forsake, fbAdLayout, false);

                if (fbAdContent != null && fbAdLayout != null) {
                    fbAdLayout.addView(fbAdContent);

                    final com.facebook.ads.MediaView fbAdIcon = fbAdContent.findViewById(R.id.sordinanMultip);
                    final TextView advertiserName = fbAdContent.findViewById(R.id.hraisinsProfita);
                    final TextView nativeAdBody = fbAdContent.findViewById(R.id.ocsbnhMusic);
                    final Button nativeAdCallToAction = fbAdContent.findViewById(R.id.edizahWithe);

                    // Text views are filled from the ad's own fields, and the media view is handed
                    // over at registration below.
                    advertiserName.setText(fbNativeBanner.getAdvertiserName());
                    nativeAdBody.setText(fbNativeBanner.getAdBodyText());
                    nativeAdCallToAction.setText(fbNativeBanner.getAdCallToAction());

                    final LinearLayout adChoicesContainer = findViewById(R.id.jseventyProfane);

                    // The ad options icon is built against the ad and its layout, tinted, sized to
                    // 14 dp and placed first in its own container, after that container is
                    // emptied.
                    final AdOptionsView adOptionsView = new AdOptionsView(VersesActivity.this, fbNativeBanner, fbAdLayout);

                    adOptionsView.setIconColor(ContextCompat.getColor(appContext,
                            R.color.packnowlLonger ));
                    adOptionsView.setSingleIcon(true);
                    adOptionsView.setIconSizeDp(14);

                    adChoicesContainer.removeAllViews();
                    adChoicesContainer.addView(adOptionsView, 0);

                    // Icon, advertiser, body and call to action are all clickable for the ad.
                    final List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(fbAdIcon);
                    clickableViews.add(advertiserName);
                    clickableViews.add(nativeAdBody);
                    clickableViews.add(nativeAdCallToAction);

                    fbNativeBanner.registerViewForInteraction(fbAdContent, fbAdIcon, clickableViews);
                }
            }

            @Override
            public void onError(final com.facebook.ads.Ad ad, com.facebook.ads.AdError error)
            {
                // A load error logs the message, removes the row if it was added, counts an
                // attempt and continues the chain.
                analytics.logEvent(appContext, "Facebook", "Native", "Error: " + error.getErrorMessage());
                adContainer.removeView(fbAdContent);
                advanceAdAttempt();
                loadAdChain();
            }

            @Override
            public void onAdClicked(final com.facebook.ads.Ad ad)
            {
                analytics.logEvent(appContext, "Facebook", "Native", "Click");
            }

            @Override
            public void onLoggingImpression(final com.facebook.ads.Ad ad)
            {
            }

            @Override
            public void onMediaDownloaded(final com.facebook.ads.Ad ad)
            {
            }

        };

        // The listener travels in the load config rather than being set on the ad object.
        fbNativeBanner.loadAd(fbNativeBanner.buildLoadAdConfig().withAdListener(listener).build());
    }

    /**
     * Builds the verse adapter with no cursor; the loader supplies one through swapCursor. The
     * three flags are fixed for this instance, and getView combines them with the matching fields
     * and with resource switches to decide what each row shows. The resource switches are strings
     * compared with "1".
     */
    public VerseCursorAdapter createVerseAdapter(final boolean showCommentary,
                                                 final boolean showCrossRefs,
                                                 final boolean numbersVisible)
    {
        return new VerseCursorAdapter(appContext,
                R.layout.theref_forgiv,
                null,
                fromColumns,
                toViewIds,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent)
            {
                // super.getView moves the cursor to this position before binding, so the "mark"
                // and "bis" columns read below belong to this row.
                currentCursor = getCursor();

                final View view = super.getView(position, convertView, parent);

                holder = (ViewHolder) view.getTag();

                final TextView textView = holder.verseText;
                final TextView numberView = holder.verseNumber;
                final TextView commentView = holder.commentary;
                final TextView notesView = holder.notes;
                final TextView noteLabel = holder.noteLabel;
                final ImageView markView = holder.markIcon;
                final ImageView shareView = holder.shareIcon;

                // The bound text is read back from the view and re-parsed as HTML, so markup
                // stored in the verse text is rendered. The raw string is also what the share
                // button quotes.
                final String verseText = String.valueOf(textView.getText());
                textView.setText(Html.fromHtml(verseText));

                markView.setColorFilter(appContext.getResources().getColor(R.color.packnowlLonger));
                shareView.setColorFilter(appContext.getResources().getColor(R.color.paccepDxbvr));

                // "mark" holds "0" for an unmarked verse or a color number; "bis" equal to "1"
                // makes the verse italic.
                final String marked = currentCursor.getString(currentCursor.getColumnIndexOrThrow("mark"));
                final String italic = currentCursor.getString(currentCursor.getColumnIndexOrThrow("bis"));

                // The verse number comes from the bound number view, so it must be numeric text.
                final int index = Integer.parseInt(numberView.getText().toString());
                // The adapter's item id for this row identifies the verse for note editing.
                final int id = (int) verseAdapter.getItemId(position);

                String verseNote;
                // The user's note label appears only when the bexpedieCanaa switch is "1" and the
                // database returns a note for this verse.
                boolean notesOn = appContext.getResources().getString(R.string.bexpedieCanaa).equals("1");

                if (notesOn && (verseNote = bibleDb.getVerseNote(bookIndex, chapterNumber, index)) != null) {
                    noteLabel.setVisibility(View.VISIBLE);
                    noteLabel.setText(verseNote);
                } else {
                    noteLabel.setVisibility(View.GONE);
                }
                boolean commentOn = appContext.getResources().getString(R.string.uijehoUcxpt).equals("1");

                // Commentary needs the uijehoUcxpt switch, the captured flag and the current
                // showComments field all on, plus a non-null database result. It is rendered as
                // HTML with LinkMovement so links in it can be followed.
                if (commentOn && showCommentary) {
                    commentView.setMovementMethod(LinkMovement.create());

                    final String comments = bibleDb.getCommentary(bookIndex, chapterNumber, index);

                    if (comments != null && showComments) {
                        commentView.setVisibility(View.VISIBLE);
                        commentView.setText(Html.fromHtml(comments));
                    } else {
                        commentView.setVisibility(View.GONE);
                        commentView.setText("");
                    }
                } else {
                    commentView.setVisibility(View.GONE);
                }

                boolean xrefOn = appContext.getResources().getString(R.string.sirdsxJehos).equals("1");

                // Notes need the sirdsxJehos switch, the captured flag and showNotes. Only the
                // text before the first "|" is shown, so a stored "a|b" displays "a".
                if (xrefOn && showCrossRefs) {
                    final String notes = bibleDb.getNote(bookIndex, chapterNumber, index);

                    if (notes != null && showNotes) {
                        notesView.setVisibility(View.VISIBLE);
                        notesView.setText(notes.split("\\|")[0]);
                    } else {
                        notesView.setVisibility(View.GONE);
                        notesView.setText("");
                    }
                } else {
                    notesView.setVisibility(View.GONE);
                }

                // A daily launch (Daily extra 1) inverts the colors of its target verse, as long
                // as the user has not given it a mark color.
                if (dailyFlag == 1 && index == verseNumber && marked.equals("0")) {
                    view.setBackgroundColor(highlightColor);
                    textView.setTextColor(backgroundColor);
                    numberView.setTextColor(accentColor);
                    markView.setColorFilter(accentColor);
                    noteLabel.setTextColor(accentColor);
                    shareView.setColorFilter(appContext.getResources().getColor(R.color.zporchRbhdc));
                } else {
                    view.setBackgroundColor(backgroundColor);
                    textView.setTextColor(textColor);
                    numberView.setTextColor(highlightColor);
                    markView.setColorFilter(highlightColor);
                    noteLabel.setTextColor(noteColor);

                    shareView.setColorFilter(appContext.getResources()
                            .getColor(R.color.paccepDxbvr));

                    // The mark is parsed in both branches, so "mark" must be numeric. A non-zero
                    // number is mapped to a color key and then to that key's color for the row
                    // background.
                    final int theMark = Integer.parseInt(marked);

                    if (!marked.equals("0")) {
                        final String key = helper.getColorName(theMark);
                        final int color = helper.getMarkColor(appContext, key);
                        view.setBackgroundColor(color);
                        // In night mode (themeMode 2), marked rows switch the number, note label
                        // and icons to the bstyadGive and otwkTaking colors so they stay readable
                        // on the mark color.
                        if (themeMode == 2) {
                            final int lightColor = appContext.getResources().getColor(R.color.bstyadGive);
                            final int shareIconColor = appContext.getResources().getColor(R.color.otwkTaking);
                            noteLabel.setTextColor(lightColor);
                            shareView.setColorFilter(shareIconColor);
                            markView.setColorFilter(lightColor);
                            numberView.setTextColor(lightColor);
                        }
                    } else {
                        // Outside a daily launch, the target verse still gets the arowSpokes
                        // background when it is unmarked.
                        view.setBackgroundColor(index == verseNumber ? getResources().getColor(R.color.arowSpokes) : backgroundColor);
                    }
                }

                if (italic.equals("1")) {
                    textView.setTypeface(null, Typeface.ITALIC);
                } else {
                    textView.setTypeface(null, Typeface.NORMAL);
                }

                // The number column is hidden only when both the field and the captured flag are
                // off. It shrinks to 10 dp and stays INVISIBLE, so it still takes a little space.
                if (!showNumbers && !numbersVisible) {
                    numberView.setWidth(helper.dpToPx(appContext, 10f));
                    numberView.setVisibility(View.INVISIBLE);
                }

                // Tapping the notes line opens the note editor for this verse's id. notesChanged
                // makes onDestroy close the note manager.
                notesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v)
                    {
                        NoteManager.instance.openNote(appContext,
                                id,
                                0);
                        notesChanged = true;
                    }
                });

                // The mark icon opens the activity's context menu from that icon.
                markView.setOnClickListener(v -> openContextMenu(v));

                // Shares the raw verse text as a quote in a Facebook ShareDialog, with a store
                // page link for this package tagged with fb referrer parameters.
                shareView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v)
                    {
                        String shareText = helper.buildShareText(appContext,
                                "FB",
                                bookName,
                                String.valueOf(chapterNumber),
                                String.valueOf(index),
                                verseText);

                        if (analytics != null) {
                            analytics.logEvent(appContext, "Verse", "Menu", "Facebook");
                        }

                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(shareText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=" + "utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();

                        ShareDialog s = new ShareDialog(VersesActivity.this);

                        s.show(content);
                    }
                });

                return view;
            }

        };
    }

    /**
     * Speaks one verse: a "book chapter verse" header, a one-second pause, the user's note with
     * 900 ms of pause if there is one, and then the text under id "Verse". When that id finishes,
     * onDone resets the icon and speakPosition. For example, bookName "John", chapter 3 and verse
     * "16" make the header "John 3 16".
     */
    public void speakVerse(final String text, final String verse)
    {
        // The guards match speakChapter's and add the engine null checks before anything is
        // queued.
        if (!ttsReady || searching || ttsRef == null || ttsRef.get() == null) {
            Toast.makeText(activity, getResources().getStringArray(R.array.utreesRepaire)[0], Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> map = utteranceParams("Verse");
        HashMap<String, String> hashHeader = utteranceParams("Header");
        HashMap<String, String> hashSilence = utteranceParams("Silence");

        final boolean showWarnings = helper.needsTtsWarning(appContext);

        if (showWarnings) {
            helper.showMessage(appContext,
                    rootView,
                    String.valueOf(getResources().getText(R.string.qgivenCorrupt)),
                    "SHORT",
                    4);
        }

        soundIcon.setColorFilter(getResources().getColor(R.color.otwkTaking));

        ttsRef.get().speak(bookName + " " + chapterNumber + " " + verse, TextToSpeech.QUEUE_ADD, hashHeader);
        ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, hashSilence);

        // verse must be a numeric string here, because it is parsed for the note lookup.
        String verseNote = bibleDb.getVerseNote(bookIndex, chapterNumber, Integer.parseInt(verse));

        if (verseNote != null && !verseNote.equals("")) {
            ttsRef.get().speak(verseNote, TextToSpeech.QUEUE_ADD, null);
            ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, hashSilence);
        }

        ttsRef.get().speak(text, TextToSpeech.QUEUE_ADD, map);
    }

    /**
     * Builds the screen. It reads preferences and intent extras, chooses the ad path, sets the
     * colors and theme, creates the list, the progress overlay and the adapter, starts loader 112,
     * opens the database and wires every toolbar icon, the item click, search filtering, the title
     * and the swipes. Statements that read titleView, adContainer or bookIndex depend on the
     * earlier steps that assign them.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reprob_stron);

        appContext = this;
        activity = this;

        // Ads and services are initialized once per process, tracked by global flags, and only
        // when a network is available.
        if (!AppGlobals.adsInitialized && helper.isNetworkAvailable(this)) {
            helper.initAds(appContext.getApplicationContext());
        }

        if (!AppGlobals.servicesInitialized && helper.isNetworkAvailable(appContext)) {
            helper.initServices(appContext.getApplicationContext());
        }

        ActionBar ab = getSupportActionBar();

        helper.setupWindow(appContext, getWindow());

        rootView = findViewById(android.R.id.content);
        controlsLayout = findViewById(R.id.gtzyomBreed);
        adContainer = findViewById(R.id.nmindsSlaught);

        emptyView = findViewById(android.R.id.empty);

        // titleView is assigned only inside this block, and it is dereferenced later in onCreate,
        // so the theme must provide a support action bar.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = LayoutInflater.from(this);
            View mCustomView = inflater.inflate(R.layout.ebavj_jerobo, null);
            titleView = mCustomView.findViewById(R.id.eoverflStrong);

            ab.setCustomView(mCustomView);
            ab.setDisplayShowCustomEnabled(true);
        }

        // All screens share one preference file, "BiblePreferences"; the class name passed here
        // does not select the file.
        prefs = helper.getPreferences(appContext, getClass().getSimpleName());

        // fontSize feeds the scale built in onResume. bookTotal bounds "next" navigation. The show
        // flags default to true.
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);

        final boolean noBanner = prefs.getBoolean("noBanner", false);
        themeMode = prefs.getInt("modType", 1);

        final boolean isPurchased = prefs.getBoolean("isPurchased", false);

        prefs.getInt("ShorcutInstalled", 0);
        prefs.getInt("numRun", 0);

        // A global count of how many times this screen was opened.
        AppGlobals.screenOpenCount++;

        // The text mode used by formatText when book names are looked up during navigation.
        AppGlobals.textMode = prefs.getString("pazvrmoJnwvq", "DEFAULT");

        if (analytics != null) {
            analytics.logScreen(this, "Verses");
        }

        final LinearLayout contentLayout = findViewById(R.id.contenido);

        // Ads load only with a network and when neither noBanner nor a purchase is stored.
        // Provider 0 hides the AdMob container and tries only Facebook's own layout, 1 starts with
        // Facebook, 2 with the AdMob chain and 3 with the web banner.
        if (helper.isNetworkAvailable(appContext) && !noBanner && !isPurchased) {

            switch (helper.getAdProvider(this)) {

                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.GONE);
                        contentLayout.setPadding(0, 0, 0, 0);
                    }
                    loadFacebookNative();
                    break;
                case 1:
                    loadFacebookNative();
                    break;
                case 2:
                    loadAdChain();
                    break;
                case 3:
                    loadWebAd();
                    break;
            }
        }

        // Without ads the container is hidden and the content padding removed. This assumes the
        // layout has adContainer.
        if (noBanner || isPurchased) {
            adContainer.setVisibility(View.GONE);
            contentLayout.setPadding(0, 0, 0, 0);
        }

        // Row colors used by getView, item clicks and the context menu. The context menu treats a
        // row whose background equals backgroundColor as unmarked.
        backgroundColor = getResources().getColor(R.color.qterrifyPersons);
        textColor = getResources().getColor(R.color.otwkTaking);
        highlightColor = getResources().getColor(R.color.packnowlLonger);
        accentColor = getResources().getColor(R.color.bstyadGive);
        noteColor = getResources().getColor(R.color.oplaguBackbon);

        // Applies the stored mode; the night menu item stores 1 for light and 2 for night.
        AppCompatDelegate.setDefaultNightMode(themeMode);

        // Missing extras read as 0 or null. A launch without a "Chap" extra therefore asks the
        // loader for chapter 0.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookId = extras.getInt("Book");
            chapterNumber = extras.getInt("Chap");
            verseNumber = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            dailyFlag = extras.getInt("Daily");

            String from = extras.getString("Referer");
            // "Ver" is the referer that navigateChapter sets, so every chapter step without a
            // purchase passes through the helper's referral handling.
            if (from != null && from.equals("Ver") && !isPurchased) {
                helper.handleVerseReferral(appContext, activity);
            }
            // A daily launch records this chapter as the last read for the book, records the book
            // itself and cancels notification 3010.
            if (dailyFlag == 1) {
                final SharedPreferences.Editor editor= prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookId);
                editor.apply();
                final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(3010);
                }
            }
        }
        verseList = findViewById(android.R.id.list);
        verseList.setTextFilterEnabled(true);
        // Text filtering is enabled so the search query reaches the adapter's filter.
        verseList.setOnScrollListener(scrollListener);

        verseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        verseList.setSelector(R.color.qcyxdiJahzah);
        // An overlay that covers the content with the background color and a centered spinner
        // until onLoadFinished hides it.
        progressLayout = new RelativeLayout(appContext);
        progressLayout.setBackgroundColor(getResources().getColor(R.color.qterrifyPersons));

        ProgressBar progressBar = new ProgressBar(appContext, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same spinner is also the list's empty view and is shown whenever the cursor has no
        // rows.
        verseList.setEmptyView(progressBar);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressLayout.addView(progressBar, params);

        rootView.addView(progressLayout);

        // Starts loader 112; its cursor reaches the adapter in onLoadFinished.
        LoaderManager.getInstance(activity).initLoader(112, null, this);

        // bookIndex, not bookId, is the key for every note and commentary lookup, so the database
        // must be open before it is computed.
        bibleDb = BibleDatabase.getInstance(appContext);
        bibleDb.open();

        titleView.setText(MessageFormat.format("{0} {1}", bookName, chapterNumber));

        bookIndex = bibleDb.getBookIndex(bookId);

        verseAdapter = createVerseAdapter(showComments, showNotes, showNumbers);

        verseList.setAdapter(verseAdapter);

        // verseNumber is 1-based and list positions are 0-based, so verse 5 scrolls to position 4.
        // It is posted to run after layout, and failures are ignored.
        if (verseNumber != 0) {
            verseList.post(() -> {

                try {
                    verseList.smoothScrollToPositionFromTop(verseNumber - 1, 0, 120);
                    verseList.setSelection(verseNumber - 1);
                } catch (final Exception ignored) {
                }
            });
        }
        final ImageView bible = findViewById(R.id.home);
        bible.setOnClickListener(view -> {
                Intent intent = new Intent(VersesActivity.this, MainActivity.class);
                startActivity(intent);
            });

        ImageView backView = findViewById(R.id.prev);
        ImageView forwardView = findViewById(R.id.next);

        // The back arrow is tinted qforeskFlood at book 1, chapter 1, and the forward arrow at the
        // last chapter of book bookTotal. navigateChapter does nothing at those ends.
        if (bookId == 1 && chapterNumber == 1) {
            backView.setColorFilter(getResources().getColor(R.color.qforeskFlood));
        } else {
            backView.setColorFilter(getResources().getColor(R.color.packnowlLonger));
        }

        if (bookId == bookTotal && chapterNumber == chapterCount) {
            forwardView.setColorFilter(getResources().getColor(R.color.qforeskFlood));
        } else {
            forwardView.setColorFilter(getResources().getColor(R.color.packnowlLonger));
        }

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                navigateChapter("prev");
            }
        });

        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                navigateChapter("next");
            }
        });

        soundIcon = findViewById(R.id.sound);
        soundIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));

        // One button with three states: speaking stops the engine; a ready engine speaks the
        // chapter from speakPosition; otherwise initSpeech starts an engine with caller 1, which
        // speaks the chapter once init succeeds.
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                    ttsRef.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
                } else if (ttsReady) {
                    speakChapter(verseAdapter.getCursor());
                } else {
                    initSpeech(1, "", "");
                }
            }

        });

        commentsIcon = findViewById(R.id.comments);
        // A uijehoUcxpt switch of "0" hides the comments toggle and leaves it without a click
        // handler. The notes toggle below works the same way with sirdsxJehos.
        final int enabledComments = getResources().getString(R.string.uijehoUcxpt).equals("0") ? View.GONE : View.VISIBLE;
        if (enabledComments == View.GONE) {
            commentsIcon.setVisibility(enabledComments);
        } else {
            commentsIcon.setColorFilter(showComments ? getResources().getColor(R.color.packnowlLonger) : getResources().getColor(R.color.lcamelsFinish));

            commentsIcon.setOnClickListener(view -> toggleOption(1));
        }

        notesIcon = findViewById(R.id.notes);
        final int enabledNotes = getResources().getString(R.string.sirdsxJehos).equals("0") ? View.GONE : View.VISIBLE;
        if (enabledNotes == View.GONE) {
            notesIcon.setVisibility(enabledNotes);
        } else {
            notesIcon.setColorFilter(showNotes ? getResources().getColor(R.color.packnowlLonger) : getResources().getColor(R.color.lcamelsFinish));

            notesIcon.setOnClickListener(view -> toggleOption(2));
        }
        numbersIcon = findViewById(R.id.numbers);
        numbersIcon.setColorFilter(showNumbers
                    ? getResources().getColor(R.color.packnowlLonger) : getResources().getColor(R.color.lcamelsFinish));

        numbersIcon.setOnClickListener(view -> toggleOption(3));

        ImageView textSizeIcon = findViewById(R.id.text);
        textSizeIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
        textSizeIcon.setOnClickListener(v -> {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Click", "Font");
            }
            // Opens the font dialog; fontChanged makes onStop and onDestroy call the dialog's
            // stop.
            final Statistics stats = Statistics.instance;
            stats.showFontDialog(appContext, verseNumber, bookId, chapterNumber, chapterCount, bookName, dailyFlag);
            fontChanged = true;
        });

        registerForContextMenu(verseList);

        // Tapping a row opens the color sheet for an unmarked verse. For a marked verse it clears
        // the mark at once, animates back to the plain background and shows a message. Either way
        // loader 112 reloads so the mark column is fresh.
        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id)
            {
                currentCursor = (Cursor) verseAdapter.getItem(position);

                if (currentCursor != null) {

                    final VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) view.getTag();
                    final String verseText = String.valueOf(holder.verseText.getText());
                    final String verseNumber = String.valueOf(holder.verseNumber.getText());
                    final String verseId = String.valueOf(id);

                    final String marked = currentCursor.getString(currentCursor.getColumnIndexOrThrow("mark"));

                    // getView sets a plain color as every row's background, so the cast to
                    // ColorDrawable holds.
                    final int priorColor = ((ColorDrawable) view.getBackground()).getColor();

                    if (marked.equals("0")) {

                        showColorSheet(verseId, position, priorColor, verseNumber, verseText);
                    } else {
                        bibleDb.setMark(verseId, 0);
                        helper.animateViewColor(appContext, view, priorColor, backgroundColor, 300, dailyFlag);
                        helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.opottersAmxwq)), "SHORT", 3);
                    }
                    view.setSelected(true);
                    LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
                }
            }

        });

        // Chooses the cursor by query length: empty keeps the current cursor, one character
        // reloads the whole chapter, and two or more search this book and chapter. For example "l"
        // lists all verses and "lo" searches.
        verseAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(final CharSequence filter)
            {
                if (filter == null || filter.length() == 0) {
                    return verseAdapter.getCursor();
                } else if (filter.length() > 1) {
                    return bibleDb.searchVerses(bookId, chapterNumber, filter.toString());
                } else {
                    return bibleDb.getChapterCursor(bookId, chapterNumber);
                }
            }

        });

        // Opens the chapter picker; chapterChanged makes onPause and onDestroy apply the picked
        // chapter.
        titleView.setOnClickListener(view -> {
                final ChapterPicker picker = ChapterPicker.instance;
                picker.show(appContext, bookId, chapterCount, bookName);
                chapterChanged = true;
            });

        // A left swipe goes to the next chapter and a right swipe to the previous one; up hides
        // the bottom controls and down shows them.
        verseList.setOnTouchListener(new SwipeTouchListener(appContext)
        {
            @Override
            public void onSwipeLeft()
            {
                navigateChapter("next");
            }

            @Override
            public void onSwipeRight()
            {
                navigateChapter("prev");
            }

            @Override
            public void onSwipeUp()
            {
                controlsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeDown()
            {
                controlsLayout.setVisibility(View.VISIBLE);
            }

        });

        // The background passed to the share-as-image screen.
        imageBackground = helper.getImageBackground(appContext);
    }

    /**
     * Saves the chosen verse's id, position, current color, number and text to preferences, then
     * opens the bottom sheet on the UI thread. onBottomMenuClick reads them back when a sheet
     * button is tapped. Lollipop and later use the wildern_samuel layout, older devices
     * golden_priest.
     */
    public void showColorSheet( final String verseId,
                                final int position,
                                final  int priorColor,
                                final  String verseNumber,
                                final  String verseText)
    {
        runOnUiThread(() -> {

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("ver_id_color", verseId);
            editor.putInt("ver_position_color", position);
            editor.putInt("ver_prior_color", priorColor);
            editor.putString("ver_number", verseNumber);
            editor.putString("ver_text", verseText);
            editor.apply();
            int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? R.layout.wildern_samuel
                    : R.layout.golden_priest;
            View view = getLayoutInflater().inflate(layout, null);
            bottomSheet = new BottomSheetDialog(VersesActivity.this);
            bottomSheet.setContentView(view);
            // The sheet is created in every case but shown only while the activity is not
            // finishing.
            if (activity != null && !activity.isFinishing()) {
                bottomSheet.show();
            }
        });
    }

    /**
     * Builds the verse context menu from the pressed row. Copy commentary is hidden when
     * commentary is disabled, empty, or equal to the copied message. Notes get a new title and an
     * extra copy item when text is shown. The share-to-app item appears only if the helper finds
     * that app. The favorite and mark titles follow the verse's state.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.shall_resist, menu);

        MenuItem favorite = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copyComment = menu.findItem(R.id.copycom);

        // The row layout carries its ViewHolder as a tag, which is where the displayed commentary
        // and notes text are read.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        LinearLayout layout = (LinearLayout) info.targetView;
        VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) layout.getTag();

        TextView commentView = holder.commentary;
        TextView notesView = holder.notes;

        String commentaryText = String.valueOf(commentView.getText());
        String verseId = String.valueOf(info.id);
        String notesText = String.valueOf(notesView.getText());

        final int enabledComments = getResources().getString(R.string.uijehoUcxpt).equals("0")
                ? View.INVISIBLE : View.VISIBLE;

        // Compares against the ksanctTheirs text, which is the same message the copy actions show.
        final boolean isCopiedMessage = commentaryText.contentEquals(appContext.getResources().getText(R.string.ksanctTheirs));

        if (enabledComments == View.INVISIBLE) {
            copyComment.setVisible(false);
        } else if (commentaryText.equals("") || isCopiedMessage) {
            copyComment.setVisible(false);
        }

        final int enabledNotes = getResources().getString(R.string.sirdsxJehos).equals("0")
                ? View.INVISIBLE
                : View.VISIBLE;

        if (enabledNotes == View.INVISIBLE) {
            note.setVisible(false);
        } else if (!notesText.equals("") && !notesText.contentEquals(appContext.getResources().getText(R.string.zvisioLepros))) {
            note.setTitle(getResources().getText(R.string.krenewQntsi));
            // Item 7777 at order 9 copies the displayed notes; onContextItemSelected handles it by
            // that id.
            menu.add(Menu.NONE, 7777, 9, appContext.getResources().getText(R.string.pjehieHowbeit));
        }

        whats.setVisible(helper.isWhatsAppInstalled(appContext));

        final boolean isFav = bibleDb.isFavorite(verseId);

        if (isFav) {
            favorite.setTitle(getResources().getText(R.string.ibaptistDressed));
        }

        // Any background other than the plain one, whether a mark color or a highlight, counts as
        // marked for the title choice.
        final Drawable colorDraw = layout.getBackground();
        final ColorDrawable verseColor = (ColorDrawable) colorDraw;
        final int color = verseColor.getColor();

        if (color == backgroundColor) {
            mark.setTitle(getResources().getText(R.string.ltaberBuilde));
        } else {
            mark.setTitle(getResources().getText(R.string.shaplyKjst));
        }
    }

    /**
     * Inflates two menu resources into one menu and sets up the search view with a hint naming
     * this book and chapter. Titles reflect the current show flags and theme. The menu is stored
     * last, for toggleOption.
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu) {

        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuItem searchItem;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.drink_immorta, menu);

        inflater.inflate(R.menu.smites_brough, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchItem = menu.findItem(R.id.sexcepObserv);

        final SearchView searchView = (SearchView) searchItem.getActionView();
        // The hint is fixed when the menu is created, so it names the chapter this instance was
        // opened with.
        searchView.setQueryHint(getResources().getString(R.string.nstorehoSumme) + " " + bookName + " " + chapterNumber + "...");
        // Without a SearchManager the query listener is never attached, so typing would not filter
        // the list.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }

        MenuItem comments = menu.findItem(R.id.comen);
        MenuItem notes = menu.findItem(R.id.note);
        MenuItem numbers = menu.findItem(R.id.numbers);
        MenuItem night = menu.findItem(R.id.menu_night);

        if (showComments) {
            comments.setTitle(getResources().getString(R.string.ejrynFrien));
        }

        if (showNotes) {
            notes.setTitle(getResources().getString(R.string.qfourthVanit));
        }

        if (showNumbers) {
            numbers.setTitle(getResources().getString(R.string.kthatMidian));
        }

        if (themeMode == 2) {
            night.setTitle(getResources().getString(R.string.vstretcQuiver));
        }

        // Expanding the search marks the screen as searching, which blocks speech, and dims the
        // sound icon; collapsing clears both.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item)
            {
                VersesActivity.this.searching = false;
                emptyView.setVisibility(View.INVISIBLE);
                soundIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(final MenuItem item)
            {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Click", "Search");
                }
                searching = true;
                soundIcon.setColorFilter(getResources().getColor(R.color.lcamelsFinish));
                return true;
            }
        });

        optionsMenu = menu;
        return true;
    }

    /**
     * Tears down in order: speech, ad objects and the WebView, ad views, the list adapter, the
     * pending message, the adapter's cursor, dialogs and sheet, the singletons this screen
     * touched, and then the database. super.onDestroy runs last.
     */
    @Override
    public void onDestroy()
    {
        releaseSpeech();

        if (fbNativeBanner != null) {
            fbNativeBanner.destroy();
        }

        if (nativeAd != null) {
            nativeAd.destroy();
        }

        if (adBanner != null) {
            adBanner.destroy();
        }

        if (webView != null) {
            webView.destroy();
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }

        if (holder != null) {
            holder = null;
        }

        if (verseList != null) {
            verseList.setAdapter(null);
        }

        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        if (verseAdapter != null) {
            verseAdapter.swapCursor(null);
        }

        // Skipped when the activity is only recreating for a configuration change, when the loader
        // keeps its cursor for the new instance.
        if (currentCursor != null && !isChangingConfigurations()) {
            currentCursor.close();
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
        }

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        if (notesChanged) {
            NoteManager.instance.close();
        }

        if (chapterChanged) {
            ChapterPicker.instance.applyChange();
        }

        if (fontChanged) {
            Statistics.instance.stop();
        }

        if (bibleDb != null) {
            // The database close is passed this activity's simple class name.
            bibleDb.close(activity.getClass().getSimpleName());
        }

        super.onDestroy();
    }

    /**
     * A new intent with a non-zero "From" extra reloads the verses and, 300 ms later, shows one of
     * two messages: dflowethChedorl for 1 and nwonderGroun otherwise. setIntent makes getIntent
     * return this intent from now on.
     */
    @Override
    protected void onNewIntent( Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);

        final Bundle extras = intent.getExtras();

        if (extras != null) {
            final int from = extras.getInt("From");

            if (from != 0) {
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                final int messageId = from == 1
                        ? R.string.dflowethChedorl
                        : R.string.nwonderGroun ;

                pendingRunnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        helper.showMessage(appContext,
                                rootView,
                                String.valueOf(getResources().getText(messageId)),
                                "LONG",
                                2);
                    }
                };

                // The delay goes through the handler so onPause and onDestroy can cancel it with
                // removeCallbacks.
                handler.postDelayed(pendingRunnable, 300);
            }
        }
    }

    /**
     * Screen targets set intent and fall through to the shared startActivity. Actions that work in
     * place (chapter picker, listen, toggles, font, night mode) return true early, and unknown ids
     * go to super.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item)
    {
        Intent intent;

        final int id = item.getItemId();

        if (id == R.id.init) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Home");
            }
            intent = new Intent(this, MainActivity.class);
        } else if (id == R.id.favorites) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Favorites");
            }
            intent = new Intent(this, FavoritesActivity.class);
        } else if (id == R.id.notes) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Notes");
            }
            intent = new Intent(this, NotesActivity.class);
        } else if (id == R.id.highlighted) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Highlighted");
            }
            intent = new Intent(this, MarkedActivity.class);
        } else if (id == R.id.chapters) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Chap modal");
            }
            final ChapterPicker picker = ChapterPicker.instance;
            picker.show(appContext, bookId, chapterCount, bookName);
            chapterChanged = true;
            return true;
        } else if (id == R.id.listen) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Listen");
            }
            // The same three-state speech toggle as the sound icon.
            if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                ttsRef.get().stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
            } else if (ttsReady) {
                speakChapter(verseAdapter.getCursor());
            } else {
                initSpeech(1, "", "");
            }
            return true;
        } else if (id == R.id.comen) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Show comments");
            }
            toggleOption(1);
            return true;
        } else if (id == R.id.note) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Show notes");
            }
            toggleOption(2);
            return true;
        } else if (id == R.id.numbers) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Show numbers");
            }
            toggleOption(3);
            return true;
        } else if (id == R.id.text_size) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Text size");
            }
            final Statistics stats = Statistics.instance;
            stats.showFontDialog(appContext, verseNumber, bookId, chapterNumber, chapterCount, bookName, dailyFlag);
            fontChanged = true;
            return true;
        } else if (id == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Remove ads");
            }
            intent = new Intent(this, RemoveAdsActivity.class);
        } else if (id == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Settings");
            }
            intent = new Intent(this, SettingsActivity.class);
        } else if (id == R.id.menu_night) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Top Menu", "Night");
            }
            // Any stored mode other than 1 switches to light, and 1 switches to night. For
            // example, 1 becomes 2, and 2 (or any other value) becomes 1. The new value is saved,
            // speech is released and the activity is recreated so the theme takes effect.
            if (themeMode == 2 || themeMode != 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                themeMode = 1;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                themeMode = 2;
            }
            prefs.edit().putInt("modType", themeMode).apply();
            releaseSpeech();
            recreate();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Returning false leaves the submit action to the SearchView; filtering already happened in
     * onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(final String query) {
        return false;
    }

    @Override
    public synchronized boolean onQueryTextChange(final String queryText) {

        if (queryText != null && !queryText.equals("")) {
            emptyView.setVisibility(View.VISIBLE);
        }

        searching = true;

        if (queryText != null && queryText.equals("")) {

            verseAdapter.getFilter().filter("");

            searching = false;

            LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
        } else {

            verseAdapter.getFilter().filter(queryText);

        }
        return true;
    }

    /**
     * Releases speech on every back press and counts presses globally. From the tenth press on,
     * each press opens the exit dialog instead of going back, until one of its buttons resets the
     * count. Yes and More close the whole task with finishAffinity, More after opening the
     * wvhagyVesse link; No performs a normal back.
     */
    @Override
    public void onBackPressed()  {
        releaseSpeech();
        AppGlobals.backPressCount++;
        if (AppGlobals.backPressCount >= 10 ) {
            // The dialog is built before the show check, so its buttons are wired even if the
            // activity is finishing.
            exitDialog = new Dialog(VersesActivity.this,R.style.popupRationaleStyle);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setCancelable(true);
                final LinearLayout buttonsHolder = (LinearLayout)LayoutInflater.from(VersesActivity.this).inflate(R.layout.subur_uazxg,null);
                final Button buttonYes = buttonsHolder.findViewById(R.id.yes);
                final Button buttonMore = buttonsHolder.findViewById(R.id.more);
                final Button buttonNo = buttonsHolder.findViewById(R.id.no);
            exitDialog.setContentView(buttonsHolder);
            if (activity != null && !activity.isFinishing()) {
                exitDialog.show();
            }
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    AppGlobals.backPressCount = 0;
                    helper.setRunning(getApplicationContext(), false);
                    VersesActivity.this.finishAffinity();
                }
            });
            buttonMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    AppGlobals.backPressCount = 0;
                    if (analytics != null) {
                        analytics.logEvent(appContext, "Exit menu", "Button", "More");
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.wvhagyVesse)));
                    VersesActivity.this.startActivity(i);
                    helper.setRunning(getApplicationContext(), false);
                    VersesActivity.this.finishAffinity();
                }
            });
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AppGlobals.backPressCount = 0;
                    exitDialog.dismiss();
                    VersesActivity.super.onBackPressed();
                }
            });
        } else {
            VersesActivity.super.onBackPressed();
        }
    }

    /**
     * Handles context menu items for the pressed row. It first builds the three share texts, with
     * "FB", "Other" and "WA" styles, from the displayed number and text, then dispatches on the
     * item id. Changes to favorites and marks reload loader 112.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;

        currentCursor = verseAdapter.getCursor();
        if (currentCursor.getCount() == 0 || currentCursor == null) {

            return super.onContextItemSelected(item);
        }

        final LinearLayout layout = (LinearLayout) info.targetView;
        final VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) layout.getTag();

        final TextView numberView = holder.verseNumber;
        final TextView textView = holder.verseText;
        final TextView commentView = holder.commentary;
        final TextView notesView = holder.notes;

        final String verseId = String.valueOf(info.id);
        final String verseNumber = String.valueOf(numberView.getText());
        final String verseText = String.valueOf(textView.getText());

        final String commentary =  String.valueOf(commentView.getText());
        final String notes =  String.valueOf(notesView.getText());

        String shareTextfb = helper.buildShareText(appContext,
                "FB",
                bookName,
                String.valueOf(chapterNumber),
                verseNumber,
                verseText);

        String shareText = helper.buildShareText(appContext,
                "Other",
                bookName,
                String.valueOf(chapterNumber),
                verseNumber,
                verseText);

        String shareTextwa = helper.buildShareText(appContext,
                "WA",
                bookName,
                String.valueOf(chapterNumber),
                verseNumber,
                verseText);

        Intent intent;
        ClipboardManager clipboard;

        final int id = item.getItemId();

        if (id == R.id.fav) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Favorites");
            }
            // toggleFavorite returns true when the verse becomes a favorite, which picks the
            // osghjZurie message; false picks jwealthNaught.
            if (bibleDb.toggleFavorite(verseId)) {
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.osghjZurie)), "SHORT", 1);
            } else {
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.jwealthNaught)), "SHORT", 1);
            }
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
            return true;
        } else if (id == R.id.mark) {

            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Mark");
            }

            // The same mark logic as a row tap, except that the clear animation always uses 0
            // instead of dailyFlag.
            final int color = ((ColorDrawable) layout.getBackground()).getColor();
            final String marked = currentCursor.getString(currentCursor.getColumnIndexOrThrow("mark"));

            if (marked.equals("0")) {
                showColorSheet(verseId, position, color, verseNumber, verseText);
            } else {
                bibleDb.setMark(verseId, 0);
                helper.animateViewColor(appContext, layout, color, backgroundColor, 300, 0);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.opottersAmxwq)), "SHORT", 3);
            }
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
            return true;
        } else if (id == R.id.listen) {

            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Listen");
            }

            // Single-verse speech: stop if speaking; speak the verse if ready; otherwise
            // initSpeech with caller 2, carrying the text and number so the verse is spoken after
            // init.
            if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                ttsRef.get().stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
            } else if (ttsReady) {
                speakVerse(verseText, verseNumber);
            } else {
                initSpeech(2, verseText, verseNumber);
            }
            return true;
        } else if (id == R.id.note) {

            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Notes");
            }
            final NoteManager manager = NoteManager.instance;
            // The menu's row id is the verse id the note editor takes.
            manager.openNote(VersesActivity.this.appContext, Integer.parseInt(verseId), 0);
            notesChanged = true;
            return true;
        } else if (id == 7777) {

            // Copies the notes text exactly as displayed, which is only the part before "|".
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), notes));
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)), "SHORT", 0);
            }
            return true;
        } else if (id == R.id.whats) {
            // The same installed-app check that made the item visible. A missing activity is
            // ignored, and the item still reports as handled.
            if (helper.isWhatsAppInstalled(appContext)) {
                try {
                    if (analytics != null) {
                        analytics.logEvent(appContext, "Chapter", "Menu", "Whatsapp");
                    }
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setPackage("com.whatsapp");
                    intent.putExtra(Intent.EXTRA_TEXT, shareTextwa);
                    intent.setType("text/plain");
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return true;
        } else if (id == R.id.share) {

            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Share");
            }
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.yiyerfGersh));
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent = Intent.createChooser(intent, getResources().getString(R.string.hbeloveJehdeia));
            startActivity(intent);
            return true;
        } else if (id == R.id.face) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Facebook");
            }
            ShareLinkContent content =
                    new ShareLinkContent.Builder()
                            .setQuote(shareTextfb)
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=" + "utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                            .build();
            ShareDialog s = new ShareDialog(VersesActivity.this);
            s.show(content);
            return true;
        } else if (id == R.id.copy) {

            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Copy");
            }
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), shareText));
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)), "SHORT", 0);
            }
            return true;
        } else if (id == R.id.copycom) {

            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Copy commentary");
            }
            // Empty commentary copies nothing but still consumes the item.
            if (commentary.equals("")) {
                return true;
            }
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), commentary));
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)), "SHORT", 0);
            }
            return true;
        } else if (id == R.id.share_as_img) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Share with img");
            }
            // Opens the share-as-image screen with the verse, chapter, book and background. The
            // action is set to the current time in milliseconds, so each of these intents carries
            // a different action.
            intent = new Intent(appContext, VerseShareActivity.class);
            intent.putExtra("ChapQuant", chapterCount);
            intent.putExtra("v_text", verseText);
            intent.putExtra("b_name", bookName);
            intent.putExtra("v_number", Integer.parseInt(verseNumber));
            intent.putExtra("c_number", chapterNumber);
            intent.putExtra("b_id", bookId);
            intent.putExtra("imgBg", imageBackground);
            intent.putExtra("ref", "Verses");
            intent.putExtra("from", "verse");
            intent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(intent);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stops any speech and resets the icon, but keeps the engine and ttsReady, so the next tap
     * speaks at once. It also pauses the web and banner ads, applies a picked chapter, cancels the
     * pending message and closes the color sheet.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        stopSpeech();

        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
        }
        if (helper.isNetworkAvailable(this) && webView != null) {
            webView.onPause();
        }
        if (chapterChanged) {
            ChapterPicker.instance.applyChange();
        }
        if (adBanner != null) {
            adBanner.pause();
        }

        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Only stops playback. Unlike releaseSpeech it keeps the engine, the ready flag and
     * speakPosition.
     */
    private void stopSpeech()
    {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
        }
    }

    /**
     * Builds the font scale as the string "1." followed by fontSize. For example, fontSize 3 gives
     * "1.3f", which is 1.3, and 0 gives 1.0. A two-digit fontSize such as 12 gives 1.12, not 2.2.
     * parseFloat accepts the trailing "f".
     */
    @Override
    public void onResume()
    {
        super.onResume();

        final String scale = "1." + fontSize + "f";

        helper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(scale));

        if (adBanner != null) {
            adBanner.resume();
        }

        if (helper.isNetworkAvailable(this) && webView != null) {
            webView.onResume();
        }

        // Any color sheet still open on return is closed, so it cannot act on stale saved verse
        // data.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Stops speech and resets the icon. It destroys the current AdMob native ad while the field
     * keeps the object, so onDestroy calls destroy on it again. Statistics.stop runs after
     * super.onStop.
     */
    @Override
    protected void onStop()
    {
        stopSpeech();

        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(R.color.packnowlLonger));
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        super.onStop();

        if (fontChanged) {
            Statistics.instance.stop();
        }
    }

    /**
     * Hides the loading overlay on every delivery and swaps in the new cursor only if it is
     * usable. swapCursor hands back the old cursor without closing it, and the loader owns that
     * one.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        progressLayout.setVisibility(View.INVISIBLE);
        if (data != null && !data.isClosed()) {
            verseAdapter.swapCursor(data);
        }
    }

    /**
     * When the loader drops its data, the adapter lets go of it and the returned cursor is closed.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader)
    {
        if (verseAdapter != null) {
            final Cursor oldCursor = verseAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Queries the BooksContract content URI. chapterNumber is passed as the selection string and
     * bookId as the sort order, which is the form the provider reads them in.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args)
    {
        final Uri uri = BooksContract.getInstance().contentUri;

        return new CursorLoader(appContext, uri, null, String.valueOf(chapterNumber), null, String.valueOf(bookId));
    }

    /**
     * The up arrow behaves exactly like back, including the exit-dialog counter and the speech
     * release.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();

        return true;
    }

    /**
     * Dismisses the sheet, stops speech and starts a new instance for the neighboring chapter,
     * saving it as the last read chapter of its book. For example, "next" at chapter 50 of 50 in
     * book 1 opens book 2, chapter 1. "prev" at chapter 1 of book 2 opens book 1 at its last
     * chapter. Book 1, chapter 1 and the last chapter of book bookTotal do nothing.
     */
    public void navigateChapter(final String direction)
    {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        switch (direction) {
            case "next":
                stopSpeech();
                if (chapterNumber != chapterCount) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    editor.apply();

                    Intent intent = new Intent(VersesActivity.this, VersesActivity.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber + 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("Referer", "Ver");
                    // A daily launch finishes itself before the next chapter starts, so back does
                    // not return to it. The new intent carries no "Daily" extra, so the next
                    // screen is a normal one.
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.through_xoirt, R.anim.heath_treason);
                } else {
                    final int nextBookNum = bookId + 1;
                    // Past the last book the switch is left with no intent and no transition.
                    if (nextBookNum > bookTotal) {
                        break;
                    }
                    // Book names for the neighbor book come from the database in the current text
                    // mode, matching the "last" + bookName key style used above.
                    final String nextBookName = helper.formatText(bibleDb.getBookName(nextBookNum), AppGlobals.textMode);
                    final int nextChapCount = bibleDb.getChapterCount(nextBookNum);

                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + nextBookName, String.valueOf(1));
                    editor.apply();

                    Intent intent = new Intent(VersesActivity.this, VersesActivity.class);
                    intent.putExtra("Book", nextBookNum);
                    intent.putExtra("Chap", 1);
                    intent.putExtra("ChapQuant", nextChapCount);
                    intent.putExtra("BookName", nextBookName);
                    intent.putExtra("Referer", "Ver");
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.through_xoirt, R.anim.heath_treason);
                }
                break;
            case "prev":
                stopSpeech();
                if (chapterNumber != 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                    editor.apply();

                    Intent intent = new Intent(VersesActivity.this, VersesActivity.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber - 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("Referer", "Ver");
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                } else {
                    int prevBookNum = bookId - 1;
                    if (prevBookNum == 0) {
                        break;
                    }
                    String prevBookName = helper.formatText(bibleDb.getBookName(prevBookNum), AppGlobals.textMode);
                    int prevChapCount = bibleDb.getChapterCount(prevBookNum);

                    SharedPreferences.Editor editor = prefs.edit();
                    // Going back into the previous book lands on its last chapter. The chapter
                    // count doubles as both the "Chap" and "ChapQuant" extras.
                    editor.putString("last" + prevBookName, String.valueOf(prevChapCount));
                    editor.apply();

                    Intent intent = new Intent(VersesActivity.this, VersesActivity.class);
                    intent.putExtra("Book", prevBookNum);
                    intent.putExtra("Chap", prevChapCount);
                    intent.putExtra("ChapQuant", prevChapCount);
                    intent.putExtra("BookName", prevBookName);
                    intent.putExtra("Referer", "Ver");
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                }
                // Runs only when a previous chapter was started, because both "prev" break paths
                // skip it.
                overridePendingTransition( R.anim.counse_congr ,  R.anim.bones_tingle );
                break;
        }
    }

    /**
     * Handles taps in the color sheet, which is shown by showColorSheet. It dismisses the sheet,
     * reads back the saved verse fields, finds the row view at the saved position and then applies
     * the tapped action. The actions are one of ten mark colors, favorite, note, copy, share or
     * share as image. Loader 112 reloads at the end.
     */
    public void onBottomMenuClick( final View v) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        final String id = prefs.getString("ver_id_color", "1");
        final String verseNumber = prefs.getString("ver_number", "1");
        final String verseText = prefs.getString("ver_text", "");
        final int position = prefs.getInt("ver_position_color", 0);
        // If no color was saved, the plain background serves as the prior color for the animation.
        final int priorColor = prefs.getInt("ver_prior_color", backgroundColor);
        // The row is looked up by the saved list position, so its animation targets whatever row
        // sits at that position now.
        final View vview = helper.getViewByPosition(position, verseList);
        final String shareText = helper.buildShareText(appContext,
                "Other",
                bookName,
                String.valueOf(chapterNumber),
                verseNumber,
                verseText);
        Intent intent;

        final int it = v.getId();

        // A false toggle result animates the highlight back to the prior color without a message
        if (it == R.id.gray) {
            // When setMark returns true, the row animates from its prior color to SoftGray and a
            // message confirms. Every color button below repeats this pattern with its own color
            // key.
            if (!bibleDb.setMark(id, helper.getColorId("SoftGray"))) {
                helper.animateViewColor(appContext, vview,
                        helper.getMarkColor(appContext, "SoftGray"),
                        priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext, "SoftGray"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.blue) {
            if (!bibleDb.setMark(id, helper.getColorId("SoftBlue"))) {
                helper.animateViewColor(appContext, vview,
                        helper.getMarkColor(appContext, "SoftBlue"),
                        priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext,"SoftBlue"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.pink) {
            if (!bibleDb.setMark(id, helper.getColorId("SoftPink"))) {
                helper.animateViewColor(appContext, vview, helper.getMarkColor(appContext, "SoftPink"), priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext, "SoftPink"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.skyblue) {
            if (!bibleDb.setMark(id, helper.getColorId("SoftSkyblue"))) {
                helper.animateViewColor(appContext, vview, helper.getMarkColor(appContext, "SoftSkyblue"), priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext, "SoftSkyblue"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.marineblue) {
            if (!bibleDb.setMark(id, helper.getColorId("SoftMarineblue"))) {
                helper.animateViewColor(appContext, vview, helper.getMarkColor(appContext, "SoftMarineblue"), priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext, "SoftMarineblue"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.yellow) {
            if (!bibleDb.setMark(id, helper.getColorId("SoftYellow"))) {
                helper.animateViewColor(appContext, vview, helper.getMarkColor(appContext, "SoftYellow"), priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext, "SoftYellow"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.orange) {
            if (!bibleDb.setMark(id, helper.getColorId("SoftOrange"))) {
                helper.animateViewColor(appContext, vview, helper.getMarkColor(appContext, "SoftOrange"), priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext,"SoftOrange"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.violet) {
            if (!bibleDb.setMark(id, helper.getColorId("SoftViolet"))) {
                helper.animateViewColor(appContext, vview, helper.getMarkColor(appContext, "SoftViolet"), priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext,"SoftViolet"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.green) {
            if (!bibleDb.setMark(id, helper.getColorId("SoftGreen"))) {
                helper.animateViewColor(appContext, vview, helper.getMarkColor(appContext,"SoftGreen"), priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext,"SoftGreen"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.brown) {
            if (!bibleDb.setMark(id, helper.getColorId("SoftBrown"))) {
                helper.animateViewColor(appContext, vview, helper.getMarkColor(appContext, "SoftBrown"), priorColor, 300, dailyFlag);
            } else {
                helper.animateViewColor(appContext, vview, priorColor, helper.getMarkColor(appContext, "SoftBrown"), 300, dailyFlag);
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.djzfkxDobkv)), "SHORT", 3);
            }

        } else if (it == R.id.gtarshiBerites || it == R.id.txt_favorites) {

            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Bottom menu", "Favorites");
            }
            // Uses the verse id saved by showColorSheet, so this matches the favorite action of
            // the context menu.
            if (bibleDb.toggleFavorite(id)) {
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.osghjZurie)), "SHORT", 1);
            } else {
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.jwealthNaught)), "SHORT", 1);
            }
        } else if (it == R.id.nnotBurden || it == R.id.txt_note) {

            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Bottom menu", "Notes");
            }
            final NoteManager manager = NoteManager.instance;
            // The saved verse id must be numeric for the note editor.
            manager.openNote(VersesActivity.this.appContext, Integer.parseInt(id), 0);
            notesChanged = true;
        } else if (it == R.id.iwouldeBrideg || it == R.id.txt_copy) {

            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Copy");
            }
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Unlike the context menu's copy, this copies the raw verse text rather than the
                // formatted share text.
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), verseText));
                helper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.ksanctTheirs)), "SHORT", 0);
            }
        } else if (it == R.id.hselfMending || it == R.id.ktemplesWaters) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Share");
            }
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.yiyerfGersh));
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent = Intent.createChooser(intent, getResources().getString(R.string.hbeloveJehdeia));
            startActivity(intent);
        } else if (it == R.id.bcastingHusba || it == R.id.txt_img) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Share as img");
            }
            intent = new Intent(appContext, VerseShareActivity.class);
            intent.putExtra("ChapQuant", chapterCount);
            intent.putExtra("v_text", verseText);
            intent.putExtra("b_name", bookName);
            intent.putExtra("v_number", Integer.parseInt(verseNumber));
            intent.putExtra("c_number", chapterNumber);
            intent.putExtra("b_id", bookId);
            intent.putExtra("imgBg", imageBackground);
            intent.putExtra("ref", "Verses");
            intent.putExtra("from", "verse");
            intent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(intent);
        }

        // Marks the tapped button as selected before loader 112 reloads the list.
        v.setSelected(true);

        LoaderManager.getInstance(activity).restartLoader(112, null, this);
    }

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
}
