/*
 * Runs the app's settings screen: it inflates the preference XML, finds preferences by key and
 * wires click and change handling for interface language, Bible modules, commentaries, speech
 * language and voice, the daily-verse alarm, reminders, night mode and the second Bible. Option
 * lists are built off the main thread: three BackgroundWorker subclasses hold the fragment weakly
 * and reach its private builders through static accessors, while voices and commentaries use plain
 * threads that post results with runOnUiThread. onAttach and onCreate settle context and appPrefs,
 * onCreatePreferences starts the loaders and the speech engine, and each engine's onInit loads the
 * speech lists. onSharedPreferenceChanged reacts per key and queues alarm work on a single-thread
 * executor that onDestroy shuts down; suppressChange marks selections set by code so the handlers
 * skip them.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.database.RealmManager;
import kjv.bible.with.concordance.rhtqitkd.NotesActivity;
import kjv.bible.with.concordance.activities.HighlightedVersesActivity;
import kjv.bible.with.concordance.activities.SearchActivity;
import kjv.bible.with.concordance.rhtqitkd.SubscriptionActivity;
import kjv.bible.with.concordance.activities.FavoritesActivity;
import kjv.bible.with.concordance.preference.ModuleChooserPreference;
import kjv.bible.with.concordance.preference.ColorPickerPreference;

import app.resids.ArrayIds;
import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.StringIds;
import resids.StyleIds;
import app.resids.ViewIds;
import resids.XmlIds;

import ads.AlarmScheduler;
import ads.RateDialogHelper;

import ads2.AnalyticsTracker;
import ads2.AppUtils;
import ads2.BackgroundWorker;
import ads2.FileHashing;
import ads2.SnackbarHelper;

import app.dialog.DownloadDialogs;
import app.dialog.FontSizeDialog;

import com.permissionx.guolindev.PermissionX;

import com.jakewharton.processphoenix.ProcessPhoenix;

/**
 * The fragment listens in two roles: defaultPrefs calls onSharedPreferenceChanged between onResume
 * and onPause, and every TextToSpeech it creates calls onInit, which is what starts the audio
 * language and voice loaders.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener {
    /**
     * Set true in onCreatePreferences only when one of features.componentIntents resolves to an
     * activity; it decides whether the autostart preference and its category stay visible.
     */
    private boolean hasSettingsIntent = false;
    /**
     * Set from onAttach, with fallbacks in onCreate, onInit and the language handler; onDetach
     * sets it to null, so later callers rely on those fallbacks or get null from getHostContext.
     */
    private Context context;
    /**
     * Alarm time text as read from "verTime", in "H:M" form such as "7:05"; a stored "0:00" is
     * replaced by alarmScheduler.formatCurrentTime().
     */
    private String alarmTime;
    /**
     * Path kept by requestStoragePermission and handed to DownloadDialogs when a request with code
     * 1 is granted; it stays set until the next call overwrites it.
     */
    private String pendingExportPath;
    private Activity activity;
    private ListPreference dailyVersesPref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    private ListPreference languagePref;
    private ListPreference commentariesPref;
    private ModuleChooserPreference biblesPref;
    /**
     * Spinner-based time dialog, built only on API 23; other levels use timePickerDialog.
     * onDestroy dismisses whichever one is showing.
     */
    private Dialog timeDialog;
    private MaterialTimePicker timePickerDialog;
    /**
     * Speech engine created in onCreatePreferences and in onResume when null; onPause shuts it
     * down and sets it to null, while onDestroyView, onDetach and onDestroy only shut it down.
     * Voice loading needs it to be non-null.
     */
    private TextToSpeech tts;
    /**
     * Both stores are loaded lazily: appPrefs comes from storage.getPreferences and many methods
     * reload it when null; defaultPrefs is the default shared preferences, on which this fragment
     * registers as change listener.
     */
    private SharedPreferences appPrefs;
    private SharedPreferences defaultPrefs;
    private Preference dateFilterPref;
    /**
     * Theme colour read in onStart and used by the child-attach listener to tint switches and seek
     * bars.
     */
    private int accentColor;
    private RecyclerView.OnChildAttachStateChangeListener scrollListener;
    /**
     * True only while code calls setValue on the language or commentary preference; the persisted
     * change still reaches onSharedPreferenceChanged, which returns early for those keys while the
     * flag is set.
     */
    private boolean suppressChange;
    private VoiceOptionsTask voiceTask;
    private BibleOptionsTask bibleTask;
    private LanguageOptionsTask languageTask;
    private SwitchPreferenceCompat rememberPref;
    private final AppUtils storage = AppUtils.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final ads.AppUtils features = ads.AppUtils.INSTANCE;
    private final AlarmScheduler alarmScheduler = AlarmScheduler.INSTANCE;
    /**
     * One worker thread runs queued jobs in submission order: alarm scheduling, alarm restoring
     * and colour loading. Every submission first checks isShutdown, so jobs from callbacks that
     * arrive after onDestroy are dropped.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Weak, so this static field does not keep a destroyed fragment alive; written in
     * onCreatePreferences and read by getInstance.
     */
    private static WeakReference instance;
    /**
     * Loads Bible module options: doInBackground calls buildBibleOptions through the static
     * loadBibleOptions and keeps the two arrays in fields, and onPostExecute copies them into the
     * bibles preference. The fragment is held weakly, so once it is collected both steps do
     * nothing.
     */
    private static class BibleOptionsTask extends BackgroundWorker {
        private final WeakReference outerRef;
        private final Context context;

        /**
         * Stay null when the builder returns null; the apply step treats that the same as an empty
         * list.
         */
        private CharSequence[] labels;
        private CharSequence[] values;

        BibleOptionsTask(SettingsFragment settings, Context ctx) {
            outerRef = new WeakReference<>(settings);
            context = ctx;
        }

        @Override
        protected void onPostExecute(Object obj) {
            applyBibleResult((Void) obj);
        }

        @Override
        protected Object doInBackground(Object obj) {
            return loadBibleOptions((Void) obj);
        }

        protected void applyBibleResult(Void ignored) {
            SettingsFragment settings = (SettingsFragment) outerRef.get();

            // The result is applied only while the fragment still exists, isAdded() holds and getContext() is
            // not null. An empty result leaves the loading placeholder.
            if (settings != null && settings.isAdded() && getBiblesPref(settings) != null && settings.getContext() != null) {
                if (labels != null && labels.length > 0) {
                    try {
                        getBiblesPref(settings).setEntries(labels);
                        getBiblesPref(settings).setEntryValues(values);
                        getBiblesPref(settings).setEnabled(true);
                    }
                    catch (IllegalStateException e) {
                        // An IllegalStateException from the preference is recorded and not
                        // rethrown, so the screen keeps its loading entry.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            // cancel() is called on every path, whether or not the result was applied.
            cancel();
        }

        /**
         * The Void argument and return value carry nothing; the result travels through the labels
         * and values fields.
         */
        protected Void loadBibleOptions(Void ignored) {
            SettingsFragment settings = (SettingsFragment) outerRef.get();

            if (settings != null) {
                Object[] opts = SettingsFragment.loadBibleOptions(settings, context);
                if (opts != null) {
                    labels = (CharSequence[]) opts[0];
                    values = (CharSequence[]) opts[1];
                }
            }

            return null;
        }
    }

    /**
     * Same shape as BibleOptionsTask, for interface languages: the arrays come from
     * buildLanguageOptions, and after applying them the entry matching the stored language is
     * selected.
     */
    private static class LanguageOptionsTask extends BackgroundWorker {
        private final WeakReference outerRef;
        private final Context context;

        private CharSequence[] labels;
        private CharSequence[] values;

        LanguageOptionsTask(SettingsFragment settings, Context ctx) {
            outerRef = new WeakReference<>(settings);
            context = ctx;
        }

        @Override
        protected void onPostExecute(Object obj) {
            applyLanguageResult((Void) obj);
        }

        @Override
        protected Object doInBackground(Object obj) {
            return loadLanguageOptions((Void) obj);
        }

        protected void applyLanguageResult(Void ignored) {
            SettingsFragment settings = (SettingsFragment) outerRef.get();

            if (settings != null && settings.isAdded() && getLanguagePref(settings) != null && settings.getContext() != null && getHostContext(settings) != null) {
                if (labels != null && labels.length > 0) {
                    try {
                        getLanguagePref(settings).setEntries(labels);
                        getLanguagePref(settings).setEntryValues(values);
                        getLanguagePref(settings).setEnabled(true);
                        // The stored interface language is read from the key "wcxfidNphtw",
                        // defaulting to the device language code such as "en".
                        String defLanguage = PreferenceManager.getDefaultSharedPreferences(getHostContext(settings)).getString("wcxfidNphtw", Locale.getDefault().getLanguage());
                        for (CharSequence labelValue : values) {
                            // Each "(x)" is replaced by its inner text, so a value "(pt)" compares
                            // as "pt"; values built by buildLanguageOptions, such as "pt" or
                            // "zh_CN", contain no brackets and compare unchanged.
                            String langCode = labelValue.toString().replaceAll("\\(([^)]+)\\)", "$1");

                            if (langCode.equals(defLanguage)) {
                                // The flag wraps setValue because setValue persists the value;
                                // without it the pref_language branch of onSharedPreferenceChanged
                                // would store the language again and restart the process.
                                setSuppressChange(settings, true);
                                getLanguagePref(settings).setValue(labelValue.toString());
                                setSuppressChange(settings, false);
                                break;
                            }
                        }
                    } catch (IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            cancel();
        }

        protected Void loadLanguageOptions(Void ignored) {
            SettingsFragment settings = (SettingsFragment) outerRef.get();

            if (settings != null) {
                Object[] opts = SettingsFragment.loadLanguageOptions(settings, context);
                if (opts != null) {
                    labels = (CharSequence[]) opts[0];
                    values = (CharSequence[]) opts[1];
                }
            }

            return null;
        }
    }

    /**
     * Fills the audio language preference with locales the speech engine supports, through
     * buildTtsLocaleOptions, then selects the stored audio language. Started by setupAfterInit
     * once an engine has called onInit.
     */
    private static class VoiceOptionsTask extends BackgroundWorker {
        private final WeakReference outerRef;

        private CharSequence[] labels;
        private CharSequence[] values;

        VoiceOptionsTask(SettingsFragment settings) {
            outerRef = new WeakReference<>(settings);
        }

        @Override
        protected void onPostExecute(Object obj) {
            applyVoiceResult((Void) obj);
        }

        @Override
        protected Object doInBackground(Object obj) {
            return loadVoiceOptions((Void) obj);
        }

        protected void applyVoiceResult(Void ignored) {
            SettingsFragment settings = (SettingsFragment) outerRef.get();

            if (settings != null && settings.isAdded() && settings.getContext() != null && getHostContext(settings) != null && getAudioLangPref(settings) != null) {
                if (labels != null && labels.length > 0) {
                    try {
                        getAudioLangPref(settings).setEntries(labels);
                        getAudioLangPref(settings).setEntryValues(values);
                        getAudioLangPref(settings).setEnabled(true);
                        // The stored audio language comes from "pref_audio_lang", defaulting to
                        // the resource string defaultAudioLanguage.
                        String audioLanguage = PreferenceManager.getDefaultSharedPreferences(getHostContext(settings)).getString("pref_audio_lang", getHostContext(settings).getString(StringIds.defaultAudioLanguage));
                        boolean found = false;
                        for (CharSequence labelValue : values) {
                            if (labelValue.toString().equals(audioLanguage)) {
                                getAudioLangPref(settings).setValue(labelValue.toString());
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // No exact match: fall back to the first entry of the same language
                            if (audioLanguage.contains("_")) {
                                // For example a stored "en_US" with no exact entry becomes "en",
                                // and the first value starting with "en" in label order, such as
                                // "en_GB", is selected. If nothing starts with it the preference
                                // keeps its current value.
                                audioLanguage = audioLanguage.split("_")[0];
                            }
                            for (CharSequence labelValue : values) {
                                if (labelValue.toString().startsWith(audioLanguage)) {
                                    getAudioLangPref(settings).setValue(labelValue.toString());
                                    break;
                                }
                            }
                        }
                    } catch (IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            cancel();
        }

        protected Void loadVoiceOptions(Void ignored) {
            SettingsFragment settings = (SettingsFragment) outerRef.get();

            if (settings != null) {
                Object[] opts = loadTtsLocaleOptions(settings);
                if (opts != null) {
                    labels = (CharSequence[]) opts[0];
                    values = (CharSequence[]) opts[1];
                }
            }

            return null;
        }
    }

    /**
     * Pairs a stored value with the label shown to the user; lists of these are sorted with
     * BY_LABEL and then split into parallel label and value arrays through labelOf and valueOf.
     */
    static class LocaleItem implements Comparable {
        private final String value;
        private final String label;

        static String labelOf(LocaleItem labelResource) {
            return labelResource.label;
        }

        static String valueOf(LocaleItem value) {
            return value.value;
        }

        LocaleItem(String v, String l) {
            this.value = v;
            this.label = l;
        }

        public int compareItem(LocaleItem item) {
            return 0;
        }

        @Override
        public int compareTo(Object other) {
            return compareItem((LocaleItem) other);
        }

        /**
         * Orders items by label ignoring case: both sides are uppercased and compared
         * case-insensitively, so "english" and "English" tie and "English (en)" sorts before
         * "French (fr)".
         */
        public static Comparator BY_LABEL = new Comparator() {
            public int compareLabels(LocaleItem locale1, LocaleItem locale2) {
                return locale1.getLabel().toUpperCase().compareToIgnoreCase(locale2.getLabel().toUpperCase());
            }

            @Override
            public int compare(Object left, Object right) {
                return compareLabels((LocaleItem) left, (LocaleItem) right);
            }
        };

        public String getLabel() {
            return label;
        }
    }

    /**
     * Cuts from the last dot when that dot is not the first character: "a.b.zip" gives "a.b",
     * while ".zip" and "readme" come back unchanged.
     */
    private String stripExtension(String str) {
        int pos = str.lastIndexOf(".");

        if (pos > 0) {
            str = str.substring(0, pos);
        }

        return str;
    }

    /**
     * Checks every .zip in the files folder before the Bible list is built. A zip whose saved MD5
     * (storage slot 3) is non-empty but does not match is deleted; otherwise a missing
     * "<package>.<id>.txt" info file is written. Does nothing when context is null or the folder
     * cannot be listed.
     */
    private void cleanupArchives() {
        if (context != null) {
            String folder = BibleApplication.getFilesDirPath();
            File fDir = new File(folder);

            if (fDir.isDirectory()) {
                File[] files = fDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.getName().toLowerCase().endsWith((".zip"))) {
                            // The module id is the last dot-separated part of the name without
                            // ".zip": "pkg.name.KJV.zip" gives "pkg.name.KJV" and then "KJV".
                            String[] name_parts = stripExtension(file.getName()).split("\\.");
                            String shortName = name_parts[name_parts.length - 1];
                            String savedMd5 = storage.getSavedValue(context, shortName, 3);
                            // The checksum is checked against the file at the files-folder path
                            // plus package name, ".", id and ".zip", rebuilt from the id rather
                            // than taken from the scanned file.
                            File zipFile = new File(BibleApplication.getFilesDirPath() + context.getPackageName() + "." + shortName + ".zip");

                            if (!savedMd5.isEmpty() && !FileHashing.verifyMd5(savedMd5, zipFile)) {
                                file.delete();
                            }
                            else if (!storage.fileExists(folder, context.getPackageName() + "." + shortName, "txt")) {
                                // The info file holds "<slot1>|<slot2>"; buildBibleOptions reads
                                // it back later and needs at least two "|" parts to list the
                                // module.
                                storage.writeTextFile(folder + context.getPackageName() + "." + shortName + ".txt", storage.getSavedValue(context, shortName, 1) + "|" + storage.getSavedValue(context, shortName, 2));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the interface language list from the languageCodes array. Codes like "fr", "pt-BR"
     * and "zh-rTW" become labels in the current UI language and values from the matching Locale,
     * sorted by label; entries whose name before the bracket repeats are dropped. Returns {labels,
     * values}, or null when there is no context or no entry.
     */
    private Object[] buildLanguageOptions(Context context) {
        Context targetContext = context == null ? BibleApplication.getAppContext() : context;

        List localeItems;
        Locale currentLocale;
        Locale testLocale;

        String localeText;
        String langFull;
        String langFullName;
        String langCode;
        String[] components;

        CharSequence[] labels;
        CharSequence[] values;

        if (targetContext != null) {
            localeItems = new ArrayList<>();
            String[] languages = targetContext.getResources().getStringArray(ArrayIds.languageCodes);
            // Only the language of the current configuration is kept, so display names follow the
            // UI language and not its region.
            currentLocale = new Locale(targetContext.getResources().getConfiguration().locale.getLanguage());

            for (String language : languages) {
                try {
                    if (language.contains("-")) {
                        components = language.split("-");

                        if (components.length > 1) {
                            langCode = components[0];
                            langFull = components[1];
                            if (langFull.startsWith("r")) {
                                // Any 'r' region whose two letters after the 'r' are not TW, such
                                // as "rCN", takes the simplified-Chinese label.
                                if (langFull.substring(1, 3).toLowerCase().contains("tw")) {
                                    langFull = targetContext.getString(StringIds.chineseTraditional).toLowerCase();
                                }
                                else {
                                    langFull = targetContext.getString(StringIds.chineseSimplified).toLowerCase();
                                }
                            }

                            testLocale = components[1].startsWith("r") ? new Locale(langCode, components[1].substring(1)) : new Locale(langCode);
                            langFullName = testLocale.getDisplayLanguage(currentLocale);
                            // When the JDK has no display name the raw locale text is used, such
                            // as "zh_TW"; otherwise the first letter is capitalised. For "pt-BR"
                            // in an English UI the label becomes "Portuguese BR (BR)", and for
                            // "zh-rTW" it ends in " (rTW)", since substring(3) keeps everything
                            // after "xx-".
                            langFullName = langFullName.isEmpty() ? testLocale.toString() : langFullName.substring(0, 1).toUpperCase() + langFullName.substring(1);
                            localeText = langFullName + " " + langFull + " (" + language.substring(3) + ")";
                            // The value is the code before the '-', with the region of an 'r' form:
                            // "zh-rCN" carries "zh_CN" and "zh-rTW" "zh_TW"; "pt-BR" carries "pt".
                            localeItems.add(new LocaleItem(String.valueOf(testLocale), localeText));
                        }
                    } else {
                        testLocale = new Locale(language);
                        // A plain code such as "fr" gives "French (fr)" in an English UI, with the
                        // value "fr".
                        langCode = testLocale.getDisplayLanguage(currentLocale).substring(0, 1).toUpperCase() + testLocale.getDisplayLanguage(currentLocale).substring(1);
                        localeText = langCode + " (" + language + ")";
                        localeItems.add(new LocaleItem(String.valueOf(testLocale), localeText));
                    }
                }
                catch (MissingResourceException e) {
                    // A MissingResourceException from a display-name lookup drops only that code;
                    // the loop carries on with the next one.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // Sorting puts equal names next to each other, which the pass below relies on, since
            // it compares each entry only with the one before it.
            Collections.sort(localeItems, LocaleItem.BY_LABEL);

            // Drop entries whose name (without the code in brackets) repeats the previous one
            String previousName = "";

            for (int i = 0; i < localeItems.size(); i++) {
                langCode = LocaleItem.labelOf((LocaleItem) localeItems.get(i));
                int bracketPos = langCode.indexOf("(");

                if (bracketPos > 0) {
                    langCode = LocaleItem.labelOf((LocaleItem) localeItems.get(i)).substring(0, bracketPos - 1);
                }

                if (langCode.equals(previousName)) {
                    // After a removal the index steps back so the entry that moved into this slot
                    // is checked too. Of "Norwegian (nb)" and "Norwegian (no)", only "Norwegian
                    // (nb)" stays, because it sorts first.
                    localeItems.remove(i);
                    i--;
                }

                previousName = langCode;
            }

            // The surviving items are split into parallel arrays, so labels[i] is always shown for
            // values[i].
            labels = new CharSequence[localeItems.size()];
            values = new CharSequence[localeItems.size()];

            for (int i = 0; i < labels.length; i++) {
                labels[i] = LocaleItem.labelOf((LocaleItem) localeItems.get(i));
                values[i] = LocaleItem.valueOf((LocaleItem) localeItems.get(i));
            }

            // An empty list returns null, which LanguageOptionsTask treats as nothing to apply.
            if (labels.length > 0)
                return new Object[]{labels, values};
            else {
                return null;
            }
        }

        return null;
    }

    /**
     * The static accessors below let the static worker classes and anonymous listeners reach
     * private state. Each reads the field at call time, so after onDetach getHostContext returns
     * null and the workers' checks skip their update.
     */
    static AnalyticsTracker getAnalytics(SettingsFragment settings) {
        return settings.analytics;
    }

    static SharedPreferences getAppPrefs(SettingsFragment settings) {
        return settings.appPrefs;
    }

    static Activity getHostActivity(SettingsFragment settings) {
        return settings.activity;
    }

    static ListPreference getAudioLangPref(SettingsFragment settings) {
        return settings.audioLangPref;
    }

    static SharedPreferences getDefaultPrefs(SettingsFragment settings) {
        return settings.defaultPrefs;
    }

    /**
     * Returns null when no fragment has been created yet or the last one has been collected.
     */
    public static SettingsFragment getInstance() {
        return instance != null ? (SettingsFragment) instance.get() : null;
    }

    static ListPreference getLanguagePref(SettingsFragment settings) {
        return settings.languagePref;
    }

    static Context getHostContext(SettingsFragment settings) {
        return settings.context;
    }

    /**
     * Display mode read from "modType" in onCreatePreferences, default 1; the value 2 checks the
     * night-mode switch, and the same value is passed to setModeAndRestart when that switch
     * changes.
     */
    private int modType = 1;

    static int getAccentColor(SettingsFragment settings) {
        return settings.accentColor;
    }

    static ModuleChooserPreference getBiblesPref(SettingsFragment settings) {
        return settings.biblesPref;
    }

    static Dialog getTimeDialog(SettingsFragment settings) {
        return settings.timeDialog;
    }

    static ListPreference getDailyVersesPref(SettingsFragment settings) {
        return settings.dailyVersesPref;
    }

    static AppUtils getStorage(SettingsFragment settings) {
        return settings.storage;
    }

    static ListPreference getCommentariesPref(SettingsFragment settings) {
        return settings.commentariesPref;
    }

    /**
     * Used by the language worker and the click listeners to wrap their own setValue calls; see
     * suppressChange.
     */
    static void setSuppressChange(SettingsFragment settings, boolean value) {
        settings.suppressChange = value;
    }

    static void saveAlarmTimeFrom(SettingsFragment settings, Context context, ListPreference Pref, String h, String m) {
        settings.saveAlarmTime(context, Pref, h, m);
    }

    static void showTimePickerFrom(SettingsFragment settings, Context context) {
        settings.showTimePicker(context);
    }

    static View findChildOfType(SettingsFragment settings, View root, Class type) {
        return settings.findViewOfType(root, type);
    }

    /**
     * These three bridge the static workers to the instance builders and are called from each
     * worker's doInBackground.
     */
    static Object[] loadBibleOptions(SettingsFragment settings, Context context) {
        return settings.buildBibleOptions(context);
    }

    static Object[] loadLanguageOptions(SettingsFragment settings, Context ctx) {
        return settings.buildLanguageOptions(ctx);
    }

    static Object[] loadTtsLocaleOptions(SettingsFragment settings) {
        return settings.buildTtsLocaleOptions();
    }

    /**
     * The voice list needs a live engine, so it is built on a new thread only when tts exists.
     * Without an engine, the voice preference gets setVisible(false).
     */
    private void startVoiceLoading(Context context) {
        // A null context skips both branches, so the voice preference is neither loaded nor
        // hidden.
        if (context != null) {
            if (tts != null) {
                new Thread(() -> {
                    SettingsFragment.this.loadVoiceOptions(context);
                }).start();
                return;
            }

            if (audioVoicesPref != null) {
                audioVoicesPref.setVisible(false);
            }
        }
    }

    /**
     * Maps the daily-verse list value to an interval word, stores the alarm settings and queues
     * the scheduling. Values map as "0" day, "1" week, "2" never, "-1" half, "0.5" 2days and "1.5"
     * 2weeks; any other value leaves the word empty and tracks no event. Nothing happens when no
     * context is available or the preference has no value.
     */
    private void saveAlarmTime(Context context, ListPreference Pref, String h, String m) {

        String repeatInterval = "";
        Context targetContext = context == null ? BibleApplication.getAppContext() : context;

        if (targetContext != null && Pref != null && Pref.getValue() != null) {
            switch (Pref.getValue()) {
                case "0" -> {
                    repeatInterval = "day";
                    analytics.trackEvent("Alarm", "Set", repeatInterval);
                }

                case "1" -> {
                    repeatInterval = "week";
                    analytics.trackEvent("Alarm", "Set", repeatInterval);
                }

                case "2" -> {
                    repeatInterval = "never";
                    analytics.trackEvent("Alarm", "Set", repeatInterval);
                }

                case "-1" -> {
                    repeatInterval = "half";
                    analytics.trackEvent("Alarm", "Set", repeatInterval);
                }

                case "0.5" -> {
                    repeatInterval = "2days";
                    analytics.trackEvent("Alarm", "Set", repeatInterval);
                }

                case "1.5" -> {
                    repeatInterval = "2weeks";
                    analytics.trackEvent("Alarm", "Set", repeatInterval);
                }
            }

            // Reloaded when null, as in the other entry points, since this can be reached from the
            // time dialogs and the change listener.
            if (appPrefs == null) {
                appPrefs = storage.getPreferences(targetContext);
            }

            // A final copy is needed for capture by the lambda below.
            String finalRepeatInterval = repeatInterval;
            if (appPrefs != null) {
                appPrefs.edit().putInt("isAlarm", 1).putString("verFreq", finalRepeatInterval).apply();
                // "isAlarm" and "verFreq" go to appPrefs while "verTime" goes to the default
                // preferences, where showTimePicker and the pref_daily_verses handler read it.
                // Hour and minute are joined as given: "7" and "05" give "7:05", "7" and "5" give
                // "7:5".
                defaultPrefs.edit().putString("verTime", h + ":" + m).apply();
            }

            // Scheduling runs on the single background thread. Once onDestroy has shut the executor down,
            // the request is skipped instead of throwing RejectedExecutionException.
            if (!backgroundExecutor.isShutdown()) {
                backgroundExecutor.execute(() -> saveDailyVerseAlarm(h, m, targetContext, finalRepeatInterval));
            }
        }

    }

    /**
     * Opens a time picker seeded with the stored alarm time. A stored "0:00" counts as unset and
     * is replaced by the current time; parts that do not parse become 0. Nothing is shown with a
     * null context, or when the host activity is missing or finishing.
     */
    private void showTimePicker(Context context) {

        if (context != null) {
            alarmTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", alarmScheduler.formatCurrentTime());

            if (alarmTime.equals("0:00")) {
                alarmTime = alarmScheduler.formatCurrentTime();
            }

            // For "7:05" this gives hour 7 and minute 5; a value without a colon sets only the
            // hour.
            String[] mTimeArray = alarmTime.split(":");
            int mHour = 0;
            int mMin = 0;

            if (mTimeArray.length > 1) {
                mMin = storage.parseIntOrDefault(mTimeArray[1], 0);
            }
            if (mTimeArray.length > 0) {
                mHour = storage.parseIntOrDefault(mTimeArray[0], 0);
            }

            // Android 6.0 gets a spinner dialog instead of the material time picker
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                String sMin;
                String sHour;

                String apm;
                // Converts from 24-hour to 12-hour time: 15 becomes 03 PM. Only hours above 12 are
                // shifted, so 12 shows as 12 PM and 0 shows as 00 AM.
                if (mHour >= 12) {
                    if (mHour > 12) {
                        mHour = mHour - 12;
                    }
                    apm = "PM";
                } else {
                    apm = "AM";
                }

                // Both parts are zero-padded so getPosition finds them in the "00".."12" and
                // "00".."59" lists: hour 3 becomes "03" and minute 5 becomes "05".
                if (mHour < 10) {
                    sHour = "0" + mHour;
                } else {
                    sHour = String.valueOf(mHour);
                }

                if (mMin < 10) {
                    sMin = "0" + mMin;
                } else {
                    sMin = String.valueOf(mMin);
                }

                ArrayList<String> hours = new ArrayList<>();
                // Thirteen hour entries, "00" to "12", so both midnight as "00 AM" and noon as "12
                // PM" can be shown.
                for (int i = 0; i <= 12; i++) {
                    String timeText = Integer.toString(i);
                    if (i < 10) {
                        timeText = "0" + timeText;
                    }
                    hours.add(timeText);
                }
                ArrayAdapter<String> harrayAdapter = new ArrayAdapter<>(context, LayoutIds.spinnerItem, hours);

                ArrayList<String> minutes = new ArrayList<>();
                for (int i = 0; i <= 59; i++) {
                    String timeText = Integer.toString(i);
                    if (i < 10) {
                        timeText = "0" + timeText;
                    }
                    minutes.add(timeText);
                }
                ArrayAdapter<String> marrayAdapter = new ArrayAdapter<>(context, LayoutIds.spinnerItem, minutes);

                ArrayList<String> amPm = new ArrayList<>();
                amPm.add("AM");
                amPm.add("PM");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, LayoutIds.spinnerItem, amPm);

                // Cancelable, so the back key closes it without saving anything.
                timeDialog = new Dialog(context, StyleIds.timeDialogTheme);
                timeDialog.setCancelable(true);

                // The layout's root view must be a ConstraintLayout for this cast to succeed.
                View dialogView = (ConstraintLayout) LayoutInflater.from(context).inflate(LayoutIds.timeDialog, null);

                TextView title = dialogView.findViewById(ViewIds.timeDialogTitle);
                if (title != null) {
                    title.setTextColor(storage.getThemeColor(context, "kbymqdZbx"));
                }

                TextView subTitle = dialogView.findViewById(ViewIds.timeDialogSubtitle);
                if (subTitle != null) {
                    subTitle.setTextColor(storage.getThemeColor(context, "kbymqdZbx"));
                }

                Spinner hourSpinner = dialogView.findViewById(ViewIds.hourSpinner);
                hourSpinner.setAdapter(harrayAdapter);

                Spinner minuteSpinner = dialogView.findViewById(ViewIds.minuteSpinner);
                minuteSpinner.setAdapter(marrayAdapter);

                Spinner amPmSpinner = dialogView.findViewById(ViewIds.amPmSpinner);
                amPmSpinner.setAdapter(arrayAdapter);

                // The three spinners start at the stored time, for example "03", "05" and "PM" for
                // 15:05.
                hourSpinner.setSelection(harrayAdapter.getPosition(sHour));
                minuteSpinner.setSelection(marrayAdapter.getPosition(sMin));
                amPmSpinner.setSelection(arrayAdapter.getPosition(apm));

                Button cancelBtn = dialogView.findViewById(ViewIds.cancelButton);
                cancelBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Cancel only dismisses; no time is saved.
                        if (getTimeDialog(SettingsFragment.this) != null && getTimeDialog(SettingsFragment.this).isShowing())
                            getTimeDialog(SettingsFragment.this).dismiss();

                    }
                });

                Button okBtn = dialogView.findViewById(ViewIds.okButton);
                if (okBtn != null) {
                    okBtn.setTextColor(storage.getThemeColor(context, "kbymqdZbx"));
                    okBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            String curHour = hourSpinner.getSelectedItem().toString();
                            // Converts back by adding 12 for PM: "03" PM gives 15, "12" PM stays
                            // 12 and "12" AM gives 0. An hour that cannot be parsed counts as 1.
                            // The minute text is passed as listed, zero-padded, for example "05".
                            int adjustedHour = storage.parseIntOrDefault(curHour, 1);
                            if (amPmSpinner.getSelectedItem().toString().equals("PM")) {
                                if (adjustedHour < 12) {
                                    adjustedHour = adjustedHour + 12;
                                }
                            } else if (adjustedHour == 12) {
                                adjustedHour = 0;
                            }
                            curHour = String.valueOf(adjustedHour);
                            // The frequency comes from the daily-verse preference's current value
                            // inside saveAlarmTime.
                            saveAlarmTimeFrom(SettingsFragment.this, context, getDailyVersesPref(SettingsFragment.this), curHour, minuteSpinner.getSelectedItem().toString());

                            if (getTimeDialog(SettingsFragment.this) != null && getTimeDialog(SettingsFragment.this).isShowing()) {
                                getTimeDialog(SettingsFragment.this).dismiss();
                            }

                        }
                    });
                }

                timeDialog.setContentView(dialogView);
                if (timeDialog.getWindow() != null) {
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and height of the
                    // content.
                    timeDialog.getWindow().setLayout(-1, -2);
                }
                // The dialog is built but not shown when no activity is attached or it is
                // finishing.
                if (activity != null && !activity.isFinishing()) {
                    timeDialog.show();
                }
            } else {
                // The material picker is seeded with the parsed hour and minute; its positive
                // button leads to onTimeSelected and then onTimeSet, so both picker paths end in
                // saveAlarmTime.
                timePickerDialog = new MaterialTimePicker.Builder().setTheme(StyleIds.timePickerTheme).setTimeFormat(1).setHour(mHour).setMinute(mMin).setInputMode(0).setTitleText(context.getString(StringIds.timePickerTitle)).build();

                timePickerDialog.addOnPositiveButtonClickListener(view -> onTimeSelected(view));

                if (activity != null && !activity.isFinishing()) {
                    timePickerDialog.show(getParentFragmentManager(), "tqrtaDaniel");
                }

            }
        }


    }

    /**
     * Depth-first search in child order: returns root itself when it is an instance of type,
     * otherwise the first match among its descendants, or null. A view that is not a ViewGroup
     * ends the search at itself.
     */
    private View findViewOfType(View root, Class type) {
        if (root == null) return null;
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int index = 0; index < vg.getChildCount(); index++) {
                View result = findViewOfType(vg.getChildAt(index), type);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Before the commentary list opens, the stored choice is selected again so the dialog marks
     * it. The click returns false, so the preference still opens its own dialog.
     */
    private void setupCommentariesPreference() {
        if (commentariesPref == null) return;
        commentariesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences preferences = getStorage(SettingsFragment.this).getPreferences(getHostContext(SettingsFragment.this));
                String defaultName = getHostContext(SettingsFragment.this).getString(StringIds.defaultCommentary);
                if (preferences != null) {
                    // The choice is read from "extras", then from "qapjTops", then from the
                    // resource default.
                    String legacy = preferences.getString("qapjTops", getHostContext(SettingsFragment.this).getString(StringIds.defaultCommentary));
                    defaultName = preferences.getString("extras", legacy);
                }
                CharSequence[] labels = getCommentariesPref(SettingsFragment.this).getEntryValues();
                if (labels != null) {
                    for (CharSequence label : labels) {
                        if (label.equals(defaultName)) {
                            setSuppressChange(SettingsFragment.this, true);
                            getCommentariesPref(SettingsFragment.this).setValue(label.toString());
                            setSuppressChange(SettingsFragment.this, false);
                            break;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds the Bible module list from two sources: ".txt" info files in the files folder,
     * labelled "<id> | <first field>", and entries of the stored catalog "nnyzqtCoveret"
     * ("id|version" entries joined by ';'), labelled "<id> | <version>" only when the module has
     * no realm, zip or txt file. Returns {labels, values} trimmed to the filled size, or null.
     */
    private Object[] buildBibleOptions(Context context) {
        if (context == null) {
            return null;
        }

        List<File> installedFooFiles;
        Set<String> downloadedIds;
        Set<String> realmOnlyIds;
        Set<String> zipOnlyIds;
        String extrasList;
        int extrasSize;
        boolean hasRealm;
        boolean hasZip;
        String packagePrefix;
        String fileIdentifier;
        String version;
        String versionText;
        String[] installedTokens;
        String[] installedEntries;
        CharSequence[] labels;
        CharSequence[] values;

        if (appPrefs == null) {
            appPrefs = storage.getPreferences(context);
        }
        String folder = BibleApplication.getFilesDirPath();
        extrasList = "";
        if (appPrefs != null) {
            extrasList = appPrefs.getString("nnyzqtCoveret", "");
        }

        // Runs first so that corrupt zips are removed and missing info files are written before
        // the txt files are listed below.
        cleanupArchives();

        installedFooFiles = storage.listTxtFiles(BibleApplication.getFilesDirPath());
        extrasSize = installedFooFiles.size();

        realmOnlyIds = new HashSet<>();
        zipOnlyIds = new HashSet<>();
        downloadedIds = new HashSet<>();
        packagePrefix = context.getPackageName();

        // This pass counts array slots: one per catalog entry with neither realm nor zip file,
        // added to the txt count. It can overcount, for entries with a txt file or too few fields,
        // which is why the arrays are trimmed at the end. For catalog "KJV|1611;ASV|1901" with
        // only KJV's txt installed, the arrays get three slots and two are filled.
        if (!extrasList.isEmpty()) {
            installedTokens = extrasList.split(";");
            for (String token : installedTokens) {
                fileIdentifier = token.split("\\|")[0];
                hasRealm = storage.fileExists(folder, packagePrefix + "." + fileIdentifier, "realm");
                hasZip = storage.fileExists(folder, packagePrefix + "." + fileIdentifier, "zip");
                if (hasRealm) {
                    realmOnlyIds.add(fileIdentifier);
                }
                if (hasZip) {
                    zipOnlyIds.add(fileIdentifier);
                }
                if (storage.fileExists(folder, packagePrefix + "." + fileIdentifier, "txt")) {
                    downloadedIds.add(fileIdentifier);
                }
                if (!hasRealm && !hasZip) {
                    extrasSize++;
                }
            }
        }

        labels = new CharSequence[extrasSize];
        values = new CharSequence[extrasSize];
        int optionSize = 0;

        for (File installedFile : installedFooFiles) {
            installedTokens = installedFile.getName().split("\\.");

            if (installedTokens.length > 1) {
                // The id is the part before the extension: "pkg.KJV.txt" gives "KJV"; names
                // without a dot are skipped.
                fileIdentifier = installedTokens[installedTokens.length - 2];
                String infoText = storage.readFileText(installedFile);
                String[] infoParts = infoText.split("\\|");
                // Files whose content has fewer than two "|" parts are not listed.
                if (infoParts.length > 1) {
                    labels[optionSize] = fileIdentifier + " | " + infoParts[0].trim();
                    values[optionSize] = fileIdentifier;
                    optionSize++;
                }
            }
        }

        if (!extrasList.isEmpty()) {
            installedEntries = extrasList.split(";");
            for (String installedEntry : installedEntries) {
                String[] entryParts = installedEntry.split("\\|");

                if (entryParts.length < 2) {
                    continue;
                }

                fileIdentifier = entryParts[0];
                // Modules with a realm or zip file are left out of the catalog part.
                if (realmOnlyIds.contains(fileIdentifier) || zipOnlyIds.contains(fileIdentifier)) {
                    continue;
                }

                version = entryParts[1];
                versionText = fileIdentifier + " | " + version;
                // A module already listed through its txt file is not added a second time.
                if (!downloadedIds.contains(fileIdentifier)) {
                    labels[optionSize] = versionText;
                    values[optionSize] = entryParts[0];
                    optionSize++;
                }
            }
        }

        // With no entry filled this returns null. BibleOptionsTask then leaves the loading
        // placeholder in place.
        if (optionSize == 0) {
            return null;
        }

        // Arrays.copyOf drops the unfilled tail left by the overcount.
        return new Object[]{Arrays.copyOf(labels, optionSize), Arrays.copyOf(values, optionSize)};
    }

    /**
     * Starts the platform's install-voice-data screen, used when the engine's voice set is null;
     * any exception, such as no activity for the action, is recorded.
     */
    private void openTtsInstallIntent() {
        try {
            Intent installIntent = new Intent();
            installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");

            if (getActivity() != null && isAdded()) {
                getActivity().startActivity(installIntent);
            }
        } catch (Exception uiException) {
            FirebaseCrashlytics.getInstance().recordException(uiException);
        }
    }

    /**
     * Runs on the UI thread after loadVoiceOptions. It replaces the voice entries and, when the
     * stored value is missing or not among them, chooses a fallback: the engine's current voice
     * for the stored audio language when listed, else the first value. values is never empty here
     * because the loader posts only non-empty lists.
     */
    private void applyVoiceOptions(CharSequence[] labels, CharSequence[] values, Context context) {
        if (!isAdded() || getActivity() == null || audioVoicesPref == null) {
            return;
        }

        audioVoicesPref.setEntries(labels);
        audioVoicesPref.setEntryValues(values);
        audioVoicesPref.setEnabled(true);

        String currentValue = audioVoicesPref.getValue();
        if (currentValue == null || audioVoicesPref.findIndexOfValue(currentValue) == -1) {
            String fallbackValue = values[0].toString();

            // An IllegalStateException from the engine is ignored, leaving the first value as the
            // fallback.
            if (tts != null) {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String preferredLanguage = preferences.getString("pref_audio_lang", getString(StringIds.defaultAudioLanguage));
                    tts.setLanguage(new Locale(preferredLanguage));

                    Voice currentVoice = tts.getVoice();
                    if (currentVoice != null) {
                        String currentVoiceName = currentVoice.getName();
                        for (int index = 0; index < values.length; index++) {
                            // Values start with the voice name and a ';', so the match is exact on
                            // the name: a voice named "abc" does not match a value starting with
                            // "abcd;".
                            if (values[index].toString().startsWith(currentVoiceName + ";")) {
                                fallbackValue = values[index].toString();
                                break;
                            }
                        }
                    }
                } catch (IllegalStateException ignored) {

                }
            }

            audioVoicesPref.setValue(fallbackValue);
        }
    }

    /**
     * Runs on the thread started by startVoiceLoading. It keeps voices whose locale starts with
     * the language part of "pref_audio_lang", for example "en" for "en_US". Each value joins name,
     * locale, quality, latency, network need and features with ';'; the label is the locale's
     * display name, or the voice name when that is blank. Labels are then reshaped, numbered when
     * repeated, and posted to applyVoiceOptions.
     */
    private void loadVoiceOptions(Context context) {

        List localeItems = new ArrayList();
        String informalName;
        String cityLabelText;
        String[] tokens;
        String[] cityLabels;

        String nameValue;
        int nameSequence;

        CharSequence[] labels;
        CharSequence[] values;

        try {
            // Any exception while reading voices is recorded; items gathered before it are still
            // listed.
            Set<Voice> voices = tts.getVoices();

            if (voices != null) {
                for (Voice voice : voices) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String langCode = preferences.getString("pref_audio_lang", getString(StringIds.defaultAudioLanguage));

                    if (langCode.contains("_")) {
                        langCode = langCode.split("_")[0];
                    }

                    if (voice.getLocale().toString().startsWith(langCode)) {
                        informalName =
                                voice.getName() + ";" +
                                voice.getLocale() + ";" +
                                voice.getQuality() + ";" +
                                voice.getLatency() + ";" +
                                voice.isNetworkConnectionRequired() + ";" +
                                voice.getFeatures();

                        cityLabelText = voice.getLocale().getDisplayName().trim();

                        if (!cityLabelText.isEmpty()) {
                            localeItems.add(
                                    new LocaleItem(informalName,
                                            cityLabelText.substring(0, 1).toUpperCase() + cityLabelText.substring(1)
                                    )
                            );
                        } else {
                            localeItems.add(new LocaleItem(informalName, voice.getName()));
                        }
                    }

                }
            } else {
                // A null voice set starts the install screen on the UI thread.
                Activity activityRef = getActivity();
                if (activityRef != null) {
                    activityRef.runOnUiThread(this::openTtsInstallIntent);
                }
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Collections.sort(localeItems, LocaleItem.BY_LABEL);

        labels = new CharSequence[localeItems.size()];
        values = new CharSequence[localeItems.size()];

        for (int index = 0; index < labels.length; index++) {
            informalName = LocaleItem.labelOf((LocaleItem) localeItems.get(index));

            // Labels made from voice names are reshaped into "lang_REGION (Words)". With '#':
            // "en-us-x-abc#male_1-local" becomes "en_US (" + capitalizeWords("male 1 local") +
            // ")".
            if (informalName.contains("#")) {
                tokens = informalName.split("#");
                if (tokens.length > 1) {
                    cityLabelText = tokens[1].replace("_", " ");
                    cityLabelText = cityLabelText.replace("-", " ");
                    cityLabels = tokens[0].split("-");
                    if (cityLabels.length > 1) {
                        informalName = cityLabels[0] + "_" + cityLabels[1].toUpperCase() + " (" + storage.capitalizeWords(cityLabelText) + ")";
                    }
                }
            }

            // With "-x-": "en-us-x-abc-local" becomes "en_US (" + capitalizeWords("abc local") +
            // ")".
            if (informalName.contains("-x-")) {
                tokens = informalName.split("-x-");
                if (tokens.length > 1) {
                    cityLabels = tokens[0].split("-");
                    if (cityLabels.length > 1) {
                        cityLabelText = tokens[1].replace("-", " ");
                        informalName = cityLabels[0] + "_" + cityLabels[1].toUpperCase() + " (" + storage.capitalizeWords(cityLabelText) + ")";
                    }
                }
            }

            // A remaining dash is split too: "en-us" gives "en (" + capitalizeWords("us") + ")"
            // and "en-us-abc" gives "en_us (" + capitalizeWords("abc") + ")"; labels with other
            // dash counts stay unchanged.
            if (informalName.contains("-")) {
                tokens = informalName.split("-");
                if (tokens.length == 2) {
                    informalName = tokens[0] + " (" + storage.capitalizeWords(tokens[1]) + ")";
                } else if (tokens.length == 3) {
                    informalName = tokens[0] + "_" + tokens[1] + " (" + storage.capitalizeWords(tokens[2]) + ")";
                }
            }

            labels[index] = informalName;
            values[index] = LocaleItem.valueOf((LocaleItem) localeItems.get(index));
        }

        // Number labels that occur more than once
        HashMap<String, Integer> nameCounts = new HashMap<>();
        for (int index = 0; index < labels.length; index++) {
            nameValue = labels[index].toString();
            nameCounts.merge(nameValue, 1, (a, b) -> a + b);
        }

        // The second pass numbers each repeated label by occurrence: three "English (United
        // States)" entries become "... 1", "... 2" and "... 3" in sorted order, while unique
        // labels stay as they are.
        HashMap<String, Integer> seenCounts = new HashMap<>();
        for (int index = 0; index < labels.length; index++) {
            nameValue = labels[index].toString();
            Integer total = nameCounts.get(nameValue);
            if (total != null && total > 1) {
                Integer seen = seenCounts.get(nameValue);
                nameSequence = (seen != null ? seen : 0) + 1;
                seenCounts.put(nameValue, nameSequence);
                labels[index] = nameValue + " " + nameSequence;
            }
        }

        Activity currentActivity = getActivity();
        // Nothing is posted for an empty list or a detached fragment, so the preference keeps its
        // loading entry.
        if (currentActivity != null && labels.length > 0) {
            currentActivity.runOnUiThread(() -> SettingsFragment.this.applyVoiceOptions(labels, values, context));
        }

    }

    /**
     * Builds the audio language list from every locale the JDK knows, keeping those for which the
     * engine's isLanguageAvailable returns 0 (TextToSpeech.LANG_AVAILABLE) and whose display name
     * is non-empty. Labels are capitalised and sorted by label; values are each locale's
     * toString(). Returns null when nothing qualifies.
     */
    private Object[] buildTtsLocaleOptions() {

        List localeItems = new ArrayList();

        CharSequence[] labels;
        CharSequence[] values;

        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                // The field is copied on each pass, so the null check and the call use the same
                // engine even if onPause clears the field meanwhile.
                TextToSpeech currentTts = tts;
                if (currentTts != null && currentTts.isLanguageAvailable(locale) == 0 && !locale.getDisplayName().isEmpty()) {
                    String localeLabel = locale.getDisplayName().substring(0, 1).toUpperCase() + locale.getDisplayName().substring(1);
                    int openPos = localeLabel.indexOf('(');
                    int closePos = localeLabel.indexOf(')');

                    // Capitalize a single-word region inside the brackets
                    if (openPos != -1 && closePos != -1) {
                        openPos++;
                        String region = localeLabel.substring(openPos, closePos).trim();
                        if (!region.contains(" ")) {
                            // A single-word region gets a capital: "German (germany)" becomes
                            // "German (Germany)", while "English (united states)" is left alone
                            // because its region has a space.
                            localeLabel = localeLabel.substring(0, openPos) + region.substring(0, 1).toUpperCase() + region.substring(1) + localeLabel.substring(closePos);
                        }
                    }

                    localeItems.add(new LocaleItem(String.valueOf(locale), localeLabel));
                }
            } catch (MissingResourceException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        Collections.sort(localeItems, LocaleItem.BY_LABEL);

        labels = new CharSequence[localeItems.size()];
        values = new CharSequence[localeItems.size()];

        for (int index = 0; index < labels.length; index++) {
            labels[index] = LocaleItem.labelOf((LocaleItem) localeItems.get(index));
            values[index] = LocaleItem.valueOf((LocaleItem) localeItems.get(index));
        }

        if (labels.length > 0) {
            return new Object[]{labels, values};
        }
        else {
            return null;
        }

    }

    /**
     * Queued on backgroundExecutor by saveAlarmTime; hands the "H:M" time, the interval word and
     * the "verTime" key to alarmScheduler.setAlarm with a fixed target string and code 1.
     */
    private void saveDailyVerseAlarm(String mHour, String mMin, Context context, String repeatInterval) {
        String andThat;
        andThat = "pantedfvys.ByxveSaints";

        alarmScheduler.setAlarm(mHour + ":" + mMin, context, repeatInterval, andThat, 1, "verTime", true);
    }

    /**
     * Reads the chosen time from the material picker and reuses onTimeSet, which also requests
     * notification permission when needed; the View argument is not used.
     */
    private void onTimeSelected(View view) {
        int hour = timePickerDialog.getHour();
        int minute = timePickerDialog.getMinute();
        onTimeSet(null, hour, minute);
    }

    /**
     * Runs on the UI thread; replaces the loading entry, enables the preference and selects
     * defaultName when it is among the values, skipping null entries.
     */
    private void applyCommentaryOptions(CharSequence[] labels, CharSequence[] values, String defaultName) {
        commentariesPref.setEntries(labels);
        commentariesPref.setEntryValues(values);
        commentariesPref.setEnabled(true);

        for (CharSequence value : values) {
            if (value != null && value.toString().equals(defaultName)) {
                commentariesPref.setValue(value.toString());
                break;
            }
        }
    }

    /**
     * Fills slot 0 with the no-commentary text and each later slot from a token "id;type" with a
     * non-zero numeric type. The type is looked up in commentaryTypeCodes from index 1 and the
     * label taken from commentaryNames at the same index; an unknown type gives an empty label.
     * The arrays were sized in setupCommentaries with the same test, so labelIndex stays in
     * bounds.
     */
    private void populateCommentaryOptions(Context context, CharSequence[] labels, CharSequence[] values, String[] availableTokens, String defaultName) {
        Resources resources = context.getResources();
        String[] commentaryList = resources.getStringArray(ArrayIds.commentaryTypeCodes);
        String[] commentaryNames = resources.getStringArray(ArrayIds.commentaryNames);
        labels[0] = resources.getString(StringIds.noCommentary);
        values[0] = resources.getString(StringIds.noCommentary);

        int labelIndex = 1;
        for (String token : availableTokens) {
            try {
                String[] parts = token.split(";");
                int typeCode;
                // Tokens with a zero or missing type take no slot; a non-numeric type throws
                // NumberFormatException, which is recorded and the token skipped, matching the
                // count made earlier.
                if (parts.length > 1 && (typeCode = Integer.parseInt(parts[1])) != 0) {

                    int resultIndex = -1;

                    for (int index = 1; index <= commentaryList.length - 1; index++) {
                        if (String.valueOf(typeCode).equals(commentaryList[index])) {
                            resultIndex = index;
                            break;
                        }
                    }

                    String label = "";
                    // Example: token "abc;3" with codes {first, "1", "3"} finds index 2, so the
                    // label is commentaryNames[2] and the value is "abc".
                    if (resultIndex != -1 && resultIndex < commentaryNames.length) {
                        label = commentaryNames[resultIndex];
                    }

                    labels[labelIndex] = label;

                    parts = token.split(";");
                    if (parts.length > 1) {
                        values[labelIndex] = parts[0];
                    }

                    labelIndex++;
                }
            } catch (NumberFormatException numberFormatException) {
                FirebaseCrashlytics.getInstance().recordException(numberFormatException);
            }
        }

        Activity activity = getActivity();
        if (activity != null) {
            // The arrays reach the UI thread only while an activity is attached; otherwise the
            // loading entry stays.
            activity.runOnUiThread(() -> SettingsFragment.this.applyCommentaryOptions(labels, values, defaultName));
        }

    }

    /**
     * Runs on backgroundExecutor from onCreatePreferences; loads the colour preference's colours
     * with the current context.
     */
    private void applyBibleColor() {
        ColorPickerPreference colorPreview = findPreference("pref_color");
        if (colorPreview != null) {
            colorPreview.ensureColorsLoaded(getContext());
        }
    }

    /**
     * Marks "chinesePermission" as 1, then opens the resolved autostart intent, falling back to
     * the battery-optimisation settings screen when that fails. Returns true, so the click counts
     * as handled.
     */
    private boolean openBatterySettings(Intent batteryIntent, Preference preference) {
        if (appPrefs != null) {
            appPrefs.edit().putInt("chinesePermission", 1).apply();
        }

        try {
            startActivity(batteryIntent);
        } catch (Exception exception) {
            try {
                startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
            } catch (Exception innerException) {
                FirebaseCrashlytics.getInstance().recordException(innerException);
            }
        }

        return true;
    }

    /**
     * Run when pref_remember is switched off: schedules "00:00" with interval "never" under the
     * "rememberTime" key and code 3.
     */
    private void resetRememberTime() {
        alarmScheduler.setAlarm("00:00", context, "never", "pantedfvys.ByxveSaints", 3, "rememberTime", true);
    }

    private void recreateActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.recreate();
        }
    }

    /**
     * enableAlarms and restoreAlarms make the same call; the first runs when pref_remember is
     * switched on, the second after notification permission is granted.
     */
    private void enableAlarms() {
        alarmScheduler.scheduleRememberAlarm(context, false);
    }

    /**
     * Routes the PermissionX result: a full grant goes to onPermissionGranted with the request
     * code, anything else to showPermissionDenied.
     */
    private void onPermissionResult(int requestCode, String permission, boolean allGranted, List grantedList, List deniedList) {
        if (allGranted) {
            onPermissionGranted(requestCode, permission);
            return;
        }
        showPermissionDenied(context, permission);
    }

    private void restoreAlarms() {
        alarmScheduler.scheduleRememberAlarm(context, false);
    }

    /**
     * Run after notification permission is granted while daily verses are enabled.
     */
    private void refreshAlarms() {
        alarmScheduler.scheduleVerifyAlarm(context);
    }

    /**
     * Group dividers are turned on before inflation. Store and video items are hidden when their
     * feature flags are off, and the settings item is always hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(MenuIds.settingsMenu, menu);

        MenuItem settingsMenu = menu.findItem(ViewIds.menuSettings);
        MenuItem storeMenu = menu.findItem(ViewIds.menuStore);
        MenuItem videoMenu = menu.findItem(ViewIds.menuVideo);

        if (!features.isFlagEnabled(context, "str")) {
            storeMenu.setVisible(false);
        }
        if (!features.isFlagEnabled(context, "vid")) {
            videoMenu.setVisible(false);
        }

        settingsMenu.setVisible(false);

    }

    /**
     * Releases everything this fragment started: the engine, both time dialogs, the three loaders
     * and the background executor. The executor is shut down last, before super.onDestroy().
     */
    @Override
    public void onDestroy() {
        stopTts(tts);

        // The custom dialog is dismissed and cancelled only while showing; any exception here is
        // swallowed so teardown carries on.
        if (timeDialog != null) {
            try {
                if (timeDialog.isShowing()) {
                    timeDialog.dismiss();
                    timeDialog.cancel();
                }
            }
            catch (Exception exception) {
            }
        }

        // The material picker is dismissed only while it is added to a fragment manager.
        if (timePickerDialog != null && timePickerDialog.isAdded()) {
            try {
                timePickerDialog.dismiss();
            }
            catch (Exception exception) {
            }
        }

        // Each loader is cancelled; their weak references and isAdded checks also guard a result
        // that still arrives later.
        if (voiceTask != null) {
            voiceTask.cancel();
        }

        if (bibleTask != null) {
            bibleTask.cancel();
        }

        if (languageTask != null) {
            languageTask.cancel();
        }

        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Shows a single loading entry, then starts BibleOptionsTask; the task is kept in bibleTask so
     * onDestroy can cancel it. Failures in either step are recorded, not thrown.
     */
    public void startBibleLoading(Context context) {
        if (context != null) {

            if (biblesPref != null) {
                try {
                    biblesPref.setEntries(new String[]{context.getString(StringIds.loading)});
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }

            try {
                bibleTask = new BibleOptionsTask(SettingsFragment.this, context);
                bibleTask.start2();
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }

        }
    }

    /**
     * Decides what to show for module shortName. A zip whose saved checksum is non-empty and does
     * not match is deleted with its txt and treated as missing. With a zip or realm present the
     * installed message is shown; otherwise, when online, the download message appears, or a toast
     * without an activity; offline gives a no-connection toast.
     */
    public void shareBibleFile(Context context, String shortName) {

        // While BibleApplication.interstitialReady is true, only the busy message is shown.
        if (!BibleApplication.interstitialReady) {
            if (context == null) {
                context = BibleApplication.getAppContext();
            }

            File saved_zip;
            String folder = BibleApplication.getFilesDirPath();
            String packageName = context.getPackageName();

            saved_zip = storage.findFile(folder, packageName + "." + shortName, "zip");

            if (saved_zip != null) {
                String savedMd5 = storage.getSavedValue(context, shortName, 3);

                if (!savedMd5.isEmpty() && !FileHashing.verifyMd5(savedMd5, saved_zip)) {
                    storage.deleteFile(BibleApplication.getFilesDirPath() + packageName + "." + shortName, "zip");
                    storage.deleteFile(BibleApplication.getFilesDirPath() + packageName + "." + shortName, "txt");
                    saved_zip = null;
                }
            }

            if (saved_zip != null || (storage.fileExists(folder, context.getPackageName() + "." + shortName, "realm"))) {

                String message;

                message = activity != null ? activity.getString(StringIds.versionInstalled) : context.getString(StringIds.versionInstalled);
                RateDialogHelper.INSTANCE.showLanguageDialog(context, shortName, message);

            } else if (features.isOnlineCached(context)) {

                // Without an activity only a toast is shown.
                if (activity != null)
                    RateDialogHelper.INSTANCE.showLanguageDialog(context, shortName, activity.getString(StringIds.downloadVersionMessage));
                else
                    storage.showToast(context, context.getString(StringIds.versionUnavailable), Toast.LENGTH_LONG, Gravity.CENTER);
            } else {
                storage.showToast(context, context.getString(StringIds.noConnection), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        } else {
            storage.showToast(context, context.getString(StringIds.busyMessage), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Same pattern as startBibleLoading for the language list, with the app context as fallback.
     */
    private void setupLanguageOptions(Context context) {
        Context targetContext = context == null ? BibleApplication.getAppContext() : context;

        if (targetContext != null) {
            if (languagePref != null) {
                try {
                    languagePref.setEntries(new String[]{targetContext.getString(StringIds.loading)});
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }

            try {
                languageTask = new LanguageOptionsTask(SettingsFragment.this, targetContext);
                languageTask.start2();
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }
    }

    /**
     * Calls stop and then shutdown; the field itself is left as is, and only onPause sets it to
     * null afterwards.
     */
    private void stopTts(TextToSpeech currentTts) {
        if (currentTts != null) {
            currentTts.stop();
            currentTts.shutdown();
        }
    }

    /**
     * Called from onInit: starts the worker for the audio language list and then the voice loader,
     * which needs tts to be non-null.
     */
    private void setupAfterInit(Context context) {
        Context targetContext = context == null ? BibleApplication.getAppContext() : context;

        if (targetContext != null) {

            if (appPrefs == null) {
                appPrefs = storage.getPreferences(targetContext);
            }

            try {
                voiceTask = new VoiceOptionsTask(SettingsFragment.this);
                voiceTask.start2();
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }

            startVoiceLoading(targetContext);

        }
    }

    @Override
    public void onDestroyView() {
        // The engine is stopped and shut down here and again in onDestroy and onPause. stopTts ignores a null
        // engine.
        stopTts(tts);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (tts != null) {

            tts.stop();
            tts.shutdown();
        }
        // Methods that run after this fall back to BibleApplication.getAppContext() when context is null.
        context = null;
    }

    /**
     * Requests "android.permission." + permission through PermissionX, showing the rationale
     * dialog when asked, and passes the outcome with requestCode to onPermissionResult. For
     * example ("POST_NOTIFICATIONS", 20) asks for notifications. A null activity does nothing.
     */
    public void requestPermission(FragmentActivity hostActivity, String permission, int requestCode) {
        if (hostActivity == null) {
            return;
        }

        PermissionX.init(hostActivity)
                .permissions("android.permission." + permission)
                .onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList, hostActivity.getString(StringIds.permissionRationale), hostActivity.getString(StringIds.permissionConfirm), hostActivity.getString(StringIds.permissionCancel)))
                .request((allGranted, grantedList, deniedList) -> SettingsFragment.this.onPermissionResult(requestCode, permission, allGranted, grantedList, deniedList));
    }

    /**
     * Tracks the grant, then acts on the request code: 1 runs the pending export, 20 queues the
     * reminder and daily-verse alarm work for whichever is enabled. Other codes are only tracked.
     */
    public void onPermissionGranted(int requestCode, String permission) {
        analytics.trackEvent("Permission", permission, "Yes");

        if (appPrefs == null) {
            appPrefs = storage.getPreferences(context);
        }

        switch (requestCode) {
            case 1 -> DownloadDialogs.INSTANCE.runInBackground(pendingExportPath);

            case 20 -> {
                if (features.isRememberEnabled(context) && !backgroundExecutor.isShutdown()) {
                    backgroundExecutor.execute(() -> restoreAlarms());
                }

                if (features.isDailyVersesEnabled(context) && !backgroundExecutor.isShutdown()) {
                    backgroundExecutor.execute(() -> refreshAlarms());
                }
            }
        }
    }

    public void showPermissionDenied(Context context, String permission) {
        analytics.trackEvent("Permission", permission, "No");

        if (context != null) {
            storage.showToast(context, context.getString(StringIds.permissionDenied), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Opens the screen for the chosen item and returns true. Home finishes the activity and still
     * calls super; unknown items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == ViewIds.menuFavorites) {
            analytics.trackEvent("Conf menu", "Click", "Favorites");
            Intent intent1 = new Intent(activity, FavoritesActivity.class);
            storage.startActivityThrottled(activity, intent1);
        }
        else if (id == ViewIds.menuNotes) {
            analytics.trackEvent("Conf menu", "Click", "Notes");
            Intent intent2 = new Intent(activity, NotesActivity.class);
            storage.startActivityThrottled(activity, intent2);
        }
        else if (id == ViewIds.menuHighlights) {
            analytics.trackEvent("Conf menu", "Click", "High");
            Intent intent3 = new Intent(activity, HighlightedVersesActivity.class);
            storage.startActivityThrottled(activity, intent3);
        }
        else if (id == ViewIds.menuNotesList) {
            analytics.trackEvent("Conf menu", "Click", "Notes");
            Intent intent4 = new Intent(activity, SearchActivity.class);
            BibleApplication.searchTerm = "";
            storage.startActivityThrottled(activity, intent4);
        }
        else if (id == ViewIds.menuFeedback) {
            analytics.trackEvent("Conf menu", "Click", "Feedback");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{requireContext().getString(StringIds.feedbackEmail)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, requireContext().getString(StringIds.feedbackSubject) + ": " + context.getPackageName());
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, requireContext().getString(StringIds.sendEmailTitle)));
        }
        else if (id == ViewIds.menuStore) {
            analytics.trackEvent("Conf menu", "Click", "Store");
            storage.openUrlInApp(context, "str");
        }
        else if (id == ViewIds.menuVideo) {
            analytics.trackEvent("Conf menu", "Click", "Video");
            storage.openUrlInApp(context, "vid");
        }
        else if (id == ViewIds.menuRemoveAds) {
            analytics.trackEvent("Conf menu", "Click", "Remove ads");
            String liberPay = context.getResources().getString(StringIds.removeAdsId);

            // The subscription screen opens only when the removeAdsId resource string is
            // non-empty.
            if (!liberPay.isEmpty()) {
                Intent intent5 = new Intent(activity, SubscriptionActivity.class);
                storage.startActivityThrottled(activity, intent5);
            }
        }
        else if (id == ViewIds.menuHome) {
            analytics.trackEvent("Conf menu", "Click", "Home");
            Intent intent = new Intent(activity, WonderfOccasio.class);
            storage.startActivityThrottled(activity, intent);
        }
        else if (id == android.R.id.home) {
            storage.finishSafely(activity);
            return super.onOptionsItemSelected(item);

        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTts(tts);
        // The field is cleared so onResume creates a new engine, whose onInit loads the speech
        // lists again.
        tts = null;

        if (defaultPrefs != null) {
            // Unregistered here and registered again in onResume, so changes are handled only between
            // those two calls.
            defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (tts == null) {
            // Bound to a fixed engine package; this fragment's onInit runs when the engine has
            // finished starting.
            tts = new TextToSpeech(BibleApplication.getAppContext(), this, "com.google.android.tts");
        }

        if (defaultPrefs != null) {
            defaultPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (context != null) {

            // Read once per onStart; rows attached later use this value.
            accentColor = storage.getThemeColor(context, "kbymqdZbx");
            RecyclerView recyclerView = getListView();

            if (recyclerView != null) {
                storage.setEdgeColor(recyclerView, accentColor);
                // Newly attached rows get the accent colour on any SwitchCompat or SeekBar they
                // contain. onStop removes this listener.
                scrollListener = new RecyclerView.OnChildAttachStateChangeListener() {

                    @Override
                    public void onChildViewDetachedFromWindow(View child) {
                    }

                    @Override
                    public void onChildViewAttachedToWindow(View child) {
                        // Tint switches and seek bars with the accent color
                        SwitchCompat switchCompat = (SwitchCompat) findChildOfType(SettingsFragment.this, child, SwitchCompat.class);
                        if (switchCompat != null) {
                            // The checked state is listed first because ColorStateList uses the
                            // first matching state set, and the empty set catches every other
                            // state. The checked track uses the accent at alpha 64 of 255, and the
                            // unchecked state uses fixed colour ints.
                            int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[0]};
                            int[] trackColor = new int[]{ColorUtils.setAlphaComponent(getAccentColor(SettingsFragment.this), 64), -3355444};
                            int[] thumbColor = new int[]{getAccentColor(SettingsFragment.this), -7829368};
                            switchCompat.setThumbTintList(new ColorStateList(states, thumbColor));
                            switchCompat.setTrackTintList(new ColorStateList(states, trackColor));
                        }
                        SeekBar seekBar = (SeekBar) findChildOfType(SettingsFragment.this, child, SeekBar.class);
                        if (seekBar != null) {
                            seekBar.setProgressTintList(ColorStateList.valueOf(getAccentColor(SettingsFragment.this)));
                            seekBar.setThumbTintList(ColorStateList.valueOf(getAccentColor(SettingsFragment.this)));
                        }
                    }
                };
                // Only rows attached after this call are tinted; rows already on screen keep their
                // colours.
                recyclerView.addOnChildAttachStateChangeListener(scrollListener);
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed but kept in the field; onStart builds a new one each time.
        if (scrollListener != null) {
            RecyclerView recyclerView = getListView();
            if (recyclerView != null) {
                recyclerView.removeOnChildAttachStateChangeListener(scrollListener);
            }
        }
    }

    /**
     * Reads "igevaImpute", takes the part before the first '@' and splits it on '|' into "id;type"
     * tokens. Each token with a non-zero numeric type adds one slot after the no-commentary slot:
     * "a;1|b;0|c;2@x" gives three slots. With no such token the preference is hidden; otherwise
     * the arrays are filled on a new thread.
     */
    public void setupCommentaries(Context context) {
        Context targetContext = context == null ? BibleApplication.getAppContext() : context;

        if (targetContext != null) {

            if (appPrefs == null) {
                appPrefs = storage.getPreferences(targetContext);
            }

            String availableFooList = null;
            if (appPrefs != null) {
                availableFooList = appPrefs.getString("igevaImpute", null);
            }

            if (commentariesPref != null) {
                // With no stored list, the preference gets setVisible(false) and no loader starts.
                if (availableFooList == null) {
                    commentariesPref.setVisible(false);
                    return;
                }

                try {
                    commentariesPref.setEntries(new String[]{targetContext.getString(StringIds.loading)});
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }

            // The click listener is attached before loading, so a click during loading still
            // re-selects the stored choice.
            setupCommentariesPreference();

            String defaultName;
            defaultName = targetContext.getString(StringIds.defaultCommentary);
            if (appPrefs != null) {
                String legacy = appPrefs.getString("qapjTops", targetContext.getString(StringIds.defaultCommentary));
                defaultName = appPrefs.getString("extras", legacy);
            }

            boolean found = false;
            String[] availableTokens = null;
            String availableEntries = availableFooList != null ? availableFooList.split("@")[0] : null;

            int optionSize = 1;

            if (availableEntries != null)
                availableTokens = availableEntries.split("\\|");

            if (availableTokens != null) {
                for (String availableToken : availableTokens) {
                    try {
                        String[] tokenParts = availableToken.split(";");
                        if (tokenParts.length > 1 && Integer.parseInt(tokenParts[1]) != 0) {
                            found = true;
                            optionSize++;
                        }
                    } catch (NumberFormatException numberFormatException) {
                        FirebaseCrashlytics.getInstance().recordException(numberFormatException);
                    }
                }
            }

            if (!found) {
                commentariesPref.setVisible(false);
                return;
            }

            // Sized once here; populateCommentaryOptions fills exactly optionSize slots because it
            // applies the same test to the same tokens.
            CharSequence[] labels = new CharSequence[optionSize];
            CharSequence[] values = new CharSequence[optionSize];

            String[] finalAvailableTokens = availableTokens;
            String finalDefaultName = defaultName;
            // The arrays are filled on a new thread. populateCommentaryOptions posts the result
            // back through runOnUiThread, and nothing is posted if getActivity() is null by then.
            new Thread(() -> populateCommentaryOptions(targetContext, labels, values, finalAvailableTokens, finalDefaultName)).start();

        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // From here getInstance returns this fragment.
        instance = new WeakReference<>(SettingsFragment.this);
        int preID = XmlIds.preferences;
        setHasOptionsMenu(true);

        if (preID != 0) {
            addPreferencesFromResource(preID);
        }

        if (context == null) {
            context = BibleApplication.getAppContext();
        }

        if (appPrefs == null) {
            appPrefs = storage.getPreferences(context);
        }

        if (appPrefs != null)
            modType = appPrefs.getInt("modType", 1);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences sp = appPrefs;
        dateFilterPref = findPreference("btnDateFilter");

        Preference chinesePermission = findPreference("pref_perm_autostart");
        dailyVersesPref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        audioVoicesPref = findPreference("pref_audio_voices");
        languagePref = findPreference("pref_language");
        commentariesPref = findPreference("pref_commentaries");
        biblesPref = findPreference("pref_bibles");
        rememberPref = findPreference("pref_remember");

        // The language list starts loading before the rest of the setup.
        setupLanguageOptions(context);

        int pref_bible = 0;
        if (sp != null) {
            // "las_biblias" decides whether modules are listed; its default is parsed from
            // multipleBiblesDefault, falling back to 0. Only the value 1 loads the list; anything
            // else hides it.
            pref_bible = sp.getInt("las_biblias", storage.parseIntOrDefault(context.getResources().getString(StringIds.multipleBiblesDefault), 0));
        }

        if (pref_bible == 1) {
            startBibleLoading(context);
        }
        else {
            if (biblesPref != null)
                biblesPref.setVisible(false);
        }

        setupCommentaries(context);

        // Everything below runs only while the executor is live, so a fragment already past
        // onDestroy skips the rest of the setup, including creating the speech engine.
        if (!backgroundExecutor.isShutdown()) {
            // Colour loading is queued on the executor; the rest of the setup continues without
            // waiting for it.
            backgroundExecutor.execute(() -> applyBibleColor());

            if (audioLangPref != null) {
                try {
                    audioLangPref.setEntries(new String[]{context.getString(StringIds.loading)});
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }

            if (audioVoicesPref != null) {
                try {
                    audioVoicesPref.setEntries(new String[]{context.getString(StringIds.loading)});
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }

            if (languagePref != null) {
                languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Same matching as LanguageOptionsTask: the stored language is selected
                        // under suppressChange before the list opens, and false lets the dialog
                        // open.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getHostContext(SettingsFragment.this));
                        String defaultLanguage = preferences.getString("wcxfidNphtw", Locale.getDefault().getLanguage());
                        for (CharSequence labelValue : getLanguagePref(SettingsFragment.this).getEntryValues()) {
                            String languageCode = labelValue.toString().replaceAll("\\(([^)]+)\\)", "$1");
                            if (languageCode.equals(defaultLanguage)) {
                                setSuppressChange(SettingsFragment.this, true);
                                getLanguagePref(SettingsFragment.this).setValue(labelValue.toString());
                                setSuppressChange(SettingsFragment.this, false);
                                break;
                            }
                        }
                        return false;
                    }
                });
            }

            if (audioLangPref != null) {
                audioLangPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // With no stored audio language the resource default is set before the
                        // dialog opens; setValue persists it, so the change listener then reloads
                        // voices unless BibleApplication.locked is set.
                        if (getDefaultPrefs(SettingsFragment.this).getString("pref_audio_lang", null) == null) {
                            getAudioLangPref(SettingsFragment.this).setValue(SettingsFragment.this.getString(StringIds.defaultAudioLanguage));
                        }

                        return false;
                    }
                });
            }

            SwitchPreferenceCompat nightMod = findPreference("pref_night_mode");
            SwitchPreferenceCompat secondBible = findPreference("pref_show_second_bible");

            // The night-mode switch mirrors modType: checked only for 2.
            if (modType == 2 && nightMod != null) {
                nightMod.setChecked(true);
            } else {
                if (nightMod != null)
                    nightMod.setChecked(false);
            }

            // With the "ver" flag off the modules preference is hidden even when loading started
            // above.
            if (!features.isFlagEnabled(context, "ver") && biblesPref != null) {
                biblesPref.setVisible(false);
            }

            // "bliveMolten" defaults to true; the second-Bible switch mirrors it only while
            // BibleApplication.extrasEnabled is set, and is otherwise hidden with default false.
            boolean liveMolten = appPrefs.getBoolean("bliveMolten", true);

            if (BibleApplication.extrasEnabled) {
                if (liveMolten && secondBible != null) {
                    secondBible.setChecked(true);
                } else {
                    if (secondBible != null)
                        secondBible.setChecked(false);
                }
            } else {
                if (secondBible != null) {
                    secondBible.setDefaultValue(false);
                    secondBible.setVisible(false);
                }
            }

            if (rememberPref != null) {
                // Checked on API levels below 33, or when the PermissionX.isGranted check on POST_NOTIFICATIONS
                // passes.
                rememberPref.setChecked(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || (PermissionX.isGranted(context, "android.permission.POST_NOTIFICATIONS")));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Without notification permission on API 33 and above, daily verses are set to
                // "2", the never value. onResume has not registered the change listener yet, so
                // this fragment gets no change callback for it.
                if (!PermissionX.isGranted(context, "android.permission.POST_NOTIFICATIONS") && dailyVersesPref != null) {
                    dailyVersesPref.setValue("2");
                }
            }

            Intent resIntent = null;

            // The first intent in features.componentIntents that resolves to an activity is used.
            // If none resolves, the autostart preference gets setVisible(false).
            for (Intent intent : features.componentIntents) {
                // MATCH_DEFAULT_ONLY counts only activities that accept a default-category launch.
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    hasSettingsIntent = true;
                    resIntent = intent;
                    break;
                }
            }

            if (chinesePermission != null) {
                chinesePermission.setVisible(hasSettingsIntent);
            }

            if (chinesePermission != null && hasSettingsIntent) {
                Intent intent = resIntent;
                chinesePermission.setOnPreferenceClickListener(preference -> SettingsFragment.this.openBatterySettings(intent, preference));
            }

            // The engine is created here for the first onInit; onResume then finds it non-null and
            // does not create another.
            tts = new TextToSpeech(BibleApplication.getAppContext(), this, "com.google.android.tts");
            // Records the screen view against the host activity.
            analytics.trackScreen(activity, "Settings");

            if (dateFilterPref != null && dailyVersesPref != null && dailyVersesPref.getValue() != null) {

                // A stored frequency of "never" gives the time preference setVisible(false).
                if (appPrefs.getString("verFreq", "day").equals("never")) {
                    dateFilterPref.setVisible(false);
                }

                // Tapping the time preference opens showTimePicker; returning false keeps the
                // default click handling.
                dateFilterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showTimePickerFrom(SettingsFragment.this, getHostContext(SettingsFragment.this));
                        return false;
                    }
                });
            }

            Preference subscribePref = findPreference("pref_subscribe");
            if (subscribePref != null) {
                subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        getAnalytics(SettingsFragment.this).trackEvent("Preferences", "Button", "Subscribe");
                        Intent subsIntent = new Intent(getHostActivity(SettingsFragment.this), SubscriptionActivity.class);
                        getStorage(SettingsFragment.this).startActivityThrottled(getHostActivity(SettingsFragment.this), subsIntent);

                        return true;
                    }
                });
            }

            Preference fontPref = findPreference("pref_text_size");
            if (fontPref != null) {
                fontPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Passes the host activity's simple class name, or "Unknown" when there is
                        // none, to the font-size dialog.
                        String screenName = getHostActivity(SettingsFragment.this) != null ? getHostActivity(SettingsFragment.this).getClass().getSimpleName() : "Unknown";
                        FontSizeDialog.INSTANCE.showFontSizeDialog(getHostContext(SettingsFragment.this), 1, 1, 1, 1, "", 7, screenName);
                        return true;
                    }
                });
            }

            Preference historyPref = findPreference("pref_delete_history");
            if (historyPref != null) {
                historyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        getAnalytics(SettingsFragment.this).trackEvent("Preferences", "Button", "vtvzcWyfs");
                        SharedPreferences.Editor editor = getAppPrefs(SettingsFragment.this).edit();
                        editor.remove("dtiresEpj");
                        editor.apply();
                        // apply() updates the in-memory values at once, so this read returns the
                        // empty default and the snackbar is shown after the key is removed.
                        if (getAppPrefs(SettingsFragment.this).getStringSet("dtiresEpj", new HashSet<>()).isEmpty()) {
                            SnackbarHelper.INSTANCE.showSnackbar(getHostContext(SettingsFragment.this), SettingsFragment.this.requireView(), getHostContext(SettingsFragment.this).getResources().getString(StringIds.historyDeleted), "LONG", 5);
                        }

                        return true;
                    }
                });
            }

            // If chinesePermission.isVisible() is false, the whole pref_permissions category gets
            // setVisible(false).
            if (chinesePermission != null
                    && !chinesePermission.isVisible()) {

                PreferenceCategory permCategory = findPreference("pref_permissions");
                if (permCategory != null) {
                    permCategory.setVisible(false);
                }
            }

        }

    }

    @Override
    public void onInit(int arg0) {

        // Runs for every engine this fragment creates, including each one from onResume. The
        // status argument is not checked; context falls back to the activity's application
        // context, then the app context.
        if (context == null) {
            if (activity != null) {
                context = activity.getApplicationContext();
            }
            else
                context = BibleApplication.getAppContext();
        }

        if (appPrefs == null) {
            appPrefs = storage.getPreferences(context);
        }

        setupAfterInit(context);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        if (appPrefs == null) {
            appPrefs = storage.getPreferences(context);
        }

        // Each key is tested in its own if, so a change runs only the block for its key; a null
        // prefs does nothing.
        if (prefs != null) {

            if (key.equals("pref_font_type")) {
                storage.clearCachedFont();
            }

            // A colour change clears the colour cache and recreates the activity 100 ms later on
            // the main looper.
            if (key.equals("pref_color")) {

                storage.clearColorCache();
                new Handler(Looper.getMainLooper()).postDelayed(() -> recreateActivity(), 100);
            }

            if (key.equals("pref_remember") && rememberPref != null) {

                // On API 33 and above, when features.hasPermission reports POST_NOTIFICATIONS and
                // the PermissionX.isGranted check fails, permission is requested with code 20. onPermissionGranted
                // then reschedules the alarms.
                if ((features.hasPermission(context, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && !PermissionX.isGranted(context, "android.permission.POST_NOTIFICATIONS")
                    && getActivity() != null) {
                    requestPermission(getActivity(), "POST_NOTIFICATIONS", 20);
                }

                // Default true: switched on it queues enableAlarms, switched off
                // resetRememberTime; features.resetRememberCache runs in both cases after the job
                // is queued.
                if (prefs.getBoolean("pref_remember", true)) {

                    if (!backgroundExecutor.isShutdown()) {
                        backgroundExecutor.execute(() -> enableAlarms());
                    }
                } else {

                    if (!backgroundExecutor.isShutdown()) {
                        backgroundExecutor.execute(() -> resetRememberTime());
                    }
                }
                features.resetRememberCache();
            }

            if (key.equals("pref_night_mode")) {
                analytics.trackEvent("Preferences", "Action", "NightMode");
                // The modType read in onCreatePreferences is passed as the current mode.
                storage.setModeAndRestart(context, modType, "Settings");

            }

            if (key.equals("pref_show_second_bible")) {
                if (appPrefs != null) {
                    // The stored flag is flipped on every change event, true to false and false to
                    // true, without reading the switch's new value.
                    if (appPrefs.getBoolean("bliveMolten", true)) {
                        appPrefs.edit().putBoolean("bliveMolten", false).apply();
                    } else {
                        appPrefs.edit().putBoolean("bliveMolten", true).apply();
                    }
                }

            }

            if (key.equals("pref_audio_lang")) {
                // While BibleApplication.locked is set, the voice list is not reloaded.
                if (!BibleApplication.locked)
                    startVoiceLoading(context);
            }

            if (key.equals("pref_audio_voices") && audioVoicesPref != null && !BibleApplication.locked) {
                // The new voice value is written back through putTrimmedString under the same key.
                storage.putTrimmedString(prefs, audioVoicesPref.getValue(), "pref_audio_voices");
            }

            if (key.equals("pref_daily_verses") && dailyVersesPref != null && dailyVersesPref.getValue() != null) {

                if ((features.hasPermission(context, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && !PermissionX.isGranted(context, "android.permission.POST_NOTIFICATIONS") &&
                getActivity() != null) {
                    requestPermission(getActivity(), "POST_NOTIFICATIONS", 20);
                }

                // Reads the current time the same way as showTimePicker and reschedules it with
                // the new frequency: "7:05" passes "7" and "05". A stored value without a colon
                // schedules nothing.
                alarmTime = (prefs).getString("verTime", alarmScheduler.formatCurrentTime());

                if (alarmTime.equals("0:00")) {
                    alarmTime = alarmScheduler.formatCurrentTime();
                }

                String[] mTimeArray = alarmTime.split(":");

                if (mTimeArray.length > 1) {
                    saveAlarmTime(context, dailyVersesPref, mTimeArray[0], mTimeArray[1]);
                }

                if (dateFilterPref != null) {
                    // The time preference gets setVisible(false) only for "2", the never code.
                    dateFilterPref.setVisible(!dailyVersesPref.getValue().equals("2"));
                }

            }

            if (key.equals("pref_language")) {

                // Selections made by code under suppressChange stop here, before anything is
                // stored or restarted.
                if (suppressChange) {
                    return;
                }

                if (languagePref.getEntry() != null) {
                    String value = languagePref.getValue();

                    // A value equal to the loading text, the placeholder entry shown while the
                    // list loads, is ignored.
                    if (value.equals(context.getResources().getString(StringIds.loading))) {
                        return;
                    }

                    // For Chinese values, an entry containing the simplified-Chinese string stores
                    // "cn"; any other stores "tw".
                    if (value.contains("zh")) {
                        String subLang;

                        if (String.valueOf(languagePref.getEntry()).contains(context.getResources().getString(StringIds.chineseSimplified).toLowerCase())) {
                            subLang = "cn";
                        }
                        else {
                            subLang = "tw";
                        }

                        // The Chinese variant is stored under "zpreciouFurna" as "cn" or "tw".
                        appPrefs.edit().putString("zpreciouFurna", subLang).apply();
                    }

                    if (context == null) {
                        if (activity != null) {
                            context = activity.getApplicationContext();
                        }
                        else
                            context = BibleApplication.getAppContext();
                    }

                    // The new language is stored under wcxfidNphtw. Then the cached locale is
                    // cleared and reapplied, and ProcessPhoenix.triggerRebirth runs 1.5 s later on the main looper.
                    prefs.edit().putString("wcxfidNphtw", value).apply();
                    storage.clearCachedLocale();
                    storage.setAppLocale(context, storage.getAppLocale(context));
                    storage.showToast(context, context.getString(StringIds.languageChanged), Toast.LENGTH_LONG, Gravity.CENTER);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> ProcessPhoenix.triggerRebirth(BibleApplication.getAppContext()), 1500);

                }
            }

            if (key.equals("pref_commentaries") && !suppressChange && commentariesPref.getEntry() != null) {
                String value = commentariesPref.getValue();

                // The no-commentary entry turns "showComments" off, shows a toast and returns
                // without changing "extras".
                if (value.equals(context.getResources().getString(StringIds.noCommentary))) {
                    appPrefs.edit().putBoolean("showComments", false).apply();
                    storage.showToast(context, context.getResources().getString(StringIds.commentariesDisabled), Toast.LENGTH_LONG, Gravity.CENTER);

                    return;
                }

                appPrefs.edit().putString("extras", value).apply();
                // Any other choice is stored under "extras" and opened as "<value>.extras" with a
                // key derived through the storage and RealmManager helpers; the opened Realm is
                // kept in BibleApplication.extrasRealm.
                BibleApplication.extrasRealm = RealmManager.INSTANCE.openRealm(storage.decryptRc4(RealmManager.INSTANCE.getEncryptionKey(), storage.decodeBase64Utf8(storage.getDecryptedToken())), context, value + ".extras");
                storage.showToast(context, context.getResources().getString(StringIds.commentarySelected), Toast.LENGTH_LONG, Gravity.CENTER);
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // activity is taken right after attaching, when getActivity returns the host; nothing in
        // this class sets it back to null.
        this.context = context;
        activity = getActivity();
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Called from the material picker with a null view. On API 33 and above a missing
        // notification permission is requested with code 20; the time is saved either way, as
        // integers without padding, so 7 and 5 give "7" and "5".
        if ((features.hasPermission(context, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && !PermissionX.isGranted(context, "android.permission.POST_NOTIFICATIONS") && getActivity() != null) {
            requestPermission(getActivity(), "POST_NOTIFICATIONS", 20);
        }

        saveAlarmTime(context, dailyVersesPref, String.valueOf(hour), String.valueOf(minute));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context fallback order is the attached context, then getContext(), then the app context.
        if (context == null) {
            context = getContext();
        }

        if (context == null) {
            context = BibleApplication.getAppContext();
        }

        if (appPrefs == null) {
            appPrefs = storage.getPreferences(context);
        }

        // The deferred provider install runs only when features.isOnlineCached reports online.
        if (features.isOnlineCached(context)) {
            storage.installProviderDeferred(context);
        }

    }

    /**
     * Stores the export path and, on API 28 or lower when features.hasPermission reports write
     * storage and it is not granted, asks for it with code 1; the grant then runs the export
     * through onPermissionGranted. In every other case only the path is stored.
     */
    public void requestStoragePermission(String fullPath) {
        if (getActivity() != null) {
            pendingExportPath = fullPath;
            if ((features.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) && !PermissionX.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                requestPermission(getActivity(), "WRITE_EXTERNAL_STORAGE", 1);
            }
        }
    }

}
