/*
 * Holds process-wide state in static fields and starts the app's services once per process.
 * onCreate reads the private preferences for night mode and the opt-out flag, then initialize runs
 * either from a background foreground-importance check or from the first resumed activity, both
 * gated by servicesStarted. initialize sets up Realm, a NetworkMonitor whose callback
 * refreshListeners notifies registered ReloadListener objects, consent state, ad scheduling, a
 * request queue built off the main thread and a package add/remove receiver. getRealm maps a
 * database name to one of the static RealmConfiguration fields and opens it only when that
 * configuration is present, enabled and ready.
 */
package kjv.bible.with.concordance;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.volley.RequestQueue;
import com.google.android.ump.ConsentInformation;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kjv.bible.with.concordance.database.RealmManager;

import startup.StartupHelper;

import app.resids.RawIds;
import app.resids.StringIds;
import app.resids.WeakReferenceMatcher;

import ads.AdManager;
import ads.AdManager2;
import ads.ProgressUpdater;

import ads2.AppUtils;
import ads2.ConnectionSpeedProbe;
import ads2.NetworkMonitor;
import ads2.SecurityProviderFactory;


public class BibleApplication extends Application {
    public static volatile long lastRewardTime = 0L;
    public static volatile long lastAdTime = 0L;
    public static volatile long lastInterstitialTime = 0L;
    /**
     * A cached pool runs the startup work queued by onCreate and initialize; it creates threads as
     * needed, so tasks queued together may run in parallel and finish in no fixed order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final RealmManager realmHelper = RealmManager.INSTANCE;
    /**
     * getRealm chooses among these configurations; while one is null, getRealm returns null for
     * its name.
     */
    public static volatile RealmConfiguration defaultRealm = null;
    public static volatile RealmConfiguration resourceRealm = null;
    public static volatile RealmConfiguration extrasRealm = null;
    public static volatile RealmConfiguration userRealm = null;
    public static volatile RealmConfiguration dailyRealm = null;
    public static String userId = null;
    /**
     * Set at the end of initialize; both entry points post their check to the main looper, so the
     * checks run one after another and the later one sees the flag already set.
     */
    private static volatile boolean servicesStarted = false;

    /**
     * Held weakly so a registered activity can still be collected; refreshListeners skips entries
     * whose referent is gone.
     */
    private static final List<WeakReference<ReloadListener>> listeners = new ArrayList<>();
    public static String searchTerm = null;
    public static String sessionId = null;
    /**
     * Created in initialize and released in onTerminate or on a high trim level, so it is null
     * before initialize and after trimming.
     */
    private NetworkMonitor backgroundWorker;
    public static volatile boolean initialized = false;
    public static WeakReference activityRef = null;
    public static volatile boolean appOpenShown = false;
    public static volatile boolean loadingDone = false;
    public static volatile RealmConfiguration secondaryExtrasRealm = null;


