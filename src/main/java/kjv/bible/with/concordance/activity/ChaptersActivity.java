/*
 * Shows one book's chapter numbers as a grid and opens BelongAnswere for a tapped chapter, after
 * saving that chapter in preferences under "last" plus the book name. onCreate reads the book from
 * the intent extras, sets up the toolbar, the inset padding and the grid, and posts two tasks to
 * the main looper: the consent and ad setup in initDeferred, and the listeners in setupListeners.
 * The consent callback reads and sets static BibleApplication flags that other screens share.
 * onResume brings the screen back in line with the "lastBook" preference, the chosen font and the
 * accent colour, and reloads search suggestions. onRestart checks the returnedFromChapter flag,
 * which openChapter sets, to choose between clearing it and relaunching.
 */
package kjv.bible.with.concordance.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.activities.FavoritesActivity;
import kjv.bible.with.concordance.activities.HighlightedVersesActivity;
import kjv.bible.with.concordance.activities.SearchActivity;
import kjv.bible.with.concordance.database.RealmManager;
import kjv.bible.with.concordance.preference.AutoFitGridLayoutManager;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;
import kjv.bible.with.concordance.rhtqitkd.NotesActivity;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;
import kjv.bible.with.concordance.rhtqitkd.StrengWhere;
import kjv.bible.with.concordance.rhtqitkd.SubscriptionActivity;
import kjv.bible.with.concordance.ui.SettingsActivity;

import ads.AdManager;
import ads.AdManager2;
import ads.AlarmScheduler;
import ads.PangleAdLoader;
import ads.ShortcutInstaller;

import app.dialog.BookChooser;
import app.resids.AnimatorIds;
import app.resids.BaseActivity;
import app.resids.DimenIds;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;
import app.ui.adapter.NumberAdapter;

import ads2.AppUtils;
import ads2.ConsentManager;
import ads2.ExtrasCountTask;

import model.BookInfo;

/**
 * Activity displaying chapters of a selected Bible book.
 */
public class ChaptersActivity extends BaseActivity {
    /**
     * Assigned in initDeferred just before requestConsentFlow runs, which reads it inside the
     * callback.
     */
    private ConsentManager consentManager;
    /**
     * Single worker thread for runStartupTask. onCreate only submits while it is not shut down,
     * and onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Rebuilt by every showChapters call that passes its guard, and set to null in onDestroy, so
     * callers check for null first.
     */
    private NumberAdapter numberAdapter;
    /**
     * Book number whose chapters the grid shows. setBook, onNewIntent and onResume compare
     * incoming book numbers with it, so the grid is rebuilt only when the book changes.
     */
    private int currentBook;
    private String bookName;
    /**
     * Number of cells to build. Zero makes showChapters do nothing.
     */
    private int chapterCount;
    private TextView titleView;
    private RecyclerView recyclerView;
    /**
     * Read from "gpelaiaFire". When true, the consent callback skips every ad scheduling branch.
     */
    private boolean skipConsent;
    /**
     * From the "Daily" extra. A nonzero value makes openChapter call finishSafely on this screen.
     */
    private int dailyFlag;
    /**
     * Font name at creation time. onResume compares it with the current setting to decide whether
     * to restyle the grid.
     */
    private String fontType;
    /**
     * From the "modType" preference, default 1. The value 2 retitles the night menu item, and the
     * value is passed to setModeAndRestart.
     */
    private int modType;
    /**
     * From the "rhwnzGotte" extra. "Main" schedules the alarm in onCreate, and "Remember" changes
     * what back does.
     */
    private String launchSource;
    /**
     * Theme colour "kbymqdZbx" at creation. onResume recreates the screen if it has changed since.
     */
    private int accentColor;
    /**
     * Last chapter for the shown book, as a string. Readers parse it with a default of 1.
     */
    private String lastValue;
    private AutoCompleteTextView searchField;

    /**
     * Runs from a main-looper post in onCreate, so it runs after onCreate returns. The consent
     * flow starts only while the screen is still alive, but the screen is tracked whenever
     * analytics exists.
     */
    private void initDeferred() {
        if (!isFinishing() && !isDestroyed()) {
            skipConsent = prefs.getBoolean("gpelaiaFire", false);
            consentManager = ConsentManager.getInstance();
            requestConsentFlow();
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Chapters");
        }
    }

