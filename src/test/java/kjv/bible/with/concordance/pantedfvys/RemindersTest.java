package kjv.bible.with.concordance.pantedfvys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import kjv.bible.with.concordance.AppRun;
import kjv.bible.with.concordance.push.PushTest;
import kjv.bible.with.concordance.R;
import kjv.bible.with.concordance.activity.ChaptersActivity;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;
import kjv.bible.with.concordance.rhtqitkd.StrengWhere;

/**
 * The alarms the app sets fire the receiver; its notifications open
 * the verse card (daily verse) and the reader at the last chapter read (reminder). The chapter
 * grid pins a shortcut to the splash; the last chapter read goes to the continue-reading service.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private MockWebServer server;

    @Before
    public void serve() throws Exception {
        server = PushTest.storeDevice();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private static ScheduledAlarm alarm(AppRun run, String action) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /** Sends the alarm's PendingIntent as AlarmManager does when it is due; returns the notification posted. */
    private static Notification fire(AppRun run, String action) throws Exception {
        NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // AlarmManager delivers it and forgets it: only the receiver itself can set the next one.
        PendingIntent due = alarm(run, action).operation;
        ((AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE)).cancel(due);
        due.send();
        for (int i = 0; i < 20 && shadowOf(manager).getAllNotifications().isEmpty(); i++) run.pass(1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void dailyVerseOpensVerseCard() throws Exception {
        AppRun run = AppRun.toHome();
        for (int i = 0; i < 10 && alarm(run, "1") == null; i++) run.pass(1);
        Notification shown = fire(run, "1");
        String text = shadowOf(shown).getContentText().toString();
        assertTrue(text, text.matches("\\w+ \\d+:\\d+ \".+\""));
        assertNotNull(alarm(run, "1"));
        Thread.sleep(600); // the splash starts home again: past the app's 500 ms start throttle
        shown.contentIntent.send();
        StrengWhere card = run.until(StrengWhere.class, 60);
        String verse = text.substring(text.indexOf('"') + 1, text.length() - 1);
        for (int i = 0; i < 5 && !shows(card.getWindow().getDecorView(), verse); i++) run.pass(1); // loaded off the UI thread
        assertTrue(shows(card.getWindow().getDecorView(), verse));
    }

    /** Taps the first view under root that shows exactly this text. */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.performClick()) return true;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void readingPinsShortcutPublishesProgressAndReminderReopensReader() throws Exception {
        // The home screen counts this launch as run 2: the grid then offers the shortcut.
        ads2.AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("numRun", 1).commit();
        AppRun run = AppRun.toHome();
        assertTrue(tap(run.top().getWindow().getDecorView(), "Genesis"));
        ChaptersActivity grid = run.until(ChaptersActivity.class, 10);
        run.pass(2);
        ShortcutInfo pinned = run.app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(SplashActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        assertTrue(tap(grid.findViewById(R.id.recycler_view), "2"));
        BelongAnswere first = run.until(BelongAnswere.class, 10);

        // Two minutes after start the progress goes to the continue-reading service.
        run.pass(120);
        String published = ShadowLog.getLogsForTag("AppEngage").isEmpty() ? "" : ShadowLog.getLogsForTag("AppEngage").get(0).msg;
        assertTrue(published, published.contains("name=Genesis")
                && published.contains("link=kjv.bible.with.concordance://R?B=1&C=2") && published.contains("progress=100"));

        Notification shown = fire(run, "3");
        assertTrue(shadowOf(shown).getContentText().toString().contains("Genesis 2"));
        shown.contentIntent.send();
        run.pass(1);
        BelongAnswere reader = run.until(BelongAnswere.class, 60);
        assertNotSame(first, reader);
        assertEquals(2, reader.getIntent().getIntExtra("Chap", 0));
    }
}