    public static BillingClient windowCounter;
    public static volatile boolean splashShown = false;
    /**
     * Set in onCreate; getFilesDirPath, getRealm and the tasks queued by initialize use it, so
     * they need onCreate to have run first.
     */
    private static Context appContext = null;
    /**
     * Read from the gpelaiaFire preference in onCreate; when true, refreshListeners,
     * showPromoNotice, the resume callback and initialize schedule no ads.
     */
    private static volatile boolean optedOut = false;
    public static volatile boolean exitRequested = false;
    public static Integer[] pendingCounts = new Integer[]{0, 0, 0, 0};
    public static int[] cachedValues;
    public static volatile boolean adsShown = false;
    private static Application application;
    private static volatile boolean realmInitialized = false;
    /**
     * Reset to UNKNOWN in onCreate; initialize then sets it from region and the saved preference,
     * and only NOT_REQUIRED or OBTAINED lets it schedule ads.
     */
    public static volatile int consentStatus = ConsentInformation.ConsentStatus.UNKNOWN;
    public static volatile boolean reviewRequested = false;
    /**
     * Turned on in onCreate when the ads key string resource is not empty; otherwise it stays
     * false.
     */
    public static volatile boolean adsEnabled = false;
    public static volatile boolean inForeground = false;
    public static AtomicInteger activeTasks = new AtomicInteger(0);
    public static volatile boolean appOpenLoading = false;
    public static volatile int adLoadCount = 0;
    public static volatile boolean firstRun = false;
    public static AtomicInteger pendingTasks = new AtomicInteger(0);
    public static AtomicInteger completedTasks = new AtomicInteger(0);
    public static volatile boolean bannerVisible = false;
    public static volatile int sessionCounter = 0;
    public static volatile boolean networkStateKnown = false;
    public static volatile boolean warmStartDone = false;
    public static volatile boolean showAdsOnResume = false;
    public static volatile boolean consentRequired = false;
    public static volatile boolean notificationsOn = false;
    private final ads.AppUtils environment = ads.AppUtils.INSTANCE;
    public static volatile boolean legacyMode = false;
    public static volatile boolean webViewWarmed = false;
    public static volatile long startupTime = 0L;
    public static volatile boolean adsLoaded = false;
    public static volatile int reloadCount = 0;
    public static volatile boolean configLoaded = false;
    public static volatile long lastUnlockTime = 0L;
    public static volatile boolean firstLaunchDone = false;
    public static volatile long lastRefreshTime = 0L;
    public static volatile boolean interstitialReady = false;
    public static volatile boolean approvedFlag = false;
    public static volatile int retryCounts = 0;
    /**
     * Set to 5000 in onCreate and passed to scheduleInterstitial by refreshListeners.
     */
    public static volatile int timeoutMs;
    public static volatile boolean rewardedReady = false;
    public static volatile boolean splitInstalled = false;
    public static volatile boolean networkValidated = false;
    public static volatile boolean premiumEnabled = false;
    public static volatile boolean wasPaused = false;
    public static volatile boolean sdkStarted = false;
    public static volatile boolean secondaryEnabled = false;
    public static volatile int maxAttempts;
    private static volatile RequestQueue requestQueue = null;
    public static volatile boolean appOpenReady = false;
    public static volatile boolean extrasActive = false;
    public static volatile boolean syncPending = false;
    public static volatile boolean extrasEnabled = false;
    public static volatile boolean dailyEnabled = false;
    public static volatile boolean settingsReady = true;
    public static volatile boolean dataReady = true;
    public static volatile boolean networkReady = true;
    public static volatile boolean debugMode = false;
    public static volatile boolean locked = false;
    public static volatile boolean fromExtras = false;
    public static String appInfo = null;
    public static AtomicInteger failedTasks = new AtomicInteger(0);
    public static volatile boolean databaseReady = false;
    public static volatile boolean updateRunning = false;
    public static volatile boolean shuffleRequested = false;
    public static volatile boolean shuffleSuppressed = false;
    public static volatile int dailyVerseRetries = 0;
    public static volatile boolean sharedDbAvailable = false;
    public static volatile int pollIntervalMs = 0;
    public static volatile boolean trackingAllowed = true;
    public static volatile boolean interstitialLoaded = false;
    public static volatile long lastActiveTime = 0L;
    public static volatile boolean cachedAdEnabled = false;
    public static volatile boolean cachedAdShown = false;
    public static volatile boolean skipLatencyCheck = false;
    public static volatile boolean useCustomTabStyle = false;
    public static volatile boolean configPending = false;
    public static String pendingSearch = "";
    public static String searchQuery = "";
    public static String finding = "";
    public static String verseSource = "";
    public static volatile boolean personalizedAds = false;
    public static volatile boolean promoShown = false;
    public static volatile boolean returnedFromChapter = false;
    public static volatile boolean openedFromDaily = false;
    public static volatile boolean openedFromReminder = false;
    public static volatile boolean adReloadPending = false;
    public static volatile boolean adsEveryChapter = false;
    public static AtomicInteger chapterCounter = new AtomicInteger(0);
    public static volatile boolean commentaryEnabled = false;
    public static volatile boolean hasCommentary = false;
    public static volatile boolean hideCommentary = false;
    public static volatile boolean hasReferences = false;
    public static volatile boolean hasReferenceTexts = false;
    public static volatile long installTime = 0L;
    public static volatile long lastOpened = 0L;
    public static volatile int lastOrientation = 0;
    public static volatile boolean keepReaderActive = false;
    public static volatile boolean readerActive = false;
    public static volatile boolean slowDevice = false;
    public static WeakReference dialogRef = null;

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }
    /**
     * Implemented by screens that want onRefresh calls from refreshListeners, which is the
     * callback handed to NetworkMonitor.
     */
    public interface ReloadListener {
        void onRefresh();
    }

    /**
     * True when the reference is cleared or points to this exact listener by identity rather than
     * equals, so a match also covers dead entries.
     */
    public static boolean isSameListener(ReloadListener listener, WeakReference<ReloadListener> ref) {
        return ref.get() == null || ref.get() == listener;
    }


    /**
     * Ends in a separator so callers can append a bare file name directly.
     */
    public static String getFilesDirPath() {
        File filesDir = appContext.getFilesDir();
        return filesDir.getAbsolutePath() + File.separator;
    }

    /**
     * Null is ignored; the same listener added twice gets two entries and is refreshed twice.
     */
    public static void addListener(ReloadListener listener) {
        if (listener != null) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Runs five seconds after each refresh and preloads the promo ad only when warm start is done,
     * the user has not opted out and resume ads are on.
     */
    private void showPromoNotice() {
        if (warmStartDone && !optedOut && showAdsOnResume) {
            AdManager2.getInstance().preloadAd(getApplicationContext(), getString(StringIds.promoAdUnitId));
        }
    }

    /**
     * Sets wasPaused, may schedule a native ad load, queues the delayed promo check, notifies
     * every live listener, then may schedule an interstitial.
     */
    private void refreshListeners() {
        ConnectionSpeedProbe.probe();
        wasPaused = true;
        if (adsEnabled && !AdManager2.sdkReady.get() && !optedOut) {
            AdManager.getInstance().scheduleNativeLoad(getApplicationContext(), 50);
        }
        // Show promotional notice after delay
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(this::showPromoNotice, 5000);

        // Iterating a copy lets a listener add or remove itself inside onRefresh without a
        // ConcurrentModificationException on the shared list.
        ArrayList<WeakReference<ReloadListener>> snapshot = new ArrayList<>(listeners);
        for (WeakReference<ReloadListener> ref : snapshot) {
            ReloadListener listener = ref.get();
            if (listener != null) {
                listener.onRefresh();
            }
        }

        if (!inForeground && !loadingDone && !optedOut) {
            AdManager.getInstance().scheduleInterstitial(appContext, timeoutMs);
        }
    }


    // Returns a Realm for the given database name, or null when it is unavailable
    public static Realm getRealm(String realmName) {
        // The first call initializes Realm and its configurations; if that throws, the flag stays
        // false, the error is recorded and the next call tries again.
        if (!realmInitialized) {
            try {
                Realm.init(appContext);
                realmHelper.initRealms(appContext);
                realmInitialized = true;
            } catch (RuntimeException e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }

        // Checked after initialization, so even a null name triggers the one-time setup.
        if (realmName == null) {
            return null;
        }

        RealmConfiguration config = null;
        // Only the user database passes false, which changes the readiness check and lets a failed
        // check call recoverRealm.
        boolean requiresUI = true;

        try {
            // Names are matched in order, and any other name falls through to defaultRealm:
            // getRealm("daily") uses dailyRealm when it is set, while getRealm("notes") uses
            // defaultRealm.
            if (realmName.equals("user")) {
                if (userRealm == null) return null;
                config = userRealm;
                requiresUI = false;
            } else if (realmName.equals("extras")) {
                // The extras, resource and secondary databases also need their enable flag, so a
                // non-null configuration alone does not open them.
                if (!extrasActive || extrasRealm == null) return null;
                config = extrasRealm;
            } else if (realmName.equals("daily")) {
                if (dailyRealm == null) return null;
                config = dailyRealm;
            } else if (realmName.equals(appContext.getResources().getString(StringIds.resourceRealmName))) {
                if (!extrasEnabled || resourceRealm == null) return null;
                config = resourceRealm;
            } else if (realmName.equals("extrasSecundaria")) {
                if (!secondaryEnabled || secondaryExtrasRealm == null) return null;
                config = secondaryExtrasRealm;
            } else {
                if (defaultRealm == null) return null;
                config = defaultRealm;
            }

            // On a failed check only the user database is handed to recoverRealm, and the caller
            // still gets null on this call.
            if (!realmHelper.isRealmReady(config, requiresUI)) {
                if (!requiresUI) realmHelper.recoverRealm(config);
                return null;
            }

            // Realm instances are reference counted, so the caller owns this one and must close
            // it.
            return Realm.getInstance(config);
        } catch (NullPointerException | RealmFileException | IllegalStateException | RealmError e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public static void removeListener(ReloadListener listener) {
        listeners.removeIf(new WeakReferenceMatcher(listener));
    }

    /**
     * The reader calls these from its own onResume and onPause: while it shows, it is refreshed
     * when the network comes back.
     */
    public static void onActivityResumed(Activity activity) {
        if (activity instanceof ReloadListener) addListener((ReloadListener) activity);
    }

    public static void onActivityPaused(Activity activity) {
        if (activity instanceof ReloadListener) removeListener((ReloadListener) activity);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Runs on the executor; fetching the default user agent loads WebView, and three seconds later
     * the main thread builds and destroys one WebView.
     */
    private void prefetchUserAgent() {
        try {
            android.webkit.WebSettings.getDefaultUserAgent(getApplicationContext());
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(this::releaseWebViewWarmup, 3000);
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Constructs a WebView, so it is reached only through the main-looper Handler above;
     * webViewWarmed is set only when creation and destroy both succeed.
     */
    private void releaseWebViewWarmup() {
        try {
            android.webkit.WebView warmupWebView = new android.webkit.WebView(getApplicationContext());
            warmupWebView.destroy();
            webViewWarmed = true;
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void setupPreferences() {
        // With readAgain false, defaults are written only if they were never applied, so values
        // the user changed are kept.
        PreferenceManager.setDefaultValues(this, RawIds.preferenceDefaults, false);
    }

    private void initIfNeeded(SharedPreferences prefs) {
        if (!servicesStarted) {
            initialize(prefs);
        }
    }

    /**
     * Runs on the executor from onCreate; only when the process importance equals 100 is
     * initialization posted to the main thread.
     */
    private void initWhenForeground(SharedPreferences prefs) {
        if (getMemoryImportance() == 100 && prefs != null) {
            new Handler(Looper.getMainLooper()).post(() -> this.initIfNeeded(prefs));
        }
    }



    /**
     * Both callers post it to the main looper, so it runs on the main thread.
     */
    private void initialize(SharedPreferences prefs) {
        legacyMode = environment.isLowRamDevice(this);
        StartupHelper.init(this);
        // If Realm.init fails the process exits; on success the flag is set before the
        // configurations exist, because initRealms runs later on the executor, so getRealm may
        // return null until that task finishes.
        if (!realmInitialized) {
            try {
                Realm.init(appContext);
            } catch (RuntimeException e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                System.exit(0);
                return;
            }

            realmInitialized = true;
            executor.execute(() -> realmHelper.initRealms(appContext));
        }
        // The monitor calls refreshListeners; the reference is kept so onTerminate and
        // onTrimMemory can unregister it.
        backgroundWorker = new NetworkMonitor(getApplicationContext(), this::refreshListeners);
        backgroundWorker.register();

        // Before API 28 the name is found by pid through getCurrentProcessName, which can return
        // null.
        String processName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? Application.getProcessName() : getCurrentProcessName(this);
        // WebView requires a separate data directory in each process that uses it, so every
        // non-main process gets its own name as the suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && processName != null && !getPackageName().equals(processName)) {
            WebView.setDataDirectorySuffix(processName);
        }
        // Only the main process warms up WebView; a null process name skips it.
        if (getPackageName().equals(processName)) {
            executor.execute(this::prefetchUserAgent);
        }
        // Outside the EU, NOT_REQUIRED is saved and used; inside it, the saved value is read, with
        // 0 when none was saved; with null prefs the status stays as onCreate reset it.
        boolean regionFlag = AppUtils.isInEuropeanUnion(appContext);
        if (prefs != null) {
            if (!regionFlag) {
                prefs.edit().putInt("consentStatus", ConsentInformation.ConsentStatus.NOT_REQUIRED).apply();
                consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
            } else {
                consentStatus = prefs.getInt("consentStatus", 0);
            }
        }
        // Ads are scheduled only with consent settled, in the main process and when the user has
        // not opted out.
        if (ConsentInformation.ConsentStatus.NOT_REQUIRED == consentStatus
                || ConsentInformation.ConsentStatus.OBTAINED == consentStatus) {

            settingsReady = true;
            if (processName != null && processName.equals(appContext.getPackageName())
                    && !optedOut) {
                executor.execute(() -> AdManager.getInstance().scheduleAds(appContext));
            }
        }
        // The approval flag is only ever set to true here, never cleared.
        boolean storedApproval = prefs != null ? prefs.getBoolean("pyvmzjAppro", false) : false;
        if (storedApproval) {
            approvedFlag = true;
        }
        // This runs off the main thread, so getRequestQueue returns null until it finishes.
        executor.execute(() -> requestQueue = SecurityProviderFactory.createRequestQueue(appContext));
        // StartupHelper is enabled on the main thread only when isLowRamDevice did not flag the
        // device.
        if (!legacyMode) {
            new Handler(Looper.getMainLooper()).post(() -> StartupHelper.getInstance().setEnabled(true));
        }
        // When a package is added or removed, the package name from the package: URI goes to
        // removeInstalledCache; intents without data or without a name are ignored.
        BroadcastReceiver packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getData() != null) {
                    String pkg = intent.getData().getSchemeSpecificPart();
                    if (pkg != null) {
                        environment.removeInstalledCache(pkg);
                    }
                }
            }
        };
        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgFilter.addDataScheme("package");
        registerReceiver(packageReceiver, pkgFilter);

        // Set only after all registration; since both callers run on the main thread, a later
        // caller sees it true and no second start overlaps.
        servicesStarted = true;

        // Two minutes after startup, requestUpdate runs once on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ProgressUpdater.INSTANCE.requestUpdate(appContext);
                }
                , 120_000);

        executor.execute(() -> AppUtils.INSTANCE.reportStoredErrors(appContext));
    }

    /**
     * Fills a RunningAppProcessInfo for this process; initWhenForeground compares the importance
     * to 100.
     */
    public static int getMemoryImportance() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timeoutMs = 5000;
        // setupPreferences uses this rather than appContext, so it can be queued before appContext
        // is assigned.
        executor.execute(this::setupPreferences);
        appContext = getApplicationContext();
        application = this;

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        consentStatus = ConsentInformation.ConsentStatus.UNKNOWN;
        optedOut = false;

        // This one preferences object serves both the background foreground check and the resume
        // callback, whichever starts initialization first.
        SharedPreferences prefs = appContext.getSharedPreferences("smarriRows", Context.MODE_PRIVATE);
        executor.execute(() -> this.initWhenForeground(prefs));
        if (prefs != null) {
            AppCompatDelegate.setDefaultNightMode(prefs.getInt("modType", 1));
            optedOut = prefs.getBoolean("gpelaiaFire", false);
        }

        String newsApiKey = appContext.getResources().getString(StringIds.adsKey);
        if (!newsApiKey.isEmpty()) {
            adsEnabled = true;
        }

        // These callbacks cover every activity in the app, unlike the static onActivityResumed and
        // onActivityPaused, which the reader must call itself.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            private void initOnResume(SharedPreferences prefs) {
                if (!servicesStarted) {
                    BibleApplication.this.initialize(prefs);
                }
            }

            private void preloadAds() {
                AdManager.getInstance().scheduleNativeLoad(BibleApplication.this.getApplicationContext(), 50);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // If the background check has not started services, the first resumed activity
                // does, through a post to the main thread.
                if (!servicesStarted) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> this.initOnResume(prefs));
                }
                // Each resume schedules a native ad load half a second later, for as long as
                // AdManager2 does not report its SDK ready.
                if (adsEnabled && !AdManager2.sdkReady.get() && !optedOut) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> this.preloadAds(), 500);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // onTerminate is not called on production devices, so there the monitor is released only
        // through onTrimMemory.
        if (backgroundWorker != null) {
            backgroundWorker.unregister();
        }
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        // Exceptions from the superclass are swallowed so the release below still runs.
        try {
            super.onTrimMemory(level);
        } catch (Exception ignored) {
        }
        // At level 80 or above the field is cleared first, so a later trim or onTerminate does not
        // unregister the same monitor again; the unregister itself runs on the executor.
        if (level >= 80 && backgroundWorker != null) {
            NetworkMonitor worker = backgroundWorker;
            backgroundWorker = null;
            executor.execute(() -> worker.unregister());
        }
    }

    /**
     * Scans running processes for this pid and returns null when the context, the service or the
     * list is missing or no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process != null && process.pid == android.os.Process.myPid()) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