    /**
     * Runs on its own thread started in onCreate. It starts ExtrasCountTask when nothing is
     * stored, or when the stored count differs from the current number of extras realm names.
     */
    private void checkExtrasCount() {
        String stored = prefs.getString("igevaImpute", null);
        if (stored == null) {
            new ExtrasCountTask().start2();
        } else {
            int count = appUtils.listExtrasRealmNames().size();
            // The expected count is the text after the first "@". For example, "abc@5" splits into
            // ["abc", "5"] and gives 5, so 4 realm names would start the task again.
            int expected = Integer.parseInt(stored.split("@")[1]);
            if (count != expected) {
                new ExtrasCountTask().start2();
            }
        }
    }

    /**
     * Runs on the executor and schedules the remember alarm with false as its second argument.
     */
    private void runStartupTask() {
        AlarmScheduler.INSTANCE.scheduleRememberAlarm(context, false);
    }

    /**
     * Runs from a main-looper post, so it checks again whether the screen is finishing or
     * destroyed by the time it executes.
     */
    private void createShortcutIfNeeded() {
        if (!isFinishing() && !isDestroyed()) {
            ShortcutInstaller.INSTANCE.createPinnedShortcut(context);
        }
    }

    /**
     * Posted from onCreate so it runs after view setup. imageView is whatever findViewById
     * returned there and may be null. Tapping the title opens the book chooser at the current
     * book.
     */
    private void setupListeners(ImageView imageView) {
        if (titleView != null) {
            titleView.setOnClickListener(v ->
                    BookChooser.INSTANCE.showBookChooser(context, currentBook));
        }

        // When launched with source "Remember", back opens WonderfOccasio with the same source tag
        // instead of finishing this screen.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            // Registered with this activity as owner, so the dispatcher removes it when the
            // activity is destroyed. The toolbar's up button also reaches it through
            // onOptionsItemSelected.
            @Override
            public void handleOnBackPressed() {
                if (launchSource != null && launchSource.equals("Remember")) {
                    Intent intent = new Intent(ChaptersActivity.this, WonderfOccasio.class);
                    intent.putExtra("rhwnzGotte", "Remember");
                    appUtils.startActivityThrottled(ChaptersActivity.this, intent);
                } else {
                    appUtils.finishSafely(ChaptersActivity.this);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Only the IME search action is handled, by opening search with the trimmed text and
        // closing the dropdown. Returning false for other actions leaves them to the default
        // handling.
        if (searchField != null) {
            searchField.setOnEditorActionListener((TextView textView, int i, KeyEvent keyEvent) -> {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    String query = String.valueOf(searchField.getText()).trim();
                    appUtils.openSearch(context, query);
                    searchField.dismissDropDown();
                    return true;
                }
                return false;
            });
        }

        // The image is tinted with the accent colour. Its click opens search with the same trimmed
        // text as the keyboard search action.
        if (imageView != null) {
            imageView.setImageTintList(ColorStateList.valueOf(accentColor));
            imageView.setOnClickListener(_v -> {
                String text = String.valueOf(searchField.getText()).trim();
                appUtils.openSearch(context, text);
            });
        }
    }

    /**
     * Wired to the suggestion dropdown in onResume. The item is a String because the adapter there
     * is built from a String array.
     */
    private void onSuggestionSelected(AdapterView adapterView, View view, int i, long l) {
        String value = (String) adapterView.getItemAtPosition(i);
        appUtils.openSearch(context, value);
    }

    /**
     * Runs once on the scheduler's thread, five seconds after scheduleAdPreload. It preloads only
     * if a context exists, ads are enabled by then, and the SDK reports ready.
     */
    private void preloadAdThenShutdown(AdManager2 adManager,
                                       ScheduledExecutorService scheduler) {
        if (context != null) {
            if (BibleApplication.adsEnabled) {
                if (AdManager2.sdkReady.get()) {
                    adManager.preloadAd(context.getApplicationContext(),
                            context.getResources().getString(StringIds.O));
                }
            }
        }

        // Shutting down after this single task lets the scheduler's thread end. The shutdown
        // happens even when no preload was done.
        scheduler.shutdown();
    }

    /**
     * For example, book name "Genesis" and chapter 3 store "3" under "lastGenesis". The apply call
     * writes asynchronously and does not block the tap.
     */
    private void openChapter(int book, int position, int chapter) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("last" + bookName, String.valueOf(chapter));
            editor.apply();
        }

