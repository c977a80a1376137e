/*
 * Drives the app's start by hand with Robolectric activity controllers rather than AppRun. Each
 * launch first resets the app's static state as a new process would have it, builds the splash
 * from a launcher intent, then polls for the intent it starts and builds that activity in turn.
 * The first launch passes through ProgressActivity, which must finish and set a preference flag
 * before the splash resumes and starts home; a later launch must go from the splash straight to
 * home. Waits mix short real sleeps, for the app's worker threads, with idling of the main looper,
 * and fail through assertTrue once their budget runs out.
 */
package kjv.bible.with.concordance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import kjv.bible.with.concordance.database.RealmManager;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;
import kjv.bible.with.concordance.ui.ProgressActivity;
import kjv.bible.with.concordance.ui.WebViewActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app started from its launcher. The splash installs the Bible data on the first launch
 * and lands on the home screen with the Bible's books in its three tabs; a later launch goes
 * straight home.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchInstallsTheBibleThenEveryLaunchShowsTheBooks() throws Exception {
        // firstLaunch returns the home screen, whose first tab must list all 66 books, starting
        // with Genesis and Exodus.
        Activity home = firstLaunch();
        assertBooks(home, 66, "Genesis", "Exodus");

        // Tab 1 lists 39 books and tab 2 lists 27, which adds up to the 66 of the first tab. The
        // last tab chosen is written to the preferences under "lastTab".
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        assertBooks(home, 39, "Genesis", "Exodus");
        tabs.getTabAt(2).select();
        assertBooks(home, 27, "Matthew", "Mark");
        assertEquals("qfolloGoodly", prefs().getString("lastTab", ""));

        // The later launch keeps the preferences but resets the statics, so home must come back on
        // tab 2 with its 27 books and must not finish itself.
        home = laterLaunch();
        assertFalse(home.isFinishing());
        assertBooks(home, 27, "Matthew", "Mark");
    }

    /** The remote config turns the Store menu on; it opens the store page in the app. */
    @Test
    public void storeMenuShowsTheStorePageFromTheBaseUrl() throws Exception {
        // The dispatcher answers the request for the package-named JSON with store set to "1", and
        // every other path with an empty object.
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().equals("/kjv.bible.with.concordance.json") ? "{\"store\":\"1\"}" : "{}");
            }
        });
        // A fixed port is used because the last assertion checks the loaded page against this same
        // server.
        server.start(18080);
        try {
            // Marks the emulated network as validated before the launch, so the app starts with a
            // usable connection.
            new AppRun().online();
            firstLaunch();
            // The config arrives in the background; waiting on the stored store flag makes sure it
            // has landed before the next launch reads it.
            waitFor(() -> prefs().getInt("store", 0) == 1);

            // The Store item is checked on the home screen of a later launch, which is built after
            // the flag was stored.
            Activity home = laterLaunch();
            Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
            assertTrue(menu.findItem(R.id.action_store).isVisible());
            // Choosing the item must start WebViewActivity. The activity is built from that
            // intent, and its WebView's last loaded page must be the store path on the local
            // server.
            menu.performIdentifierAction(R.id.action_store, 0);
            Intent next = nextStarted(home);
            assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
            WebView view = page.findViewById(R.id.web_view);
            assertEquals("http://localhost:18080/str/", shadowOf(view).getLastLoadedUrl());
        } finally {
            // Runs even when an assertion fails, so the fixed port is freed for later tests.
            server.shutdown();
        }
    }

    /** Launcher, splash, the first-start install, back to the splash, home. */
    private static Activity firstLaunch() throws Exception {
        // Without this reset, statics left by an earlier test or launch would make the app behave
        // as if it had already started.
        newProcess();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        // On a first launch, the splash's next start must be ProgressActivity.
        Intent next = nextStarted(splash.get());
        assertEquals(ProgressActivity.class.getName(), next.getComponent().getClassName());

        // The splash is stopped as the system would stop it while ProgressActivity covers it. The
        // restart and resume after progress finishes are what lead the splash to start home.
        splash.pause().stop();
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class, next).setup();
        // ProgressActivity finishes itself; once it has, the flag checked next must be true.
        waitFor(() -> progress.get().isFinishing());
        assertTrue(prefs().getBoolean("qaionvDungeon", false));
        // Progress is destroyed before the splash comes back, in the order the system uses when
        // the top activity finishes.
        progress.pause().stop().destroy();
        splash.restart().resume();
        return startNext(splash.get(), WonderfOccasio.class);
    }

    /** A new process: launcher, splash, home. */
    private static Activity laterLaunch() throws Exception {
        newProcess();
        Thread.sleep(600); // the first launch's splash started home: past the app's 500 ms start throttle
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        return startNext(splash, WonderfOccasio.class);
    }

    /**
     * The intent carries no component; the activity class is given to buildActivity, and the
     * splash sees only the launcher action and category.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * This preference file outlives newProcess, which resets only statics, so what the first
     * launch stored is still there at a later launch.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("smarriRows", Context.MODE_PRIVATE);
    }

    /**
     * A launch in a new process: the app's static state starts over, its files and preferences stay.
     * Robolectric keeps statics from earlier tests and launches, so they are reset here.
     */
    private static void newProcess() throws Exception {
        // Public statics are set directly; private ones are set through reflection in reset.
        BibleApplication.initialized = false;
        BibleApplication.databaseReady = false;
        BibleApplication.updateRunning = false;
        reset(BibleApplication.class, "servicesStarted", false);
        reset(BibleApplication.class, "realmInitialized", false);
        reset(ads2.AppUtils.class, "preferences", null);
        reset(ads2.BibleRepository.class, "prefs", null);
        ((Map<?, ?>) field(RealmManager.class, "openRealms").get(null)).clear();
        ((Map<?, ?>) field(ads.AppUtils.class, "flagCache").get(ads.AppUtils.INSTANCE)).clear();
        ads.AppUtils.INSTANCE.resetNetworkCheck();
    }

    /**
     * The null receiver works because the field is static. A wrong name throws
     * NoSuchFieldException and fails the test.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /**
     * getDeclaredField finds only fields declared on that class, private ones included, and never
     * inherited ones. setAccessible opens the private ones.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Asserts the started class, builds it with the same intent, then waits until it either
     * finishes or shows at least one visible book title.
     */
    private static Activity startNext(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent next = nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(expected, next).setup().get();
        // Allowing the finishing case lets a screen that closes itself right away return, instead
        // of failing the wait.
        waitFor(() -> started.isFinishing() || !books(started).isEmpty());
        return started;
    }

    /**
     * The one-slot array lets the lambda hand the found intent out to the caller.
     */
    private static Intent nextStarted(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        // Robolectric keeps one list of started intents; the system's permission screen is skipped.
        waitFor(() -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        return next[0];
    }

    /** The tab lists the count of books, the first of them shown on screen. */
    private static void assertBooks(Activity home, int count, String... first) throws Exception {
        // Polls up to 250 times with 20 ms sleeps, about 5 s, until both the first names and the
        // adapter count match, then asserts each of them separately so a failure shows which one
        // differs. For example, a count of 27 with Matthew and Mark passes once the first two
        // visible titles are those two and the adapter holds 27 items.
        List<String> names = Arrays.asList(first);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        for (int i = 0; i < 250 && !(firstBooks(home, names.size()).equals(names) && list.getAdapter().getItemCount() == count); i++) {
            Thread.sleep(20);
        }
        assertEquals(names, firstBooks(home, names.size()));
        assertEquals(count, list.getAdapter().getItemCount());
    }

    /**
     * The cut is capped at the list's size, so fewer visible rows than names gives a shorter list
     * that fails the equality instead of throwing.
     */
    private static List<String> firstBooks(Activity home, int n) {
        List<String> shown = books(home);
        return shown.subList(0, Math.min(n, shown.size()));
    }

    private static List<String> books(Activity home) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Idling 100 ms of main-looper time lets pending adapter updates and layout run before the
        // children are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<String> names = new ArrayList<>();
        // Reads laid-out children, not the adapter, so only rows on screen count. A missing
        // RecyclerView gives an empty list, and a title that is not VISIBLE is left out.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            if (title.getVisibility() == View.VISIBLE) names.add(title.getText().toString());
        }
        return names;
    }

    /**
     * Checks once before any sleep, so a condition already met costs nothing. Otherwise it runs up
     * to 500 rounds of 20 ms real sleep plus 100 ms of looper time: about 10 s real and 50 s of
     * app time.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }
}
