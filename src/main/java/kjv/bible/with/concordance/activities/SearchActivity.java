/*
 * Runs a paged verse search over one or two Realm databases and shows the hits with the matched
 * text highlighted. A query can come from the search button, the keyboard search action, a mode
 * radio, a saved suggestion or a term kept from an earlier visit. Each one goes through search,
 * which checks the length, returns to page 1 when the query or mode changed, stores the query and
 * starts a SearchTask. Realm instances are confined to the thread that opened them, so the task
 * opens the realms and runs the query on one dedicated HandlerThread, then shows the page in a
 * RecyclerView between a header and a footer. The loading flag blocks further searches and page
 * moves until showResults clears it. The query code writes the paging fields and updateControls
 * reads them.
 */
package kjv.bible.with.concordance.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.database.RealmManager;
import kjv.bible.with.concordance.rhtqitkd.NotesActivity;
import kjv.bible.with.concordance.rhtqitkd.SubscriptionActivity;
import kjv.bible.with.concordance.ui.SettingsActivity;

import app.resids.BaseActivity;
import app.resids.ColorRes;
import app.resids.ViewIds;
import app.resids.LayoutIds;
import core.MenuIds;
import app.resids.StringIds;

import model.Verse;
import model.VerseRecord;

import ads2.BackgroundWorker;
import ads2.AppUtils;
import ads2.SnackbarHelper;
import ads2.SwipeTouchListener;
import ads2.ResultViewFactory;

import app.ui.adapter.VerseListAdapter;
import app.ui.adapter.SingleViewAdapter;

public class SearchActivity extends BaseActivity {

    /**
     * Preference key under which the set of past queries is stored; onCreate reads it and
     * saveSearch writes it.
     */
    private final static String prefKey = "dtiresEpj";
    private RadioButton exactMatchRadio, anyWordRadio;
    private AutoCompleteTextView searchField;
    private LinearLayout resultsContainer;
    private Context context;
    private BottomSheetDialog loadingDialog;
    private TextView emptyText, headerText, countText;
    private VerseListAdapter resultAdapter;
    /**
     * The page currently on screen, as built by buildHighlightedResults. SearchTask replaces the
     * whole list, and showResults, updateControls, navigatePage and onNewIntent all treat an empty
     * list as no results.
     */
    private ArrayList results = new ArrayList<>();
    private ImageView prevButton, nextButton, emptyImage, topNextButton, topPrevButton;
    /**
     * page is 1-based. pageCount is the total hit count divided by 50, rounded up. firstResult and
     * lastResult are the 1-based range shown in the count label, and resultCount is the total
     * before paging.
     */
    private int page, pageCount, firstResult, lastResult, resultCount, accentColor, highlightColor, dimColor;
    /**
     * lastQuery and lastMode hold the query and mode of the previous search; search compares
     * against them to decide whether to go back to page 1.
     */
    private String query, lastQuery, lastMode, fontName;
    /**
     * Set when a search starts and cleared at the end of showResults. The handlers for the search
     * button, keyboard action, radios, arrows and swipes ignore input while it is set.
     */
    private boolean loading;
    /**
     * Single-view adapters that wrap the header text and the footer view. ConcatAdapter places
     * them before and after each page of results.
     */
    private SingleViewAdapter topPlaceholder, placeholder;
    private RelativeLayout pagingLayout;
    private ViewGroup contentContainer;
    private RelativeLayout loadingLayout;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Scroll position of the list, saved in onPause and applied again in onResume.
     */
    private Parcelable listState;
    /**
     * In-memory copy of the saved queries. The copy is edited instead of the stored set, because a
     * set returned by getStringSet must not be modified in place.
     */
    private Set<String> savedSearches;
    private ConcatAdapter concatAdapter;
    private View placeholderView;
    private SearchTask searchTask;
    /**
     * Worker thread, its Handler and the three realms are replaced on every search. loadRealms
     * opens the realms on that thread, and they are queried and closed only there.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Realm primaryRealm;
    private Realm secondaryRealm;
    private Realm notesRealm = null;

    /**
     * One search run. onPreExecute shows the loading view, fetchData opens the realms and waits
     * while the query runs on the worker thread, and showResults puts the new adapters in place.
     * The activity is held through a WeakReference, so a task that outlives the screen does not
     * keep it reachable, and each stage looks the activity up again before using it.
     */
    private static class SearchTask extends BackgroundWorker {

        private final WeakReference activityRef;
        /**
         * Query captured when the task was created; later edits to the field do not change this
         * run.
         */
        private final String query;

        SearchTask(SearchActivity a, String s) {
            activityRef = new WeakReference<>(a);
            query = s;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SearchActivity activity = (SearchActivity) activityRef.get();
            // Nothing is shown if the activity is already gone or finishing.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            setLoading(activity, true);
            // Detaching the adapter clears the previous page from the list while the new query
            // runs.
            activity.recyclerView.setAdapter(null);

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // showResults removes the loading view when it finishes, so it is added back here
                // only when it has no parent; adding a view that already has a parent throws.
                if (activity.loadingLayout.getParent() == null) {
                    activity.resultsContainer.addView(activity.loadingLayout);
                }
            }
            activity.loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object o) {
            return fetchData((Void) o);
        }

        // Opens the realms and loads the results on the worker thread.
        protected Void fetchData(Void unused) {
            final SearchActivity activity = (SearchActivity) activityRef.get();
            // With the activity collected there is nothing to query; showResults then finds no
            // activity either and only cancels.
            if (activity == null) return null;

            // Blocks until a new HandlerThread has opened the realms. Any previous thread's realms
            // are closed first.
            startWorker(activity);

            // Runs the query on that same thread and waits for its list. runOnWorker returns null
            // when there is no handler or when the query threw.
            ArrayList finalResults =
                    (ArrayList) runOnWorker(
                            activity,
                            () -> fetchResults(activity)
                    );

            // A null becomes an empty list so showResults takes its no-results branch.
            if (finalResults == null) {
                finalResults = new ArrayList<>();
            }

            // results is assigned here, before showResults reads it.
            setResults(activity, finalResults);

            return null;
        }

        private ArrayList fetchResults(SearchActivity activity) {
            // Reads page, mode and the realm fields at the moment it runs on the worker thread;
            // loadRealms set those realms on the same thread just before.
            return loadResults(
                    activity,
                    activity.context,
                    query,
                    getPage(activity),
                    BibleApplication.userId,
                    activity.getPrimaryRealm(),
                    activity.getSecondaryRealm(),
                    activity.getNotesRealm()
            );
        }

        // Main thread: results are displayed.
        @Override
        protected void onPostExecute(Object unused) {
            showResults((Void) unused);
        }

