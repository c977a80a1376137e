/*
 * Holds app-wide helpers in a single-instance enum. They cover preference access, theme colors,
 * fonts, locales and sizes, activity launching, view animation, file listing and deletion, share
 * text, ad-setting storage, and a chain that unpacks an embedded token. Most helpers replace a
 * null context with BibleApplication.getAppContext() and return an empty or neutral value when
 * neither exists. Results are cached in static volatile fields or per-instance concurrent maps.
 * Some caches have clear or reset methods that callers must invoke after the underlying setting
 * changes, or stale values come back. Activity starts are mostly posted to the main looper, and
 * two launchers share a 500 ms debounce map.
 */
package ads2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;
import kjv.bible.with.concordance.activities.SearchActivity;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;
import kjv.bible.with.concordance.ui.WebViewActivity;
import kjv.bible.with.concordance.rhtqitkd.StrengWhere;

import app.resids.ColorRes;
import app.resids.DrawableRes;
import app.resids.StringIds;

import app.ui.adapter.ItemListAdapter;
import app.ui.adapter.ModuleChooserAdapter;
import app.ui.adapter.NumberAdapter;
import app.ui.adapter.TypefaceChoiceAdapter;
import app.ui.adapter.VerseAdapter;
import app.ui.adapter.VerseListAdapter;

import ads.ImageUtils;

import navigation.ChapterNavigator;

import model.BookInfo;
import model.Verse;

import org.json.JSONException;
import org.json.JSONObject;

public enum AppUtils {
    INSTANCE;

    /**
     * Result of getAppLocale, kept until clearCachedLocale sets it back to null.
     */
    private static volatile Locale cachedLocale = null;

    /**
     * The "smarriRows" private preferences, fixed by the first successful getPreferences call and
     * never reset, so later calls ignore their context argument.
     */
    private static volatile SharedPreferences preferences;

    /**
     * Typeface resolved by getTypeface from the "pref_font_type" preference; clearCachedFont
     * resets it.
     */
    private static volatile Typeface cachedTypeface = null;
    /**
     * Negative means not yet computed; computeFontScale fills it for the level held in
     * cachedDensityLevel.
     */
    private static volatile float cachedFontScale = -1;
    /**
     * Font level that cachedFontScale was computed for; a different level passed to
     * computeFontScale forces a recompute.
     */
    private static volatile int cachedDensityLevel;
    /**
     * Raw "pref_font_type" string from getFontType, cleared together with cachedTypeface.
     */
    private static volatile String cachedFontType = null;
    /**
     * Null until getFontLevel reads "fontLevel"; clearFontLevelCache resets it.
     */
    private static volatile Integer cachedFontLevel = null;

    /**
     * System locale tag from getSystemLocaleTag, computed once and never cleared.
     */
    private static volatile String cachedLocaleTag;
    /**
     * Last locale that setAppLocale applied, so a repeat call with an equal locale returns before
     * touching configuration.
     */
    private static volatile Locale appLocale;

    /**
     * Volley image loader built lazily by getBitmapCache around an in-memory LRU cache.
     */
    private static volatile ImageLoader bitmapCache;

    /**
     * Drawable name to Boolean from hasDrawable; both found and missing answers are kept with no
     * expiry.
     */
    private final Map drawableExistsCache = new ConcurrentHashMap();
    /**
     * Keyed only by the boxed float dp value, not by display, so the pixel count from the first
     * density seen is reused for that dp afterwards.
     */
    private final Map dimenPxCache = new ConcurrentHashMap();
    /**
     * Keyed by ciphertext concatenated with key text; only successful decryptions are stored.
     */
    private final Map decryptCache = new ConcurrentHashMap();
    /**
     * Keyed by color name plus "_n" or "_d", so day and night values are cached apart;
     * clearColorCache empties it.
     */
    private final Map colorCache = new ConcurrentHashMap();

    /**
     * Launch key to last accepted launch time in milliseconds, shared by openChapter and
     * startActivityThrottled for their 500 ms debounce.
     */
    private static final Map lastClickTimes = new ConcurrentHashMap();

    /**
     * -1 means not probed yet; after the first probe with a context it holds the result, even 0.
     */
    private static volatile int webViewMajorVersion = -1;

    private final Map typefaceCache = new ConcurrentHashMap();

    /**
     * Null means unknown; otherwise the cached answer of isInEuropeanUnion, which a background
     * thread may later overwrite.
     */
    private static volatile Boolean inEuropeanUnion = null;

    /**
     * Null means unknown; hasLargeRealm fills it and clearLargeRealmFlag clears it.
     */
    private static volatile Boolean hasLargeDatabase = null;

    /**
     * Starts the Play services provider install asynchronously; ProviderInstallCallback receives
     * the outcome.
     */
    private void installSecurityProvider(Context context) {
        ProviderInstaller.installIfNeededAsync(context, new ProviderInstallCallback(this));
    }

