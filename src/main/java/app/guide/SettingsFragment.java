/*
 * Builds the app's settings screen from a preference XML and keeps it in step with the device's
 * abilities, stored flags and user changes. onCreatePreferences picks the layout by API level,
 * hides items that the SDK level or stored values rule out, wires click handlers and starts a
 * TextToSpeech engine whose onInit callback fills the language and voice lists. Stored changes
 * come back through onSharedPreferenceChanged, which requests permissions, starts or stops the
 * toolbar service, flips night mode, reloads voices and reschedules the daily verse alarm. The
 * alarm time can also be picked in a dialog. The lifecycle methods register and unregister the
 * change listener and stop and release the speech engine.
 */
package app.guide;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.MainActivity;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.activities.FavoritesActivity;
import matthew.henry.commentary.bible.activities.MarkedActivity;
import matthew.henry.commentary.bible.activities.NotesActivity;
import matthew.henry.commentary.bible.activities.RemoveAdsActivity;
import matthew.henry.commentary.bible.core.Analytics;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.helpers.ToolbarService;

import dialogs.Statistics;

/**
 * Serves as its own callback for four sources: shared preference changes, the platform time
 * picker, TextToSpeech initialisation, and EasyPermissions grant or denial results, which arrive
 * keyed by the request codes 25 and 35 used in onSharedPreferenceChanged.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener,
        TextToSpeech.OnInitListener, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    /**
     * Pairs a stored entry value with the label shown for it, so the two can be sorted together by
     * label and then split into the entries and entry-values arrays of a ListPreference.
     */
    static class LocaleItem implements Comparable<LocaleItem> {

        /**
         * Orders items by label without regard to case, so "english" and "English" compare equal;
         * Collections.sort is stable, so such equal items keep their relative order.
         */
        public static Comparator<LocaleItem> BY_LABEL = new Comparator<SettingsFragment.LocaleItem>() {

            @Override
            public int compare(LocaleItem lhs, LocaleItem rhs) {
                return lhs.getLabel().toUpperCase().compareToIgnoreCase(
                        rhs.getLabel().toUpperCase());
            }
        };

        /**
         * Becomes the ListPreference entry value and so what ends up in shared preferences, e.g.
         * "en_US" for a language or a semicolon-joined voice description.
         */
        private final String value;
        /**
         * Text shown to the user in the list; loadVoices may rewrite it before display.
         */
        private final String label;

        LocaleItem(String value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public int compareTo(LocaleItem another) {
            return 0;
        }

        public String getLabel() {
            return label;
        }

    }

    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;

    /**
     * Both are set in onAttach; context is cleared in onDetach, and onCreatePreferences falls back
     * to the application context when it finds it null.
     */
    private Activity activity;
    private Context context;

    /**
     * Default shared preferences, holding the keys the preference widgets persist (pref_audio_lang
     * and the pref_perm_* switches); separate from the helper-provided file read into the local
     * variables named pref.
     */
    private SharedPreferences preferences;
    /**
     * Looked up by key in onCreatePreferences; each can be null if the loaded XML has no item with
     * that key, which is why most uses check for null first.
     */
    private SwitchPreference locationPref;
    private SwitchPreference statePref;
    private SwitchPreference overlayPref;

    private ListPreference dailyVersesPref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;

    /**
     * Created near the end of setup; binding is asynchronous, so the language and voice lists keep
     * whatever the XML defines until onInit runs.
     */
    private TextToSpeech tts;

    /**
     * Becomes true once any of the helper's autostart intents resolves to an activity on this
     * device; it controls only the visibility of the autostart item.
     */
    private boolean autostartFound = false;

    /**
     * Set when the text-size dialog is opened and never reset, so every later onStop and the final
     * onDestroy call Statistics.instance.stop().
     */
    private boolean textSizeChanged;

    /**
     * Mirrors the stored "modType" value: 2 means night mode is on and 1 means off; the toggle in
     * onSharedPreferenceChanged treats any other value as off.
     */
    private int nightModeType;

    /**
     * Alarm time in "hour:minute" form as read from "verTime"; the value "0:00" is treated as
     * unset and replaced by the helper's default time.
     */
    private String verseTime;

    /**
     * Kept in fields so onDestroy can dismiss whichever dialog is still open.
     */
    private TimePickerDialog timePickerDialog;
    private Dialog customTimeDialog;




    /**
     * Fills the voice list with the engine's voices whose locale matches the chosen audio
     * language. Below API 21, or while the engine does not exist, the voice item is hidden
     * instead, because the Voice API exists only from API 21.
     */
    private void loadVoices() {

        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            List<LocaleItem> list = new ArrayList<>();

            try {
                Set<Voice> voices = tts.getVoices();

                if (voices != null) {
                    for (Voice voice : voices) {

                        // Read inside the loop, so the currently stored language is used; the
                        // fallback is the same default string resource that loadLanguages stores
                        // when nothing has been saved yet.
                        String language = PreferenceManager.getDefaultSharedPreferences(context)
                                .getString("pref_audio_lang", getString(R.string.zpraisMoreh));

                        // Only the language part of the stored code is matched: "en_US" becomes
                        // "en", so voices whose locale string starts with "en", such as "en_GB" or
                        // "en_US", pass the test below.
                        if (language.contains("_")) {
                            language = language.split("_")[0];
                        }

                        if (voice.getLocale().toString().startsWith(language)) {

                            // Packs name, locale, quality, latency, the network flag and the
                            // feature set into one string separated by ";", so a single
                            // ListPreference value carries all the voice details; the label starts
                            // out as the raw voice name.
                            String value = voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() + ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";" + voice.getFeatures();
                            list.add(new LocaleItem(value, voice.getName()));

                        }

                    }
                } else {
                    // A null voice set opens the system screen for installing speech data, and the
                    // list stays empty.
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }

            } catch (Exception ignored) {}

            // Any exception in the block above is swallowed, so the list holds whatever voices
            // were added before it; sorting orders them by raw voice name before the labels are
            // rewritten.
            Collections.sort(list, LocaleItem.BY_LABEL);

            CharSequence[] titles = new CharSequence[list.size()];
            CharSequence[] values = new CharSequence[list.size()];

            for (int i = 0; i < titles.length; i++) {

                String label = list.get(i).label;

                // Raw names are rewritten into a "language_REGION (detail)" form, and each check
                // below runs on the result of the one before. Example: "en-us-x-abc#male_1-local"
                // splits at "#" into "en-us-x-abc" and "male_1-local"; the detail becomes "male 1
                // local", and the label becomes "en_US (" plus the helper's formatting of that
                // detail plus ")".
                if (label.contains("#")) {

                    String[] parts = label.split("#");
                    String part2 = parts[1].replace("_", " ").replace("-", " ");
                    String[] parts2 = parts[0].split("-");
                    label = parts2[0] + "_" + parts2[1].toUpperCase() + " (" + appHelper.formatLanguage(part2) + ")";

                }

                // Handles a "-x-" marker without "#": "en-us-x-abc-local" splits into "en-us" and
                // "abc-local", giving "en_US (" plus the formatted "abc local" plus ")".
                if (label.contains("-x-")) {

                    String[] parts = label.split("-x-");
                    String[] parts2 = parts[0].split("-");
                    String part2 = parts[1].replace("-", " ");
                    label = parts2[0] + "_" + parts2[1].toUpperCase() + " (" + appHelper.formatLanguage(part2) + ")";

                }

                // Names that still hold dashes: two parts, such as "es-us", give "es (" plus the
                // formatted "us" plus ")"; three parts, such as "en-in-abc", give "en_in (" plus
                // the formatted "abc" plus ")"; any other count leaves the label as it is.
                if (label.contains("-")) {

                    String[] parts = label.split("-");

                    if (parts.length == 2) {
                        label = parts[0] + " (" + appHelper.formatLanguage(parts[1]) + ")";
                    } else if (parts.length == 3) {
                        label = parts[0] + "_" + parts[1] + " (" + appHelper.formatLanguage(parts[2]) + ")";
                    }

                }

                titles[i] = label;
                values[i] = list.get(i).value;

            }

            // With no matching voices, the XML-defined entries and the item's current selectable
            // state are left unchanged.
            if (titles.length > 0) {
                audioVoicesPref.setEntries(titles);
                audioVoicesPref.setEntryValues(values);
                audioVoicesPref.setSelectable(true);
            }

        } else {
            // Reached below API 21, and also when the engine has not been created.
            audioVoicesPref.setVisible(false);
        }

    }


    /**
     * Lists each installed Java locale for which the engine returns exactly LANG_AVAILABLE;
     * locales with a LANG_COUNTRY_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE result, and unsupported
     * ones, are left out. It runs from onInit, after the engine has bound.
     */
    private void loadLanguages() {

        List<LocaleItem> list = new ArrayList<>();

        for (Locale loc : Locale.getAvailableLocales()) {

            // A locale whose lookup throws MissingResourceException is skipped, and the loop goes
            // on with the next one.
            try {
                // tts is null until it is created in onCreatePreferences, so no languages are listed before that.
                if (tts != null && tts.isLanguageAvailable(loc) == TextToSpeech.LANG_AVAILABLE) {

                    // Capitalises only the first character of the display name, e.g. "español"
                    // becomes "Español". The value is the locale's toString form, such as "en" or
                    // "en_US", which loadVoices later cuts at "_".
                    String displayName = loc.getDisplayName().substring(0, 1).toUpperCase() + loc.getDisplayName().substring(1);
                    list.add(new LocaleItem(String.valueOf(loc), displayName));

                }
            } catch (MissingResourceException ignored) {}

        }

        Collections.sort(list, LocaleItem.BY_LABEL);

        CharSequence[] titles = new CharSequence[list.size()];
        CharSequence[] values = new CharSequence[list.size()];

        for (int i = 0; i < titles.length; i++) {
            titles[i] = list.get(i).label;
            values[i] = list.get(i).value;
        }

        // As in loadVoices, an empty result leaves the XML-defined entries untouched.
        if (titles.length > 0) {
            audioLangPref.setEntries(titles);
            audioLangPref.setEntryValues(values);
            audioLangPref.setSelectable(true);
        }

        // When no language has ever been stored, the default resource string is selected; setValue
        // also persists it, so loadVoices, which onInit calls next, filters by that value.
        if (preferences.getString("pref_audio_lang", null) == null) {
            audioLangPref.setValue(getString(R.string.zpraisMoreh));
        }

    }


    /**
     * Inclusive on both ends: with 21 and 22 it is true for API 21 and 22 only.
     */
    private static boolean isSdkInRange(int minApiVer, int maxApiVer) {
        return Build.VERSION.SDK_INT >= minApiVer && Build.VERSION.SDK_INT <= maxApiVer;
    }

    /**
     * True on the two Lollipop levels, API 21 and 22.
     */
    private static boolean isLollipop() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }


    /**
     * stop() ends any current utterance before shutdown() releases the engine. Null is ignored,
     * because tts is created only in onCreatePreferences.
     */
    private void stopSpeech(TextToSpeech tts) {

        if (tts != null) {

            tts.stop();
            tts.shutdown();

        }

    }


    /**
     * Opens a picker for the daily verse time, starting from the stored time, and schedules the
     * alarm from the chosen value. API 21, 22 and 23 get a custom dialog with three spinners;
     * every other level gets the platform TimePickerDialog, whose result arrives in onTimeSet.
     */
    private void showTimePicker() {

        verseTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("verTime", appHelper.getDefaultTime());

        // "0:00" counts as no time chosen, so the picker opens at the helper's default instead of
        // midnight.
        if (verseTime.equals("0:00")) {
            verseTime = appHelper.getDefaultTime();
        }

        // Expects the hour first and the minute second, e.g. "7:30" gives hour 7 and minute 30.
        String[] verseTimeArray = verseTime.split(":");
        final int minute = Integer.parseInt(verseTimeArray[1]);
        final int hour = Integer.parseInt(verseTimeArray[0]);

        // True for every API level other than 21, 22 and 23.
        if (!isLollipop() && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {

            // Opens in 24-hour mode; with theme 0 the dialog takes its default theme, and this
            // fragment receives the result as the OnTimeSetListener.
            timePickerDialog = new TimePickerDialog(getActivity(), 0, this, hour, minute, true);

            // The dialog is shown only while the host activity exists and is not finishing.
            if (activity != null && !activity.isFinishing()) {
                timePickerDialog.show();
            }

            return;

        }

        // On API 21, 22 and 23 a spinner-based dialog is used instead of TimePickerDialog

        int hour1;
        String hour2;
        String minute1;
        ArrayAdapter adapter1;
        ArrayAdapter adapter2;
        ArrayAdapter adapter3;

        String amPm;


        // 24-hour to 12-hour display: 14 becomes 02 PM, 12 becomes 12 PM, 9 becomes 09 AM, and 0
        // becomes 00 AM (the hour list starts at 00).
        if (hour > 12) {

            hour1 = (hour - 12);
            amPm = "PM";

        } else {

            hour1 = hour;
            amPm = hour == 12 ? "PM" : "AM";

        }

        // Zero-padded to two digits so the text equals an entry of the hour list below, e.g. 2
        // becomes "02"; adapter.getPosition finds entries by equality.
        if (hour1 < 10) {
            hour2 = "0" + hour1;
        } else {
            hour2 = String.valueOf(hour1);
        }

        // Same padding for the minute, e.g. 5 becomes "05", so it matches the minute list.
        if (minute < 10) {
            minute1 = "0" + minute;
        } else {
            minute1 = String.valueOf(minute);
        }


        // The hour entries run "00" to "12" and the minute entries "00" to "59", padded the same
        // way as the values above.
        ArrayList<String> list1 = new ArrayList<>();

        for (int i = 0; i <= 12; i++) {
            String hour3 = Integer.toString(i);
            if (i < 10) {
                hour3 = "0" + hour3;
            }
            list1.add(hour3);
        }

        adapter1 = new ArrayAdapter<>(context, R.layout.houses_ephraim, list1);

        ArrayList<String> list2 = new ArrayList<>();

        for (int i = 0; i <= 59; i++) {
            String minute3 = Integer.toString(i);
            if (i < 10) {
                minute3 = "0" + minute3;
            }
            list2.add(minute3);
        }

        adapter2 = new ArrayAdapter<>(context, R.layout.houses_ephraim, list2);


        ArrayList<String> list3 = new ArrayList<>();
        list3.add("AM");
        list3.add("PM");

        adapter3 = new ArrayAdapter<>(context, R.layout.houses_ephraim, list3);

        // Uses a resource style and is cancelable, so the back key closes it without scheduling
        // anything.
        customTimeDialog = new Dialog(context, R.style.popupRationaleStyle);
        customTimeDialog.setCancelable(true);

        LayoutInflater li = LayoutInflater.from(context);
        LinearLayout dialogView = (LinearLayout) li.inflate(R.layout.eleazar_eternal, null);


        final Spinner hourSpinner = dialogView.findViewById(R.id.okwfnvStars);
        hourSpinner.setAdapter(adapter1);

        final Spinner minuteSpinner = dialogView.findViewById(R.id.jconverEldest);
        minuteSpinner.setAdapter(adapter2);

        final Spinner amPmSpinner = dialogView.findViewById(R.id.hjacobBeside);
        amPmSpinner.setAdapter(adapter3);


        final String finalHour2 = hour2;
        final String finalMinute2 = minute1;

        // Preselects the stored time in all three spinners.
        hourSpinner.setSelection(adapter1.getPosition(finalHour2));
        minuteSpinner.setSelection(adapter2.getPosition(finalMinute2));
        amPmSpinner.setSelection(adapter3.getPosition(amPm));



        // This button only closes the dialog; nothing is scheduled.
        dialogView.findViewById(R.id.lknownNebuc).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                customTimeDialog.dismiss();

            }
        });



        // This button converts the spinner choice back to 24-hour form and schedules the alarm.
        dialogView.findViewById(R.id.bwhenceAmazia).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Back to 24-hour form: "02" with PM gives 14, "12" with PM stays 12. The minute
                // stays padded, so the saved time is something like "14:05".
                String time1 = hourSpinner.getSelectedItem().toString();
                String time2 = amPmSpinner.getSelectedItem().toString();

                int hour = Integer.parseInt(time1);

                if (time2.equals("PM") && hour < 12) {
                    hour = hour + 12;
                }


                // Only the "0" (daily) and "1" (weekly) settings schedule from here; any other
                // value just closes the dialog.
                if (dailyVersesPref.getValue().equals("0")) {

                    appHelper.setAlarm(1, hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "day", "persiacoverin.IncorruMoment", 1, "verTime");

                } else if (dailyVersesPref.getValue().equals("1")) {

                    appHelper.setAlarm(1, hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "week", "persiacoverin.IncorruMoment", 1, "verTime");

                }

                customTimeDialog.dismiss();

            }
        });


        customTimeDialog.setContentView(dialogView);

        // Stretches the dialog to the full screen width, with its height wrapping the content.
        if (customTimeDialog.getWindow() != null) {
            customTimeDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Same guard as for the platform dialog: nothing is shown when the host activity is gone
        // or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        customTimeDialog.show();

    }


    /**
     * Builds the screen once: loads the XML, reads the stored flags, hides items, starts the
     * speech engine and attaches listeners. Order matters here: preferences and the preference
     * fields are assigned before the engine is created, so onInit can use them, and the
     * permission-category check at the end relies on the visibility set above it.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Below API 21 a separate XML is loaded. The typed lookups further down read its toggles
        // as CheckBoxPreference, and a type that differs from the XML raises ClassCastException at
        // the assignment.
        int preferenceLayout = R.xml.pref;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            preferenceLayout = R.xml.pref_low;
        }

        setHasOptionsMenu(true);
        addPreferencesFromResource(preferenceLayout);

        // onAttach normally sets context; the application context is the fallback if it is still
        // null here.
        if (context == null) {
            context = AppGlobals.getAppContext();
        }

        if (getActivity() != null) {
            appHelper.setupWindow(context, getActivity().getWindow());
        }


        // Values that are not tied to a widget ("modType", "fontSize", "state", "find", "toolbar")
        // come from a helper-provided preferences file, separate from the default file. Missing
        // "state" and "find" values default to integers parsed from string resources.
        SharedPreferences pref = appHelper.getPreferences(context, getClass().getSimpleName());
        nightModeType = pref.getInt("modType", 1);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int fontSize = pref.getInt("fontSize", 0);
        int statePermValue = pref.getInt("state", Integer.parseInt(context.getString(R.string.default_state)));
        int findPermValue = pref.getInt("find", Integer.parseInt(context.getString(R.string.default_find)));

        locationPref = findPreference("pref_perm_location");
        statePref = findPreference("pref_perm_state");
        overlayPref = findPreference("pref_perm_overlay");
        Preference autostartPref = findPreference("pref_perm_autostart");
        dailyVersesPref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        audioVoicesPref = findPreference("pref_audio_voices");


        // Builds the font scale as text: fontSize 0 gives "1.0f" and a scale of 1.0, and fontSize
        // 3 gives 1.3, but fontSize 15 gives 1.15, not 2.5. Float.parseFloat accepts the trailing
        // "f".
        String textSize = "1." + fontSize + "f";
        appHelper.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat(textSize));


        // The phone-state item starts hidden whatever the stored flags say; only the caller toggle
        // in onSharedPreferenceChanged shows it again.
        if (statePref != null) {
            statePref.setVisible(false);
        }


        // The same three toggles are read as switches from API 21 and as checkboxes below it.
        // Handling is the same, except that the older branch also hides the state item and only
        // ever checks the night mode box, never unchecks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            SwitchPreference toolbarPref = findPreference("pref_toolbar");
            SwitchPreference callerPref = findPreference("pref_caller");
            SwitchPreference nightModePref = findPreference("pref_night_mode");

            if (toolbarPref != null) {

                // A stored "toolbar" value of 0 hides the toolbar toggle; the default comes from a
                // string resource.
                int toolbar = pref.getInt("toolbar", Integer.parseInt(context.getString(R.string.abuildiInwar)));

                if (toolbar == 0) {
                    toolbarPref.setVisible(false);
                }

            }

            // A "state" value of 0 hides the caller toggle and the overlay permission item.
            if (statePermValue == 0) {

                if (callerPref != null) callerPref.setVisible(false);
                if (overlayPref != null) overlayPref.setVisible(false);

            }

            if (nightModePref != null) {
                nightModePref.setChecked(nightModeType == 2);
            }

        } else {

            CheckBoxPreference toolbarPref = findPreference("pref_toolbar");
            CheckBoxPreference callerPref = findPreference("pref_caller");
            CheckBoxPreference nightModePref = findPreference("pref_night_mode");

            if (toolbarPref != null) {

                int toolbar = pref.getInt("toolbar", Integer.parseInt(context.getString(R.string.abuildiInwar)));

                if (toolbar == 0) {
                    toolbarPref.setVisible(false);
                }

            }

            if (statePermValue == 0) {

                if (callerPref != null) callerPref.setVisible(false);
                if (statePref != null) statePref.setVisible(false);
                if (overlayPref != null) overlayPref.setVisible(false);

            }

            if (nightModeType == 2) {
                if (nightModePref != null) nightModePref.setChecked(true);
            }

        }


        // Runtime permissions and the overlay permission check start at API 23, so below it all
        // four permission items and their category are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            if (locationPref != null) locationPref.setVisible(false);
            if (statePref != null) statePref.setVisible(false);
            if (overlayPref != null) overlayPref.setVisible(false);

            if (autostartPref != null) {
                autostartPref.setVisible(false);
            }

            PreferenceCategory prefPerm = findPreference("pref_permissions");

            if (prefPerm != null) {
                prefPerm.setVisible(false);
            }

        } else {

            // A "find" value of 0 hides the location item. locationPref is used here without a
            // null check, so this relies on the API 21+ XML defining "pref_perm_location".
            if (findPermValue == 0) {
                locationPref.setVisible(false);
            }

        }


        // The autostart item is shown only when at least one of the helper's intents resolves to
        // an activity on this device, so tapping it cannot lead to a missing screen.
        for (Intent intent : appHelper.autostartIntents) {

            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolveInfo != null) {

                autostartFound = true;
                break;

            }

        }

        if (autostartPref != null)
            autostartPref.setVisible(autostartFound);


        // Created with the application context and this fragment as the init listener, asking for
        // a particular engine by its package name; onInit runs later, once the engine is bound,
        // and fills both audio lists.
        tts = new TextToSpeech(AppGlobals.getAppContext(), this, "com.google.android.tts");


        analytics.logScreen(activity, "Settings");

        // Registers the change listener during setup, so changes made before onResume already
        // reach onSharedPreferenceChanged; after that, onPause removes it and onResume adds it
        // back.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);


            /*
            |--------------------------------------------------------------------------
            |    Time Filter
            |--------------------------------------------------------------------------
             */

        Preference preference = findPreference("btnDateFilter");

        if (preference != null) {

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    showTimePicker();

                    // Returning false lets the preference go on with its own click handling after
                    // the picker opens.
                    return false;
                }
            });

        }

            /*
            |--------------------------------------------------------------------------
            |    Subscribe
            |--------------------------------------------------------------------------
             */

        preference = findPreference("pref_subscribe");

        if (preference != null) {

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public boolean onPreferenceClick(Preference preference) {

                    analytics.logEvent(context, "Preferences", "Button", "Subscribe");

                    Intent intent = new Intent(activity, RemoveAdsActivity.class);
                    startActivity(intent);

                    return true;
                }
            });

        }

            /*
            |--------------------------------------------------------------------------
            |    Text Size
            |--------------------------------------------------------------------------
             */

        preference = findPreference("pref_text_size");

        if (preference != null) {

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public boolean onPreferenceClick(Preference preference) {

                    // Opens the font dialog through the Statistics singleton; the flag set next
                    // makes onStop and onDestroy call its stop method.
                    Statistics.instance.showFontDialog(context, 1, 1, 1, 1, "", 7);

                    textSizeChanged = true;

                    return true;
                }
            });

        }


        // The permission category is dropped only when all four items exist and each of them fails
        // the isVisible() check.
        if (statePref != null && !statePref.isVisible() && autostartPref != null && !autostartPref.isVisible() && locationPref != null && !locationPref.isVisible() && overlayPref != null && !overlayPref.isVisible()) {

            PreferenceCategory prefPerm = findPreference("pref_permissions");

            if (prefPerm != null) {
                prefPerm.setVisible(false);
            }

        }

    }


    /**
     * Forwards the platform result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied with the same request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }


    /**
     * Runs for every activity result, whatever the request code. On API 23+, a missing overlay
     * permission turns the overlay switch off both in storage and on screen and shows a notice, so
     * the toggle cannot stay on without the permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(context.getApplicationContext())) {

                preferences.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPref.setChecked(false);

                Toast.makeText(context, String.valueOf(getResources().getText(R.string.nwhomKeaw)), Toast.LENGTH_LONG).show();

            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Handles each stored change by key; the keys are tested one after another, and only the
     * matching block does any work. sharedPreferences is the file that fired the change, while
     * pref is the helper file used for values such as "modType", "toolbar_mode" and
     * "chinesePermission".
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The one shared "BiblePreferences" file (the class name is only a tag), not the default preferences
        // file.
        SharedPreferences pref = appHelper.getPreferences(AppGlobals.getAppContext(), getClass().getSimpleName());


            /*
            |--------------------------------------------------------------------------
            |    Location permission
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_perm_location")) {

            // Turning the switch on requests coarse location only when it has not already been
            // granted; turning it off only shows a notice and revokes nothing.
            boolean b = sharedPreferences.getBoolean("pref_perm_location", true);

            if (b) {

                if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Request code 25 must match the location cases in onPermissionsGranted and onPermissionsDenied.
                    pub.devrel.easypermissions.EasyPermissions.requestPermissions(appHelper.buildPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                }

            } else {

                Toast.makeText(context, String.valueOf(getResources().getText(R.string.dqgxfjPestile)), Toast.LENGTH_LONG).show();

            }

        }


            /*
            |--------------------------------------------------------------------------
            |    State permission
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_perm_state")) {

            // Same pattern as for location, for the phone-state permission.
            boolean b = sharedPreferences.getBoolean("pref_perm_state", true);

            if (b) {

                if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    // Request code 35 must match the state cases in onPermissionsGranted and onPermissionsDenied.
                    pub.devrel.easypermissions.EasyPermissions.requestPermissions(appHelper.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
                }

            } else {

                Toast.makeText(context, String.valueOf(getResources().getText(R.string.dqgxfjPestile)), Toast.LENGTH_LONG).show();

            }

        }


            /*
            |--------------------------------------------------------------------------
            |    Overlay permission
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_perm_overlay")) {

            // Only enabling is handled, through the helper; when a result later reaches
            // onActivityResult, a missing overlay permission switches this item back off.
            boolean b = sharedPreferences.getBoolean("pref_perm_overlay", true);

            if (b) {
                appHelper.checkOverlayPermission(context, this);
            }

        }


            /*
            |--------------------------------------------------------------------------
            |    Autostart permission
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_perm_autostart")) {

            // Any change to the autostart item opens the first intent that resolves and records
            // "chinesePermission" as 1 in the helper file; the loop stops after that first match.
            for (Intent intent : appHelper.autostartIntents) {

                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                if (resolveInfo != null) {

                    startActivity(intent);

                    pref.edit().putInt("chinesePermission", 1).apply();
                    break;

                }

            }

        }


            /*
            |--------------------------------------------------------------------------
            |    Toolbar
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_toolbar")) {

            // The new state is read through the helper rather than from sharedPreferences. Turning
            // it off stops the toolbar service and stores toolbar_mode 2; turning it on stores 1
            // and starts the toolbar again through the helper.
            boolean toolbar = appHelper.isToolbarEnabled(context);

            if (!toolbar) {

                context.stopService(new Intent(context, ToolbarService.class));
                pref.edit().putInt("toolbar_mode", 2).apply();

            } else {

                pref.edit().putInt("toolbar_mode", 1).apply();
                appHelper.startToolbar(context);

            }

            analytics.logEvent(context, "Preferences", "Toolbar", String.valueOf(toolbar));

        }


            /*
            |--------------------------------------------------------------------------
            |    Phone call
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_caller")) {

            // Shows or hides the phone-state and overlay items to match the caller toggle's new
            // value.
            boolean caller = sharedPreferences.getBoolean("pref_caller", true);

            if (statePref != null) statePref.setVisible(caller);
            if (overlayPref != null) overlayPref.setVisible(caller);

        }


            /*
            |--------------------------------------------------------------------------
            |    Night Mode
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_night_mode")) {

            analytics.logEvent(AppGlobals.getAppContext(), "Preferences", "Action", "NightMode");

            // Toggles between 2 (night) and 1 (day) from the cached field rather than from the
            // switch, and stores the result under "modType"; any other cached value falls back to
            // 1. setDefaultNightMode applies the mode across the app's AppCompat activities.
            if (nightModeType == 2) {

                nightModeType = 1;
                pref.edit().putInt("modType", nightModeType).apply();

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            } else if (nightModeType == 1) {

                nightModeType = 2;
                pref.edit().putInt("modType", nightModeType).apply();

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            } else {

                nightModeType = 1;
                pref.edit().putInt("modType", nightModeType).apply();

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            }

        }


            /*
            |--------------------------------------------------------------------------
            |    TTS Voices
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_audio_voices")) {

            // Writes the selected voice back under the same key in the file that fired the change,
            // but only on API 21+ and only when the item exists.
            if (audioVoicesPref != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pref_audio_voices", audioVoicesPref.getValue());
                editor.apply();
            }

        }


            /*
            |--------------------------------------------------------------------------
            |    TTS Language
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_audio_lang")) {
            // A new language changes which voices match, so the voice list is rebuilt.
            loadVoices();
        }


            /*
            |--------------------------------------------------------------------------
            |    Daily Verses
            |--------------------------------------------------------------------------
             */

        if (key.equals("pref_daily_verses")) {

            if (dailyVersesPref != null) {

                // Reschedules the alarm at the stored time whenever the frequency changes. Hour
                // and minute go through Integer parsing, so a stored "07:05" is passed on as
                // "7:5".
                verseTime = sharedPreferences.getString("verTime", appHelper.getDefaultTime());

                if (verseTime.equals("0:00")) {
                    verseTime = appHelper.getDefaultTime();
                }

                String[] verseTimeArray = verseTime.split(":");
                int minutes = Integer.parseInt(verseTimeArray[1]);
                int hour = Integer.parseInt(verseTimeArray[0]);

                // "0" schedules daily, "1" weekly, and "2" passes "never" to the helper; any other
                // value does nothing.
                switch (dailyVersesPref.getValue()) {

                    case "0":

                        appHelper.setAlarm(1, "" + hour + ":" + minutes, context, "day", "persiacoverin.IncorruMoment", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "day");

                        break;

                    case "1":

                        appHelper.setAlarm(1, "" + hour + ":" + minutes, context, "week", "persiacoverin.IncorruMoment", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "week");

                        break;

                    case "2":

                        analytics.logEvent(context, "Alarm", "Set", "never");
                        appHelper.setAlarm(1, "" + hour + ":" + minutes, context, "never", "persiacoverin.IncorruMoment", 1, "verTime");

                        break;
                }

            }

        }

    }


    /**
     * Each menu item logs a "Conf menu" event and opens its screen or section, returning true to
     * mark the item handled; the up button and unknown ids also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_fav:

                analytics.logEvent(context, "Conf menu", "Click", "Favorites");

                Intent favIntent = new Intent(activity, FavoritesActivity.class);
                activity.startActivity(favIntent);

                return true;

            case R.id.menu_notes:

                analytics.logEvent(context, "Conf menu", "Click", "Notes");

                Intent nciIntent = new Intent(activity, NotesActivity.class);
                activity.startActivity(nciIntent);

                return true;

            case R.id.menu_high:

                analytics.logEvent(context, "Conf menu", "Click", "High");

                Intent hihIntent = new Intent(activity, MarkedActivity.class);
                activity.startActivity(hihIntent);

                return true;

            case R.id.menu_feedback:

                analytics.logEvent(context, "Conf menu", "Click", "Feedback");

                // Builds an ACTION_SEND with the address and subject from string resources, with
                // the package name appended to the subject; the "message/rfc822" type limits the
                // chooser to apps that handle mail.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.vservileViolen)});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.hunfeigStretch) + ": " + context.getPackageName());
                sendIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.hjkigEptkr)));

                return true;

            case R.id.menu_store:

                analytics.logEvent(context, "Conf menu", "Click", "Store");

                appHelper.openSection(context, "str");

                return true;

            case R.id.menu_video:

                analytics.logEvent(context, "Conf menu", "Click", "Video");

                appHelper.openSection(context, "vid");

                return true;

            case R.id.menu_ads:

                analytics.logEvent(context, "Conf menu", "Click", "Remove ads");

                // Returns without opening the ad-removal screen when either of the two resource
                // strings is empty.
                if (context.getResources().getString(R.string.cqkaytUpon).equals("")
                        || context.getResources().getString(R.string.cnighWhori).equals("")) {
                    return true;
                }

                Intent subIntent = new Intent(activity, RemoveAdsActivity.class);
                activity.startActivity(subIntent);

                return true;

            case R.id.menu_home:

                analytics.logEvent(context, "Conf menu", "Click", "Home");

                Intent mnuIntent = new Intent(activity, MainActivity.class);
                activity.startActivity(mnuIntent);

                return true;

            // The up button acts like back, then the item is also passed to the superclass.
            case android.R.id.home:

                activity.onBackPressed();

                return super.onOptionsItemSelected(item);

            default:

                return super.onOptionsItemSelected(item);

        }

    }


    /**
     * Stops and releases the engine and drops the context reference taken in onAttach.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        context = null;

    }


    /**
     * Stops and shuts down the engine together with the view, since the list that shows its
     * languages and voices goes away.
     */
    @Override
    public void onDestroyView() {

        stopSpeech(tts);

        super.onDestroyView();
    }


    /**
     * Releases speech, stops the font dialog's work if it was opened, and dismisses either time
     * dialog still showing so that none outlives the fragment.
     */
    @Override
    public void onDestroy() {

        stopSpeech(tts);

        if (textSizeChanged) {
            Statistics.instance.stop();
        }

        if (customTimeDialog != null) {

            customTimeDialog.dismiss();
            customTimeDialog.cancel();

        }

        if (timePickerDialog != null) {

            timePickerDialog.dismiss();
            timePickerDialog.cancel();

        }

        super.onDestroy();

    }


    @Override
    public void onPause() {

        super.onPause();

        // Paired with the registration in onResume, so no change callbacks arrive while the screen is
        // paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // Speech stops when the screen pauses, so TTS does not go on playing in the background. The
        // engine itself is kept for the voice list and released when the screen is destroyed.
        if (tts != null) tts.stop();

    }


    /**
     * Adds the change listener again each time the screen comes back to the front; paired with the
     * removal in onPause.
     */
    @Override
    public void onResume() {

        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }


    /**
     * Each time the screen stops, the font dialog's work is stopped, provided the text-size dialog
     * has been opened.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (textSizeChanged) {
            Statistics.instance.stop();
        }

    }


    /**
     * Inflates the menu with group dividers; the store and video entries show only when the helper
     * enables those sections, and the settings entry is hidden on this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MenuCompat.setGroupDividerEnabled(menu, true);

        inflater.inflate(R.menu.heaps_believ, menu);

        MenuItem setItem = menu.findItem(R.id.menu_settings);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);

        if (!appHelper.isSectionEnabled(context, "str")) {
            storeItem.setVisible(false);
        }

        if (!appHelper.isSectionEnabled(context, "vid")) {
            videoItem.setVisible(false);
        }

        setItem.setVisible(false);

    }


    /**
     * Keeps the host context and activity, which are used to start screens and to check that
     * dialogs may still be shown.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        this.context = context;

        activity = getActivity();

    }


    /**
     * Called once the engine is bound. The status is not checked, so both lists are built either
     * way; languages come first because loadLanguages may store the default language that
     * loadVoices then filters by.
     */
    @Override
    public void onInit(int status) {

        loadLanguages();
        loadVoices();

    }


    /**
     * Receives the platform dialog's 24-hour values and joins them without padding, so 7:05 is
     * passed as "7:5". Only the daily ("0") and weekly ("1") settings schedule anything.
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

        if (dailyVersesPref.getValue().equals("0")) {

            appHelper.setAlarm(1, "" + hour + ":" + minute, this.context, "day", "persiacoverin.IncorruMoment", 1, "verTime");

        } else if (dailyVersesPref.getValue().equals("1")) {

            appHelper.setAlarm(1, "" + hour + ":" + minute, this.context, "week", "persiacoverin.IncorruMoment", 1, "verTime");

        } else {
            return;
        }

    }


    /**
     * Only logs the grant; codes 25 and 35 match the location and phone-state requests made in
     * onSharedPreferenceChanged, and other codes are ignored.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        switch (requestCode) {

            case 25:
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;

            case 35:
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;

        }

    }


    /**
     * A denial turns the matching switch off both in storage and on screen, so the setting no
     * longer shows as on without the permission. The notice at the end is shown for any request
     * code.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        switch (requestCode) {

            case 25:
                analytics.logEvent(context, "Permission", "Location", "Denied");
                preferences.edit().putBoolean("pref_perm_location", false).apply();
                locationPref.setChecked(false);
                break;

            case 35:
                analytics.logEvent(context, "Permission", "State", "Denied");
                preferences.edit().putBoolean("pref_perm_state", false).apply();
                statePref.setChecked(false);
                break;

        }

        Toast.makeText(context, String.valueOf(getResources().getText(R.string.nwhomKeaw)), Toast.LENGTH_LONG).show();
    }

}
