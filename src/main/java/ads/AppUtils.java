/*
 * Singleton enum of helpers that the app's screens call for device, install, network and
 * preference facts, most of them remembered after the first lookup. Nearly all instance methods
 * accept a null Context and fall back to BibleApplication.getAppContext(), returning a neutral
 * value (false, 0 or "") when neither is available. Results are kept in volatile static fields, in
 * per-instance ConcurrentHashMaps, or persisted in the preferences from
 * ads2.AppUtils.getPreferences, and a few reset methods clear them so the next call recomputes.
 * Theme keys flow from view ids or indexes (keyForId, keyForIndex) into getKeyId and
 * resolveKeyValue. maybeShowStartupVerse hands off to a worker thread that writes the
 * "rememberVerse" record and launches SplashActivity through buildActionIntent.
 */
package ads;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import app.resids.ColorRes;
import app.resids.StringIds;
import app.resids.ViewIds;


import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;

import model.BookInfo;

import ads2.BibleListTask;
import ads2.BibleRepository;
import ads2.AnalyticsTracker;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.QueryPurchasesParams;

public enum AppUtils {
    /**
     * The only constant; instance methods are reached through AppUtils.INSTANCE, so the instance
     * maps below live as long as the process.
     */
    INSTANCE;

    /**
     * Static memo fields shared by all callers. A null, or -1 for versionCodeCache, means not yet
     * computed. Only rememberCache and lastNetworkCheck have reset methods here
     * (resetRememberCache, resetNetworkCheck).
     */
    private static volatile Boolean rememberCache;
    private static volatile String installerCache;
    private static volatile String socialLinksCache;
    /**
     * Millisecond time of the last real connectivity query. isOnlineCached compares it with now
     * and moves it with compareAndSet, so callers in the same 10-second window reuse
     * networkOnline.
     */
    private static final AtomicLong lastNetworkCheck = new AtomicLong(0);
    private static volatile boolean networkOnline = false;
    private static volatile Boolean debuggableCache = null;
    private static volatile int versionCodeCache = -1;
    private static volatile String userIdCache = null;

    /**
     * Install results keyed by package name. An entry stays until removeInstalledCache drops it,
     * so a package installed or removed later is seen only after that call.
     */
    private final Map packageInstalledCache = new ConcurrentHashMap();
    /**
     * Boolean per isFlagEnabled key, stored on the first read and never cleared here.
     */
    private final Map flagCache = new ConcurrentHashMap();
    /**
     * Integer per getCachedValue key, filled once by PrefixContextFunction.
     */
    private final Map intCache = new ConcurrentHashMap();

    /**
     * Per-instance memos for isEmulator and getAppLabelId; null means not yet computed.
     */
    private volatile Boolean emulatorCache = null;
    private volatile Integer appLabelIdCache = null;

    /**
     * Runs on the worker thread started by maybeShowStartupVerse, so the repository lookups stay
     * off the UI thread and only the launch is posted back with runOnUiThread.
     */
    private void openLastVerse(BibleRepository repo, Context ctx, int lastBook, SharedPreferences prefs, AppCompatActivity act) {
        BookInfo bookInfo = repo.getBookInfo(ctx, lastBook);
        String bookName = bookInfo != null ? bookInfo.getName() : "";
        // An unknown book or a blank name ends here without launching anything; this is the only
        // path that skips the launch.
        if (bookName == null || bookName.isEmpty()) return;
        // The chapter is stored per book name under "last" plus the name, for example "lastRuth"
        // for a book named Ruth.
        String lastChapter = prefs.getString("last" + bookName, null);
        if (lastChapter != null && !lastChapter.isEmpty()) {
            // Pipe-separated record: lastBook, book number, chapter, a fixed 1, a blank field, the
            // value of repo.getVerseCount, the book name and a trailing blank. Book 5, number 5,
            // chapter "12", count 34 and name "Ruth" give "5|5|12|1| |34|Ruth| ".
            String rememberVal = lastBook + "|" + bookInfo.getBookNumber() + "|" + lastChapter + "|1| |" + repo.getVerseCount(ctx, lastBook) + "|" + bookName + "| ";
            prefs.edit().putString("rememberVerse", rememberVal).apply();
        }
        // Reached even when no chapter was saved; in that case the earlier "rememberVerse" value
        // is left unchanged.
        Intent intent = buildActionIntent(ctx, act);
        // Set on this worker thread before the launch is posted to the UI thread.
        BibleApplication.bannerVisible = true;
        act.runOnUiThread(() -> ads2.AppUtils.INSTANCE.startActivityThrottled(act, intent));
    }

