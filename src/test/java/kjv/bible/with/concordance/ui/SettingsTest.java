/*
 * Boots the app with home(), opens settings from the home menu, taps preference rows through the
 * fragment's RecyclerView, and checks what lands in the two preference stores, the alarm manager
 * and the started intents. The static helpers (home, start, next, wait, click, fragment, appPrefs,
 * defaultPrefs) are also imported by other tests. wait combines a real sleep with an advance of
 * the main looper's clock, so that background work and posted callbacks both progress.
 * firstInstall resets static state before every test.
 */
package kjv.bible.with.concordance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import kjv.bible.with.concordance.R;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.activities.FavoritesActivity;
import kjv.bible.with.concordance.preference.NotificationSettingsActivity;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;
import kjv.bible.with.concordance.rhtqitkd.SubscriptionActivity;

import app.resids.ViewIds;
import app.settings.SettingsFragment;

import com.google.android.material.timepicker.MaterialTimePicker;

import ads2.AppUtils;

/**
 * The settings screen, opened from the home screen's menu after the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every key the first test requires the settings fragment to define; each missing one fails
     * with its own key as the message.
     */
    static final String[] KEYS = {"pref_text_size", "pref_font_type", "pref_color", "pref_night_mode",
            "pref_language", "pref_bibles", "pref_commentaries", "pref_show_second_bible", "pref_audio_lang",
            "pref_audio_voices", "pref_daily_verses", "btnDateFilter", "pref_remember", "pref_perm_autostart",
            "pref_permissions", "pref_delete_history", "pref_subscribe"};

    /**
     * ads2.AppUtils keeps the app preferences and AppCompat the night mode in statics that outlive
     * a test's application; each test starts from a first install.
     */
    @Before
    public void firstInstall() {
        // commit writes synchronously, so the cleared preferences are in place before the app
        // starts.
        appPrefs().edit().clear().commit();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void settingsOpenFromTheHomeMenuWithEveryPreference() {
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);
        for (String key : KEYS) {
            assertNotNull(key, fragment.findPreference(key));
        }
        assertTrue(texts(settings.getWindow().getDecorView()).contains("Text size"));
    }

    @Test
    public void displaySettingsWriteWhatTheAppReads() {
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);

        click(fragment, "pref_text_size");
        Dialog size = ShadowDialog.getLatestDialog();
        ((SeekBar) size.findViewById(ViewIds.font_seek_bar)).setProgress(8);
        size.findViewById(ViewIds.save_button).performClick();
        idle();
        assertEquals(8, appPrefs().getInt("fontLevel", -1));

        click(fragment, "pref_font_type");
        ListView fonts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Item 1 of the font list is stored as "serif" in the default preferences, not in
        // appPrefs.
        fonts.performItemClick(fonts.getAdapter().getView(1, null, fonts), 1, 1);
        idle();
        assertEquals("serif", defaultPrefs().getString("pref_font_type", null));

        click(fragment, "pref_color");
        // The colour dialog's swatches are found as the first GridView in its tree; the colour of
        // item 2 must reach both stores.
        GridView swatches = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), GridView.class);
        int colour = (Integer) swatches.getAdapter().getItem(2);
        swatches.performItemClick(swatches.getAdapter().getView(2, null, swatches), 2, 2);
        idle();
        assertEquals(colour, appPrefs().getInt("kbymqdZbx", 0));
        assertEquals(colour, defaultPrefs().getInt("pref_color", 0));

        click(fragment, "pref_night_mode");
        // The tap writes 2 under "modType" at once; after a two-second wait, the restart intent's
        // "phoenix_restart_intents" list must lead back to the splash.
        assertEquals(2, appPrefs().getInt("modType", 1));
        wait(2000);
        ArrayList<Intent> restart = next(settings, 1).getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(SplashActivity.class.getName(), restart.get(0).getComponent().getClassName());
    }

    @Test
    public void dailyVerseFrequencyTimeAndReminderSetTheAlarms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
        // Cleared so that the counts below include only alarms set by this test.
        alarms.getScheduledAlarms().clear();

        // Twice a day adds a second alarm, which the next frequency cancels with the first.
        click(fragment, "pref_daily_verses");
        ListView twice = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Item 0 is the twice-a-day choice, which leaves two alarms.
        twice.performItemClick(twice.getAdapter().getView(0, null, twice), 0, 0);
        wait(500);
        assertEquals(2, alarms.getScheduledAlarms().size());

        click(fragment, "pref_daily_verses");
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Item 3 is stored as "1" in the default preferences and as "week" under "verFreq", with
        // "isAlarm" set to 1 and a single alarm left.
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
        wait(500);
        assertEquals("1", defaultPrefs().getString("pref_daily_verses", null));
        assertEquals("week", appPrefs().getString("verFreq", null));
        assertEquals(1, appPrefs().getInt("isAlarm", 0));
        assertEquals(1, alarms.getScheduledAlarms().size());

        click(fragment, "btnDateFilter");
        MaterialTimePicker picker = (MaterialTimePicker) settings.getSupportFragmentManager().findFragmentByTag("tqrtaDaniel");
        picker.requireView().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        wait(500);
        // The time is stored as hour, colon, minute without padding: 9 hours and 5 minutes give
        // "9:5". Confirming keeps one alarm instead of adding a second.
        assertEquals(picker.getHour() + ":" + picker.getMinute(), defaultPrefs().getString("verTime", null));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The first tap stores "0:00" under "rememberTime"; the second sets "isRemember" to 1 and
        // adds a second alarm.
        click(fragment, "pref_remember");
        wait(500);
        assertEquals("0:00", defaultPrefs().getString("rememberTime", null));
        click(fragment, "pref_remember");
        wait(500);
        assertEquals(1, appPrefs().getInt("isRemember", 0));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    /** On a first install the frequency shown is the default one (every day), and a time alone sets its alarm. */
    @Test
    public void notificationTimeOnAFirstInstallSetsTheDailyAlarm() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
        alarms.getScheduledAlarms().clear();
        // On a first install, the frequency shown is the default one; confirming a time alone must
        // store "day" and schedule one alarm.
        assertEquals("Every day", ((ListPreference) fragment.findPreference("pref_daily_verses")).getEntry());

        click(fragment, "btnDateFilter");
        MaterialTimePicker picker = (MaterialTimePicker) settings.getSupportFragmentManager().findFragmentByTag("tqrtaDaniel");
        picker.requireView().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        wait(500);
        assertEquals("day", appPrefs().getString("verFreq", null));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void autostartHistorySubscribeAndMenuOpenTheirScreens() {
        // Registers a ResolveInfo for the first of ads.AppUtils.INSTANCE.componentIntents, so the
        // package manager can resolve it; the intent started by the autostart item is compared
        // with its component.
        Intent vendor = ads.AppUtils.INSTANCE.componentIntents[0];
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = vendor.getComponent().getPackageName();
        screen.activityInfo.name = vendor.getComponent().getClassName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(vendor, screen);
        Set<String> history = new HashSet<>();
        history.add("love");
        // A history entry is stored first, so the delete item has something to remove: afterwards
        // the set is gone (null) and a message is shown.
        appPrefs().edit().putStringSet("dtiresEpj", history).apply();
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);

        click(fragment, "pref_perm_autostart");
        assertEquals(1, appPrefs().getInt("chinesePermission", 0));
        assertEquals(vendor.getComponent(), next(settings, 1).getComponent());

        click(fragment, "pref_delete_history");
        assertNull(appPrefs().getStringSet("dtiresEpj", null));
        assertTrue(texts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.history_deleted)));

        click(fragment, "pref_subscribe");
        assertEquals(SubscriptionActivity.class.getName(), next(settings, 1).getComponent().getClassName());

        shadowOf(settings).clickMenuItem(ViewIds.menuFavorites);
        assertEquals(FavoritesActivity.class.getName(), next(settings, 1).getComponent().getClassName());
        wait(600); // the splash started home: past the app's 500 ms start throttle
        shadowOf(settings).clickMenuItem(ViewIds.menuHome);
        assertEquals(WonderfOccasio.class.getName(), next(settings, 1).getComponent().getClassName());
        shadowOf(settings).clickMenuItem(ViewIds.menuFeedback);
        // Read with getNextStartedActivity directly, because next skips intents without a
        // component, such as the chooser that wraps the mail intent of type "message/rfc822".
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
    }

    @Test
    public void theNotificationEntryOpensSettings() {
        home();
        // The notification entry forwards to settings and finishes itself; the forwarded intent is
        // then started by hand.
        Activity entry = start(new Intent(RuntimeEnvironment.getApplication(), NotificationSettingsActivity.class));
        Intent intent = next(entry, 1);
        assertTrue(entry.isFinishing());
        SettingsActivity settings = (SettingsActivity) start(intent);
        assertNotNull(fragment(settings).findPreference("pref_text_size"));
    }

    @Test
    public void eachChineseAppLanguageKeepsItsScript() {
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);
        ListPreference languages = fragment.findPreference("pref_language");
        // Polls for up to 50 waits of 100 ms until the language list contains "zh_TW", because the
        // list is filled after the screen opens.
        for (int i = 0; i < 50 && languages.findIndexOfValue("zh_TW") < 0; i++) {
            wait(100);
        }
        click(fragment, "pref_language");
        int traditional = languages.findIndexOfValue("zh_TW");
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getAdapter().getView(traditional, null, list), traditional, traditional);
        wait(500);
        // Choosing "zh_TW" stores "tw" under "zpreciouFurna", and the app locale must come back as
        // zh-TW.
        assertEquals("tw", appPrefs().getString("zpreciouFurna", null));
        assertEquals(new Locale("zh", "TW"), AppUtils.INSTANCE.getAppLocale(settings));
    }

    @Test
    public void speechLanguagesAndVoicesComeFromTheEngine() {
        // The shadow engine is seeded with Spanish, and with one Spanish voice, before settings
        // creates its TextToSpeech.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        ShadowTextToSpeech.addVoice(new Voice("es-es-x-eea-local", new Locale("es", "ES"), Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, new HashSet<>()));
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);
        // the engine reports ready (Robolectric's engine never calls back by itself)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference languages = fragment.findPreference("pref_audio_lang");
        // the engine's languages replace the loading placeholder
        for (int i = 0; i < 50 && (languages.getEntries().length < 2 || languages.findIndexOfValue("es") < 0); i++) {
            wait(100);
        }
        // A further wait before the click, so the list that is shown holds the engine's entries.
        wait(500);
        click(fragment, "pref_audio_lang");
        int spanish = languages.findIndexOfValue("es");
        assertEquals("Spanish", languages.getEntries()[spanish].toString());
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getAdapter().getView(spanish, null, list), spanish, spanish);
        wait(1000);
        assertEquals("es", defaultPrefs().getString("pref_audio_lang", null));
        ListPreference voices = fragment.findPreference("pref_audio_voices");
        // The voice value has the form "name;locale;..." and must belong to the seeded voice; that
        // voice is also the only entry.
        assertTrue(voices.getValue(), voices.getValue().startsWith("es-es-x-eea-local;es_ES;"));
        assertEquals(1, voices.getEntries().length);
    }

    // ---- helpers: the app's start, screens and clicks ----

    /**
     * Starts the app the way Android does (launcher intent, each started activity in turn, the one
     * below resumed when the top one finishes) until the home screen shows.
     */
    public static Activity home() {
        // The launcher activity is found with queryIntentActivities on a MAIN/LAUNCHER intent for
        // this package, just as a launcher would find it.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        intent.setClassName(app, app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
        ActivityController<? extends Activity> top = null;
        // At most 12 steps; each step either starts the next intent or returns to the screen below
        // a finishing one. Reaching WonderfOccasio returns at once, while a stall or 12 steps end
        // in the AssertionError below.
        for (int step = 0; step < 12; step++) {
            if (intent != null) {
                if (top != null) {
                    // The old top is paused before the new one is set up, then stopped afterwards,
                    // in the order Android uses; a top that is finishing is destroyed, and any
                    // other is kept on the stack below.
                    top.pause();
                }
                ActivityController<? extends Activity> started = Robolectric.buildActivity(type(intent), intent).setup();
                if (top != null) {
                    if (top.get().isFinishing()) {
                        top.stop().destroy();
                    } else {
                        below.push(top.stop());
                    }
                }
                top = started;
                idle();
                if (top.get() instanceof WonderfOccasio) {
                    return top.get();
                }
            } else if (top.get().isFinishing() && !below.isEmpty()) {
                top.pause();
                ActivityController<? extends Activity> previous = below.pop();
                previous.restart().resume();
                top.stop().destroy();
                top = previous;
            } else {
                break;
            }
            // next waits up to 60 seconds, but it returns null as soon as the top is finishing,
            // which leads to the branch above on the next step.
            intent = next(top.get(), 60);
        }
        throw new AssertionError("home screen not reached, last: " + top.get());
    }

    public static SettingsActivity openSettings() {
        Activity home = home();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // The settings intent is polled for up to 2 seconds after the menu click and then started
        // by hand.
        return (SettingsActivity) start(next(home, 2));
    }

    public static Activity start(Intent intent) {
        // setup runs the lifecycle through to resumed; idle then runs whatever those callbacks
        // posted.
        Activity activity = Robolectric.buildActivity(type(intent), intent).setup().get();
        idle();
        return activity;
    }

    public static Class<? extends Activity> type(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Intent next(Activity from, int seconds) {
        // Polls seconds × 10 times, 100 ms apart. It looks at intents started by the activity and
        // then at those started by the application, and discards any without a component.
        for (int s = 0; s < seconds * 10; s++) {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() != null) {
                return intent;
            }
            // A finishing activity will start nothing more, so the poll stops early with null.
            if (from.isFinishing()) {
                return null;
            }
            wait(100);
        }
        return null;
    }

    /** Runs the main looper for ms of clock time while background threads get the same real time. */
    public static void wait(int ms) {
        try {
            // The real sleep gives background threads time to work; the main looper is then
            // advanced by the same number of milliseconds so that delayed callbacks fire.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SettingsFragment fragment(SettingsActivity settings) {
        // The settings fragment is the one hosted in R.id.fragment_container.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the preference's row in the settings list. */
    public static void click(SettingsFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The adapter maps the key to its row position; the list is scrolled and idled so the row
        // is bound, and a missing holder fails with the key.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row of " + key, holder);
        holder.itemView.performClick();
        idle();
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Views that are not VISIBLE are skipped together with their whole subtree, so hidden text
        // never counts as shown.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the given type, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static SharedPreferences appPrefs() {
        // Two stores are read: ads2.AppUtils's preferences, which hold values such as "modType"
        // and "fontLevel", and the default preferences written by the settings screen.
        return AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
    }

    public static SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