    /**
     * Adds the same signed amount to red, green and blue and keeps alpha, after clamping amount to
     * -255..255 and each channel to 0..255. Example: 0xFF808080 with amount 200 gives 128+200=328
     * per channel, clamped to 255, so opaque white.
     */
    public static int adjustBrightness(int color, int amount) {
        amount = Math.max(-255, Math.min(255, amount));
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a,
                Math.max(0, Math.min(255, r + amount)),
                Math.max(0, Math.min(255, g + amount)),
                Math.max(0, Math.min(255, b + amount)));
    }

    /**
     * The first call answers from the default locale's country against a fixed code list and
     * caches that answer. It then starts a thread that may replace the cache with the network or
     * SIM country. That first call therefore returns the locale-based answer, and later calls may
     * see the telephony one. An empty locale country caches false and starts no thread. No context
     * at all returns false without caching.
     */
    public static boolean isInEuropeanUnion(Context context) {

        if (inEuropeanUnion != null) {
            return inEuropeanUnion;
        }

        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return false;
        }

        String countryByLocale = Locale.getDefault().getCountry();
        if (countryByLocale.isEmpty()) {
            inEuropeanUnion = false;
            return false;
        }
        String countryCode = countryByLocale.toUpperCase();
        String[] europeanCodes = new String[]{
                "AT", "BE", "BG", "CH", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
                "GR", "HU", "IE", "IS", "IT", "LI", "LV", "LT", "LU", "MT", "NL", "NO",
                "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB"};
        inEuropeanUnion = Arrays.asList(europeanCodes).contains(countryCode);

        Context finalContext = localContext;
        // The thread is not joined; its only effect is the write to the volatile field, seen by
        // later calls.
        new Thread(() -> {
            try {
                String networkCountry;
                TelephonyManager manager = (TelephonyManager) finalContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    networkCountry = manager.getNetworkCountryIso();
                    // Network country is preferred; the SIM country is read only when the network
                    // one is null or empty.
                    if (networkCountry == null || networkCountry.isEmpty()) {
                        networkCountry = manager.getSimCountryIso();
                    }
                    if (networkCountry != null && !networkCountry.isEmpty()) {
                        String networkCode = networkCountry.toUpperCase();
                        inEuropeanUnion = Arrays.asList(europeanCodes).contains(networkCode);
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();

        return inEuropeanUnion;
    }

    /**
     * Copies the current configuration, replaces its locale and returns a new context built from
     * it. The resources of the passed context are left as they were.
     */
    public static Context createLocalizedContext(Context context, Locale locale) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return null;
        }

        Configuration config = new Configuration(localContext.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24+ Preloader.preload() is called before the locale list is built, the same
            // order setAppLocale uses.
            Preloader.preload();
            config.setLocales(LocaleListFactory.createLocaleList(new Locale[]{locale}));
        } else {
            config.locale = locale;
        }
        return localContext.createConfigurationContext(config);
    }

    public static String getCallerTag() {
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length > 2) {
            final StackTraceElement caller = stackTrace[2];
            if (caller != null) {
                final String className = caller.getClassName();
                if (className != null) {
                    final int lastDot = className.lastIndexOf('.');
                    final String simpleName = (lastDot >= 0) ? className.substring(lastDot + 1) : className;
                    return simpleName.replace('$', '.') + "." + caller.getMethodName() + ":" + caller.getLineNumber();
                }
            }
        }
        return "Unknown";
    }

    /**
     * Fixed Base64 text that buildEncodedToken passes as the ciphertext of its second RC4 step.
     */
    private String getCipherKey() {
        return "edV+Vm7W72knW3eCFX9qlACj3CPpNRkNfOL64ocya1xU3An0LOOX2/u/Yv5HPyvX";
    }

    /**
     * Only "zh" yields a locale. Its region comes from preference "zpreciouFurna": "cn" stays
     * "cn", and any other stored value becomes "tw". Every other code returns null, which
     * getAppLocale takes as a cue to parse the tag itself. languageCode must not be null.
     */
    public Locale getLocaleForLanguage(Context context, String languageCode) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return null;
        }

        SharedPreferences pm = getPreferences(localContext);
        if (languageCode.equals("zh")) {
            String str = pm != null ? pm.getString("zpreciouFurna", "cn") : "cn";
            if (str.equals("cn")) str = "cn";
            else str = "tw";
            return new Locale(languageCode, str);
        }
        return null;
    }

    public TextView createTitleView(Context context, String title) {
        // The 15 is the padding in dp, not the text size.
        return createTextView(context, title, 15);
    }

    public void clearFontLevelCache() {
        cachedFontLevel = null;
    }

    /**
     * The dp argument sets padding on start, top and bottom, with none at the end. Text size is
     * fixed at 34 sp whatever dp is. Text color comes from theme color "kbymqdZbx".
     */
    public TextView createTextView(Context context, String text, int dp) {
        if (context == null) {
            return null;
        }
        int padding = dpToPxCached(context, dp);
        int color = getThemeColor(context, "kbymqdZbx");
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(34f);
        textView.setTextColor(color);
        textView.setPadding(padding, padding, 0, padding);
        textView.setGravity(Gravity.START);
        // A newly constructed TextView has no layout params, so the else branch is the usual path.
        // AbsListView params suit a view handed to a list adapter or list header.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) textView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Toggles the stored mode: 1 becomes 2 and any other value becomes 1, saved under "modType"
     * with "pyvmzjAppro" set true. The color cache is cleared because getThemeColor values depend
     * on the mode. After a toast, the process is restarted into SplashActivity with the source
     * under the "Action" extra.
     */
    public void setModeAndRestart(Context context, int type, String source) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) return;

        if (type == 1) {
            type = 2;
        } else {
            type = 1;
        }
        SharedPreferences pm = getPreferences(localContext);
        if (pm != null) {
            SharedPreferences.Editor editor = pm.edit();
            editor.putInt("modType", type);
            editor.putBoolean("pyvmzjAppro", true);
            editor.apply();
            clearColorCache();
        }
        Intent intent = new Intent(localContext, SplashActivity.class);
        intent.putExtra("Action", source);
        showToast(localContext, localContext.getString(StringIds.F), Toast.LENGTH_LONG, Gravity.CENTER);
        // The 1500 ms delay gives the long toast time to appear before ProcessPhoenix kills and
        // relaunches the process.
        new Handler(Looper.getMainLooper()).postDelayed(() -> ProcessPhoenix.triggerRebirth(BibleApplication.getAppContext(), intent), 1500);
    }

    /**
     * Returns only regular files whose names end in ".txt", ignoring case, in the given directory
     * without recursion. They are sorted by File.compareTo, which compares the path strings. A
     * missing path, a non-directory or an unreadable listing gives an empty list.
     */
    public List listTxtFiles(String dirPath) {
        List<File> result = new ArrayList<>();

        File directory = new File(dirPath);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().toLowerCase().endsWith(".txt")) {
                        result.add(file);
                    }
                }
            }
        }
        Collections.sort(result, (f1, f2) -> f1.compareTo(f2));
        return result;
    }

    /**
     * Decodes Base64 with Base64Codec and reads the bytes as UTF-8. On a decode failure it reports
     * to Crashlytics and analytics and continues with an empty array, so the caller gets "" rather
     * than an exception.
     */
    public String decodeBase64Utf8(String encoded) {
        byte[] decodedData = new byte[0];
        try {
            decodedData = Base64Codec.INSTANCE.decode(encoded);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsTracker.INSTANCE.trackEvent("Utils", "Decode", "Error: " + e);
        }
        String decoded = null;
        try {
            decoded = new String(decodedData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsTracker.INSTANCE.trackEvent("Utils", "Decode", "Error: " + e);
        }
        return decoded;
    }

    /**
     * Builds share text per target. "WA" wraps the reference in *...* and the verse in _..._, then
     * adds string D and a store link. "FB" is one line with curly quotes and a closing emoji, and
     * has no link. Any other value gives the plain form with string D and the link. Example: "WA"
     * for book John, chapter 3, verse 16 starts "✝ *John 3:16*". No context returns "".
     */
    public String buildShareText(Context context, String platform, String bookName, String chapter, String verse, String textVerse) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return "";
        }
        switch (platform) {
            case "WA":
                return "\u271d " +
                        "*" + bookName +
                        " " + chapter +
                        ":" + verse + "*" +
                        "\n\n" +
                        "_\"" + textVerse + "\"_" +
                        "\n\n" +
                        "*" +
                        localContext.getResources().getString(StringIds.D) +
                        "*" +
                        "\nhttps://play.google.com/store/apps/details?id=" +
                        localContext.getPackageName();
            case "FB":
                return "\u271d\ufe0f " +
                        bookName +
                        " " + chapter +
                        ":" + verse +
                        " \u201c" + textVerse + "\u201d" +
                        " \uD83D\uDE4F";
            default:
                return "\u271d " +
                        bookName +
                        " " + chapter +
                        ":" + verse +
                        "\n\n" +
                        "\"" + textVerse + "\"" +
                        "\n\n" +
                        localContext.getResources().getString(StringIds.D) +
                        "\nhttps://play.google.com/store/apps/details?id=" +
                        localContext.getPackageName();
        }
    }

    /**
     * Returns the stored "qaionvDungeon" flag only when three things hold: "oforcesFilthy" is at
     * least the current version code, the large realm file exists, and "vyearsHighest" equals the
     * version code. Otherwise it returns false. When isOnResume is true, it also stamps the
     * version into "oforcesFilthy" and clears the flag. Example: stored 41, version 42 gives false
     * and, on resume, writes 42. A null pm returns false and writes nothing.
     */
    public boolean checkAndResetFlag(Context context, SharedPreferences pm, boolean isOnResume) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return false;
        }
        if (pm != null) {
            boolean oForceDiag = pm.getBoolean("qaionvDungeon", false);
            int oForceStorage = pm.getInt("oforcesFilthy", 0);
            // hasLargeRealm caches its first answer, so a realm file that appears or grows later
            // is seen only after clearLargeRealmFlag.
            boolean hasLarge = hasLargeRealm(localContext.getApplicationContext(), localContext.getApplicationContext().getResources().getString(StringIds.i0));
            // Version code comes from ads.AppUtils, a separate class from this enum.
            int versionCode = ads.AppUtils.INSTANCE.getVersionCode(localContext);
            int versionCode2 = pm.getInt("vyearsHighest", 0);
            if (oForceStorage >= versionCode && hasLarge && versionCode2 == versionCode) {
                return oForceDiag;
            }
            if (isOnResume) {
                SharedPreferences.Editor editor = pm.edit();
                editor.putInt("oforcesFilthy", versionCode);
                editor.putBoolean("qaionvDungeon", false);
                editor.apply();
            }
        }
        return false;
    }

    /**
     * Reads "last" plus the id; openChapter writes these as "last" plus book name holding the
     * chapter number. Returns null when the key or the preferences are missing, and "" only when
     * there is no context.
     */
    public String getLastValue(Context context, String screenId) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return "";
        }
        SharedPreferences pm = getPreferences(localContext);
        String val = null;
        if (pm != null) {
            val = pm.getString("last" + screenId, null);
        }
        return val;
    }

    /**
     * False when the source does not exist or File.renameTo refuses; the target is not checked
     * first.
     */
    public boolean renameFile(File oldFile, File newFile) {
        boolean result = false;
        if (oldFile.exists()) {
            result = oldFile.renameTo(newFile);
        }
        return result;
    }

    /**
     * The file sought is filesDir/<package>.<suffix>.realm, and "large" means strictly over 1 MiB.
     * Example: 1,048,577 bytes gives 1.000001 MiB, so true; exactly 1,048,576 bytes gives false.
     * The first computed answer is cached whatever suffix later calls pass. A missing context
     * returns false without caching.
     */
    public boolean hasLargeRealm(Context context, String suffix) {

        if (hasLargeDatabase != null) {
            return hasLargeDatabase;
        }

        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return false;
        }
        String databaseFileName = localContext.getPackageName() + "." + suffix;
        File realmFile = new File(new File(BibleApplication.getFilesDirPath()), databaseFileName + ".realm");
        hasLargeDatabase = realmFile.exists() && (realmFile.length() / 1024.0 / 1024.0) > 1;
        return hasLargeDatabase;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing WonderfOccasio instance above which others are
     * cleared. NEW_TASK lets a non-activity context start it. The source travels under
     * "rhwnzGotte", the same extra openChapter and openVerseDetail use. Only
     * ActivityNotFoundException is caught, and it is reported to analytics.
     */
    public void openMainActivity(Context context, String source) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return;
        }
        Intent intent = new Intent().setClass(localContext, WonderfOccasio.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("rhwnzGotte", source);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                localContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AnalyticsTracker.INSTANCE.trackEvent("Utils", "Go to main", "Error: " + e);
            }
        });
    }

    /**
     * Example: "12" gives 12, while "1.5", "" and null give the fallback.
     */
    public int parseIntOrDefault(String text, int fallback) {
        if (text != null && !text.isEmpty()) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Both ends are inclusive. Example: min 3, max 5 calls nextInt(3) and adds 3, giving 3, 4 or
     * 5. max must be at least min, because Random.nextInt throws for a bound of zero or less.
     */
    public int randomInRange(int min, int max) {
        Random random = new Random();
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Reads a '|' separated record from the key. With 8 or more fields it returns 8 strings in
     * this order: image id, field 7, field 0, field 6, field 3, field 2, field 1, field 4. The
     * image id is parsed from field 5 with fallback 1. Fewer than 8 fields gives an empty list.
     */
    public ArrayList getCachedEntryFields(Context context, String prefsKey) {
        Context localContext = context != null ? context : BibleApplication.getAppContext();
        if (localContext == null) {
            return new ArrayList();
        }
        SharedPreferences pm = getPreferences(localContext.getApplicationContext());
        ArrayList result = new ArrayList();
        String val = "";
        if (pm != null) {
            val = pm.getString(prefsKey, "");
        }

        if (!val.isEmpty()) {
            String[] entryFields = val.split("\\|");
            if (entryFields.length >= 8) {
                String bookId = entryFields[0];
                String bookName = entryFields[1];
                String chapterNumb = entryFields[2];
                String verseNumb = entryFields[3];
                String verseText = entryFields[4];
                int verseImg = parseIntOrDefault(entryFields[5], 1);
                String bookChaps = entryFields[6];
                String chapName = entryFields[7];

                result.add(String.valueOf(verseImg));
                result.add(chapName);
                result.add(bookId);
                result.add(bookChaps);
                result.add(verseNumb);
                result.add(chapterNumb);
                result.add(bookName);
                result.add(verseText);
            }
        } else if (prefsKey.equals("qarmorbeApx")) {
            Context finalContext = localContext;
            BibleRepository database = BibleRepository.INSTANCE;
            // Picks a random verse and stores a 9-field record in this order: book id, the book's
            // getVerseCount, chapter, verse, image id, the repository verse count, book name,
            // verse text, and a trailing 0.
            new Thread(() -> {
                int book = 1;
                Verse oVerse = database.pickRandomVerse(context, null, null, true);
                if (oVerse != null) {
                    BookInfo oBook = database.getBookInfoById(context, oVerse.getBook());
                    String chapName = oVerse.getText();
                    String bookId;
                    int chapNumber;
                    if (oBook != null) {
                        bookId = oBook.getName();
                        book = oBook.getId();
                        chapNumber = oBook.getVerseCount();
                    } else {
                        bookId = "";
                        chapNumber = 1;
                    }
                    int verseNumb = oVerse.getVerse();
                    int chapterNumb = oVerse.getChapter();
                    int bookChaps = database.getVerseCount(context, book);
                    int verseImg = ImageUtils.INSTANCE.pickRandomImageId(finalContext);
                    if (pm != null) {
                        pm.edit()
                                .putString(prefsKey, book + "|" + chapNumber + "|" + chapterNumb + "|" + verseNumb + "|" + verseImg + "|" + bookChaps + "|" + bookId + "|" + chapName + "|0")
                                .apply();
                    }
                }
            }).start();
        }

        return result;
    }

    /**
     * Scale is (12 + 2·level) / 16, cached per level. Example: level 2 gives 16/16 = 1.0, level 3
     * gives 1.125, and level 4 gives 20/16 = 1.25. A new level clears the cached scale before the
     * recompute.
     */
    public float computeFontScale(int value) {
        if (value != cachedDensityLevel) {
            cachedFontScale = -1;
            cachedDensityLevel = value;
        }
        if (cachedFontScale < 0) {
            cachedFontScale = (12f + value * 2f) / 16f;
        }
        return cachedFontScale;
    }

    /**
     * Builds a full-screen layout with background ColorRes.h and a 100×100 px centered
     * indeterminate spinner tinted with "kbymqdZbx". The spinner is added only while the activity
     * is alive. With a null, finishing or destroyed activity, an empty layout is returned.
     */
    public RelativeLayout createLoadingLayout(Context context, Activity activity) {
        if (context == null) {
            return null;
        }
        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundColor(ContextCompat.getColor(context, ColorRes.h));

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(getThemeColor(context, "kbymqdZbx")));
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(100, 100);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // The params passed to addView replace the MATCH_PARENT params set on the spinner
            // earlier.
            layout.addView(progressBar, progressParams);
        }

        return layout;
    }

    /**
     * Looks for name + "." + extension directly inside the directory; it returns null when the
     * file is missing or is a directory.
     */
    public File findFile(String directory, String name, String extension) {
        File file = new File(directory, name + "." + extension);
        if (file.exists() && file.isFile()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Reads "pref_font_type" from the default shared preferences, not from "smarriRows", and
     * caches the resolved typeface. A null context returns DEFAULT without caching.
     * clearCachedFont forces a reread.
     */
    public Typeface getTypeface(Context context) {
        if (cachedTypeface != null) {
            return cachedTypeface;
        }
        if (context == null) {
            return Typeface.DEFAULT;
        }
        String fontName = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_font_type", "default");
        cachedTypeface = getTypefaceByName(fontName);
        return cachedTypeface;
    }

    /**
     * Queries shorter than 3 characters only show toast p. Longer ones start SearchActivity in a
     * new task from the main looper. Any exception from the start goes to Crashlytics.
     */
    public void openSearch(Context context, String text) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null || text == null) {
            return;
        }
        if (text.length() < 3) {
            showToast(localContext, localContext.getString(StringIds.p), Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            Intent intent = new Intent(localContext, SearchActivity.class);
            // The query is passed through the static field BibleApplication.searchTerm rather than an
            // intent extra, so the search screen must read it from there.
            BibleApplication.searchTerm = text;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    localContext.startActivity(intent);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        }
    }

    /**
     * Euclidean distance over the three components written by ColorUtils.colorToLAB. The threshold is
     * exclusive. Example: (50,0,0) against (53,4,0) gives 5.0, which counts as similar only when
     * threshold > 5.
     */
    public boolean isColorSimilar(int color1, int color2, double threshold) {
        double[] lab1 = new double[3];
        double[] lab2 = new double[3];

        ColorUtils.colorToLAB(color1, lab1);
        ColorUtils.colorToLAB(color2, lab2);

        double deltaE = Math.sqrt(Math.pow(lab1[0] - lab2[0], 2) + Math.pow(lab1[1] - lab2[1], 2) + Math.pow(lab1[2] - lab2[2], 2));
        return deltaE < threshold;
    }

    /**
     * Lists regular files directly in the folder, without recursion or sorting; a missing path
     * gives an empty list.
     */
    public List listAllFiles(String path) {
        List files = new ArrayList();
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            File[] listOfFiles = folder.listFiles();
            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Default font level is 4 on API 33 and above and 3 below, which gives computeFontScale values
     * of 1.25 and 1.125.
     */
    public int getFontLevelDefault() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 4 : 3;
    }

    /**
     * An exception while opening the file returns null without caching, so the next call tries
     * again.
     */
    public SharedPreferences getPreferences(Context context) {
        if (preferences != null) {
            return preferences;
        }
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext != null) {
            try {
                preferences = localContext.getSharedPreferences("smarriRows", Context.MODE_PRIVATE);
                return preferences;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads records that storeErrorLog appended, split on "###". Each is cut at the first two '|'
     * into class name, message and trace, the limit keeping pipes inside the trace together. Each
     * record with at least two parts is sent as a new Exception "class: message" to Crashlytics.
     * Then the key is removed.
     */
    public void reportStoredErrors(Context context) {
        SharedPreferences pm = getPreferences(context);
        if (pm != null) {
            String result = pm.getString("jbyhpiWithdre", "");
            if (!result.isEmpty()) {
                String[] splits = result.split("###");
                for (String entry : splits) {
                    if (!entry.isEmpty()) {
                        String[] data = entry.split("\\|", 3);
                        if (data.length >= 2) {
                            Exception e = new Exception(data[0] + ": " + data[1]);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                pm.edit().remove("jbyhpiWithdre").apply();
            }
        }
    }

    /**
     * Upper-cases the first letter after the start or after whitespace, leaving other characters
     * alone. The flag survives non-letters, so "(amen) lord" becomes "(Amen) Lord". Null or empty
     * input comes back as given.
     */
    public String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] chars = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder builder = new StringBuilder();
        for (char ch : chars) {
            if (capitalizeNext && Character.isLetter(ch)) {
                builder.append(Character.toUpperCase(ch));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(ch)) {
                    capitalizeNext = true;
                }
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Makes the next hasLargeRealm call re-check the file.
     */
    public void clearLargeRealmFlag() {
        hasLargeDatabase = null;
    }

    /**
     * True when otherTime is less than the given number of hours ago, and also for any future
     * time. Example: hours 2 gives a window of 7,200,000 ms. The long literal makes the product
     * long, so large hour counts do not overflow int.
     */
    public boolean isWithinHours(int hours, long otherTime) {
        Date date = new Date();
        return date.getTime() - otherTime < hours * 3600000L;
    }

    /**
     * Chain: stored ciphertext, RC4 with the package-name key, Base64 decode, RC4 with
     * getCipherKey() as ciphertext and that text as key, Base64 decode again, then re-encode on
     * one line, as a header value must be.
     */
    public String buildEncodedToken() {
        byte[] dataBytes = new byte[0];
        String encodedKey = getDecryptedToken();
        String decodedKey = decodeBase64Utf8(encodedKey);
        String plainKey = decryptRc4(getCipherKey(), decodedKey);
        String plain = decodeBase64Utf8(plainKey);
        try {
            dataBytes = plain.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // NO_WRAP keeps the output free of the line breaks Base64.DEFAULT would insert.
        return Base64.encodeToString(dataBytes, Base64.NO_WRAP);
    }

    public void animateVisibilityDefault(View myView, int viewStatus) {
        animateVisibility(myView, viewStatus, 200);
    }

    /**
     * Toast shown by showLoading, kept so hideLoading can cancel it.
     */
    private static volatile Toast loadingToast = null;

    /**
     * Cancels any previous loading toast first, so at most one is tracked. Unlike showToast, it
     * applies gravity on every API level.
     */
    public void showLoading(Context context, String message, int length, int position) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) return;
        hideLoading();
        Toast toast = Toast.makeText(localContext, message, length);
        toast.setGravity(position, 0, 0);
        loadingToast = toast;
        toast.show();
    }

    public void hideLoading() {
        // The field is read and cleared before cancel, so a later showLoading never cancels a
        // toast it did not create.
        Toast toast = loadingToast;
        loadingToast = null;
        if (toast != null) toast.cancel();
    }

    public void showToast(Context context, String message, int length, int position) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return;
        }
        Toast toast = Toast.makeText(localContext, message, length);
        // Position is applied only below API 30; from Android 11 text toasts ignore setGravity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(position, 0, 0);
        }
        toast.show();
    }

    public void animateVisibility(View myView, int viewStatus, long dur) {
        // While a fade-out is running the view still reports VISIBLE, so a request for VISIBLE
        // returns here.
        if (myView == null || myView.getVisibility() == viewStatus) {
            return;
        }
        // Cancelling drops a pending withEndAction, since end actions run only when the animation
        // ends normally. An earlier fade-out then cannot hide the view after this call.
        myView.animate().cancel();
        // In legacy mode visibility changes at once with no animation.
        if (BibleApplication.legacyMode) {
            myView.setVisibility(viewStatus);
        } else if (viewStatus == View.VISIBLE) {
            myView.setAlpha(0f);
            myView.setVisibility(View.VISIBLE);
            myView.animate()
                    .alpha(1f)
                    .setDuration(dur)
                    .setListener(null);
        } else {
            // The weak reference and the attachment check skip the hide for views that were
            // released or detached during the fade.
            final WeakReference weakView = new WeakReference(myView);
            myView.animate()
                    .alpha(0f)
                    .setDuration(dur)
                    .withEndAction(() -> {
                        View safeView = (View) weakView.get();
                        if (safeView != null && safeView.isAttachedToWindow()) {
                            safeView.setVisibility(viewStatus);
                            // Alpha goes back to 1 so a later non-animated setVisibility(VISIBLE)
                            // shows the view.
                            safeView.setAlpha(1f);
                        }
                    });
        }
    }

    /**
     * Targets the given view or, when null, the current focus. It does nothing when no view is
     * found or the keyboard is already reported visible.
     */
    public void showKeyboard(Activity activity, View view) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        final View targetView = view != null ? view : activity.getCurrentFocus();
        if (targetView != null) {
            WindowInsetsCompat localFocusInfo = ViewCompat.getRootWindowInsets(targetView);
            if (localFocusInfo == null || !localFocusInfo.isVisible(WindowInsetsCompat.Type.ime())) {
                // The activity state is checked again inside the post because the activity may
                // finish before the runnable runs.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        targetView.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        }
    }

    /**
     * Both fields are reset so the next computeFontScale call recomputes for whatever level it
     * gets.
     */
    public void resetFontScale() {
        cachedFontScale = -1;
        cachedDensityLevel = -1;
    }

    /**
     * Picks uniformly from 20 drawable ids; the list and the Random are rebuilt on each call.
     */
    public int randomIconResId() {
        List<Integer> iconResIds = Arrays.asList(
                DrawableRes.d,
                DrawableRes.f,
                DrawableRes.L,
                DrawableRes.c,
                DrawableRes.q,
                DrawableRes.j,
                DrawableRes.n,
                DrawableRes.D,
                DrawableRes.i,
                DrawableRes.F,
                DrawableRes.o,
                DrawableRes.N,
                DrawableRes.A,
                DrawableRes.p,
                DrawableRes.e,
                DrawableRes.I,
                DrawableRes.P,
                DrawableRes.b,
                DrawableRes.g,
                DrawableRes.Q);
        Random random = new Random();
        return iconResIds.get(random.nextInt(iconResIds.size()));
    }

    public void finishSafely(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Appends "class|message|trace###" to "jbyhpiWithdre". A null message is written as the text
     * "null". The value keeps growing until reportStoredErrors removes it.
     */
    public void storeErrorLog(Context context, Throwable oThrowable) {
        SharedPreferences pm = getPreferences(context);
        if (pm != null && oThrowable != null) {
            String previousText = pm.getString("jbyhpiWithdre", "");
            StringWriter writer = new StringWriter();
            oThrowable.printStackTrace(new PrintWriter(writer));
            String stackTrace = writer.toString();
            String record = oThrowable.getClass().getName() + "|" + oThrowable.getMessage() + "|" + stackTrace + "###";
            pm.edit().putString("jbyhpiWithdre", previousText + record).apply();
        }
    }

    /**
     * Uses the physical horizontal dpi, not the density bucket. Example: xdpi 320 gives scale 2.0,
     * so 100 px returns 50.
     */
    public int pxToDp(Context context, int px) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return 0;
        }
        DisplayMetrics displayMetrics = localContext.getResources().getDisplayMetrics();
        float dpi = displayMetrics.xdpi;
        float scale = dpi / 160f;
        return Math.round(px / scale);
    }

    /**
     * The first argument is Base64 ciphertext and the second is the key text, whose bytes use the
     * platform default charset. The result is cached per pair. Null inputs or any failure return
     * null. Failures are not cached, so the same inputs are tried again on each call.
     */
    public String decryptRc4(String rc4KeyEncrypted, String vigenereDecrypted) {
        String result = null;
        if (rc4KeyEncrypted != null && vigenereDecrypted != null) {
            String cacheKey = rc4KeyEncrypted + vigenereDecrypted;
            String cached = (String) decryptCache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            try {
                Cipher cipher = Cipher.getInstance("RC4");
                SecretKeySpec secretKey = new SecretKeySpec(vigenereDecrypted.getBytes(), "RC4");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                byte[] decodedData = Base64Codec.INSTANCE.decode(rc4KeyEncrypted);
                byte[] utf8 = cipher.doFinal(decodedData);
                result = new String(utf8);
                decryptCache.put(cacheKey, result);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException e) {
                AnalyticsTracker.INSTANCE.trackEvent("Utils", "Decode string", "Error: " + e);
            }
        }
        return result;
    }

    /**
     * Reads the framework dimension "navigation_bar_height" in pixels, and 0 when that identifier
     * is not found.
     */
    public int getNavigationBarHeight(Context context) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return 0;
        }
        int result = 0;
        int resourceId = localContext.getResources().getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = localContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Runs only while BibleApplication.splitInstalled is false. The try covers only the post itself;
     * the install runs later on the main thread.
     */
    public void installProviderDeferred(Context context) {
        if (!BibleApplication.splitInstalled) {
            Context localContext = context == null ? BibleApplication.getAppContext() : context;
            if (localContext != null) {
                try {
                    new Handler(Looper.getMainLooper()).post(() -> installSecurityProvider(localContext));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Same lookup as findFile, returning a boolean instead of the file.
     */
    public boolean fileExists(String path, String name, String extension) {
        File file = new File(path, name + "." + extension);
        return file.exists() && file.isFile();
    }

    /**
     * Example: dp 14 at density 2.75 gives 38.5, and the int cast truncates it to 38. Int
     * arguments widen to float, so 15 and 15f share one cache entry. A missing context after a
     * cache miss returns 0 without caching.
     */
    public int dpToPxCached(Context context, float dp) {
        Integer px = (Integer) dimenPxCache.get(dp);
        if (px != null) {
            return px;
        }
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return 0;
        }
        int computed = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, localContext.getResources().getDisplayMetrics());
        dimenPxCache.put(dp, computed);
        return computed;
    }

    /**
     * Debounces all chapter opens under one fixed key: a call within 500 ms of the last accepted
     * one is dropped. It records the chapter as "last"+bookName and the book as "lastBook". With
     * bookUrl "Link" it calls the nearest ChapterNavigator in the context chain directly.
     * Otherwise it starts BelongAnswere with the chapter extras.
     */
    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse, int bookChaps, int daily, String bookUrl) {
        long now = System.currentTimeMillis();
        String key = "rvayDhfz";
        Long last = (Long) lastClickTimes.get(key);
        if (last == null || now - last >= 500) {
            lastClickTimes.put(key, now);
            Context localContext = context == null ? BibleApplication.getAppContext() : context;
            if (localContext != null) {
                SharedPreferences pm = getPreferences(localContext);
                if (pm != null) {
                    SharedPreferences.Editor editor = pm.edit();
                    editor.putString("last" + bookName, String.valueOf(chapter));
                    editor.putInt("lastBook", bookId);
                    editor.apply();
                }
                if (bookUrl != null && bookUrl.equals("Link")) {
                    Context localContext2 = localContext;
                    // An Activity is itself a ContextWrapper, so each level is tested for
                    // ChapterNavigator before unwrapping. Example: a theme wrapper around the
                    // activity is unwrapped once. If the chain ends without a navigator, nothing
                    // opens.
                    while (localContext2 instanceof ContextWrapper) {
                        if (localContext2 instanceof ChapterNavigator) {
                            break;
                        }
                        localContext2 = ((ContextWrapper) localContext2).getBaseContext();
                    }
                    if (localContext2 instanceof ChapterNavigator) {
                        ((ChapterNavigator) localContext2).openChapter(bookName, chapter, bookId, verse, bookChaps, daily, bookUrl);
                    }
                } else {
                    Intent intent = new Intent(localContext, BelongAnswere.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("ChapQuant", bookChaps);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("Chap", chapter);
                    intent.putExtra("Ver", verse);
                    intent.putExtra("Daily", daily);
                    intent.putExtra("rhwnzGotte", bookUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            localContext.startActivity(intent);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    });
                }
            }
        }
    }

    /**
     * Throttle key is the target class name, or the intent's hash code when it has no component.
     * Example: taps at t=1000 and t=1300 on one screen start it once; a tap at t=1500 is allowed
     * because 500 ≥ 500. The timestamp is stored before the start, so a failed start still blocks
     * repeats for 500 ms.
     */
    public void startActivityThrottled(Activity activity, Intent intent) {
        if (activity == null) return;
        long now = System.currentTimeMillis();
        String throttleKey;
        if (intent.getComponent() != null) {
            throttleKey = intent.getComponent().getClassName();
        } else {
            throttleKey = String.valueOf(intent.hashCode());
        }
        Long last = (Long) lastClickTimes.get(throttleKey);
        if (last == null || now - last >= 500) {
            if (intent.getComponent() != null) {
                String className = intent.getComponent().getClassName();
                if (className.endsWith("FavoritesActivity") || className.endsWith("NotesActivity")
                        || className.endsWith("HighlightedVersesActivity")) {
                    // These three screens get REORDER_TO_FRONT, which brings an existing instance
                    // forward instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            }
            lastClickTimes.put(throttleKey, now);
            try {
                if (BibleApplication.legacyMode) {
                    // Legacy mode passes zero enter and exit animations.
                    activity.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(activity, 0, 0).toBundle());
                } else {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                AnalyticsTracker.INSTANCE.trackEvent("Utils", "Start activity", "Error: " + e);
            }
        }
    }

    /**
     * Acts only when the root insets report the keyboard as visible. It posts the hide and checks
     * the activity state again first.
     */
    public void hideKeyboard(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        View currentView = activity.getCurrentFocus();
        if (currentView == null) {
            currentView = new View(activity);
        }
        WindowInsetsCompat localFocusInfo = ViewCompat.getRootWindowInsets(currentView);
        if (localFocusInfo != null && localFocusInfo.isVisible(WindowInsetsCompat.Type.ime())) {
            final View viewToClear = currentView;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(viewToClear.getWindowToken(), 0);
                    }
                }
            });
        }
    }

    /**
     * Builds an explicit intent, so startActivityThrottled keys the throttle by the class name.
     */
    public void startActivityClass(Activity activity, Class cls) {
        Intent intent = new Intent(activity, cls);
        startActivityThrottled(activity, intent);
    }

    /**
     * A null context returns the default without touching the cache. Otherwise "fontLevel" from
     * "smarriRows" is cached until clearFontLevelCache.
     */
    public int getFontLevel(Context context) {
        if (context == null) {
            return INSTANCE.getFontLevelDefault();
        }
        if (cachedFontLevel != null) {
            return cachedFontLevel;
        }
        SharedPreferences pm = getPreferences(context);
        if (pm != null) {
            cachedFontLevel = pm.getInt("fontLevel", INSTANCE.getFontLevelDefault());
        } else {
            cachedFontLevel = INSTANCE.getFontLevelDefault();
        }
        return cachedFontLevel;
    }

    /**
     * Reads the system-wide configuration, not the app's, so an app-level locale override does not
     * affect it. Locale.toString gives an underscore form such as "en_US", which getAppLocale
     * later converts. An empty result falls back to string resource q. The value is cached for the
     * life of the process.
     */
    public String getSystemLocaleTag(Context context) {
        if (cachedLocaleTag != null) return cachedLocaleTag;
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return "";
        }
        Locale sysLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            sysLocale = Resources.getSystem().getConfiguration().locale;
        }
        String defLang = "";
        if (sysLocale != null) {
            defLang = sysLocale.toString();
        }
        if (defLang.isEmpty()) {
            defLang = localContext.getResources().getString(StringIds.q);
        }
        cachedLocaleTag = defLang.trim();
        return cachedLocaleTag;
    }

    /**
     * Tries AppCompatDelegate first. If that throws anything, it falls back to writing the locale
     * into the context's resources configuration. Either way appLocale records the locale, so a
     * repeat call with an equal locale is skipped.
     */
    public void setAppLocale(Context context, Locale locale) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null || locale == null || locale.equals(appLocale)) {
            return;
        }
        try {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(locale.toLanguageTag()));
            appLocale = locale;
        } catch (Throwable e) {
            Resources res = localContext.getResources();
            Configuration config = new Configuration(res.getConfiguration());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale);
                Preloader.preload();
                config.setLocales(LocaleListFactory.createLocaleList(new Locale[]{locale}));
                res.updateConfiguration(config, res.getDisplayMetrics());
            } else {
                config.locale = locale;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
            appLocale = locale;
        }
    }

    /**
     * Null or "default" gives Typeface.DEFAULT. Other names go to Typeface.create by family name
     * and are cached per name.
     */
    public Typeface getTypefaceByName(String fontName) {
        if (fontName == null || fontName.equals("default")) {
            return Typeface.DEFAULT;
        }
        Typeface cachedTypeface = (Typeface) typefaceCache.get(fontName);
        if (cachedTypeface != null) {
            return cachedTypeface;
        }
        Typeface newTypeface = Typeface.create(fontName, Typeface.NORMAL);
        typefaceCache.put(fontName, newTypeface);
        if (newTypeface != null) {
            return newTypeface;
        }
        return Typeface.DEFAULT;
    }

    /**
     * Joins the UTF-16 code of each char with ':'. Example: "Ab" gives "65:98", and "" gives "".
     */
    public String toCharCodeString(String str) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            stringBuilder.append((int) str.charAt(i));
            if (i != str.length() - 1) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Takes each file ending ".extras.realm" in the files directory and returns the dot-separated
     * part before "extras". Example: "a.b.kjv.extras.realm" splits into a, b, kjv, extras, realm,
     * and index length-3 gives "kjv".
     */
    public List listExtrasRealmNames() {
        List result = new ArrayList();
        File directory = new File(BibleApplication.getFilesDirPath());
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".extras.realm")) {
                        String[] fileFields = file.getName().split("\\.");
                        result.add(fileFields[fileFields.length - 3]);
                    }
                }
            }
        }
        return result;
    }

    /**
     * getIdentifier returns 0 for a missing name. Both outcomes are cached per name, so the
     * context is ignored once a name has been looked up.
     */
    public boolean hasDrawable(Context context, String name) {
        Boolean cached = (Boolean) drawableExistsCache.get(name);
        if (cached != null) {
            return cached;
        }
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return false;
        }
        int resId = localContext.getResources().getIdentifier(name, "drawable", localContext.getPackageName());
        boolean exists = resId != 0;
        drawableExistsCache.put(name, exists);
        return exists;
    }

    /**
     * If the store app package is installed, it opens the market: URI. A start failure there falls
     * back to the web store page through startActivitySafely. Without that package, it goes
     * straight to the web page through openUrl.
     */
    public void rateApp(Context context) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return;
        }
        if (ads.AppUtils.INSTANCE.isPackageInstalled(localContext, "com.android.vending")) {
            Uri uri = Uri.parse("market://details?id=" + localContext.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new Handler(Looper.getMainLooper()).post(() -> startActivitySafely(localContext, intent));
        } else {
            openUrl(localContext, "https://play.google.com/store/apps/details?id=" + localContext.getPackageName());
        }
    }

    /**
     * Only ActivityNotFoundException is caught; it is reported to Crashlytics and analytics before
     * the web fallback.
     */
    private void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsTracker.INSTANCE.trackEvent("Utils", "Open market", "Error: " + e);
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    public void clearRestartFlag() {
        if (BibleApplication.showAdsOnResume) {
            BibleApplication.showAdsOnResume = false;
        }
    }

    /**
     * BOTTOM_TOP puts startColor at the bottom and endColor at the top.
     */
    public void setGradientBackground(AppBarLayout layout, int startColor, int endColor) {
        if (layout == null) return;
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{startColor, endColor});
        layout.setBackground(gradientDrawable);
    }

    /**
     * Copies ad settings from JSON into pm and returns the splash value. It returns 1 for null
     * inputs, an empty object or unparsable JSON, and writes nothing in those cases. Each missing
     * key takes its default from a string resource, and each value is then parsed with a
     * hard-coded fallback. Example: {"splash":"3"} stores and returns 3. Some keys are renamed on
     * write: "shop" becomes "canbuy", "listado" becomes "las_biblias", and "tazaderefresco"
     * becomes "gpersecuLachis".
     */
    public int saveAdConfig(Context context, String jsonString, SharedPreferences pm, AnalyticsTracker tracker) {
        if (context == null || jsonString == null || pm == null) {
            return 1;
        }

        SharedPreferences.Editor editor = pm.edit();
        int defaultValue = 1;

        try {
            JSONObject json = new JSONObject(jsonString);
            if (json.length() == 0) {
                return defaultValue;
            }

            String natives = null;
            String inters = null;
            String exits = null;
            String toolbar = null;
            String natName = null;
            String store = null;
            String video = null;
            String shortcut = null;
            String callPrompt = null;
            String firstInter = null;
            String otherInter = null;
            String splash = null;
            String remember = null;
            String shop = null;
            String rateNativo = null;
            String listado = null;
            String tazaderefresco = null;
            String exitAd = null;

            // optString does not throw for missing keys. If a resource lookup throws, fields read
            // before it are still saved and the rest stay null and are skipped.
            try {
                natives = json.optString("natives", context.getString(StringIds.C0));
                inters = json.optString("inters", context.getString(StringIds.s1));
                exits = json.optString("exits", context.getString(StringIds.S0));
                toolbar = json.optString("toolbar", context.getString(StringIds.R1));
                natName = json.optString("nat", context.getString(StringIds.b));
                store = json.optString("store", context.getString(StringIds.y1));
                video = json.optString("video", context.getString(StringIds.m0));
                shortcut = json.optString("shortcut", context.getString(StringIds.Y1));
                callPrompt = json.optString("call_prompt", context.getString(StringIds.K1));
                firstInter = json.optString("first_inter", context.getString(StringIds.p0));
                otherInter = json.optString("other_inter", context.getString(StringIds.g));
                splash = json.optString("splash", context.getString(StringIds.g1));
                remember = json.optString("remember", context.getString(StringIds.X1));
                shop = json.optString("shop", "1");
                rateNativo = json.optString("rate_nativo", context.getString(StringIds.m));
                listado = json.optString("listado", context.getString(StringIds.z1));
                tazaderefresco = json.optString("tazaderefresco", context.getString(StringIds.Y0));
                exitAd = json.optString("exit_ad", context.getString(StringIds.P));

            } catch (Exception e) {
                if (tracker != null) {
                    tracker.trackEvent("Parse Json", "Error", String.valueOf(e));
                }
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (natives != null) editor.putInt("natives", parseIntOrDefault(natives, 2));
            if (inters != null) editor.putInt("inters", parseIntOrDefault(inters, 2));
            if (exits != null) editor.putInt("exits", parseIntOrDefault(exits, 0));
            if (toolbar != null) editor.putInt("toolbar", parseIntOrDefault(toolbar, 0));
            if (natName != null) editor.putInt("nat", parseIntOrDefault(natName, 1));
            if (store != null) editor.putInt("store", parseIntOrDefault(store, 0));
            if (video != null) editor.putInt("video", parseIntOrDefault(video, 0));
            if (shortcut != null) editor.putInt("shortcut", parseIntOrDefault(shortcut, 1));
            if (callPrompt != null) editor.putInt("call_prompt", parseIntOrDefault(callPrompt, 1));
            if (firstInter != null) editor.putInt("first_inter", parseIntOrDefault(firstInter, 3));
            if (otherInter != null) editor.putInt("other_inter", parseIntOrDefault(otherInter, 3));
            if (splash != null) {
                editor.putInt("splash", parseIntOrDefault(splash, 1));
                // A non-numeric splash value makes parseIntOrDefault return 1, for both the stored
                // value and the return value.
                defaultValue = parseIntOrDefault(splash, 1);
            }
            if (remember != null) editor.putInt("remember", parseIntOrDefault(remember, 5));
            if (shop != null) editor.putInt("canbuy", parseIntOrDefault(shop, 1));
            if (rateNativo != null) editor.putInt("rate_nativo", parseIntOrDefault(rateNativo, 1));
            if (listado != null) editor.putInt("las_biblias", parseIntOrDefault(listado, 1));
            if (tazaderefresco != null) editor.putInt("gpersecuLachis", parseIntOrDefault(tazaderefresco, 5));
            if (exitAd != null) editor.putInt("exit_ad", parseIntOrDefault(exitAd, 1));

            editor.apply();

        } catch (JSONException e) {
            if (tracker != null) {
                tracker.trackEvent("Parse json", "Error", String.valueOf(e));
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return defaultValue;
    }

    public void setEdgeColor(RecyclerView recyclerView, int color) {
        if (recyclerView == null) return;

        // The factory creates a new EdgeEffect for each edge direction, all with the same color.
        recyclerView.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView recyclerView, int direction) {
                final EdgeEffect edgeEffect = new EdgeEffect(recyclerView.getContext());
                edgeEffect.setColor(color);
                return edgeEffect;
            }
        });
    }

    /**
     * Sets fontScale on the passed config in place. When applyToRootResources is true, it also
     * refreshes the base context's display metrics, sets scaledDensity to fontScale × density, and
     * updates those resources. Example: scale 1.25 at density 2 gives scaledDensity 2.5. It
     * returns a configuration context, or the base itself when config is null.
     */
    public Context applyFontScale(Context base, Configuration config, float fontScale, boolean applyToRootResources) {
        Context localBase = base;
        if (localBase == null) {
            localBase = BibleApplication.getAppContext();
        }
        if (localBase == null) {
            return null;
        }

        Context result = null;
        if (config != null) {
            config.fontScale = fontScale;
            if (applyToRootResources) {
                DisplayMetrics metrics = localBase.getResources().getDisplayMetrics();
                WindowManager wm = (WindowManager) localBase.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    wm.getDefaultDisplay().getMetrics(metrics);
                    metrics.scaledDensity = config.fontScale * metrics.density;
                    localBase.getResources().updateConfiguration(config, metrics);
                }
            }
            result = localBase.createConfigurationContext(config);
        }
        return result != null ? result : localBase;
    }

    /**
     * Appends "\n" after every line, so non-empty output ends with a newline and CRLF endings
     * become LF. An I/O error, including a missing file, is reported and the text read so far is
     * returned, possibly "".
     */
    public String readFileText(File file) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return text.toString();
    }

    public ImageLoader getBitmapCache() {
        if (bitmapCache == null) {
            RequestQueue helper = BibleApplication.getRequestQueue();
            // Without a request queue it returns null and caches nothing, so the next call tries
            // again.
            if (helper == null) return null;

            // The LRU limit is in KB: one eighth of the maximum heap. Example: a 256 MiB heap
            // gives 262,144 KB / 8 = 32,768 KB, about 32 MiB of bitmaps.
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(memClass) {

                // Entry size is also in KB, to match the unit of the limit.
                protected int sizeOfEntry(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }

                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return sizeOfEntry(key, value);
                }
            };

            bitmapCache = new ImageLoader(helper, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return bitmapCache;
    }

    /**
     * Lists top-level asset names ending in ".zip", ignoring case; a listing error is reported and
     * the list gathered so far is returned.
     */
    public List listZipAssets(Context context) {
        List result = new ArrayList();
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext != null) {
            try {
                String[] assetList = localContext.getAssets().list("");
                if (assetList != null) {
                    for (String asset : assetList) {
                        if (asset.toLowerCase().endsWith(".zip")) {
                            result.add(asset);
                        }
                    }
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    public void clearCachedLocale() {
        cachedLocale = null;
    }

    /**
     * HTML-escapes String arguments in place in the caller's array. It then converts the styled
     * resource text to HTML, formats it with the arguments and parses it back. Example: an
     * argument "a<b" becomes "a&lt;b" before formatting and renders as "a<b", not as markup. The
     * last step strips trailing whitespace the round trip adds.
     */
    public CharSequence getHtmlText(Context context, int resId, Object... args) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return "";
        }

        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String) {
                args[i] = TextUtils.htmlEncode((String) args[i]);
            }
        }

        Spanned text;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(String.format(Html.toHtml(new SpannedString(localContext.getText(resId)), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE), args), Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(String.format(Html.toHtml(new SpannedString(localContext.getText(resId))), args));
        }

        return trimTrailingWhitespace(text);
    }

    /**
     * Does nothing while isOnlineCached reports offline or the URL is null. Otherwise it opens
     * WebViewActivity with the URL under "whoUrl" in a new task.
     */
    public void openUrlInApp(Context context, String url) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null || !ads.AppUtils.INSTANCE.isOnlineCached(localContext) || url == null) {
            return;
        }
        Intent intent = new Intent(localContext, WebViewActivity.class);
        intent.putExtra("whoUrl", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                localContext.startActivity(intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    public void fadeInAnimate(View view, int duration) {
        if (view == null) return;

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(duration);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(duration);
        fadeOut.setDuration(duration);

        // With false, each child animation keeps its own interpolator instead of sharing the
        // set's.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeIn);
        view.setAnimation(animationSet);
    }

    public void clearColorCache() {
        colorCache.clear();
    }

    /**
     * Example: "Hi \n\n" gives "Hi", and null gives "". subSequence keeps the spans of styled
     * input.
     */
    public CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return "";
        }
        int trimIndex = source.length();
        while (trimIndex > 0 && Character.isWhitespace(source.charAt(trimIndex - 1))) {
            trimIndex--;
        }
        return source.subSequence(0, trimIndex);
    }

    /**
     * An empty array returns "" rather than calling nextInt(0), which would throw.
     */
    public String randomStringFromArray(Context context, int resId) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return "";
        }
        String[] array = localContext.getResources().getStringArray(resId);
        if (array.length == 0) {
            return "";
        }
        Random random = new Random();
        int randomIndex = random.nextInt(array.length);
        return array[randomIndex];
    }

    /**
     * Same preference key as getTypeface, and cleared together with it by clearCachedFont.
     */
    public String getFontType(Context context) {
        if (cachedFontType != null) {
            return cachedFontType;
        }
        if (context == null) {
            return "default";
        }
        cachedFontType = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_font_type", "default");
        return cachedFontType;
    }

    /**
     * Returns the highest major version among the candidate WebView providers. Example: version
     * name "121.0.6167.101" gives 121. Missing packages and unparsable names are skipped. The
     * result is 0 when none match and is cached even then.
     */
    public int getWebViewMajorVersion(Context context) {

        if (webViewMajorVersion != -1) {
            return webViewMajorVersion;
        }

        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return 0;
        }

        String[] candidates = {
                "com.google.android.webview",
                "com.android.chrome",
                "com.android.webview",
                "com.google.android.trichromelibrary",
        };

        int maxWebViewVersion = 0;
        for (String webViewPackage : candidates) {
            try {
                String version = localContext.getPackageManager().getPackageInfo(webViewPackage, 0).versionName;
                if (version != null) {
                    int majorVersion = Integer.parseInt(version.split("\\.")[0]);
                    if (majorVersion > maxWebViewVersion) {
                        maxWebViewVersion = majorVersion;
                    }
                }
            } catch (Exception e) {
            }
        }
        webViewMajorVersion = maxWebViewVersion;
        return webViewMajorVersion;
    }

    /**
     * Calls the static reset method of each of six adapter classes.
     */
    public void initSdks() {
        ItemListAdapter.resetResources();
        NumberAdapter.resetResources();
        VerseListAdapter.resetSettings();
        VerseAdapter.resetPrefs();
        ModuleChooserAdapter.resetInitialized();
        TypefaceChoiceAdapter.resetResources();
    }

    /**
     * Tries a fixed list of browser packages in order and pins the intent to the first one
     * installed. If none is installed, it uses the in-app WebView, which itself needs
     * isOnlineCached. The empty "com.android.browser.headers" bundle and EXCLUDE_FROM_RECENTS go
     * to whichever browser opens.
     */
    public void openUrl(Context context, String url) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext != null) {
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("com.android.browser.headers", new Bundle());
            String[] browsers = new String[]{
                    "com.android.chrome",
                    "com.chrome.beta",
                    "com.android.browser",
                    "com.opera.browser",
                    "com.opera.mini.native",
                    "org.mozilla.firefox",
                    "com.opera.gx",
                    "com.ksmobile.cb",
                    "com.UCMobile.intl",
                    "com.cloudmosa.puffinFree",
                    "com.sec.android.app.sbrowser",
                    "com.mi.globalbrowser.mini",
                    "com.microsoft.emmx",
                    "com.brave.browser",
                    "mobi.mgeek.TunnyBrowser",
                    "com.yandex.browser",
                    "org.mozilla.focus",
                    "com.tencent.qq",
                    "com.nhn.android.search",
                    "com.dolphin.browser",
                    "com.duckduckgo.mobile.android",
                    "com.htc.browser",
                    "org.torproject.torbrowser",
                    "com.huawei.browser",
                    "com.lenovo.browser",
                    "com.light.browser",
                    "com.uc.browser",
                    "com.zte.browser",
                    "com.ucturbo",
                    "com.avast.android.secure.browser",
                    "pure.lite.browser",
                    "com.kiwibrowser.browser",
                    "com.opera.touch",
                    "com.vivaldi.browser",
                    "com.mx.browser",
                    "mark.via.gp",
                    "com.webbrowser.securebrowsing.app",
                    "com.internet.tvbrowser",
                    "com.heytap.browser",
            };

            boolean handled = false;
            for (String pkg : browsers) {
                if (ads.AppUtils.INSTANCE.isPackageInstalled(localContext, pkg)) {
                    final String finalPkg = pkg;
                    intent.setPackage(finalPkg);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            localContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AnalyticsTracker.INSTANCE.trackEvent("Utils", "Open url", "Error: " + e);
                        }
                    });
                    handled = true;
                    break;
                }
            }
            if (!handled) {
                openUrlInApp(localContext, url);
            }
            // Runs after either branch, so the counter rises whenever the exit check is true,
            // whatever the launch outcome.
            if (ads.AppUtils.INSTANCE.isExitingApp(localContext)) {
                BibleApplication.failedTasks.incrementAndGet();
            }
        }
    }

    /**
     * newDrawable plus mutate gives a copy whose tint or alpha changes do not reach other
     * drawables sharing the state. A drawable without constant state is returned itself, still
     * shared.
     */
    public Drawable copyDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable.ConstantState state = drawable.getConstantState();
        if (state == null) {
            return drawable;
        }
        return state.newDrawable().mutate();
    }

    /**
     * Only the negative button is tinted. getButton returns null until the dialog has been shown,
     * so this must run after show().
     */
    public void tintDialogButton(Context context, AlertDialog dialog) {
        if (dialog == null || context == null) {
            return;
        }
        int textColor = getThemeColor(context, "kbymqdZbx");
        TextView btnCancel = (TextView) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnCancel != null) {
            btnCancel.setTextColor(textColor);
        }
    }

    /**
     * First step of buildEncodedToken: RC4-decrypts the embedded Base64 text with the package name
     * as key. Returns null with no app context or on a decryption failure.
     */
    public String getDecryptedToken() {
        Context localContext = BibleApplication.getAppContext();
        if (localContext == null) {
            return null;
        }
        String encryptedContentB64 = "FaG/JCkmmJLgX3AqmO2FQtyJBuoTiAxQMuA9tBx7C39EXMNN5vJ7M6MBK4oinO3koVpQUg==";
        String encryptionKey = localContext.getPackageName();
        return decryptRc4(encryptedContentB64, encryptionKey);
    }

    /**
     * Radius is 14 dp in pixels; no fill color is set.
     */
    public GradientDrawable createRoundedDrawable(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(dpToPxCached(context, 14));
        return gradientDrawable;
    }

    /**
     * The tag comes from "wcxfidNphtw" in the default preferences, defaulting to the system tag. A
     * blank value or "system" means the system tag. "zh" goes through getLocaleForLanguage. Other
     * tags are parsed after '_' becomes '-', so "pt_BR" gives language pt, region BR. If that
     * parse yields no language, the raw tag becomes the language. The result is cached until
     * clearCachedLocale.
     */
    public Locale getAppLocale(Context context) {
        if (cachedLocale != null) {
            return cachedLocale;
        }
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return null;
        }
        String systemTag = getSystemLocaleTag(localContext);
        String storedTag = PreferenceManager
                .getDefaultSharedPreferences(localContext.getApplicationContext())
                .getString("wcxfidNphtw", systemTag);
        if (storedTag.trim().isEmpty() || "system".equalsIgnoreCase(storedTag)) {
            storedTag = systemTag;
        } else {
            storedTag = storedTag.trim();
        }
        Locale locale = getLocaleForLanguage(localContext, storedTag);
        if (locale == null) {
            locale = Locale.forLanguageTag(storedTag.replace('_', '-'));
            if (locale.getLanguage().isEmpty()) {
                locale = new Locale(storedTag);
            }
        }
        cachedLocale = locale;
        return cachedLocale;
    }

    public void fadeIn(View view, int duration) {
        if (view == null) return;
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(duration);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeIn);
        view.setAnimation(animationSet);
    }

    /**
     * Joins with a dot, not a path separator. Example: "/data/x/pkg" and "kjv.realm" give
     * "/data/x/pkg.kjv.realm", the same naming hasLargeRealm builds from the package name.
     */
    public void deleteFile(String folderPath, String fileName) {
        File file = new File(folderPath + "." + fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes children before their directory because File.delete fails on a non-empty directory.
     * Each failed delete is logged to Crashlytics and not thrown. Null input does nothing.
     */
    public void deleteRecursively(File oFile) {
        if (oFile != null && oFile.isDirectory()) {
            File[] children = oFile.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (oFile != null && !oFile.delete()) {
            FirebaseCrashlytics.getInstance().log("Delete dir error: " + oFile.getPath());
        }
    }

    /**
     * Starts from a resource color chosen by name, 0 for unknown names, and lets a stored int
     * override it. The result is cached per name and day/night mode.
     */
    public int getThemeColor(Context context, String colName) {
        if (context == null || colName == null) {
            return 0;
        }

        boolean isNightMode = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        String key = colName +
                (isNightMode ? "_n" : "_d");
        Integer cache = (Integer) colorCache.get(key);
        if (cache != null) {
            return cache;
        }

        int color = 0;
        switch (colName) {
            case "kbymqdZbx":
                color = ContextCompat.getColor(context, ColorRes.k);
                break;
            case "txyqaCbak":
                color = ContextCompat.getColor(context, ColorRes.q);
                break;
            case "kngxzBrooks":
                color = ContextCompat.getColor(context, ColorRes.l);
                break;
            case "prabshakForbo":
                color = ContextCompat.getColor(context, ColorRes.o);
                break;
        }

        SharedPreferences pm = getPreferences(context);
        if (pm != null) {

            String prefKey = colName;

            // At night the last three names look for their own night preference key; "kbymqdZbx"
            // uses the same key in both modes.
            if (isNightMode) {

                switch (colName) {
                    case "kbymqdZbx":
                        break;
                    case "txyqaCbak":
                        prefKey = "fskvtUpbra";
                        break;
                    case "kngxzBrooks":
                        prefKey = "dtrpihXzagk";
                        break;
                    case "prabshakForbo":
                        prefKey = "preservJyqr";
                        break;
                }
            }

            // Falls back to the day key when no night value is stored. Example at night for
            // "txyqaCbak": a stored "fskvtUpbra" wins; otherwise a stored "txyqaCbak" is used;
            // otherwise ColorRes.q.
            if (isNightMode && pm.contains(prefKey)) {
                color = pm.getInt(prefKey, color);
            } else {
                color = pm.getInt(colName, color);
            }
        }

        colorCache.put(key, color);
        return color;
    }

    public void openVerseDetail(Context context, String verseUrl, int bookChaps, String text, String bookName, int verse, int chapter, int book, int verseImg) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return;
        }
        Intent verseIntent = new Intent(localContext, StrengWhere.class);
        verseIntent.putExtra("ChapQuant", bookChaps);
        verseIntent.putExtra("v_text", text);
        verseIntent.putExtra("b_name", bookName);
        verseIntent.putExtra("v_number", verse);
        verseIntent.putExtra("c_number", chapter);
        verseIntent.putExtra("b_id", book);
        verseIntent.putExtra("imgBg", verseImg);
        verseIntent.putExtra("rhwnzGotte", verseUrl);
        // An action string unique to each call keeps successive intents from comparing equal under
        // Intent.filterEquals.
        verseIntent.setAction(Long.toString(System.currentTimeMillis()));
        verseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                localContext.startActivity(verseIntent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    public void clearCachedFont() {
        cachedTypeface = null;
        cachedFontType = null;
    }

    /**
     * Overwrites the file; println adds a line separator after the text. An I/O error is reported
     * to Crashlytics, not thrown.
     */
    public void writeTextFile(String filePath, String text) {
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(filePath));
            pw.println(text);
            pw.close();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * "nnyzqtCoveret" holds ';' separated records "id|v1|v2...". The method returns field "part"
     * of the first record whose id matches. Example: "3|12|5;7|1|2" with id "7" and part 2 gives
     * "2", and part 0 gives the id. No match returns "".
     */
    public String getSavedValue(Context context, String bookId, int part) {
        Context localContext = context == null ? BibleApplication.getAppContext() : context;
        if (localContext == null) {
            return "";
        }
        SharedPreferences pm = getPreferences(localContext);
        String savedString = "";
        if (pm != null) {
            savedString = pm.getString("nnyzqtCoveret", "");
        }

        if (!savedString.isEmpty()) {
            String[] savedValues = savedString.split(";");
            if (savedValues.length > 0) {
                for (String value : savedValues) {
                    String[] keyValue = value.split("\\|");
                    if (keyValue[0].equals(bookId)) {
                        return keyValue[part];
                    }
                }
            }
        }
        return "";
    }

    /**
     * trimString must not be null; the value is trimmed before being stored under trimKey.
     */
    public void putTrimmedString(SharedPreferences pm, String trimString, String trimKey) {
        if (pm != null) {
            SharedPreferences.Editor editor = pm.edit();
            editor.putString(trimKey, trimString.trim());
            editor.apply();
        }
    }
}