    /**
     * Maps a theme key to a resolved color int. Any key not listed, including "fmahanaNaugh" and
     * "txyqaCbak" from keyForIndex, gets themeColorDefault. The method is static, so it needs no
     * INSTANCE. A null key throws, as any switch on a null String does.
     */
    public static Integer resolveKeyValue(String key, Context ctx, String defaultKey) {
        switch (key) {
            case "sjnkvBdn":
                return ContextCompat.getColor(ctx, ColorRes.themeColor1);
            case "ucheerfAlmight":
                return ContextCompat.getColor(ctx, ColorRes.themeColor3);
            case "mdeadnesWherei":
                return ContextCompat.getColor(ctx, ColorRes.themeColor11);
            case "dfootmenThereby":
                return ContextCompat.getColor(ctx, ColorRes.themeColor8);
            case "hhwkcStraw":
                return ContextCompat.getColor(ctx, ColorRes.themeColor7);
            case "ksheafDefra":
                return ContextCompat.getColor(ctx, ColorRes.themeColor10);
            case "pnskGuf":
                return ContextCompat.getColor(ctx, ColorRes.themeColor4);
            case "eremitTimnat":
                return ContextCompat.getColor(ctx, ColorRes.themeColor2);
            case "bperceFot":
                return ContextCompat.getColor(ctx, ColorRes.themeColor5);
            case "fmajesWicked":
                return ContextCompat.getColor(ctx, ColorRes.themeColor9);
            case "vundonLibera":
                return ContextCompat.getColor(ctx, ColorRes.themeColor6);
            default:
                return ContextCompat.getColor(ctx, ColorRes.themeColorDefault);
        }
    }

    // The "Action" extra tells the opened screen which screen launched it.
    private Intent buildActionIntent(Context ctx, AppCompatActivity act) {
        // Returns null when either argument is missing.
        if (ctx == null || act == null) return null;
        Intent i = new Intent(ctx, SplashActivity.class);
        // Matching uses the activity's simple class name, so a renamed activity falls through to
        // the default empty action.
        String cn = act.getClass().getSimpleName();
        String action;
        switch (cn) {
            case "SearchActivity":
                action = "Search";
                break;
            case "BelongAnswere":
                action = "Remember";
                break;
            case "FavoritesActivity":
                action = "Favorites";
                break;
            case "ChaptersActivity":
                action = "Chapters";
                break;
            case "NotesActivity":
                action = "Notes";
                break;
            case "SubscriptionActivity":
                action = "Suscription";
                break;
            case "StrengWhere":
                // For "StrengWhere" the extra carries the current BibleApplication.sessionId
                // rather than a fixed label.
                action = BibleApplication.sessionId;
                break;
            case "SettingsActivity":
                action = "Config";
                break;
            case "HighlightedVersesActivity":
                action = "High";
                break;
            default:
                action = "";
                break;
        }
        i.putExtra("Action", action);
        return i;
    }

    // Shrinks the base size for long texts and enlarges it for short ones.
    public float adjustByLength(int base, String str) {
        // Thresholds step from 800 down to 5. For l = 512 every test above 500 fails and l > 500
        // passes, giving base + 1.5. l = 801 gives base - 5.5, and an empty string gives base +
        // 50. No length returns base unchanged, because the step after l > 550 (-0.5) is l > 525
        // (+1.0). A null str throws on length().
        int l = str.length();
        return l > 800 ? ((float)base - 5.5f) : (l > 775 ? ((float)base - 5.0f) : (l > 750 ? ((float)base - 4.5f) : (l > 725 ? ((float)base - 4.0f) : (l > 700 ? ((float)base - 3.5f) : (l > 675 ? ((float)base - 3.0f) : (l > 650 ? ((float)base - 2.5f) : (l > 625 ? ((float)base - 2.0f) : (l > 600 ? ((float)base - 1.5f) : (l > 575 ? ((float)base - 1.0f) : (l > 550 ? ((float)base - 0.5f) : (l > 525 ? ((float)base + 1.0f) : (l > 500 ? ((float)base + 1.5f) : (l > 475 ? ((float)base + 2.0f) : (l > 450 ? ((float)base + 3.0f) : (l > 425 ? ((float)base + 4.0f) : (l > 400 ? ((float)base + 5.0f) : (l > 375 ? ((float)base + 6.0f) : (l > 350 ? ((float)base + 7.0f) : (l > 325 ? ((float)base + 8.0f) : (l > 300 ? ((float)base + 9.0f) : (l > 275 ? ((float)base + 10.0f) : (l > 250 ? ((float)base + 11.0f) : (l > 225 ? ((float)base + 12.0f) : (l > 200 ? ((float)base + 13.0f) : (l > 175 ? ((float)base + 14.0f) : (l > 150 ? ((float)base + 15.0f) : (l > 125 ? ((float)base + 16.0f) : (l > 100 ? ((float)base + 17.0f) : (l > 90 ? ((float)base + 18.0f) : (l > 80 ? ((float)base + 19.0f) : (l > 70 ? ((float)base + 20.0f) : (l > 60 ? ((float)base + 21.0f) : (l > 50 ? ((float)base + 22.0f) : (l > 40 ? ((float)base + 23.0f) : (l > 30 ? ((float)base + 24.0f) : (l > 20 ? ((float)base + 25.0f) : (l > 10 ? ((float)base + 30.0f) : (l > 5 ? ((float)base + 40.0f) : ((float)base + 50.0f)))))))))))))))))))))))))))))))))))))));
    }