        /**
         * Updates the screen from the finished results, removes the loading view and clears the
         * loading flag.
         */
        protected void showResults(Void unused) {
            SearchActivity activity = (SearchActivity) activityRef.get();
            // If the activity has gone, the task cancels itself and touches no views.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                cancel();
                return;
            }

            Context localCtx = activity.context;

            // No hits: the list and both arrows fade out over 50 ms, the count label is cleared,
            // and the empty message and image are shown.
            if (activity.results.isEmpty()) {
                AppUtils.INSTANCE.animateVisibility(activity.recyclerView, View.GONE, 50);
                AppUtils.INSTANCE.animateVisibility(activity.prevButton, View.GONE, 50);
                AppUtils.INSTANCE.animateVisibility(activity.nextButton, View.GONE, 50);

                activity.countText.setText("");

                AppUtils.INSTANCE.animateVisibility(activity.emptyText, View.VISIBLE, 50);
                AppUtils.INSTANCE.animateVisibility(activity.emptyImage, View.VISIBLE, 50);

                if (activity.emptyText != null) {
                    activity.emptyText.setText(
                            localCtx.getResources().getString(StringIds.no_results));
                }
            } else {
                AppUtils.INSTANCE.animateVisibility(activity.emptyText, View.GONE, 50);
                AppUtils.INSTANCE.animateVisibility(activity.emptyImage, View.GONE, 50);
                AppUtils.INSTANCE.animateVisibility(activity.recyclerView, View.VISIBLE, 50);
                AppUtils.INSTANCE.animateVisibility(activity.prevButton, View.VISIBLE, 50);
                AppUtils.INSTANCE.animateVisibility(activity.nextButton, View.VISIBLE, 50);

                // Result count label.
                Locale locale;
                // Configuration.getLocales exists from API 24; older devices read the single
                // locale field instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = localCtx.getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = localCtx.getResources().getConfiguration().locale;
                }
                // Numbers use the locale's grouping. In an English locale, firstResult 101,
                // lastResult 150 and resultCount 1234 produce "101-150 / 1,234".
                String first = String.format(locale, "%,d", activity.firstResult) + "-";
                first = first + String.format(locale, "%,d", activity.lastResult);
                String second = String.format(locale, "%,d", activity.resultCount);
                activity.countText.setText(TextUtils.concat(first, " / ", second));

                // Runs after results and pageCount hold the new page, so the arrow states match
                // it.
                activity.updateControls();

                // A new adapter is made for every page. resultAdapter keeps a reference to it so
                // onResume can change its typeface later.
                activity.resultAdapter = ResultViewFactory.INSTANCE.createView
                        (activity.context,
                                activity.results,
                                null,
                                activity.loadingLayout,
                                "Search");

                // Order on screen: the header, then the verses, then the footer with its arrows
                // and top button.
                RecyclerView.Adapter[] adapters = new RecyclerView.Adapter[]{
                        activity.topPlaceholder,
                        activity.resultAdapter,
                        activity.placeholder
                };

