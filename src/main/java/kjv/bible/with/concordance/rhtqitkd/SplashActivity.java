/*
 * Runs the launch screen: it holds the system splash, records launch extras and deep links, and
 * opens the main activity once startup work is done and any app-open ad has closed or been given
 * up on. While online it posts a remote config request whose reply sets splashMode and starts a
 * Play in-app update check. A main-thread handler reruns proceedWhenReady until the static
 * BibleApplication flags allow moving on. An accepted update flow or a pending ad pauses that path
 * until onActivityResult or the ad listener resumes it.
 */
package kjv.bible.with.concordance.rhtqitkd;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.push.PushMessagingService;
import kjv.bible.with.concordance.ui.ProgressActivity;

import app.resids.BaseActivity;
import app.resids.StringIds;

import ads.AdTracker;
import ads.AppOpenAdManager;

import ads2.AppUtils;
import ads2.BackgroundWorker;
import ads2.BibleDatabase;

import model.BookInfo;

public class SplashActivity extends BaseActivity implements InstallReferrerStateListener, InstallStateUpdatedListener {

    /**
     * Request code that ties the update flow started in startUpdateFlow to its result in
     * onActivityResult.
     */
    private final int updateRequestCode = 355423572;
    /**
     * Volatile because applyRemoteConfig writes it on a background executor thread while the main
     * thread reads it; in mode 0 proceedWhenReady stops waiting for an ad at once.
     */
    private volatile int splashMode = 1;
    private Handler handler;
    private Runnable delayedTask;
    private boolean startupHandled;
    private boolean skipAds;
    private boolean skipSplashAd;
    private boolean skipIntro;
    private boolean updateInProgress;
    /**
     * Read by the splash screen's keep-on-screen condition; the system splash stays up until
     * openMainActivity or startUpdateFlow clears it.
     */
    private final AtomicBoolean keepSplashOnScreen = new AtomicBoolean(true);
    /**
     * Counts failed readiness checks; once past two, proceedWhenReady stops waiting for the ad.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Filled from the launch extras; the value Daily blocks the app-open ad in runStartupFlow.
     */
    private String launchSource = "";
    /**
     * Static so onDestroy can still cancel the pending config request by its tag.
     */
    private static RequestQueue configQueue;
    /**
     * Non-null while a listener waits for the app-open ad to close; onResume only takes its
     * shortcut to the main screen while this is null.
     */
    private AdTracker.AdListener adCallback;
    private boolean referrerConnected;
    private InstallReferrerClient referrerClient;
    private boolean updateFlowActive = false;
    private AppUpdateManager updateManager;

    /**
     * Keeps the runnable in delayedTask so onPause, onStop and onDestroy can remove the pending
     * check.
     */
    private void scheduleCheck(int visiblemillis) {
        handler.postDelayed(delayedTask = () -> proceedWhenReady(), visiblemillis);
    }

    /**
     * Moves on only when startup work is done and the ad phase has finished; otherwise it counts a
     * retry and reschedules itself.
     */
    private void proceedWhenReady() {
        if (skipAds)
            BibleApplication.adsShown = true;

        if ((skipIntro || BibleApplication.initialized) && BibleApplication.adsShown) {
            if (prefs != null) {
                // The database step repeats on each pass until svinegarSwallow is set, which
                // ensureDatabase or DatabaseCopyTask does.
                if (!prefs.getBoolean("svinegarSwallow", false)) ensureDatabase();

                if (prefs.getString("qarmorbeApx", "").isEmpty() || !prefs.getString("wcompasTheophi", "").isEmpty()
                ) bookData.saveLastReadAsync(appContext, prefs);
            }

            if (skipAds || skipSplashAd) {
                openMainActivity();
            } else {
                requestAdThenContinue();
            }
        } else {
            // In mode 0 no ad is awaited, so the next check can pass; in other modes the third
            // failed check (count 3) gives up on the ad.
            if (splashMode == 0) BibleApplication.adsShown = true;
            else {
                if (retryCount.incrementAndGet() > 2) {
                    BibleApplication.adsShown = true;
                }
            }

            // No reschedule once the activity is going away. Delay example: in mode 0 the count
            // stays 0, giving 2000 ms; otherwise the count is at least 1 here, so the result is
            // clamped to 1000 ms.
            if (isFinishing() || isDestroyed()) return;
            // startup is not ready yet, check again later
            scheduleCheck(Math.max(1000, 2000 - retryCount.get() * 1000));
        }
    }