    public boolean isDailyVersesEnabled(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        // The resource default is parsed through ads2.AppUtils.parseIntOrDefault with fallback 1.
        // A value of 0 or below disables daily verses whatever the preference says.
        int count = ads2.AppUtils.INSTANCE.parseIntOrDefault(ctx.getString(StringIds.dailyVersesDefault), 1);
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        // Only the exact value "never" disables. A missing preference reads as "day" and counts as
        // enabled.
        return count > 0 && !prefs.getString("pref_daily_verses", "day").equals("never");
    }

    /**
     * Compares the lowercase hex MD5 of the whole file with expected. expected must be non-null,
     * and the comparison is case-sensitive, so an uppercase digest never matches.
     */
    public boolean verifyChecksum(File file, String expected) {
        if (!file.exists() || expected.isEmpty()) return false;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(file)) {
                // Reads 8 KB chunks and hashes only the n bytes actually read, so a short final
                // read is hashed correctly.
                byte[] buf = new byte[8192];
                int n;
                while ((n = fis.read(buf)) != -1) md.update(buf, 0, n);
            }
            byte[] hash = md.digest();
            StringBuilder sb = new StringBuilder();
            // "%02x" prints each signed byte as two unsigned hex digits (byte -1 gives "ff"), so
            // the 16-byte digest becomes 32 characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString().equals(expected);
        } catch (Exception e) {
            AnalyticsTracker.INSTANCE.trackEvent("Utils", "Checksum verification", "Error: " + e);
            return false;
        }
    }

    /**
     * Turns a theme-option view id into its key. Unknown ids return null, which resolveKeyValue
     * would throw on, and no branch yields "mdeadnesWherei".
     */
    public String keyForId(int viewId) {
        if (viewId == ViewIds.themeOption6) {
            return "vundonLibera";
        } else if (viewId == ViewIds.themeOption1) {
            return "sjnkvBdn";
        } else if (viewId == ViewIds.themeOption10) {
            return "ksheafDefra";
        } else if (viewId == ViewIds.themeOption3) {
            return "ucheerfAlmight";
        } else if (viewId == ViewIds.themeOption2) {
            return "eremitTimnat";
        } else if (viewId == ViewIds.themeOption4) {
            return "pnskGuf";
        } else if (viewId == ViewIds.themeOption5) {
            return "bperceFot";
        } else if (viewId == ViewIds.themeOption9) {
            return "fmajesWicked";
        } else if (viewId == ViewIds.themeOption7) {
            return "hhwkcStraw";
        } else {
            return viewId == ViewIds.themeOption8 ? "dfootmenThereby" : null;
        }
    }

    /**
     * Tries the SIM country, then the network country, then the default locale, lowercasing each
     * two-letter code. It returns "" only when there is no context, and null when the locale has
     * no two-letter country.
     */
    public String getUserCountry(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String iso = tm != null ? tm.getSimCountryIso() : null;
            // Codes that are not exactly two letters, including empty strings, are skipped rather
            // than returned.
            if (iso != null && iso.length() == 2) return iso.toLowerCase(Locale.US);
            // The network country is skipped on CDMA phones. When tm is null the phone type reads
            // as PHONE_TYPE_NONE, so the branch runs but finds no code.
            if ((tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE) != TelephonyManager.PHONE_TYPE_CDMA) {
                String countryIso = tm != null ? tm.getNetworkCountryIso() : null;
                if (countryIso != null && countryIso.length() == 2) return countryIso.toLowerCase(Locale.US);
            }
        } catch (Exception e) {
            // Telephony errors are tracked and fall through to the locale lookup.
            AnalyticsTracker.INSTANCE.trackEvent("Utils", "User country", "Error: " + e);
        }
        String cc = Locale.getDefault().getCountry();
        return cc.length() == 2 ? cc.toLowerCase(Locale.US) : null;
    }

    /**
     * For indexes 0 to 10, getKeyId of the returned key gives back the same index: 1 gives
     * "sjnkvBdn", which getKeyId maps to 1, and 0 gives "fmahanaNaugh", which getKeyId's default
     * maps to 0. Any other index gives "txyqaCbak", which getKeyId maps to 12.
     */
    public String keyForIndex(int index) {
        switch (index) {
            case 0: return "fmahanaNaugh";
            case 1: return "sjnkvBdn";
            case 2: return "eremitTimnat";
            case 3: return "ucheerfAlmight";
            case 4: return "pnskGuf";
            case 5: return "bperceFot";
            case 6: return "vundonLibera";
            case 7: return "hhwkcStraw";
            case 8: return "dfootmenThereby";
            case 9: return "fmajesWicked";
            case 10: return "ksheafDefra";
            default: return "txyqaCbak";
        }
    }

    public int getCachedValue(Context ctx, String key) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        // Each key's value is computed once and kept for the process. The context used is the one
        // from the first call for that key, and the method returns 0 without a context.
        return ctx == null ? 0 : (Integer) this.intCache.computeIfAbsent(key, new PrefixContextFunction(key, ctx));
    }

    public String getUserId(Context ctx) {
        // Once set, the cached id is returned even when later calls pass a different context.
        if (userIdCache != null) return userIdCache;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return "";
        // A fresh UUID is drawn on each uncached call, but it is kept only when the preference
        // still holds the "000" sentinel.
        String id = UUID.randomUUID().toString();
        SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(ctx);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            String stored = prefs.getString("elIdDelUsuario", "000");
            // With no stored id the new one is written. Otherwise the stored id wins, so it stays
            // stable across restarts.
            if (stored.equals("000")) {
                ed.putString("elIdDelUsuario", id).apply();
            } else {
                id = stored;
            }
        }
        // If no preferences were available, the id lives only in this field and changes when the
        // process restarts.
        userIdCache = id;
        return id;
    }

    public boolean isExitingApp(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(ctx);
        return prefs != null ? prefs.getBoolean("isExitApp", false) : false;
    }

    public String getSocialLinksEncoded(Context ctx) {
        if (socialLinksCache != null) return socialLinksCache;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return "";
        // Builds a query of 0/1 flags from getPackageFlag indexes 1, 2, 3, 4 and 6 (5 is left
        // out), for example "fb=1&tw=0&ig=1&wa=0&tt=0". Flag 0 is Base64.DEFAULT, which ends the
        // output with a newline. The result is cached for the process, so later installs are not
        // reflected.
        socialLinksCache = Base64.encodeToString(("fb=" + getPackageFlag(1, ctx) + "&tw=" + getPackageFlag(2, ctx) +
            "&ig=" + getPackageFlag(3, ctx) + "&wa=" + getPackageFlag(4, ctx) + "&tt=" + getPackageFlag(6, ctx))
            .getBytes(StandardCharsets.UTF_8), 0);
        return socialLinksCache;
    }

    public boolean isTikTokInstalled(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        return ctx == null ? false : isPackageInstalled(ctx, "com.zhiliaoapp.musically");
    }

    /**
     * Decided once per install: the answer is saved under "rmnihViqao" and later calls return it,
     * so nothing is re-measured until that key is removed.
     */
    public boolean isLowRamDevice(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(ctx);
        if (prefs != null && prefs.contains("rmnihViqao")) return prefs.getBoolean("rmnihViqao", false);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Devices the system does not flag are still treated as low-RAM when total memory is at or
        // below the fixed byte threshold.
        boolean isLow = am.isLowRamDevice();
        if (!isLow) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            isLow = mi.totalMem <= 1610612736L;
        }
        if (prefs != null) prefs.edit().putBoolean("rmnihViqao", isLow).apply();
        return isLow;
    }

    public int getVersionCode(Context ctx) {
        // Only a successful package lookup is cached. The resource fallback below is returned but
        // not stored, so a failed lookup is retried on the next call.
        if (versionCodeCache != -1) return versionCodeCache;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return 0;
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCodeCache = (int) pinfo.versionCode;
            return (int) pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsTracker.INSTANCE.trackEvent("Utils", "App ver", "Error: " + e);
            // Falls back to the StringIds.versionCode resource, parsed with fallback 1.
            return ads2.AppUtils.INSTANCE.parseIntOrDefault(ctx.getResources().getString(StringIds.versionCode), 1);
        }
    }

    public boolean isDebuggable(Context ctx) {
        if (debuggableCache != null) return debuggableCache;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        // Value 2 in ApplicationInfo.flags is FLAG_DEBUGGABLE; the result is stored so later calls
        // skip the lookup.
        debuggableCache = Boolean.valueOf((ctx.getApplicationInfo().flags & 2) != 0);
        return (ctx.getApplicationInfo().flags & 2) != 0;
    }

    /**
     * Name and version code of the app, for example "App 12".
     */
    public String getAppInfo(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return "";
        // The number comes from getVersionCode, so it is cached after the first successful lookup.
        return getAppName(ctx) + " " + getVersionCode(ctx);
    }

    /**
     * What the remote-config request reports: package, version code and user country, joined
     * with '|'.
     */
    public String getRequestInfo(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return "";
        // getUserCountry can return null, which concatenation turns into the text "null", for
        // example "a.b|57|null".
        return ctx.getPackageName() + "|" + getVersionCode(ctx) + "|" + getUserCountry(ctx);
    }

    /**
     * Called once the splash finds the device online: fetches the catalogue of Bible versions
     * (BibleListTask, which nothing else starts).
     */
    public void initServices(Context ctx) {
        // ctx is not used. Each call creates and starts a new BibleListTask, so repeated calls
        // start repeated fetches.
        new BibleListTask().start2();
    }

    public String getAppName(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        return ctx == null ? "" : ctx.getResources().getString(StringIds.appName);
    }

    // Connects to billing and stores whether a subscription is active.
    public void connectBilling(Context ctx) {
        // Does nothing for a null context. A client that is already ready is reused and no new
        // query is made.
        if (ctx == null) return;
        com.android.billingclient.api.BillingClient existing = BibleApplication.windowCounter;
        if (existing != null && existing.isReady()) return;
        // The client is stored in BibleApplication.windowCounter and built on the application
        // context. Purchase updates go to an empty listener, so only the query below writes state.
        BibleApplication.windowCounter = com.android.billingclient.api.BillingClient.newBuilder(ctx.getApplicationContext())
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
            .setListener((br, p) -> {
            }).build();
        BibleApplication.windowCounter.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult br) {
                SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(ctx);
                SharedPreferences.Editor ed = prefs != null ? prefs.edit() : null;
                // Code 0 is BillingResponseCode.OK. Any other setup result leaves "gpelaiaFire"
                // unchanged and the connection open.
                if (br.getResponseCode() == 0) {
                    BibleApplication.windowCounter.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                        (b, purchases) -> {
                            if (b.getResponseCode() == 0) {
                                // Any returned subscription purchase, whatever its state, sets
                                // "gpelaiaFire" to true; an empty list sets it to false.
                                if (!purchases.isEmpty()) {
                                    if (ed != null) ed.putBoolean("gpelaiaFire", true).apply();
                                } else {
                                    if (ed != null) ed.putBoolean("gpelaiaFire", false).apply();
                                }
                                // The connection is ended only after a successful query. A failed
                                // query leaves it open, and isReady() stays true for the next
                                // connectBilling call.
                                BibleApplication.windowCounter.endConnection();
                            }
                        });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public boolean isEmulator(Context ctx) {
        // Computed once per instance. A match on any single Build field test or the operator name
        // "Android" marks the device as an emulator.
        if (emulatorCache != null) return emulatorCache;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String opName = tm != null ? tm.getNetworkOperatorName() : null;
        emulatorCache = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
            || Build.FINGERPRINT.contains("test-keys") || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.equals("unknown") || (Build.BRAND.startsWith("generic")
            && Build.DEVICE.startsWith("generic")) || "goldfish".equals(Build.HARDWARE)
            || "ranchu".equals(Build.HARDWARE) || "Android".equals(opName)
            || "sdk".equals(Build.PRODUCT) || "sdk_x86".equals(Build.PRODUCT)
            || "vbox86p".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT);
        return emulatorCache;
    }

    public String getOsVersion() {
        String androidVer = Build.VERSION.RELEASE;
        // Returns the API level followed by the release string in parentheses.
        return Build.VERSION.SDK_INT + " (" + androidVer + ")";
    }

    /**
     * Writes "isExitApp", which isExitingApp reads back. Nothing is stored without a context or
     * preferences.
     */
    public void setExitingApp(boolean exiting, Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return;
        SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(ctx);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (exiting) ed.putBoolean("isExitApp", true).apply();
            else ed.putBoolean("isExitApp", false).apply();
        }
    }

    /**
     * Index 1 maps to isFacebookInstalled, 2 to isTwitterInstalled, 3 to isInstagramInstalled, 4
     * to isWhatsAppInstalled, 5 to isChromeInstalled and 6 to isTikTokInstalled, each as 1 or 0.
     * Any other index, or no context, gives 0.
     */
    public int getPackageFlag(int index, Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return 0;
        switch (index) {
            case 1: return isFacebookInstalled(ctx) ? 1 : 0;
            case 2: return isTwitterInstalled(ctx) ? 1 : 0;
            case 3: return isInstagramInstalled(ctx) ? 1 : 0;
            case 4: return isWhatsAppInstalled(ctx) ? 1 : 0;
            case 5: return isChromeInstalled(ctx) ? 1 : 0;
            case 6: return isTikTokInstalled(ctx) ? 1 : 0;
            default: return 0;
        }
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A model that already starts with the manufacturer (case-sensitive) is used alone.
        // Manufacturer "acme" with model "acme X1" gives capitalizeWords("acme X1"), while model
        // "X1" gives capitalizeWords("acme") + " X1". HTC is prefixed as is.
        return model.startsWith(manufacturer) ? ads2.AppUtils.INSTANCE.capitalizeWords(model)
            : (manufacturer.equalsIgnoreCase("HTC") ? "HTC " + model
            : ads2.AppUtils.INSTANCE.capitalizeWords(manufacturer) + " " + model);
    }

    public boolean fileExists(Context ctx, String filename) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        // getFileStreamPath resolves the name inside the app's private files directory, so
        // filename must be a plain name without path separators.
        File file = ctx.getApplicationContext().getFileStreamPath(filename);
        return file.exists();
    }

    public boolean isTwitterInstalled(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        // Each alternative goes through isPackageInstalled, so both answers are cached per package
        // name.
        return isPackageInstalled(ctx, "com.twitter.android") || isPackageInstalled(ctx, "com.twitter.android.lite");
    }

    /**
     * Maps a theme key to its number. Unknown keys, including "fmahanaNaugh", return 0.
     * "mdeadnesWherei" gets 11, which keyForIndex never returns.
     */
    public int getKeyId(String key) {
        switch (key) {
            case "txyqaCbak":
                return 12;
            case "sjnkvBdn":
                return 1;
            case "eremitTimnat":
                return 2;
            case "ucheerfAlmight":
                return 3;
            case "pnskGuf":
                return 4;
            case "bperceFot":
                return 5;
            case "vundonLibera":
                return 6;
            case "hhwkcStraw":
                return 7;
            case "dfootmenThereby":
                return 8;
            case "fmajesWicked":
                return 9;
            case "ksheafDefra":
                return 10;
            case "mdeadnesWherei":
                return 11;
            default:
                return 0;
        }
    }

    public boolean isFacebookInstalled(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        // True if any of the four packages is present. || stops at the first hit, so later
        // packages are neither looked up nor cached on that call.
        return isPackageInstalled(ctx, "com.facebook.katana") || isPackageInstalled(ctx, "com.facebook.orca")
            || isPackageInstalled(ctx, "com.facebook.android") || isPackageInstalled(ctx, "com.facebook.lite");
    }

    public void maybeShowStartupVerse(Context ctx, BibleRepository repo, AppCompatActivity act) {
        if (ctx == null) return;
        SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(ctx);
        if (prefs == null) return;
        // The launch path runs only for users without "gpelaiaFire", who are online per
        // isOnlineCached, have a non-zero "splash" setting and have ads enabled.
        boolean hasPurchase = prefs.getBoolean("gpelaiaFire", false);
        // "splash" defaults to the splashDefault resource, parsed with fallback 1.
        int startupDelay = prefs.getInt("splash", ads2.AppUtils.INSTANCE.parseIntOrDefault(ctx.getString(StringIds.splashDefault), 1));
        if (!hasPurchase && isOnlineCached(ctx) && startupDelay != 0 && BibleApplication.adsEnabled) {
            int lastBook = prefs.getInt("lastBook", 0);
            // lastBook 0 means no book is recorded, so no thread starts, yet dataReady is still
            // set below.
            if (lastBook != 0) {
                new Thread(() -> this.openLastVerse(repo, ctx, lastBook, prefs, act)).start();
            }
            BibleApplication.dataReady = true;
        }
    }

    // The connectivity result is reused for 10 seconds.
    public boolean isOnlineCached(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        long now = System.currentTimeMillis();
        long last = lastNetworkCheck.get();
        // A system clock set backwards also gives a negative difference here, so the cached value
        // is returned.
        if (now - last < 10_000L) return networkOnline;
        // When the network state is known and not validated, the result is forced offline and timestamped.
        // It then stays offline for the next 10 seconds even if the network is up.
        if (BibleApplication.networkStateKnown && !BibleApplication.networkValidated) {
            lastNetworkCheck.set(now);
            networkOnline = false;
            return false;
        }
        // Only the caller that moves the timestamp from last to now runs the query. Others that
        // read the same last return networkOnline as it stands, possibly the previous result.
        if (!lastNetworkCheck.compareAndSet(last, now)) return networkOnline;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            if (net == null) {
                networkOnline = false;
            } else {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps == null) {
                    networkOnline = false;
                } else {
                    // A network that offers internet but has not passed validation counts as
                    // offline.
                    boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    // NET_CAPABILITY_NOT_SUSPENDED exists only from API 28, so older versions skip
                    // this check.
                    boolean notSuspended = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED) : true;
                    // All three must hold, so an active network without validation reads as
                    // offline.
                    networkOnline = hasInternet && validated && notSuspended;
                }
            }
        } catch (Exception e) {
            // On any failure the result follows networkValidated rather than a fixed value.
            networkOnline = BibleApplication.networkValidated;
        }
        return networkOnline;
    }

    public boolean isPlayServicesAvailable(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        // 0 is ConnectionResult.SUCCESS; any other status, including an update being required,
        // counts as unavailable.
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == 0;
    }

    public boolean isWhatsAppInstalled(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        return isPackageInstalled(ctx, "com.whatsapp") || isPackageInstalled(ctx, "com.whatsapp.wallpaper");
    }

    public boolean isMuted(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Stream 3 is AudioManager.STREAM_MUSIC, and only its volume is checked, so ringer mode is
        // ignored. A missing AudioManager reads as not muted.
        return am != null && am.getStreamVolume(3) <= 0;
    }

    public boolean isFlagEnabled(Context ctx, String key) {
        // After the first read a key is served from flagCache, so later changes to "video",
        // "versions" or "store" are not seen. A no-context false is returned without being cached.
        Boolean cached = (Boolean) this.flagCache.get(key);
        if (cached != null) return cached;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(ctx);
        if (prefs == null) return false;
        boolean enabled;
        switch (key) {
            case "vid":
                // The stored int wins; otherwise the resource default is parsed with fallback 0.
                // Only the value 1 enables the flag.
                enabled = prefs.getInt("video", ads2.AppUtils.INSTANCE.parseIntOrDefault(ctx.getResources().getString(StringIds.videoDefault), 0)) == 1;
                break;
            case "ver":
                enabled = prefs.getInt("versions", ads2.AppUtils.INSTANCE.parseIntOrDefault(ctx.getResources().getString(StringIds.versionsDefault), 0)) == 1;
                break;
            case "str":
                enabled = prefs.getInt("store", ads2.AppUtils.INSTANCE.parseIntOrDefault(ctx.getResources().getString(StringIds.storeDefault), 0)) == 1;
                break;
            default:
                // Unknown keys are cached as false, like real ones.
                enabled = false;
                break;
        }
        this.flagCache.put(key, enabled);
        return enabled;
    }

    public String getInstallerPackage(Context ctx) {
        if (installerCache != null) return installerCache;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return "";
        PackageManager pm = ctx.getPackageManager();
        String installer = "";
        try {
            // API 30 and later use getInstallSourceInfo, older versions getInstallerPackageName.
            // Lookup errors are swallowed and leave "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(ctx.getPackageName());
            }
        } catch (Exception e) {
        }
        // A null installer is cached as "". isSideloadedInstall treats null and empty alike.
        installerCache = installer != null ? installer : "";
        return installer;
    }

    public void resetRememberCache() {
        // The next isRememberEnabled call reads the preferences again.
        rememberCache = null;
    }

    public void resetNetworkCheck() {
        // Zeroing the timestamp makes the next isOnlineCached call query the system again.
        lastNetworkCheck.set(0);
    }

    public boolean hasPermission(Context ctx, String permission) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        try {
            // 4096 is PackageManager.GET_PERMISSIONS, without which requestedPermissions is not
            // filled. This checks what the manifest requests, not what has been granted at
            // runtime.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 4096);
            String[] perms = info.requestedPermissions;
            if (perms != null) {
                for (String p : perms) {
                    // The match is exact and case-sensitive on the full name, for example
                    // "android.permission.INTERNET".
                    if (p.equals(permission)) return true;
                }
            }
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    public boolean isInstagramInstalled(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        return isPackageInstalled(ctx, "com.instagram.android") || isPackageInstalled(ctx, "com.instagram.boomerang")
            || isPackageInstalled(ctx, "com.instagram.direct") || isPackageInstalled(ctx, "com.instagram.layout");
    }

    public void removeInstalledCache(String pkg) {
        // After a package is installed or removed, the next isPackageInstalled call asks the
        // package manager again.
        this.packageInstalledCache.remove(pkg);
    }

    public boolean isRememberEnabled(Context ctx) {
        if (rememberCache != null) return rememberCache;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = ads2.AppUtils.INSTANCE.getPreferences(ctx);
        if (prefs != null) {
            // "remember" defaults to the rememberDefault resource, parsed with fallback 5. A value
            // of 0 or below disables the feature.
            int remember = prefs.getInt("remember", ads2.AppUtils.INSTANCE.parseIntOrDefault(ctx.getString(StringIds.rememberDefault), 5));
            SharedPreferences shared = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
            // Both the count and "pref_remember" in the default preferences, which defaults to
            // true, must allow it. The result is cached until resetRememberCache.
            rememberCache = remember > 0 && shared.getBoolean("pref_remember", true);
        } else {
            // Without app preferences the feature counts as enabled.
            rememberCache = Boolean.valueOf(true);
        }
        return rememberCache;
    }

    public boolean isSideloadedInstall(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        String installer = getInstallerPackage(ctx);
        // Counts as sideloaded when no installer is recorded and the build is not debuggable, so
        // debuggable builds are never reported.
        return (installer == null || installer.isEmpty()) && !isDebuggable(ctx);
    }

    public boolean isPackageInstalled(Context ctx, String pkg) {
        Boolean cached = (Boolean) this.packageInstalledCache.get(pkg);
        if (cached != null) return cached;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        try {
            // NameNotFoundException is the not-installed signal, and both outcomes are cached. A
            // miss caused by a missing context is not cached.
            ctx.getPackageManager().getApplicationInfo(pkg, 0);
            this.packageInstalledCache.put(pkg, true);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            this.packageInstalledCache.put(pkg, false);
            return false;
        }
    }

    public int getAppLabelId(Context ctx) {
        if (appLabelIdCache != null) return appLabelIdCache;
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return 0;
        // Parses the same StringIds.versionCode resource that getVersionCode falls back to, with
        // fallback 1, and caches it for the instance.
        appLabelIdCache = ads2.AppUtils.INSTANCE.parseIntOrDefault(ctx.getResources().getString(StringIds.versionCode), 1);
        return appLabelIdCache;
    }

    public boolean isChromeInstalled(Context ctx) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return false;
        return isPackageInstalled(ctx, "com.android.chrome") || isPackageInstalled(ctx, "com.chrome.beta");
    }

    // Vendor screens for auto-start and battery settings.
    public final Intent[] componentIntents = new Intent[]{createComponentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), createComponentIntent("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"), createComponentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), createComponentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"), createComponentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"), createComponentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), createComponentIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), createComponentIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"), createComponentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"), createComponentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"), createComponentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), createComponentIntent("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"), createComponentIntent("com.asus.mobilemanager", "com.asus.mobilemanager.WonderfOccasio"), createComponentIntent("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"), createComponentIntent("com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity"), createComponentIntent("com.samsung.android.sm_cn", "com.samsung.android.sm.battery.ui.BatteryActivity"), createComponentIntent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"), createComponentIntent("com.oplus.battery", "com.oplus.battery.BatteryGuardActivity"), createComponentIntent("com.oplus.battery", "com.oplus.startupapp.view.StartupAppListActivity"), createComponentIntent("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"), createComponentIntent("com.coloros.phonemanager", "com.coloros.phonemanager.autostart.AutoStartActivity"), createComponentIntent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"), createComponentIntent("com.coloros.phonemanager", "com.oplus.phonemanager.FakeActivity"), createComponentIntent("com.transsion.phonemaster", "com.rlk.phonemaster.activity.HomeActivity"), createComponentIntent("com.transsion.phonemanager", "com.itel.autobootmanager.activity.AutoBootManagerActivity"), createComponentIntent("com.transsion.hilauncher", "com.transsion.hilauncher.settings.SmartManagerActivity"), createComponentIntent("com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.main.WonderfOccasio"), createComponentIntent("com.heytap.mcs", "com.heytap.mcs.permission.PermissionSettingsActivity"), createComponentIntent("com.realme.security", "com.realme.security.autostart.AppListActivity"), createComponentIntent("com.heytap.mcs", "com.heytap.mcs.permission.PermissionWonderfOccasio")};

    /**
     * Builds an explicit component intent and adds the DEFAULT category.
     */
    private static Intent createComponentIntent(String pkg, String cls) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(pkg, cls));
        i.addCategory("android.intent.category.DEFAULT");
        return i;
    }
}
