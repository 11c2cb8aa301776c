/*
 * Robolectric tests of the settings screen. open builds SettingsActivity and returns the
 * preference fragment it places in android.R.id.content; each test then changes preferences
 * through setValue, setChecked or performClick and checks what follows: scheduled alarms, started
 * or stopped services, permission requests, text-to-speech lists, night mode, font scale or
 * started activities. Values are read from two stores, the default shared preferences returned by
 * defaults() and the store returned by TestSupport's prefs(). close destroys the screen after each
 * test and restores the global default night mode, which would otherwise carry into later tests.
 */
package matthew.henry.commentary.bible;

import android.Manifest;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import matthew.henry.commentary.bible.activities.RemoveAdsActivity;
import matthew.henry.commentary.bible.common.SettingsActivity;
import matthew.henry.commentary.bible.helpers.ToolbarService;

import static matthew.henry.commentary.bible.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by open, which every test calls, so close can always tear it down.
     */
    private ActivityController<SettingsActivity> controller;

    @After
    public void close() {
        controller.pause().stop().destroy();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private PreferenceFragmentCompat open() {
        // Screens other tests left undestroyed would be recreated by a night-mode change: forget them.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        // The looper runs first so the fragment is in place before it is looked up.
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static SharedPreferences defaults() { return PreferenceManager.getDefaultSharedPreferences(app()); }

    private static ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)); }

    /** The one scheduled alarm: its hour and minute, after checking it broadcasts action "1" to IncorruMoment. */
    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        // Exactly one alarm must be pending: a second schedule has to replace the first and not
        // add to it.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        Intent sent = shadowOf(a.operation).getSavedIntent();
        assertTrue(shadowOf(a.operation).isBroadcast());
        assertEquals("1", sent.getAction());
        assertEquals("matthew.henry.commentary.bible.persiacoverin.IncorruMoment", sent.getComponent().getClassName());
        // The trigger must be in the future and at most one day ahead, whether it repeats daily or
        // weekly.
        assertTrue(a.triggerAtTime > System.currentTimeMillis() && a.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        return a;
    }

    private static String hourMinute(long at) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        // Without zero padding, so 7:05 reads "7:5".
        return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    @Test
    public void dailyVerseFrequencySchedulesDayWeekOrCancels() {
        // The stored time "7:05" is used for the alarm and rewritten unpadded as "7:5".
        defaults().edit().putString("verTime", "7:05").commit();
        ListPreference freq = open().findPreference("pref_daily_verses");
        // Value "1" schedules a weekly repeat and stores "week", "0" a daily one and stores "day",
        // and "2" cancels the alarm and stores "never".
        freq.setValue("1");
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm().interval);
        assertEquals("week", defaults().getString("verFreq", null));
        freq.setValue("0");
        assertEquals(AlarmManager.INTERVAL_DAY, alarm().interval);
        assertEquals("7:5", hourMinute(alarm().triggerAtTime));
        assertEquals("day", defaults().getString("verFreq", null));
        assertEquals("7:5", defaults().getString("verTime", null));
        freq.setValue("2");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("never", defaults().getString("verFreq", null));
    }

    @Test
    public void timePickerStartsAtDefaultAndSchedulesOnlyWhenDailyOrWeekly() {
        defaults().edit().putString("verTime", "0:00").commit();
        PreferenceFragmentCompat f = open();
        f.findPreference("btnDateFilter").performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Although "0:00" is stored, the picker opens at 8:00.
        assertEquals("8:0", shadowOf(d).getHourOfDay() + ":" + shadowOf(d).getMinute());
        d.updateTime(14, 30);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming 14:30 schedules the alarm at that time and stores it unpadded.
        assertEquals("14:30", hourMinute(alarm().triggerAtTime));
        assertEquals("14:30", defaults().getString("verTime", null));
        ((ListPreference) f.findPreference("pref_daily_verses")).setValue("2");
        f.findPreference("btnDateFilter").performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the frequency at never, confirming a time schedules nothing.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void toolbarSwitchStartsAndStopsTheService() {
        TwoStatePreference toolbar = open().findPreference("pref_toolbar");
        ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
        // Turning the switch on starts ToolbarService and stores toolbar_mode 1; turning it off
        // stops the service and stores 2.
        toolbar.setChecked(true);
        assertEquals(ToolbarService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        assertEquals(1, prefs().getInt("toolbar_mode", 0));
        toolbar.setChecked(false);
        assertEquals(ToolbarService.class.getName(), sa.getNextStoppedService().getComponent().getClassName());
        assertEquals(2, prefs().getInt("toolbar_mode", 0));
    }

    @Test
    public void permissionSwitchesFollowTheRealGrant() {
        PreferenceFragmentCompat f = open();
        ShadowActivity sa = shadowOf(controller.get());
        TwoStatePreference location = f.findPreference("pref_perm_location"), overlay = f.findPreference("pref_perm_overlay");
        location.setChecked(true);
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        // Only coarse location is requested.
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(req.requestedPermissions));
        // A denial unchecks the switch, stores false and shows the nwhomKeaw text.
        controller.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(location.isChecked());
        assertFalse(defaults().getBoolean("pref_perm_location", true));
        assertEquals(app().getString(R.string.nwhomKeaw), ShadowToast.getTextOfLatestToast());
        overlay.setChecked(true);
        // The overlay switch opens the system overlay settings for a result; a cancelled result
        // leaves it unchecked.
        Intent screen = sa.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        sa.receiveResult(screen, android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(overlay.isChecked());
        ((TwoStatePreference) f.findPreference("pref_caller")).setChecked(false);
        // Turning pref_caller off hides the overlay switch.
        assertFalse(overlay.isVisible());
    }

    @Test
    public void speechLanguageAndVoiceListsFollowTheEngine() {
        // The engine offers German and two voices; the language list names languages without their
        // country, and "en" is the default choice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg#male_1-local", Locale.US, 400, 200, false, null));
        ShadowTextToSpeech.addVoice(new Voice("de-DE", Locale.GERMANY, 400, 200, false, null));
        PreferenceFragmentCompat f = open();
        // The lists are filled only after the engine reports a successful start.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference lang = f.findPreference("pref_audio_lang"), voices = f.findPreference("pref_audio_voices");
        List<CharSequence> langs = Arrays.asList(lang.getEntries());
        assertTrue(langs.contains("German"));
        assertFalse(langs.contains("German (Germany)"));
        assertEquals("en", lang.getValue());
        // Only the en_US voice is listed while English is chosen, shown as "en_US (Male 1 local)".
        assertEquals(Collections.singletonList("en_US (Male 1 local)"), Arrays.asList(voices.getEntries()));
        // A pause only stops speech: the engine still lists voices after the resume.
        controller.pause().resume();
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        lang.setValue("de_DE");
        // Picking German swaps the voice list to the German voice.
        assertEquals(Collections.singletonList("de (Germany)"), Arrays.asList(voices.getEntries()));
        voices.setValue(voices.getEntryValues()[0].toString());
        // The stored value begins with the voice's name, locale, quality, latency and network
        // flag, separated by semicolons.
        assertTrue(defaults().getString("pref_audio_voices", "").startsWith("de-DE;de_DE;400;200;false"));
    }

    @Test
    public void nightSwitchShowsTheModeTheMenusLeftAndTogglesIt() {
        defaults().edit().putBoolean("pref_night_mode", true).commit();
        prefs().edit().putInt("modType", 1).commit();
        TwoStatePreference night = open().findPreference("pref_night_mode");
        // The switch follows modType and not the stored boolean: modType 1 leaves it unchecked
        // although pref_night_mode is true.
        assertFalse(night.isChecked());
        night.setChecked(true);
        idle();
        // Checking it stores modType 2, sets the global night mode and applies night mode to the
        // screen's configuration.
        assertEquals(2, prefs().getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(android.content.res.Configuration.UI_MODE_NIGHT_YES,
                controller.get().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void textSizeChosenInSettingsIsStoredAndApplied() {
        open().findPreference("pref_text_size").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Size 3 is stored and gives a font scale of 1.3.
        shadowOf(d.getListView()).performItemClick(3);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, prefs().getInt("fontSize", 0));
        assertEquals(1.3f, controller.get().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void subscribeOpensRemoveAds() {
        // The subscribe entry starts RemoveAdsActivity.
        open().findPreference("pref_subscribe").performClick();
        assertEquals(RemoveAdsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