                activity.concatAdapter = new ConcatAdapter(adapters);
                activity.recyclerView.setAdapter(activity.concatAdapter);
            }

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // The loading view is hidden and detached so that the next onPreExecute can attach
                // it again.
                activity.loadingLayout.setVisibility(View.INVISIBLE);
                activity.resultsContainer.removeView(activity.loadingLayout);
            }

            if (activity.context == null) {
                activity.context = localCtx;
            }
            // The layout manager is created on the first finished search and then reused. onResume
            // restores listState only once it exists.
            if (activity.layoutManager == null) {
                Context mCtx = activity.context;
                activity.layoutManager = new LinearLayoutManager(mCtx);
                activity.recyclerView.setLayoutManager(activity.layoutManager);
            }

            // Clearing the flag lets the buttons, radios, keyboard action and swipes start
            // searches again.
            setLoading(activity, false);
            cancel();
        }
    }

    /**
     * Static pass-throughs down to runOnWorker. Each one reads or writes a single field, or
     * forwards a single call, with no other logic.
     */
    private static RadioButton getAnyWordRadio(SearchActivity a) {
        return a.anyWordRadio;
    }

    private static RadioButton getExactMatchRadio(SearchActivity a) {
        return a.exactMatchRadio;
    }

    private Realm getNotesRealm() {
        return notesRealm;
    }

    private static boolean isLoading(SearchActivity a) {
        return a.loading;
    }

    private static void setLoading(SearchActivity a, boolean l) {
        a.loading = l;
    }

    private static void setResults(SearchActivity a, ArrayList r) {
        a.results = r;
    }

    private static int getPage(SearchActivity a) {
        return a.page;
    }

    private static void setPage(SearchActivity a, int p) {
        a.page = p;
    }

    private static String getQuery(SearchActivity a) {
        return a.query;
    }

    private static void setQuery(SearchActivity a, String q) {
        a.query = q;
    }

    private static AutoCompleteTextView getSearchField(SearchActivity a) {
        return a.searchField;
    }

    private static void runSearch(SearchActivity a, String q) {
        a.search(q);
    }

    private static void navigate(SearchActivity a, String d) {
        a.navigatePage(d);
    }

    private static void startWorker(SearchActivity a) {
        a.startWorkerThread();
    }

    private static ArrayList loadResults(SearchActivity a, Context c,
                                         String q, int p, String m,
                                         Realm p1, Realm p2, Realm p3) {
        return a.buildHighlightedResults(c, q, p, m, p1, p2, p3);
    }

    // Runs a callable on the worker thread and returns its result.
    private static Object runOnWorker(SearchActivity a, Callable c) {
        return a.runOnWorkerThread(c);
    }

    private Realm getSecondaryRealm() { return secondaryRealm; }
    private Realm getPrimaryRealm() { return primaryRealm; }

    /**
     * Runs only on the worker thread. It opens the primary translation realm, the secondary realm
     * when extras are enabled, and the user realm. The latch is counted down in finally, so
     * startWorkerThread stops waiting even when an open throws.
     */
    private void loadRealms(CountDownLatch countDownLatch) {
        try {
            // The database name falls back to the default translation resource when prefs is null
            // or has no value under the key.
            String dbName = context.getString(StringIds.default_translation);

            if (prefs != null) {
                dbName =
                        prefs.getString("qapjTops", context.getString(StringIds.default_translation));
            }

            RealmManager configs = RealmManager.INSTANCE;
            AppUtils appUtils = AppUtils.INSTANCE;

            // The realm token is built from AppUtils helpers and the RealmManager key, and
            // RealmManager builds the configuration that Realm opens. The same steps repeat for
            // the secondary realm.
            String token = appUtils.decryptRc4(
                    configs.getEncryptionKey(),
                    appUtils.decodeBase64Utf8(appUtils.getDecryptedToken())
            );

            primaryRealm = Realm.getInstance(
                    configs.openRealm(
                            token,
                            context,
                            dbName
                    )
            );

            // When extras are off, secondaryRealm stays null after stopWorker cleared it, and
            // buildResults then skips it.
            if (BibleApplication.extrasEnabled) {
                String tokenForV = appUtils.decryptRc4(
                        configs.getEncryptionKey(),
                        appUtils.decodeBase64Utf8(appUtils.getDecryptedToken())
                );

                secondaryRealm = Realm.getInstance(
                        configs.openRealm(
                                tokenForV,
                                context,
                                context.getResources().getString(StringIds.secondary_translation)
                        )
                );
            }

            // The user realm comes from the configuration held in BibleApplication.userRealm.
            notesRealm = Realm.getInstance(BibleApplication.userRealm);
        } finally {
            countDownLatch.countDown();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class has already begun finishing, nothing is set up.
        boolean finishOnCreate = isFinishing();
        if (finishOnCreate) {
            return;
        }

        // Edge to edge design: draw behind system bars.
        context = this;
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(LayoutIds.activity_search);
        // defaultPrefs is filled only when the base class left it null.
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // The font and accent colour are cached here so onResume can compare them and react to
        // changes made elsewhere.
        fontName = utils.getFontType(this);
        accentColor = utils.getThemeColor(this, "kbymqdZbx");
        dimColor = ContextCompat.getColor(context, ColorRes.disabled_icon);
        highlightColor = ContextCompat.getColor(context, ColorRes.highlight_background);
        int statusBarColor = utils.getThemeColor(this, "prabshakForbo");

        // Toolbar.
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            if (toolbar.getOverflowIcon() != null) {
                // The overflow menu icon is tinted white when the toolbar provides one.
                toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            TextView title = findViewById(ViewIds.toolbar_title);
            if (title != null) {
                title.setText(context.getResources().getString(StringIds.search_title));
            }
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Search");
        }

        searchField = findViewById(ViewIds.search_input);
        exactMatchRadio = findViewById(ViewIds.radio_exact);
        anyWordRadio = findViewById(ViewIds.radio_any);
        resultsContainer = findViewById(ViewIds.results_container);

        searchField.requestFocus();

        // BibleApplication.userId holds the search mode string. A missing value becomes the
        // any-word mode, and the radio for the current mode is checked.
        if (BibleApplication.userId == null) {
            BibleApplication.userId = context.getResources().getString(StringIds.mode_any);
        }

        if (BibleApplication.userId.equals(context.getResources().getString(StringIds.mode_any))) {
            anyWordRadio.setChecked(true);
        } else {
            exactMatchRadio.setChecked(true);
        }

        // A non-empty stored term means an earlier search exists. It is rerun near the end of
        // onCreate, and in that case the focus listener below is not installed.
        if (BibleApplication.searchTerm != null && !BibleApplication.searchTerm.isEmpty()) {
            query = BibleApplication.searchTerm;
        } else {
            searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        utils.hideKeyboard(SearchActivity.this);
                    }
                }
            });
        }

        // Starting lastMode at the current mode means the first search is not treated as a mode
        // change.
        lastMode = BibleApplication.userId;

        // Loads a copy of the saved queries and fills the suggestion dropdown from it.
        savedSearches = new HashSet<>(prefs.getStringSet(prefKey, new HashSet<>()));
        refreshSuggestions();

        countText = findViewById(ViewIds.result_count);
        // lastQuery must be non-null before search runs, because search calls equals on it.
        page = 1;
        lastQuery = "";
        contentContainer = (ViewGroup) findViewById(android.R.id.content);
        emptyText = findViewById(android.R.id.empty);

        ImageView searchButton = findViewById(ViewIds.search_button);
        recyclerView = findViewById(ViewIds.recycler_view);
        utils.setEdgeColor(recyclerView, accentColor);

        CoordinatorLayout coordinatorLayout = findViewById(ViewIds.coordinator);
        AppBarLayout appBarLayout = findViewById(ViewIds.app_bar);

        if (coordinatorLayout != null) {
            // Pads left and right by the larger of the system bar and keyboard insets. The insets
            // are returned unchanged so children still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, insets) -> {
                Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                int l = Math.max(sys.left, ime.left);
                int r = Math.max(sys.right, ime.right);
                view.setPadding(l, view.getPaddingTop(), r, view.getPaddingBottom());
                return insets;
            });
        }

        if (recyclerView != null) {
            // The list's bottom padding follows the system bars. Returning CONSUMED stops these
            // insets from passing further down from the list.
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
                Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        sys.bottom
                );
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBarLayout != null) {
            utils.setGradientBackground(findViewById(ViewIds.app_bar), accentColor, statusBarColor);
            // The app bar gets a gradient, and its top padding follows the status bar height
            // because the window draws behind it.
            ViewCompat.setOnApplyWindowInsetsListener(
                    appBarLayout,
                    // Listener handling window insets.
                    (v, insets) -> {
                        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                        v.setPadding(v.getPaddingLeft(), statusInsets.top,
                                v.getPaddingRight(), v.getPaddingBottom());
                        return insets;
                    });
        }

        // The loading view is created once, then attached and detached around each search.
        loadingLayout = utils.createLoadingLayout(context, this);
        headerText = utils.createTextView(
                context,
                context.getResources().getString(StringIds.header_start)
                        + context.getResources().getString(StringIds.header_end),
                10
        );

        if (headerText != null) {
            headerText.setTypeface(utils.getTypeface(context));
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated without a parent. bindIcons then finds its two arrows and its top
        // button and wires them.
        placeholderView = inflater.inflate(LayoutIds.search_list_footer, null, false);
        bindIcons(placeholderView);

        // Both wrapper adapters are created once and reused for every page.
        topPlaceholder = new SingleViewAdapter(headerText);
        placeholder = new SingleViewAdapter(placeholderView);

        if (searchButton != null) {
            searchButton.setImageTintList(ColorStateList.valueOf(accentColor));
            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Sets page to 1 itself, so pressing the button again on the same query
                    // returns to the first page.
                    if (!isLoading(SearchActivity.this)) {
                        setQuery(SearchActivity.this, String.valueOf(getSearchField(SearchActivity.this).getText()).trim());
                        setPage(SearchActivity.this, 1);
                        runSearch(SearchActivity.this, getQuery(SearchActivity.this));
                    }
                }
            });
        }

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Unlike the button, this path does not set the page. search resets it only when
                // the query or mode changed, so the same text reruns the current page. Returning
                // true marks the action as handled.
                if (!isLoading(SearchActivity.this)
                        && actionId == EditorInfo.IME_ACTION_SEARCH) {

                    setQuery(SearchActivity.this, String.valueOf(getSearchField(SearchActivity.this).getText()).trim());
                    runSearch(SearchActivity.this, getQuery(SearchActivity.this));

                    getSearchField(SearchActivity.this).dismissDropDown();
                    return true; // consumed
                }
                return false;
            }
        });

        anyWordRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switching to any-word stores the mode string and reruns the field's text. search
                // sees the mode change and goes back to page 1.
                if (!isLoading(SearchActivity.this)) {
                    setQuery(SearchActivity.this, String.valueOf(getSearchField(SearchActivity.this).getText()).trim());
                    getAnyWordRadio(SearchActivity.this).setChecked(true);
                    BibleApplication.userId = SearchActivity.this.context.getResources().getString(StringIds.mode_any);
                    runSearch(SearchActivity.this, getQuery(SearchActivity.this));
                }
            }
        });

        exactMatchRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the any-word radio, but stores the exact-match mode string.
                if (!isLoading(SearchActivity.this)) {
                    setQuery(SearchActivity.this, String.valueOf(getSearchField(SearchActivity.this).getText()).trim());
                    getExactMatchRadio(SearchActivity.this).setChecked(true);
                    BibleApplication.userId = SearchActivity.this.context.getResources().getString(StringIds.mode_exact);
                    runSearch(SearchActivity.this, getQuery(SearchActivity.this));
                }
            }
        });

        emptyImage = findViewById(ViewIds.empty_image);
        prevButton = findViewById(ViewIds.prev_button);
        nextButton = findViewById(ViewIds.next_button);
        pagingLayout = findViewById(ViewIds.paging_layout);

        // Must run after bindIcons, because updateControls uses topPrevButton and topNextButton
        // directly. With no results yet, both arrows are hidden and dimmed.
        updateControls();

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoading(SearchActivity.this)) {
                    navigate(SearchActivity.this, "prev");
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoading(SearchActivity.this)) {
                    navigate(SearchActivity.this, "next");
                }
            }
        });

        // A swipe to the left moves to the next page, a swipe to the right to the previous one,
        // with the same loading guard as the arrows.
        this.recyclerView.setOnTouchListener(new SwipeTouchListener(context) {
            @Override
            public void onSwipeLeft() {
                if (!isLoading(SearchActivity.this)) {
                    navigate(SearchActivity.this, "next");
                }
            }

            @Override
            public void onSwipeRight() {
                if (!isLoading(SearchActivity.this)) {
                    navigate(SearchActivity.this, "prev");
                }
            }
        });

        // A stored term is put back in the field and searched again; otherwise the keyboard is
        // opened.
        if (query != null && !query.isEmpty()) {
            searchField.setText(query);
            search(query);
        } else {
            // From API 33 the keyboard is requested 200 ms after posting; older versions show it
            // at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                utils.showKeyboard(this, searchField);
            } else {
                searchField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        utils.showKeyboard(SearchActivity.this, getSearchField(SearchActivity.this));
                    }
                }, 200);
            }
        }

        // Back presses, and the toolbar home button that routes through the dispatcher, finish the
        // screen through utils.finishSafely.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                utils.finishSafely(SearchActivity.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(MenuIds.search_menu, menu);

        MenuItem menuSearch = menu.findItem(ViewIds.action_search);

        MenuItem store = menu.findItem(ViewIds.action_store);
        MenuItem video = menu.findItem(ViewIds.action_video);

        if (!features.isFlagEnabled(context, "str")) {
            store.setVisible(false);
        }
        if (!features.isFlagEnabled(context, "vid")) {
            video.setVisible(false);
        }
        menuSearch.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopWorker();

        if (resultAdapter != null) {
            resultAdapter = null;
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (loadingDialog != null) {
            // Exceptions from dismissing the dialog are ignored; the reference is cleared in
            // either case.
            try {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog.cancel();
                }
            } catch (Exception e) {
            }
            loadingDialog = null;
        }

        BackgroundWorker task = searchTask;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        BaseBundle args = intent.getExtras();
        if (args != null) {
            int iapId = args.getInt("rhwnzGotte", 0);
            if (iapId != 0) {
                int resId;
                if (iapId == 1) {
                    resId = StringIds.notice_first;
                } else {
                    resId = StringIds.notice_other;
                }
                // The notice appears only while results are on screen, and is posted 50 ms later
                // on the content container.
                if (!results.isEmpty() && context != null) {
                    if (contentContainer != null) {
                        View container = contentContainer;
                        int finalResId = resId;
                        container.postDelayed(() -> showToast(finalResId), 50);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.action_notes) {
            if (analytics != null) {
                analytics.trackEvent("Fav menu", "Click", "Notes");
            }
            Intent openNotes = new Intent(this, NotesActivity.class);
            utils.startActivityThrottled(this, openNotes);
        } else if (id == ViewIds.action_favorites) {
            if (analytics != null) {
                analytics.trackEvent("High menu", "Click", "Favorites");
            }
            Intent openHighlights = new Intent(this, FavoritesActivity.class);
            utils.startActivityThrottled(this, openHighlights);
        } else if (id == ViewIds.action_marked) {
            if (analytics != null) {
                analytics.trackEvent("Fav menu", "Click", "Marked");
            }
            Intent openBookmarks = new Intent(this, HighlightedVersesActivity.class);
            utils.startActivityThrottled(this, openBookmarks);
        } else if (id == ViewIds.action_feedback) {
            if (analytics != null) {
                analytics.trackEvent("Fav menu", "Click", "Feedback");
            }

            // Opens a chooser for an email send with the feedback address, and a subject made of
            // the feedback subject plus the package name.
            Intent emailOfTheYear = new Intent(Intent.ACTION_SEND);
            emailOfTheYear.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{context.getResources().getString(StringIds.feedback_email)});
            emailOfTheYear.putExtra(Intent.EXTRA_SUBJECT,
                    context.getResources().getString(StringIds.feedback_subject) + ": "
                            + this.getPackageName());
            emailOfTheYear.setType("message/rfc822");
            startActivity(Intent.createChooser(emailOfTheYear,
                    context.getResources().getString(StringIds.feedback_chooser_title)));
        } else if (id == ViewIds.action_settings) {
            if (analytics != null) {
                analytics.trackEvent("Fav menu", "Click", "Settings");
            }
            Intent openSettings = new Intent(this, SettingsActivity.class);
            utils.startActivityThrottled(this, openSettings);
        } else if (id == ViewIds.action_store) {
            if (analytics != null) {
                analytics.trackEvent("Fav menu", "Click", "Store");
            }
            utils.openUrlInApp(context, "str");
        } else if (id == ViewIds.action_video) {
            if (analytics != null) {
                analytics.trackEvent("Fav menu", "Click", "Video");
            }
            utils.openUrlInApp(context, "vid");
        } else if (id == ViewIds.action_remove_ads) {
            if (analytics != null) {
                analytics.trackEvent("Fav menu", "Click", "Remove ads");
            }
            // The subscription screen opens only when the product string resource is non-empty.
            if (!context.getResources().getString(StringIds.remove_ads_product).isEmpty()) {
                Intent openPayment = new Intent(this, SubscriptionActivity.class);
                utils.startActivityThrottled(this, openPayment);
            }
        } else if (id == ViewIds.action_home) {
            if (analytics != null) {
                analytics.trackEvent("Fav menu", "Click", "Home");
            }
            Intent openMain = new Intent(this, WonderfOccasio.class);
            utils.startActivityThrottled(this, openMain);
        } else if (id == android.R.id.home) {
            // Up navigation goes through the dispatcher so that it runs the same callback as the
            // back key.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        context = this;
        if (prefs != null) {
            // Clears one stored string and reads a flag; when the flag is set, the only effect is
            // making sure defaultPrefs exists.
            prefs.edit().putString("cdinahIuc", "").apply();
            boolean needRebuild = prefs.getBoolean("mcriethNoy", false);
            if (needRebuild) {
                if (defaultPrefs == null) {
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                }
            }
        }

        // The scroll position saved in onPause is restored once a layout manager exists.
        if (layoutManager != null && listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }

        String latestFont = utils.getFontType(context);
        boolean fontChanged = !latestFont.equals(fontName);
        // When the font setting has changed, the current adapter and header get the new typeface
        // without another search.
        if (fontChanged) {
            fontName = latestFont;
            Typeface typeface = utils.getTypefaceByName(fontName);

            if (resultAdapter != null && typeface != null) {
                resultAdapter.setTypeface(typeface);
            }

            if (headerText != null) {
                headerText.setTypeface(typeface);
            }
        }

        // Check for accent colour changes.
        int latestThemeColor = utils.getThemeColor(this, "kbymqdZbx");
        // Colours were read in onCreate and baked into views and markup, so a different accent
        // colour recreates the whole activity.
        if (latestThemeColor != accentColor) {
            this.recreate();
        }
    }

    @Override
    public void onPause() {
        // An empty field clears the stored term so onCreate will not rerun it. A non-empty field
        // leaves the last searched term, which may differ from the text on screen.
        String editTxt = searchField.getText().toString().trim();
        if (editTxt.isEmpty()) {
            BibleApplication.searchTerm = "";
        }
        utils.hideKeyboard(this);

        // The scroll state is captured before the base class pauses.
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
        }

        super.onPause();

        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog.cancel();
                loadingDialog = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            WindowInsetsControllerCompat insets = new WindowInsetsControllerCompat(
                    this.getWindow(), this.getWindow().getDecorView());
            try {
                insets.setAppearanceLightStatusBars(false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only one task runs at a time: a second call while loading returns at once. A previous task
     * that has not stopped is cancelled before the new one starts.
     */
    private void startSearch(String q) {
        if (loading) {
            return;
        }

        loading = true;

        if (searchTask != null && !searchTask.isStopped()) {
            searchTask.cancel();
        }

        searchTask = new SearchTask(this, q);
        searchTask.start2();
    }

    /**
     * Queries one or both realms, merges and sorts the hits, and returns the 50-row slice for the
     * requested page. It also sets resultCount, pageCount, firstResult and lastResult as side
     * effects.
     */
    private ArrayList buildResults(Context context,
                                          String query,
                                          int page,
                                          String userId,
                                          Realm primaryRealm,
                                          Realm secondaryRealm) {

        // Rows per page. For page 3, startOffset is 3 * 50 - 50 = 100 and endOffset is 149, both
        // 0-based.
        final int PAGE_SIZE = 50;
        final int startOffset = (page * PAGE_SIZE) - PAGE_SIZE;
        final int endOffset   = startOffset + PAGE_SIZE - 1;

        final ArrayList resultList = new ArrayList();

        // Strict biblical ordering: book, chapter, verse
        java.util.Comparator<Verse> verseComparator =
                (v1, v2) -> {
                    if (v1 == null || v2 == null) {
                        return (v1 == null && v2 == null) ? 0 : (v1 == null) ? 1 : -1;
                    }

                    int bookCmp = Integer.compare(v1.getBook(), v2.getBook());
                    if (bookCmp != 0) return bookCmp;

                    int chapterCmp = Integer.compare(v1.getChapter(), v2.getChapter());
                    if (chapterCmp != 0) return chapterCmp;

                    return Integer.compare(v1.getVerse(), v2.getVerse());
                };

        int safeStart;
        int safeEnd;

        try {
            final ArrayList results = new ArrayList();

            // The mode string picks between word-bounded matching and plain substring matching.
            final boolean exactSearch =
                    userId.equals(context.getResources().getString(StringIds.mode_exact));

            // ---------- Primary realm ----------
            if (exactSearch) {
                if (primaryRealm != null) {
                    // Exact mode in tabernacSinned: the query surrounded by spaces, at the start,
                    // at the end, or followed by a comma, period, colon or semicolon. In
                    // abundanVisited it may be surrounded by spaces, at the start, at the end, or
                    // equal to the whole field. Example: "love" matches "... love, and" but not
                    // "beloved".
                    RealmResults verses = primaryRealm.where(VerseRecord.class)
                            .contains("tabernacSinned", " " + query + " ", Case.INSENSITIVE).or()
                            .beginsWith("tabernacSinned", query + " ", Case.INSENSITIVE).or()
                            .endsWith("tabernacSinned", " " + query, Case.INSENSITIVE).or()
                            .contains("tabernacSinned", " " + query + ",", Case.INSENSITIVE).or()
                            .contains("tabernacSinned", " " + query + ".", Case.INSENSITIVE).or()
                            .contains("tabernacSinned", " " + query + ":", Case.INSENSITIVE).or()
                            .contains("tabernacSinned", " " + query + ";", Case.INSENSITIVE).or()
                            .contains("abundanVisited", " " + query + " ", Case.INSENSITIVE).or()
                            .beginsWith("abundanVisited", query + " ", Case.INSENSITIVE).or()
                            .endsWith("abundanVisited", " " + query, Case.INSENSITIVE).or()
                            .equalTo("abundanVisited", query, Case.INSENSITIVE)
                            .findAll();

                    // At most 1000 rows per realm are copied, taken in the realm's own result
                    // order before sorting. With two realms the merged list can reach 2000.
                    int limit = Math.min(verses.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        VerseRecord verse = (VerseRecord) verses.get(i);
                        if (verse != null) {
                            // Values are copied into new Verse objects, so nothing in the returned
                            // list refers to realm rows.
                            Verse result = new Verse();
                            result.setBook(verse.getBook());
                            result.setChapter(verse.getChapter());
                            result.setVerse(verse.getVerse());
                            result.setText(verse.getText());
                            results.add(result);
                        }
                    }
                }
            } else {
                if (primaryRealm != null) {
                    // Any-word mode is a plain case-insensitive substring test in either field, so
                    // "love" also matches "beloved".
                    RealmResults verses = primaryRealm.where(VerseRecord.class)
                            .contains("tabernacSinned", query, Case.INSENSITIVE).or()
                            .contains("abundanVisited", query, Case.INSENSITIVE)
                            .findAll();

                    int limit = Math.min(verses.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        VerseRecord verse = (VerseRecord) verses.get(i);
                        if (verse != null) {
                            Verse result = new Verse();
                            result.setBook(verse.getBook());
                            result.setChapter(verse.getChapter());
                            result.setVerse(verse.getVerse());
                            result.setText(verse.getText());
                            results.add(result);
                        }
                    }
                }
            }

            // ---------- Secondary realm ----------
            if (BibleApplication.extrasEnabled && secondaryRealm != null) {
                if (exactSearch) {
                    // Same word-bounded clauses as the primary realm, plus a match ending with the
                    // query followed by a period.
                    RealmResults verses = secondaryRealm.where(VerseRecord.class)
                            .contains("tabernacSinned", " " + query + " ", Case.INSENSITIVE).or()
                            .beginsWith("tabernacSinned", query + " ", Case.INSENSITIVE).or()
                            .endsWith("tabernacSinned", " " + query + ".", Case.INSENSITIVE).or()
                            .endsWith("tabernacSinned", " " + query, Case.INSENSITIVE).or()
                            .contains("tabernacSinned", " " + query + ",", Case.INSENSITIVE).or()
                            .contains("tabernacSinned", " " + query + ".", Case.INSENSITIVE).or()
                            .contains("tabernacSinned", " " + query + ":", Case.INSENSITIVE).or()
                            .contains("tabernacSinned", " " + query + ";", Case.INSENSITIVE).or()
                            .contains("abundanVisited", " " + query + " ", Case.INSENSITIVE).or()
                            .beginsWith("abundanVisited", query + " ", Case.INSENSITIVE).or()
                            .endsWith("abundanVisited", " " + query, Case.INSENSITIVE).or()
                            .equalTo("abundanVisited", query, Case.INSENSITIVE)
                            .findAll();

                    int limit = Math.min(verses.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        VerseRecord verse = (VerseRecord) verses.get(i);
                        if (verse != null) {
                            Verse result = new Verse();
                            result.setBook(verse.getBook());
                            result.setChapter(verse.getChapter());
                            result.setVerse(verse.getVerse());
                            result.setText(verse.getText());
                            results.add(result);
                        }
                    }
                } else {
                    RealmResults verses = secondaryRealm.where(VerseRecord.class)
                            .contains("tabernacSinned", query, Case.INSENSITIVE).or()
                            .contains("abundanVisited", query, Case.INSENSITIVE)
                            .findAll();

                    int limit = Math.min(verses.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        VerseRecord verse = (VerseRecord) verses.get(i);
                        if (verse != null) {
                            Verse result = new Verse();
                            result.setBook(verse.getBook());
                            result.setChapter(verse.getChapter());
                            result.setVerse(verse.getVerse());
                            result.setText(verse.getText());
                            results.add(result);
                        }
                    }
                }
            }

            // ---------- Biblical ordering ----------
            java.util.Collections.sort(results, verseComparator);

            // Example: 120 hits give resultCount 120 and pageCount ceil(120 / 50) = 3.
            resultCount = results.size();
            pageCount = (int) Math.ceil(results.size() / (double) PAGE_SIZE);

            // ---------- Pagination ----------
            int total = results.size();
            if (total != 0) {
                // Clamps both offsets into the list. With 120 hits on page 3: safeStart = max(0,
                // min(100, 119)) = 100 and safeEnd = max(100, min(149, 119)) = 119, so rows 100 to
                // 119 are copied.
                safeStart = Math.max(0, Math.min(startOffset, total - 1));
                safeEnd = Math.max(safeStart, Math.min(endOffset, total - 1));

                if (page == pageCount) {
                    // On the last page, safeEnd is set to total - 1 directly; for the example that
                    // is 100 + (120 - 100 - 1) = 119.
                    safeEnd = safeStart + (total - safeStart - 1);
                }

                for (int i = safeStart; i <= safeEnd; i++) {
                    resultList.add(results.get(i));
                }
            } else {
                // With no hits, the unclamped offsets are kept and resultList stays empty.
                safeStart = startOffset;
                safeEnd = endOffset;
            }

        } catch (Exception | OutOfMemoryError e) {
            // Any exception or out-of-memory error is logged and an empty list is returned, and
            // firstResult and lastResult are not updated.
            FirebaseCrashlytics.getInstance().recordException(e);
            return new ArrayList<>();
        }

        // A page with fewer than 50 rows ends at safeStart plus its size, and a full page ends at
        // safeEnd + 1. In the example, 101 and 100 + 20 = 120; a full page 1 gives 1 and 50.
        firstResult = safeStart + 1;
        if (resultList.size() < PAGE_SIZE) {
            lastResult = safeStart + resultList.size();
        } else {
            lastResult = safeEnd + 1;
        }

        return resultList;
    }

    /**
     * Gets the page from buildResults and wraps each accepted match in each verse in highlight
     * markup. Only verses with at least one accepted match are returned, and each comes with
     * spanned text ready to display.
     */
    private ArrayList buildHighlightedResults(Context context,
                                         String query,
                                         int page,
                                         String userId,
                                         Realm primaryRealm,
                                         Realm secondaryRealm,
                                         Realm notesRealm) {
        ArrayList highlightedResults = new ArrayList<>();
        // The length of the query as typed; it is used below as the match length for the boundary
        // checks and for placing the closing tag.
        int queryLen = query.length();

        // Normalise the query.
        StringBuilder normalisedQuery = new StringBuilder(query);
        // NFKD splits accented letters into a base letter plus combining marks, and the marks are
        // then removed. For example "Crème" becomes "creme" after lowercasing.
        normalisedQuery = new StringBuilder(Normalizer.normalize(normalisedQuery, Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", ""));
        normalisedQuery = new StringBuilder(normalisedQuery.toString().toLowerCase());

        // Masking with 0xFFFFFF drops the alpha byte and keeps only the red, green and blue bits
        // for the inline colours.
        String hexBackColor = Integer.toHexString(highlightColor & 0xFFFFFF);
        String hexColor = Integer.toHexString(accentColor & 0xFFFFFF);
        String replaceStr = "<span style='background-color:#"
                + hexBackColor + "'><font color='#"
                + hexColor + "'>";

        // 14 is the length of "</font></span>" (7 + 7), so spanLen is the number of characters one
        // highlight adds to the buffer.
        int spanLen = 14 + replaceStr.length();

        String beforeMatch, afterMatch, rowText, highlightedRow;
        StringBuilder tempBuffer;
        Verse highlightedVerse;
        int removeIndex, start;
        boolean beforeOK, afterOK;
        // A match in exact mode needs one of these characters, or a text edge, on each side.
        char[] stopChars = ",.;:?!\u00bf; ".toCharArray();   // whitespace and punctuation marks

        try {
            // buildResults receives the normalised, lowercased query; the realm queries are
            // case-insensitive as well.
            ArrayList<Verse> results = buildResults(
                    context, normalisedQuery.toString(), page, userId,
                    primaryRealm, secondaryRealm);

            for (Verse tempRow : results) {

                // Add found results with positional highlight spans.
                rowText = tempRow.getText();
                highlightedRow = rowText;

                // Strip row of diacritics and accents.
                highlightedRow = java.text.Normalizer.normalize(highlightedRow, java.text.Normalizer.Form.NFKD);
                highlightedRow = highlightedRow.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                highlightedRow = highlightedRow.toLowerCase();
                tempBuffer = new StringBuilder(rowText);

                // Each earlier match shifts the later offsets by the inserted markup length.
                start = 0;
                // Starting at -1 makes the first indexOf search from position 0. Each later search
                // resumes one character after the previous match's start.
                start = start - 1;
                removeIndex = 0;
                while ((start = highlightedRow.indexOf(normalisedQuery.toString(), start + 1)) != -1) {

                    // If exact search mode is enabled, check for word boundaries.
                    if (userId.equals(context.getResources()
                        .getString(StringIds.mode_exact))) {

                        // Check if char before the match is a punctuation mark.
                        beforeOK = false;
                        // A match at the start of the row passes the left-side check.
                        if (start == 0) {
                            beforeOK = true;
                        } else {
                            // Example: "love" inside "beloved" has 'e' before it, which is not a
                            // stop character, so the match is skipped.
                            beforeMatch = highlightedRow.substring(start - 1, start);
                            for (char punctuation : stopChars) {
                                if (beforeMatch.charAt(0) == punctuation) {
                                    beforeOK = true;
                                    break;
                                }
                            }
                        }

                        // Check if char after the match is a punctuation mark.
                        afterOK = false;
                        // A match that reaches the end of the row passes the right-side check.
                        if ((start + queryLen) >= highlightedRow.length()) {
                            afterOK = true;
                        } else {
                            afterMatch = highlightedRow.substring(start + queryLen, start + queryLen + 1);
                            for (char punctuation : stopChars) {
                                if (afterMatch.charAt(0) == punctuation) {
                                    afterOK = true;
                                    break;
                                }
                            }
                        }
                        if (!beforeOK || !afterOK) {
                            continue;
                        }
                    }
                    // The closing tag is inserted first, so inserting the opening tag at the match
                    // start does not move it. Later matches are shifted by spanLen for each
                    // earlier accepted match: with spanLen 74, the second accepted match found at
                    // 30 is written at 104.
                    if (removeIndex == 0) {
                        tempBuffer.insert(start + queryLen, "</font></span>");
                        tempBuffer.insert(start, replaceStr);
                    } else {
                        tempBuffer.insert(start + queryLen + (spanLen * removeIndex), "</font></span>");
                        tempBuffer.insert(start + (spanLen * removeIndex), replaceStr);
                    }
                    // Only accepted matches are counted, so skipped matches add no offset.
                    removeIndex = removeIndex + 1;
                }

                // Rows with no accepted match are left out of the returned page.
                if (removeIndex > 0) {
                    highlightedRow = tempBuffer.toString();
                    highlightedVerse = new Verse();
                    highlightedVerse.setVerse(tempRow.getVerse());
                    highlightedVerse.setChapter(tempRow.getChapter());
                    highlightedVerse.setBook(tempRow.getBook());
                    highlightedVerse.setText(highlightedRow);

                    // Formatted text for display.
                    highlightedVerse.setSpannedText(Html.fromHtml(highlightedRow));
                    highlightedResults.add(highlightedVerse);
                }
            }
        } catch (Exception e) {
            // On failure, the verses highlighted so far are returned.
            FirebaseCrashlytics.getInstance().recordException(e);
            return highlightedResults;
        }

        return highlightedResults;
    }

    /**
     * Shows a snackbar on the content container with the given string resource.
     */
    private void showToast(final int resId) {
        SnackbarHelper.INSTANCE.showSnackbar
                (
                        this.context,
                        this.contentContainer,
                        String.valueOf(getResources().getText(resId)),
                        "LONG", 2);
    }

    /**
     * Syncs the bottom and footer arrows and the header and footer visibility with results, page
     * and pageCount. Example: page 2 of 3 enables both arrows, and page 3 of 3 dims and disables
     * next.
     */
    private void updateControls() {
        if (results == null) {
            return;
        }

        // Update the nav state.
        boolean hasResults = !results.isEmpty();
        boolean canPrev = false;
        boolean canNext = false;

        if (hasResults && page > 1) {
            canPrev = true;
        }

        if (hasResults) {
            if (page < pageCount) {
                canNext = true;
            }
        }

        if (placeholderView != null && placeholder != null) {
            // The header and footer rows appear only when there are results.
            placeholder.setVisible(hasResults);
        }

        if (headerText != null && topPlaceholder != null) {
            topPlaceholder.setVisible(hasResults);
        }

        // INVISIBLE keeps the space of the bottom arrows in the layout, where GONE would remove
        // it.
        prevButton.setVisibility(hasResults ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(hasResults ? View.VISIBLE : View.INVISIBLE);

        // Enabled arrows use the accent colour; disabled ones use the dim colour.
        int prevColor = canPrev ? accentColor : dimColor;
        int nextColor = canNext ? accentColor : dimColor;

        prevButton.setColorFilter(prevColor);
        prevButton.setEnabled(canPrev);

        topPrevButton.setColorFilter(prevColor);
        topPrevButton.setEnabled(canPrev);

        nextButton.setColorFilter(nextColor);
        nextButton.setEnabled(canNext);

        topNextButton.setColorFilter(nextColor);
        topNextButton.setEnabled(canNext);
    }

    /**
     * Finds the footer's previous, next and top buttons, tints each one found with the accent
     * colour and attaches its click handler.
     */
    private void bindIcons(View root) {
        topPrevButton = root.findViewById(ViewIds.list_prev);
        topNextButton = root.findViewById(ViewIds.list_next);

        ImageView topButton = root.findViewById(ViewIds.list_top);

        if (topPrevButton != null) {
            topPrevButton.setColorFilter(accentColor);
            topPrevButton.setOnClickListener(v -> onTopPrevClicked(v));
        }
        if (topNextButton != null) {
            topNextButton.setColorFilter(accentColor);
            topNextButton.setOnClickListener(v -> onTopNextClicked(v));
        }
        if (topButton != null) {
            topButton.setColorFilter(accentColor);
            topButton.setOnClickListener(v -> onTopPageClicked(v));
        }
    }

    /**
     * Rebuilds the dropdown from a snapshot array of the saved set, so it must run again after
     * each change. HashSet order is unspecified, so the suggestions come in no fixed order.
     */
    private void refreshSuggestions() {
        // Pass the HashSet as the data for the AutoCompleteTextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                savedSearches.toArray(new String[0])
        );

        searchField.setAdapter(adapter);
        searchField.setOnItemClickListener((parent, view, position, id) -> onSuggestionClick(parent, view, position, id));
    }

    private void onTopNextClicked(View view) {
        navigatePage("next");
    }

    private void onTopPrevClicked(View view) {
        navigatePage("prev");
    }

    // Scrolls the result list back to the top.
    private void onTopPageClicked(View view) {
        // Scrolls back to the header row at position 0.
        recyclerView.scrollToPosition(0);
    }

    private void onSuggestionClick(
            AdapterView<?> parent, View view,
            int position, long id) {
        // The chosen suggestion becomes the query. Because it differs from lastQuery, search goes
        // back to page 1; picking the current query keeps the page.
        query = (String) parent.getItemAtPosition(position);
        search(query);
    }

    /**
     * Hides the keyboard and any loading dialog, then changes page. Direction strings other than
     * "prev" and "next" do nothing.
     */
    private void navigatePage(String direction) {
        utils.hideKeyboard(this);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
            loadingDialog = null;
        }

        switch (direction) {
            case "prev":
                // On page 1 there is no previous page, so nothing happens.
                if (page != 1) {
                    page = page - 1;
                    search(query);
                }
                break;
            case "next":
                // On the last page, or with no results, next does nothing. Otherwise the page
                // advances and the same query runs again.
                if (page != pageCount && !results.isEmpty()) {
                    page = page + 1;
                    search(query);
                }
                break;
        }
    }

    /**
     * Central entry for every search. It checks the query, resets the page when needed, records
     * the query and starts the task.
     */
    private void search(String query) {
        // Queries shorter than 3 characters only show the too-short message in the accent colour.
        // For example "go" never reaches the realms.
        if (query == null || query.length() < 3) {
            countText.setTextColor(accentColor);
            countText.setText(StringIds.query_too_short);
            return;
        }

        // The paging bar is made visible the first time a valid query arrives while it is gone.
        if (pagingLayout != null && pagingLayout.getVisibility() == View.GONE) {
            pagingLayout.setVisibility(View.VISIBLE);
        }

        // A new query or a new mode starts from page 1, while paging the same query keeps the page
        // number set by navigatePage.
        if (!lastQuery.equals(query)) {
            page = 1;
            lastQuery = query;
        }
        if (!BibleApplication.userId.equals(lastMode)) {
            page = 1;
            lastMode = BibleApplication.userId;
        }

        this.query = query;

        // Saving happens before the task starts, so the suggestion list already includes the query
        // while it runs.
        saveSearch(query);
        utils.hideKeyboard(this);

        // The last query is kept in BibleApplication so onCreate can rerun it. onPause clears it when the
        // field is empty.
        BibleApplication.searchTerm = query;
        startSearch(query);
    }

    /**
     * Replaces the worker thread and opens fresh realms on it, blocking the caller until
     * loadRealms has finished.
     */
    private void startWorkerThread() {
        // The previous worker, if any, closes its realms and quits before a new one starts.
        stopWorker();

        // Worker handler is our dedicated realm worker thread.
        workerThread = new HandlerThread("dincliHeali");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        CountDownLatch latch = new CountDownLatch(1);
        workerHandler.post(() -> loadRealms(latch));

        try {
            // An interrupted wait returns early, and the realm fields may still be null at that
            // point.
            latch.await();
        } catch (InterruptedException ignore) {}
    }

    // Synchronous execution on worker thread.
    private Object runOnWorkerThread(Callable callable) {

        // The callable runs on the worker's looper and the caller blocks in get until it finishes.
        // Calling this from the worker thread itself would wait on its own queue forever.
        // Exceptions from the callable are logged and null is returned.
        FutureTask futureTask = new FutureTask(callable);
        Handler worker = workerHandler;

        if (worker != null) {
            worker.post(futureTask);
            try {
                return futureTask.get();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    /**
     * Closes the secondary, primary and user realms in that order, skipping null or already closed
     * ones, and logs any exception.
     */
    private void closeRealms(Realm secondaryRealm, Realm primaryRealm, Realm notesRealm) {
        try {
            if (secondaryRealm != null && !secondaryRealm.isClosed()) {
                secondaryRealm.close();
            }
            if (primaryRealm != null && !primaryRealm.isClosed()) {
                primaryRealm.close();
            }
            if (notesRealm != null && !notesRealm.isClosed()) {
                notesRealm.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The current realms are copied into locals before the fields are cleared, so the posted close
     * gets the old instances. quitSafely still runs messages already due, so the close runs on the
     * worker thread before it ends. Safe to call when no worker exists.
     */
    private void stopWorker() {
        if (workerHandler != null) {
            final Realm secondary = secondaryRealm;
            final Realm primary = primaryRealm;
            final Realm notes = notesRealm;
            workerHandler.post(() -> closeRealms(secondary, primary, notes));
        }

        if (workerThread != null) {
            workerThread.quitSafely();
        }

        primaryRealm = null;
        secondaryRealm = null;
        notesRealm = null;

        workerHandler = null;
        workerThread = null;
    }

    /**
     * Duplicates are ignored. A new query is added to the set, written back under prefKey with
     * apply, and the dropdown is rebuilt.
     */
    private void saveSearch(String query) {
        if (!savedSearches.contains(query)) {
            savedSearches.add(query);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(prefKey, savedSearches);
            editor.apply();
            refreshSuggestions();
        }
    }
}