    /**
     * Runs the migration task only if bible.db exists in the app's database directory; otherwise
     * it just marks the step done so it is not retried.
     */
    private void ensureDatabase() {
        if (AppUtils.INSTANCE.fileExists(BibleApplication.getAppContext().getDatabasePath("bible.db").getParent(), "bible", "db")) {
            new DatabaseCopyTask().start2();
        } else if (prefs != null) {
            prefs.edit().putBoolean("svinegarSwallow", true).apply();
        }
    }

    /**
     * Acts only on URIs whose scheme equals the package name and whose host is R, for example
     * <package>://R?B=1&C=2, which rememberVerseFromUri turns into a saved position.
     */
    private void handleDeepLink(Intent i) {
        if (i != null) {
            Uri u = i.getData();
            if (u != null) {
                String sc = u.getScheme();
                if (sc != null && sc.equals(getPackageName())) {
                    String h = u.getHost();
                    if (h != null) {
                        if (h.equals("R")) {
                            rememberVerseFromUri(u);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called on the config executor thread, so the update check is posted to the UI thread; the
     * value saveAdConfig returns becomes the new splashMode.
     */
    private void applyRemoteConfig(String message) {
        runOnUiThread(this::startUpdateCheck);

        splashMode = utils.saveAdConfig(appContext, message, prefs, analytics);
    }

    private void requestAdThenContinue() {
        Application application = getApplication();
        // An ad is awaited only in mode 1 on a first run; otherwise, or without a
        // BibleApplication, the main screen opens directly.
        if (splashMode != 1 || !BibleApplication.firstRun) {
            openMainActivity();
            return;
        }

        if (!(application instanceof BibleApplication)) {
            openMainActivity();
            return;
        }

        // When the ad closes, adsShown is reset and the listener dropped before the main screen
        // opens on the main looper.
        adCallback = new AdTracker.AdListener() {
            @Override
            public void onAdClosed() {
                BibleApplication.adsShown = false;
                adCallback = null;
                new Handler(Looper.getMainLooper()).post(this::proceedToMain);
            }

            private void proceedToMain() {
                openMainActivity();
            }
        };
        AdTracker.getInstance().setAdListener(adCallback);
    }

    /**
     * Clears the splash keep condition before the finishing check, so the system splash is
     * released even for a closing activity; ad state is released before the launch.
     */
    private void openMainActivity() {
        keepSplashOnScreen.set(false);
        if (isFinishing() || isDestroyed()) return;
        AdTracker.getInstance().clear();
        AppOpenAdManager.getInstance().release();
        Intent i = new Intent(this, WonderfOccasio.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing main activity at the top instead of
        // stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Same extra key that onCreate reads into launchSource.
        i.putExtra("rhwnzGotte", "htroughOtherw");
        utils.startActivityThrottled(this, i);
        utils.finishSafely(this);
    }

    /**
     * Needs both B and C values that parse above 0 and a known book. Example: B=5, C=99 with a
     * count of 34 stores chapter 1, giving 5|34|1|1| |34|name| .
     */
    private void rememberVerseFromUri(Uri u) {
        String b = u.getQueryParameter("B");
        String c = u.getQueryParameter("C");
        if (b != null && c != null) {
            int bookNumber = utils.parseIntOrDefault(b, 0);
            int chapterNumber = utils.parseIntOrDefault(c, 0);
            if (bookNumber > 0 && chapterNumber > 0) {
                BookInfo book = bookData.getBookInfo(appContext, bookNumber);
                if (book != null) {
                    String bookName = book.getName();
                    int numChapters = book.getVerseCount();
                    int wc = book.getVerseCount();
                    if (wc > 0 && chapterNumber > wc) chapterNumber = 1;

                    String rememberedString = bookNumber + "|" + numChapters + "|" + chapterNumber + "|1| |" + wc + "|" + bookName + "| ";
                    // This runs after onCreate stored the launch Action in cdinahIuc, so a deep
                    // link replaces that value with Remember.
                    prefs.edit().putString("rememberVerse", rememberedString).putString("cdinahIuc", "Remember").apply();
                }
            }
        }
    }

    /**
     * Called from onCreate or, after ProgressActivity, from onResume; startupHandled limits it to
     * one run per activity instance.
     */
    private void runStartupFlow() {
        if (startupHandled) return;
        startupHandled = true;
        BibleApplication.failedTasks.set(0);

        // With ads skipped the first check comes after 1 s, otherwise after the 2 s below; neither
        // is posted while an update flow runs.
        if (skipAds && !updateInProgress)
            scheduleCheck(1000);

        if (appHelper.isOnlineCached(this)) {
            utils.installProviderDeferred(appContext);
            appHelper.initServices(appContext);

            // The URL is a resource prefix plus the package name and .json; the reply is handled
            // by buildConfigRequest's listener.
            StringRequest request = buildConfigRequest(getResources().getString(StringIds.configUrlPrefix) + getPackageName() + ".json");
            configQueue = BibleApplication.getRequestQueue();
            if (configQueue != null) configQueue.add(request);

            try {
                // Push registration runs 15 s later on a one-shot executor that runDeferredInit
                // shuts down.
                ScheduledExecutorService e = Executors.newSingleThreadScheduledExecutor();
                e.schedule(() -> runDeferredInit(e), 15L, TimeUnit.SECONDS);
            } catch (Exception t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }

        if (!updateInProgress && !skipAds) scheduleCheck(2000);

        // The app-open ad is considered only when none is shown or loading, the mode is not 0, no
        // skip flag is set, settings are ready, the launch is not from Daily, and legacy mode is
        // off unless the intro was skipped.
        if (!BibleApplication.adsShown && !BibleApplication.appOpenLoading && splashMode != 0 &&
                !skipAds && !skipSplashAd
                && BibleApplication.settingsReady &&
                (!BibleApplication.legacyMode || skipIntro) && !launchSource.equals("Daily")) {
            // If these conditions pass but neither branch matches, adsShown stays false and
            // proceedWhenReady gives up after its retries.
            if (BibleApplication.adsEnabled && !BibleApplication.firstLaunchDone) {
                // showAppOpenAd checks again that the activity is still alive when the 500 ms
                // delay ends.
                new Handler(Looper.getMainLooper()).postDelayed(() -> showAppOpenAd(this), 500L);
            } else if (!BibleApplication.adsEnabled && !BibleApplication.firstLaunchDone && BibleApplication.inForeground && BibleApplication.loadingDone) {
                AppOpenAdManager.getInstance().setActivity(this);
                AppOpenAdManager.getInstance().loadAd(appContext);
            }
        } else {
            // Marking adsShown lets proceedWhenReady pass at once; it stays unset while an
            // app-open ad is still loading.
            if (!BibleApplication.adsShown && !BibleApplication.appOpenLoading) BibleApplication.adsShown = true;
        }
    }

    private void showAppOpenAd(Activity a) {
        if (isFinishing() || isDestroyed()) return;
        AdTracker.getInstance().showAd(a);
    }

    /**
     * Runs on the executor thread and shuts it down after this single task.
     */
    private void runDeferredInit(ScheduledExecutorService e) {
        PushMessagingService.registerDevice(getApplicationContext());
        e.shutdown();
    }

    /**
     * Only with Play services; referrerConnected is set once startConnection returns and is
     * checked again in onInstallReferrerSetupFinished.
     */
    private void connectReferrerClient() {
        if (appHelper.isPlayServicesAvailable(getApplicationContext())) {
            referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
            try {
                referrerClient.startConnection(this);
                referrerConnected = true;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (analytics != null) analytics.trackEvent("Referer", "Error", e.getMessage());
            }
        }
    }

    private void initAppState() {
        BibleApplication.appInfo = appHelper.getAppInfo(appContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen must come before super.onCreate. The window is then drawn edge to
        // edge with system bars hidden, and feature 1 requests no title bar.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat providerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        providerCompat.setAppearanceLightStatusBars(false);
        providerCompat.hide(WindowInsetsCompat.Type.systemBars());

        supportRequestWindowFeature(1);
        super.onCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper());
        splashScreen.setKeepOnScreenCondition(keepSplashOnScreen::get);

        BibleApplication.locked = false;

        BibleApplication.failedTasks.set(0);
        // Launch counter kept in timesApp, one higher on each creation.
        int count = prefs.getInt("timesApp", 0) + 1;
        prefs.edit().putInt("timesApp", count).apply();

        // A saved mode wins; otherwise the resource default is used, falling back to 1.
        splashMode = prefs.getInt("splash", utils.parseIntOrDefault(getString(StringIds.defaultSplashMode), 1));
        skipAds = prefs.getBoolean("gpelaiaFire", false);
        skipSplashAd = prefs.getBoolean("pyvmzjAppro", false);
        skipIntro = prefs.getBoolean("qaionvDungeon", false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            BibleApplication.fromExtras = extras.getBoolean("fcywrbDrsz", false);
            String action = extras.getString("Action", "");
            // The launch Action is stored even when empty, replacing any earlier value.
            prefs.edit().putString("cdinahIuc", action).apply();
            launchSource = extras.getString("rhwnzGotte", "");
        }
        handleDeepLink(getIntent());

        // In legacy mode without a skipped intro, the ad wait is skipped by marking adsShown.
        BibleApplication.firstLaunchDone = !skipIntro && BibleApplication.legacyMode;
        if (BibleApplication.firstLaunchDone) BibleApplication.adsShown = true;

        if (analytics != null) analytics.trackScreen(this, "htroughOtherw");
        // App info is gathered off the main thread.
        new Thread(this::initAppState).start();

        // Before initialization, ProgressActivity runs first, and the startup flow waits for
        // onResume to see initialized.
        if (!skipIntro && !BibleApplication.initialized) {
            utils.startActivityClass(this, ProgressActivity.class);
            return;
        }

        runStartupFlow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up the startup flow deferred in onCreate, treating the intro as done.
        if (!startupHandled && BibleApplication.initialized) {
            skipIntro = true;
            runStartupFlow();
        }
        // failedTasks is 1 only after onStop and before a reset. A return to this screen with no
        // pending ad, no update flow and no consent needed therefore goes straight to the main
        // screen.
        if (adCallback == null && BibleApplication.failedTasks.get() == 1 && !updateInProgress && BibleApplication.initialized && !BibleApplication.consentRequired)
            utils.openMainActivity(this, "htroughOtherw");
        if (appHelper.isExitingApp(this)) {
            utils.finishSafely(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The referrer client is connected off the main thread on every start.
        new Thread(this::connectReferrerClient).start();
        if (appHelper.isExitingApp(this)) {
            utils.finishSafely(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending checks and the tagged config request are removed so they do not run against this
        // destroyed activity.
        if (handler != null && delayedTask != null) handler.removeCallbacks(delayedTask);
        if (configQueue != null) configQueue.cancelAll(SplashActivity.class);

        appHelper.setExitingApp(false, this);

        if (updateManager != null && updateFlowActive) {
            updateFlowActive = false;
            // updateFlowActive is cleared first, so the listener is unregistered once, on a
            // separate thread.
            new Thread(() -> unregisterUpdateListener(updateManager)).start();
        }
        AdTracker.getInstance().clear();
        AppOpenAdManager.getInstance().release();
        adCallback = null;
    }

    private void unregisterUpdateListener(AppUpdateManager appUpdateManager) {
        try {
            appUpdateManager.unregisterListener(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    public void onInstallStateUpdated(InstallState installState) {
    }

    @Override
    public void onStateUpdate(InstallState object) {
        // Forwards the update listener's callback to onInstallStateUpdated, which does nothing
        // with it.
        onInstallStateUpdated((InstallState) object);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined or failed update resumes startup after 1 s; startUpdateFlow already set
        // adsShown, so that check can open the main screen once initialized.
        if (requestCode == updateRequestCode && resultCode != RESULT_OK) {
            updateInProgress = false;
            if (isFinishing() || isDestroyed()) return;
            scheduleCheck(1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending checks are dropped when the screen leaves the foreground.
        if (handler != null && delayedTask != null) handler.removeCallbacks(delayedTask);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the screen was stopped; onResume reads this flag.
        BibleApplication.failedTasks.set(1);
        if (handler != null && delayedTask != null) handler.removeCallbacks(delayedTask);
    }

    /**
     * Volley method 1 is POST; the body holds one request field built from getRequestInfo.
     */
    private StringRequest buildConfigRequest(String url) {
        StringRequest vr = new StringRequest(1, url, new Response.Listener() {
            @Override
            public void onResponse(Object s) {
                onResponseText((String) s);
            }

            public void onResponseText(String s) {
                // The reply is processed 3 s later on a one-shot executor, which decodeAndSend
                // shuts down afterwards.
                ScheduledExecutorService autoScheduleExecutor = Executors.newSingleThreadScheduledExecutor();
                autoScheduleExecutor.schedule(() -> decodeAndSend(s, autoScheduleExecutor), 3L, TimeUnit.SECONDS);
            }

            private void decodeAndSend(String s, ScheduledExecutorService autoScheduleExecutor) {
                try {
                    // re-reads text received as ISO-8859-1 as UTF-8
                    applyRemoteConfig(URLDecoder.decode(URLEncoder.encode(s, "iso8859-1"), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    analytics.trackEvent("Message", "Error", String.valueOf(e));
                }
                autoScheduleExecutor.shutdown();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError v) {
                // Errors are only logged, so splashMode keeps the value read from preferences.
                analytics.trackEvent("Json", "Read", "Error: " + v);
            }
        }) {
            @Override
            protected Map getParams() {
                Map n = new HashMap();
                n.put("request", SplashActivity.this.utils.toCharCodeString(
                        SplashActivity.this.appHelper.getRequestInfo(SplashActivity.this.appContext)));
                return n;
            }
        };
        // 20 s timeout, two retries, no backoff growth; the class tag lets onDestroy cancel it,
        // and with caching off each launch fetches fresh config.
        vr.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        vr.setTag(SplashActivity.class);
        vr.setShouldCache(false);
        return vr;
    }

    /**
     * Update info is requested on a worker thread, and the result is handed back to the main
     * looper before the flow starts.
     */
    private void startUpdateCheck() {
        if (isFinishing() || isDestroyed()) return;
        new Thread(this::fetchUpdateInfo).start();
    }

    private void fetchUpdateInfo() {
        try {
            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            appUpdateManager.getAppUpdateInfo().addOnCompleteListener(appUpdateInfo -> dispatchUpdateInfo(appUpdateManager, appUpdateInfo));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void dispatchUpdateInfo(AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfo) {
        if (isFinishing() || isDestroyed()) return;
        new Handler(Looper.getMainLooper()).post(() -> startUpdateFlow(appUpdateInfo, appUpdateManager));
    }

    private void startUpdateFlow(Task<AppUpdateInfo> appUpdateInfo, AppUpdateManager appUpdateManager) {
        if (isFinishing() || isDestroyed()) return;
        // availability 2: an update is available; type 1 is the update type requested below
        if (appUpdateInfo.isSuccessful() &&
                appUpdateInfo.getResult().updateAvailability() == 2
                && appUpdateInfo.getResult().isUpdateTypeAllowed(1)
        ) {
            // adsShown is set and the splash released so the update screen can show. The listener
            // is registered first, and updateFlowActive tells onDestroy to unregister it.
            try {
                BibleApplication.adsShown = true;
                keepSplashOnScreen.set(false);
                updateManager = appUpdateManager;
                appUpdateManager.registerListener(this);
                updateFlowActive = true;
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo.getResult(), 1, this, updateRequestCode);
                // Set only once the flow has started; it holds back scheduled checks and the
                // onResume shortcut.
                updateInProgress = true;
            } catch (IntentSender.SendIntentException e) {
                updateInProgress = false;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            updateInProgress = false;
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Ignores the callback unless connectReferrerClient connected a client that is ready.
        if (referrerClient == null || !referrerConnected || !referrerClient.isReady()) return;
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // OK reads the referrer on a worker thread; unavailable or unsupported closes the
                // connection; other codes leave it open.
                new Thread(() -> saveInstallReferrer(referrerClient)).start();
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                try {
                    referrerClient.endConnection();
                } catch (Exception ignore) {
                }
                break;
        }
    }

    /**
     * Stores the raw referrer string in installReferer; the connection is closed in every case.
     */
    private void saveInstallReferrer(InstallReferrerClient referrerClient) {
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            if (response != null) {
                String referrerUrl = response.getInstallReferrer();
                if (prefs != null)
                    prefs.edit().putString("installReferer", referrerUrl).apply();
            }
        } catch (RemoteException | IllegalStateException e) {
            if (analytics != null) analytics.trackEvent("Install referer", "Error", String.valueOf(e));
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            try {
                referrerClient.endConnection();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * A static nested class, so the task holds no reference to the activity.
     */
    private static class DatabaseCopyTask extends BackgroundWorker {
        @Override
        protected void onPostExecute(Object r) {
            finishCopy((Void) r);
        }

        @Override
        protected Object doInBackground(Object r) {
            return runCopy((Void) r);
        }

        protected void finishCopy(Void r) {
            cancel();
        }

        protected Void runCopy(Void r) {
            // Looper.prepare throws if the thread already has a looper, so it is only prepared
            // when missing.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            try {
                BibleDatabase.INSTANCE.open();
                BibleDatabase.INSTANCE.migrateDatabase();
            } catch (Exception t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            } finally {
                // Runs whether or not migration succeeded, so svinegarSwallow is set and the
                // database step is not tried again.
                BibleDatabase.INSTANCE.deleteDatabase2();
                SharedPreferences gp = AppUtils.INSTANCE.getPreferences(BibleApplication.getAppContext());
                if (gp != null)
                    gp.edit().putBoolean("svinegarSwallow", true).apply();
            }
            return null;
        }
    }
}