        // Receives the chapter number, the same value showChapters passes after parsing lastValue.
        numberAdapter.setSelectedPosition(chapter);

        // BelongAnswere gets the book number, chapter, chapter count and book name. "rhwnzGotte"
        // is set to "Chap" to tag where it was opened from.
        Intent intent = new Intent(this, BelongAnswere.class);
        intent.putExtra("Book", book);
        intent.putExtra("Chap", chapter);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("rhwnzGotte", "Chap");

        // The finish call comes before the new screen starts, when this screen was opened with a
        // nonzero Daily extra.
        if (dailyFlag != 0) {
            appUtils.finishSafely(ChaptersActivity.this);
        }

        // Must be set before startActivityThrottled so that the onRestart that follows the return
        // from BelongAnswere takes the clearing branch instead of relaunching.
        BibleApplication.returnedFromChapter = true;

        appUtils.startActivityThrottled(ChaptersActivity.this, intent);
    }

    /**
     * Converts the 1-based chapter to a 0-based adapter position, clamped at 0, and puts that row
     * at the top with a zero offset. For example, chapter 5 gives position 4, and chapter 0 gives
     * 0.
     */
    private void scrollToChapter(int chapter) {
        GridLayoutManager layoutManager =
                (GridLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            int position = Math.max(0, chapter - 1);
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * When the consent request finishes, it splits on EU location. In the EU, it needs OBTAINED or
     * NOT_REQUIRED status, sets personalizedAds from whether a form is available, and schedules
     * ads only in the app's main process. Elsewhere, it sets personalizedAds to true and skips the
     * process check and scheduleAds. Both branches need skipConsent false, a cached online state
     * and approvedFlag false before the interstitial setup.
     */
    private void requestConsentFlow() {
        consentManager.requestConsent(this, new ConsentManager.ConsentCallback() {
            @Override
            public void onFinished() {
                boolean inEU = AppUtils.isInEuropeanUnion(context);

                if (inEU) {
                    int consentStatus = consentManager.getConsentStatus();
                    // Records whether a consent form was available, as "Yes" or "No".
                    analytics.trackEvent("Consent", "Result",
                            consentManager.isFormAvailable() ? "Yes" : "No");

                    boolean hasValidConsent =
                            consentStatus == com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED
                                    || consentStatus == com.google.android.ump.ConsentInformation.ConsentStatus.NOT_REQUIRED;

                    if (hasValidConsent) {
                        BibleApplication.personalizedAds = consentManager.isFormAvailable();

                        // Ads are scheduled only when the current process name equals the package
                        // name, which excludes the app's other processes.
                        String processName = BibleApplication.getCurrentProcessName(context.getApplicationContext());

                        if (processName != null
                                && processName.equals(context.getPackageName())
                                && !skipConsent) {
                            AdManager adManager = AdManager.getInstance();
                            adManager.scheduleAds(context);

                            // approvedFlag is set first, so later consent callbacks skip this
                            // block while the static flag stays true.
                            if (appGate.isOnlineCached(context) && !BibleApplication.approvedFlag) {
                                BibleApplication.approvedFlag = true;
                                BibleApplication.showAdsOnResume = false;
                                BibleApplication.activeTasks.set(2);
                                BibleApplication.dataReady = true;
                                BibleApplication.networkReady = true;

                                PangleAdLoader pangleAdLoader = PangleAdLoader.getInstance();
                                // Frequency 1 starts tracking if the app is in the foreground and
                                // otherwise clears splashShown. Frequency 2 schedules a preload.
                                // Any other value does nothing more.
                                int interstitialFrequency = adManager.getInterstitialFrequency(context);
                                if (interstitialFrequency == 1) {
                                    if (BibleApplication.inForeground) {
                                        PangleAdLoader.initTracking(context.getApplicationContext());
                                    } else {
                                        BibleApplication.splashShown = false;
                                    }
                                } else if (interstitialFrequency == 2) {
                                    scheduleAdPreload(pangleAdLoader);
                                }
                            }
                        }
                    } else {
                        // Without a valid consent status, personalizedAds is turned off and no ads
                        // are scheduled.
                        BibleApplication.personalizedAds = false;
                    }
                } else {
                    BibleApplication.personalizedAds = true;

                    // Unlike the EU branch, this one leaves dataReady and networkReady untouched
                    // and never calls scheduleAds.
                    if (!skipConsent
                            && appGate.isOnlineCached(context)
                            && !BibleApplication.approvedFlag) {
                        BibleApplication.approvedFlag = true;
                        BibleApplication.showAdsOnResume = false;
                        BibleApplication.activeTasks.set(2);

                        AdManager adManager = AdManager.getInstance();
                        PangleAdLoader pangleAdLoader = PangleAdLoader.getInstance();
                        int interstitialFrequency = adManager.getInterstitialFrequency(context);
                        if (interstitialFrequency == 1) {
                            if (BibleApplication.inForeground) {
                                PangleAdLoader.initTracking(context.getApplicationContext());
                            } else {
                                BibleApplication.splashShown = false;
                            }
                        } else if (interstitialFrequency == 2) {
                            scheduleAdPreload(pangleAdLoader);
                        }
                    }
                }
            }

            @Override
            public void onError(String message) {
                // Errors are only reported as an analytics event, and no ad setup runs.
                analytics.trackEvent("Consent", "Error", message);
            }
        });
    }

    /**
     * If the StringIds.A1 resource is empty, interstitialLoaded is cleared and nothing is loaded.
     * Otherwise loading happens only while interstitialLoaded is false.
     */
    private void scheduleAdPreload(PangleAdLoader pangleAdLoader) {
        // With ads enabled, the preload runs at once on the calling thread if the SDK is ready.
        // With ads disabled, a one-shot scheduler checks again after five seconds.
        if (!context.getResources().getString(StringIds.A1).isEmpty()) {
            if (!BibleApplication.interstitialLoaded) {
                AdManager2 adManager = AdManager2.getInstance();
                if (BibleApplication.adsEnabled) {
                    if (AdManager2.sdkReady.get()) {
                        adManager.preloadAd(context.getApplicationContext(),
                                context.getResources().getString(StringIds.O));
                    }
                } else {
                    // Any failure while creating or scheduling the executor is reported to
                    // Crashlytics instead of being thrown into the consent callback.
                    try {
                        ScheduledExecutorService scheduler =
                                Executors.newSingleThreadScheduledExecutor();
                        scheduler.schedule(
                                () -> preloadAdThenShutdown(adManager, scheduler),
                                5, TimeUnit.SECONDS
                        );
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }
        } else {
            BibleApplication.interstitialLoaded = false;
        }
    }

    /**
     * Updates book title and chapter list when selection changes.
     */
    public void setBook(int book, String bookTitle) {
        // The grid is rebuilt only for a different book, but the title is updated even when the
        // book is unchanged. If no book info is found, chapterCount keeps its previous value.
        if (currentBook != book) {
            currentBook = book;
            bookName = bookTitle;

            BookInfo bookInfo = bookRepository.getBookInfo(context, book);
            if (bookInfo != null) {
                chapterCount = bookInfo.getVerseCount();
            }

            // Uses lastValue as it stands at this point. onResume updates lastValue after calling
            // here and posts its own scroll.
            showChapters(context, book);
        }

        if (titleView != null && bookTitle != null) {
            titleView.setText(bookTitle);
        }
    }

    /**
     * Displays chapter numbers in a grid.
     */
    public void showChapters(Context context, int book) {
        // Returns with no change when chapterCount is 0, there is no context or there is no
        // RecyclerView, so the previous grid, if any, stays.
        if (context != null && chapterCount != 0 && recyclerView != null) {
            ArrayList<Integer> numList = new ArrayList<>();
            // Builds the labels 1 to chapterCount. For example, a count of 50 gives 1 through 50.
            for (int index = 1; index <= chapterCount; index++) {
                numList.add(index);
            }

            numberAdapter = new NumberAdapter(context, numList);
            // The listener captures the book passed to this call, and openChapter receives the
            // tapped cell's position and chapter.
            numberAdapter.setListener((position, chapter) -> openChapter(book, position, chapter));

            if (recyclerView != null && numberAdapter != null) {
                recyclerView.setAdapter(numberAdapter);
            }

            // Restores the last chapter, parsed with a default of 1. The scroll is posted so it
            // runs on a later main-thread pass, after the new adapter has been set.
            if (lastValue != null && !lastValue.isEmpty()) {
                int chapter = AppUtils.INSTANCE.parseIntOrDefault(lastValue, 1);
                numberAdapter.setSelectedPosition(chapter);

                recyclerView.post(() -> scrollToChapter(chapter));
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Stops here if the activity was already finished during super.onCreate.
        if (isFinishing()) return;

        // Draws behind the system bars. The three inset listeners below add the padding by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.Q);

        // Until BibleApplication is initialized, this screen hands off to SplashActivity and stops
        // before any view setup.
        if (!BibleApplication.initialized) {
            Intent intent = new Intent(ChaptersActivity.this, SplashActivity.class);
            appUtils.startActivityThrottled(ChaptersActivity.this, intent);
            appUtils.finishSafely(this);
            return;
        }

        // Deferred to a later main-looper pass, so the consent flow starts after the layout setup
        // below.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .post(this::initDeferred);

        // Both theme colours feed the app bar gradient. The first also tints the image and the
        // grid edge.
        accentColor = appUtils.getThemeColor(this, "kbymqdZbx");
        int accentDarkColor = appUtils.getThemeColor(this, "prabshakForbo");

        final ImageView imageView = findViewById(ViewIds.j2);
        searchField = findViewById(ViewIds.B0);
        // A fresh raw thread on every creation, running off the main thread.
        new Thread(this::checkExtrasCount).start();

        // All toolbar, inset and grid setup depends on extras being present. Without extras the
        // screen keeps its layout but shows no chapters, while the listener setup and realm check
        // below still run.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Defaults: book 1, empty name, Daily 0, empty source and chapter count 0.
            currentBook = extras.getInt("Book", 1);
            bookName = extras.getString("BookName", "");
            dailyFlag = extras.getInt("Daily", 0);
            launchSource = extras.getString("rhwnzGotte", "");
            chapterCount = extras.getInt("ChapQuant", 0);

            // A zero count, whether missing or passed as 0, falls back to the repository's book
            // info.
            if (chapterCount == 0) {
                BookInfo bookInfo = bookRepository.getBookInfo(context, currentBook);
                if (bookInfo != null) {
                    chapterCount = bookInfo.getVerseCount();
                }
            }

            // Looked up by book name, which is also part of the key openChapter writes.
            lastValue = appUtils.getLastValue(context, bookName);

            if (defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ChaptersActivity.this);
            }

            modType = prefs.getInt("modType", 1);

            fontType = appUtils.getFontType(ChaptersActivity.this);

            // The "shorcutInstalled" key is read exactly as spelled, so it must match the key used
            // wherever it is written.
            int shortcutInstalled = prefs.getInt("shorcutInstalled", 0);
            int numRun = prefs.getInt("numRun", 0);

            // The remember alarm is scheduled only when opened from "Main" and the remember
            // feature is enabled.
            if (launchSource != null && launchSource.equals("Main") && appGate.isRememberEnabled(context)) {
                if (!executor.isShutdown()) {
                    executor.execute(this::runStartupTask);
                }
            }

            // Needs numRun to be at least 2 and even, the promo not yet shown, a stored label id
            // different from the current one, and shortcuts enabled. For example, numRun 4 passes,
            // while 3 and 0 fail.
            if (numRun >= 2
                    && !BibleApplication.promoShown
                    && numRun % 2 == 0
                    && shortcutInstalled != appGate.getAppLabelId(context)
                    && ShortcutInstaller.INSTANCE.isShortcutEnabled(context)) {
                new Handler(Looper.getMainLooper()).post(this::createShortcutIfNeeded);
            }

            Toolbar toolbar = findViewById(ViewIds.w1);
            setSupportActionBar(toolbar);
            // The overflow icon is tinted white when both the toolbar and its icon exist.
            if (toolbar != null && toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().setTint(
                        ContextCompat.getColor(this, android.R.color.white));
            }

            // The built-in title is hidden in favour of a separate TextView. That view is only
            // looked up when an action bar exists, and otherwise stays null and gets no click
            // listener.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                titleView = findViewById(ViewIds.a0);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);

                if (titleView != null) {
                    titleView.setText(bookName);
                }
            }

            recyclerView = findViewById(ViewIds.V);
            appUtils.setEdgeColor(recyclerView, accentColor);
            CoordinatorLayout coordinatorLayout = findViewById(ViewIds.E);
            AppBarLayout appBarLayout = findViewById(ViewIds.c);

            if (coordinatorLayout != null) {
                // Side padding is the larger of the system bar and cutout insets. For example,
                // system bars 0 and cutout 80 give 80. The insets are returned unconsumed so
                // children still receive them.
                ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, windowInsetsCompat) -> {
                    Insets systemBars =
                            windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets cutout =
                            windowInsetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());

                    int leftInset = Math.max(systemBars.left, cutout.left);
                    int rightInset = Math.max(systemBars.right, cutout.right);

                    view.setPadding(leftInset, view.getPaddingTop(), rightInset, view.getPaddingBottom());

                    return windowInsetsCompat;
                });
            }

            if (recyclerView != null) {
                // The cell size in pixels comes from a dimension resource and is handed to
                // AutoFitGridLayoutManager.
                int cellSize = getResources().getDimensionPixelSize(DimenIds.c);

                recyclerView.setLayoutManager(new AutoFitGridLayoutManager(ChaptersActivity.this, cellSize));

                // Bottom padding equals the system bar inset so the last rows can scroll above the
                // navigation bar. The insets are consumed so the RecyclerView's children do not
                // receive them.
                ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (view, windowInsetsCompat) -> {
                    Insets systemBars =
                            windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());

                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                            view.getPaddingRight(), systemBars.bottom);

                    return WindowInsetsCompat.CONSUMED;
                });
            }

            if (appBarLayout != null) {
                appUtils.setGradientBackground(appBarLayout, accentColor, accentDarkColor);

                // The top padding of the app bar equals the status bar height.
                ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, windowInsetsCompat) -> {
                    Insets statusBars =
                            windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());

                    view.setPadding(view.getPaddingLeft(), statusBars.top,
                            view.getPaddingRight(), view.getPaddingBottom());

                    return windowInsetsCompat;
                });
            }

            // First build of the grid, using the extras read above.
            showChapters(context, currentBook);
        }

        // Runs even when there were no extras, because it sits outside that block.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .post(() -> setupListeners(imageView));

        // Stores the result of the realm check in a static flag from a background thread.
        new Thread(() -> BibleApplication.exitRequested =
                RealmManager.INSTANCE.hasEntries("extras", "HittiShalt")).start();
    }

    /**
     * The home item is always shown. The store and video items are hidden unless the "str" and
     * "vid" flags are enabled. Mode 2 retitles the night item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(AnimatorIds.d, menu);

        MenuItem menuNight = menu.findItem(ViewIds.m2);
        MenuItem menuHome = menu.findItem(ViewIds.f1);
        MenuItem menuStore = menu.findItem(ViewIds.e1);
        MenuItem menuVideo = menu.findItem(ViewIds.u0);

        menuHome.setVisible(true);

        if (!appGate.isFlagEnabled(context, "str")) {
            menuStore.setVisible(false);
        }

        if (!appGate.isFlagEnabled(context, "vid")) {
            menuVideo.setVisible(false);
        }

        if (modType == 2) {
            menuNight.setTitle(context.getResources().getString(StringIds.s0));
        }

        return true;
    }

    /**
     * Shuts down the worker, detaches the adapter from the RecyclerView, and clears the field, so
     * later null checks see no adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        if (numberAdapter != null) {
            numberAdapter = null;
        }
    }

    /**
     * setIntent makes later getIntent calls, including the relaunch in onRestart, use these
     * extras. Only the book, name and count are reread; Daily, source and lastValue keep their
     * values from creation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            int book = extras.getInt("Book", 1);
            bookName = extras.getString("BookName", "");
            chapterCount = extras.getInt("ChapQuant", 0);

            if (chapterCount == 0) {
                BookInfo bookInfo = bookRepository.getBookInfo(context, book);
                if (bookInfo != null) {
                    chapterCount = bookInfo.getVerseCount();
                }
            }

            // For the same book, the new count and name are stored but the grid is not rebuilt,
            // though the title is still updated.
            if (currentBook != book) {
                currentBook = book;

                showChapters(context, book);
            }

            if (titleView != null && bookName != null) {
                titleView.setText(bookName);
            }
        }
    }

    /**
     * Each branch records an analytics event when analytics exists, then acts. Returning true
     * marks the item as handled, and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == ViewIds.f1) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Home");
            }

            Intent intent = new Intent(this, WonderfOccasio.class);
            appUtils.startActivityThrottled(ChaptersActivity.this, intent);

        } else if (itemId == ViewIds.A0) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Favorites");
            }

            Intent intent = new Intent(this, FavoritesActivity.class);
            appUtils.startActivityThrottled(ChaptersActivity.this, intent);

        } else if (itemId == ViewIds.a1) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Notes");
            }

            Intent intent = new Intent(this, NotesActivity.class);
            appUtils.startActivityThrottled(ChaptersActivity.this, intent);

        } else if (itemId == ViewIds.o1) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Marked");
            }

            Intent intent = new Intent(this, HighlightedVersesActivity.class);
            appUtils.startActivityThrottled(ChaptersActivity.this, intent);

        } else if (itemId == ViewIds.O1) {
            if (analytics != null) {
                analytics.trackEvent("Home menu", "Click", "Search");
            }

            Intent intent = new Intent(this, SearchActivity.class);
            // The shared search query is cleared before SearchActivity opens.
            BibleApplication.searchQuery = "";
            appUtils.startActivityThrottled(ChaptersActivity.this, intent);

        } else if (itemId == ViewIds.u1) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Daily");
            }

            // Expects a list of at least eight fields, read at indices 0 to 5 and 7, where index 6
            // is not used. Numeric fields parse to 0 on failure.
            ArrayList<String> dailyEntry = appUtils.getCachedEntryFields(context, "qarmorbeApx");

            if (!dailyEntry.isEmpty()) {
                int bookId = appUtils.parseIntOrDefault(dailyEntry.get(0), 0);
                String dailyBookName = dailyEntry.get(1);
                int chapter = appUtils.parseIntOrDefault(dailyEntry.get(2), 0);
                String dailyFullBookName = dailyEntry.get(3);
                int verse = appUtils.parseIntOrDefault(dailyEntry.get(4), 0);
                int fontSize = appUtils.parseIntOrDefault(dailyEntry.get(5), 0);
                int bgColor = appUtils.parseIntOrDefault(dailyEntry.get(7), 0);

                appUtils.openVerseDetail(context, "Chap", bookId, dailyBookName,
                        dailyFullBookName, verse, fontSize, chapter, bgColor);
            }

        } else if (itemId == ViewIds.v0) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Random");
            }

            Intent intent = new Intent(this, StrengWhere.class);
            intent.putExtra("rhwnzGotte", "Random");
            appUtils.startActivityThrottled(ChaptersActivity.this, intent);

        } else if (itemId == ViewIds.m2) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Night");
            }

            // Passes the current mode and the "Chapters" tag to setModeAndRestart.
            appUtils.setModeAndRestart(context, modType, "Chapters");

        } else if (itemId == ViewIds.D) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Rate Us");
            }

            appUtils.rateApp(context);

        } else if (itemId == ViewIds.l) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "More apps");
            }

            // Opens the URL from a string resource with a view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(context.getResources().getString(StringIds.f0)));
            appUtils.startActivityThrottled(ChaptersActivity.this, intent);

        } else if (itemId == ViewIds.i) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Feedback");
            }

            // The recipient and subject prefix come from resources, and the subject ends with ": "
            // and the package name. The message/rfc822 type steers the chooser toward email apps.
            // It is started directly rather than throttled.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{context.getResources().getString(StringIds.B0)});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    context.getResources().getString(StringIds.x1) + ":" + " " + getPackageName());
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent,
                    context.getResources().getString(StringIds.e1)));

        } else if (itemId == ViewIds.k1) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Settings");
            }

            Intent intent = new Intent(this, SettingsActivity.class);
            appUtils.startActivityThrottled(ChaptersActivity.this, intent);

        } else if (itemId == ViewIds.a) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Remove ads");
            }

            // The subscription screen opens only when resource J1 is non-empty, and otherwise the
            // item does nothing beyond the event.
            if (!context.getResources().getString(StringIds.J1).isEmpty()) {
                Intent intent = new Intent(this, SubscriptionActivity.class);
                appUtils.startActivityThrottled(ChaptersActivity.this, intent);
            }

        } else if (itemId == ViewIds.Q1) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Share app");
            }

            // The shared text is a resource string, a newline, then the store listing address
            // built from the package name.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    context.getResources().getString(StringIds.k1));
            intent.putExtra(Intent.EXTRA_TEXT,
                    context.getResources().getString(StringIds.k0) + "\n"
                            + "https://play.google.com/store/apps/details?id="
                            + getApplicationContext().getPackageName());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent,
                    context.getResources().getString(StringIds.d0)));

        } else if (itemId == ViewIds.e1) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Store");
            }

            appUtils.openUrlInApp(context, "str");

        } else if (itemId == ViewIds.u0) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Video");
            }

            appUtils.openUrlInApp(context, "vid");

        } else if (itemId == android.R.id.home) {
            // The up button goes through the back dispatcher, so the "Remember" handling in
            // backCallback applies to it too.
            getOnBackPressedDispatcher().onBackPressed();

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // openChapter sets returnedFromChapter before starting BelongAnswere. Coming back from
        // there only clears the flag. Any other restart finishes this instance and starts it again
        // with its latest intent, so the same extras are read again.
        if (!BibleApplication.returnedFromChapter) {
            appUtils.finishSafely(this);
            Intent intent = getIntent();
            if (intent != null) {
                appUtils.startActivityThrottled(ChaptersActivity.this, intent);
            }
        } else {
            BibleApplication.returnedFromChapter = false;
        }
    }

    /**
     * Applies a changed font to the grid, recreates the screen on an accent change, follows the
     * "lastBook" preference, then rebuilds the search suggestions.
     */
    @Override
    public void onResume() {
        super.onResume();

        String currentFont = appUtils.getFontType(context);

        if (!currentFont.equals(fontType)) {
            fontType = currentFont;
            Typeface newTypeface = appUtils.getTypefaceByName(currentFont);

            if (numberAdapter != null && newTypeface != null) {
                numberAdapter.setTypeface(newTypeface);
            }
        }

        // recreate is requested, but the rest of this method still runs on the current instance.
        if (appUtils.getThemeColor(this, "kbymqdZbx") != accentColor) {
            recreate();
        }

        if (prefs != null) {
            if (prefs.getBoolean("mcriethNoy", false) && defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ChaptersActivity.this);
            }

            // A stored book other than the shown one switches the screen to it, but only when book
            // info exists for that number. The default is 0.
            int newBook = prefs.getInt("lastBook", 0);

            if (newBook != currentBook) {
                BookInfo bookInfo = bookRepository.getBookInfo(context, newBook);

                if (bookInfo != null) {
                    String newBookName = bookInfo.getName();

                    bookName = newBookName;
                    setBook(newBook, newBookName);
                    currentBook = newBook;

                    // Scrolls only when the last chapter stored for the new book differs from the
                    // current lastValue.
                    String newLastValue = appUtils.getLastValue(context, newBookName);
                    if (newLastValue != null && !newLastValue.equals(lastValue)) {
                        lastValue = newLastValue;

                        // Does the same work as scrollToChapter and also highlights the chapter,
                        // and any exception is swallowed.
                        Runnable scrollTask = new Runnable() {
                            @Override
                            public void run() {
                                if (lastValue != null && !lastValue.isEmpty()) {
                                    try {
                                        int chapter = appUtils.parseIntOrDefault(lastValue, 1);

                                        if (numberAdapter != null) {
                                            numberAdapter.setSelectedPosition(chapter);
                                        }

                                        GridLayoutManager layoutManager =
                                                (GridLayoutManager) recyclerView.getLayoutManager();
                                        if (layoutManager != null) {
                                            int position = Math.max(0, chapter - 1);
                                            layoutManager.scrollToPositionWithOffset(position, 0);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        };

                        if (recyclerView != null) {
                            recyclerView.post(scrollTask);
                        }
                    }
                }
            }

            // Rebuilt on every resume so newly saved searches appear. Copying into a LinkedHashSet
            // keeps the iteration order of the stored set, and no preference gives an empty list.
            Set<String> searchSet = prefs.getStringSet("dtiresEpj",
                    new java.util.LinkedHashSet<>());
            java.util.LinkedHashSet<String> uniqueSet =
                    new java.util.LinkedHashSet<>(searchSet);

            ArrayAdapter<String> searchAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line,
                    uniqueSet.toArray(new String[0]));

            if (searchField != null) {
                searchField.setAdapter(searchAdapter);
                // Item clicks go to onSuggestionSelected, which opens search with the chosen
                // string.
                ChaptersActivity activity = this;
                searchField.setOnItemClickListener((parent, view, position, id) ->
                        activity.onSuggestionSelected(parent, view, position, id));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each time the window gains focus, the status bar is set to use light icons. Any
        // exception from the controller is ignored.
        if (hasFocus) {
            WindowInsetsControllerCompat insetsController =
                    new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                insetsController.setAppearanceLightStatusBars(false);
            } catch (Exception ex) {
            }
        }
    }
}
