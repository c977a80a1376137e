/*
 * Runs the home screen: a list of books split across three tabs, where tapping a book opens its
 * chapter screen, along with a toolbar, a search box, an overflow menu and an exit dialog on back
 * press. onCreate reads saved state from prefs and sets up window insets and the grid, then posts
 * setupListeners and initAds to the main looper so both run after onCreate returns. setupListeners
 * restores the saved tab, which calls loadTabOne, loadTabTwo or loadTabThree; each submits a fetch
 * to the single-thread ioExecutor, and the result goes back to the UI thread to fill verseAdapter
 * and scroll to lastBook. lastBook, currentTab and pendingScreen are kept in step with the shared
 * prefs through prefsEditor, and onResume rereads them to reselect the book, run a pending screen
 * once, and recreate the activity when the accent color has changed. The ad singletons and the
 * delayed background jobs on scheduler start from onCreate and initAds, and are released in
 * onDestroy and by the exit dialog buttons.
 */
package kjv.bible.with.concordance;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.resids.BaseActivity;
import app.resids.R;

import ads.AdManager;
import ads.AdManager2;
import ads.AlarmScheduler;
import ads.AppOpenAdManager;
import ads.ChromeTabLauncher;
import ads.InterstitialController;
import ads.PangleAdLoader;

import model.BookInfo;

import ads2.ImageCacheTask;
import ads2.InterstitialAdManager;
import ads2.InterstitialAdManager2;
import ads2.SwipeTouchListener;

import app.ui.adapter.ItemListAdapter;

import kjv.bible.with.concordance.activities.FavoritesActivity;
import kjv.bible.with.concordance.activities.HighlightedVersesActivity;
import kjv.bible.with.concordance.activities.SearchActivity;
import kjv.bible.with.concordance.activity.ChaptersActivity;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;
import kjv.bible.with.concordance.rhtqitkd.NotesActivity;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;
import kjv.bible.with.concordance.rhtqitkd.StrengWhere;
import kjv.bible.with.concordance.rhtqitkd.SubscriptionActivity;
import kjv.bible.with.concordance.ui.SettingsActivity;

public class WonderfOccasio extends BaseActivity {

    // Views
    private RecyclerView recyclerView;
    /**
     * Created in onCreate together with the grid layout manager and set to null in onDestroy;
     * openBook and the showTab methods call it directly, so they expect onCreate to have created
     * it.
     */
    private ItemListAdapter verseAdapter;
    private TabLayout tabLayout;
    /**
     * Serves both the keyboard search action and the suggestion dropdown, whose adapter is rebuilt
     * from prefs on every onResume.
     */
    private AutoCompleteTextView searchInput;

    // State
    private String currentTab;
    /**
     * Id of the last opened book, mirrored in the pref "lastBook"; it is 0 when no book has been
     * opened, which makes tab one's scroll index -1 so that scrollToPosition does nothing.
     */
    private int lastBook;
    /**
     * Read from the pref "modType" with a default of 1; the value 2 switches the night mode menu
     * title, and the value is passed on when the mode is toggled.
     */
    private int modType;
    /**
     * Name of a screen that openScreen should open on the next resume, read from the pref
     * "cdinahIuc" or from the restored state; it is emptied as soon as it is taken.
     */
    private String pendingScreen;
    /**
     * Set from the "rhwnzGotte" extra and put back to this default when the extra is missing or
     * empty; only two specific values count as a launch for the rate prompt.
     */
    private String launchSource = "darrayedEhnk";
    private String fontType;
    /**
     * Together with bannerHidden, suppresses the ad in the exit dialog when either one is true.
     */
    private boolean firePromoEnabled;
    /**
     * Guards reportFullyDrawn so it is called at most once for each activity instance.
     */
    private boolean fullyDrawnReported;
    private boolean bannerHidden;
    /**
     * Theme color captured in onCreate; onResume compares it with the current theme color and
     * recreates the activity when they differ.
     */
    private int accentColor;
    /**
     * Ensures the pending screen is opened at most once for each activity instance, even across
     * several resumes.
     */
    private boolean resumeActionRun;
    /**
     * Set to this activity in onCreate; until then the back press handler returns without showing
     * a dialog.
     */
    private AppCompatActivity hostActivity;

    // Ads
    private AdManager exitFlow;
    /**
     * Used only by the exit dialog to show a banner inside its ad container.
     */
    private InterstitialController nativeAdLoader;
    private AdManager2 interstitialAds;
    private PangleAdLoader exitAdHelper;

    // Async
    private Runnable adRevealTask = null;
    /**
     * Used only to post and remove adRevealTask, so the dismiss listener and onDestroy can cancel
     * the reveal through the same handler that posted it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so tab fetches, openScreen calls and alarm scheduling run one at a time in
     * the order they were submitted; once it is shut down in onDestroy, every load method returns
     * early.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the one-off delayed jobs started from onCreate and initAds; its tasks run on its own
     * thread, not on the UI thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    // Prefs
    private SharedPreferences.Editor prefsEditor;

    /**
     * Static, so every instance shares it; it is the boundary between the list in the second tab
     * (books 1 to this count) and the list in the third tab, and it defaults to 39 when the
     * resource does not parse.
     */
    private static int oldTestamentBookCount;

    // Verse list scrolling
    private void scrollToPosition(RecyclerView view, int targetScroll, int scroll) {
        // A negative scroll is ignored, so lastBook 0 on tab one (scroll -1) sets no selection and
        // does not scroll.
        if (view == null || verseAdapter == null || scroll < 0) return;
        verseAdapter.setSelectedId(targetScroll);
        // Posting defers the scroll until after the current layout pass, so the items just passed
        // to setItems exist when it runs.
        view.post(() -> {
            GridLayoutManager lm = (GridLayoutManager) view.getLayoutManager();
            // The cast relies on the GridLayoutManager set in onCreate. Example: scroll 9 puts
            // item 7 at the top, so in a single column the selected item shows two rows down.
            if (lm != null) {
                // Keep target visible without forcing top alignment
                lm.scrollToPositionWithOffset(Math.max(0, scroll - 2), 0);
            }
        });
    }

    // Setup
    private void setupToolbar(final int rateStars) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The overflow icon is tinted white so it stays visible on the gradient app bar.
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            // The custom TextView stands in for the action bar title that is turned off just
            // above.
            TextView customTitle = findViewById(R.id.toolbar_title);
            customTitle.setText(context.getResources().getString(R.string.home_title));
            customTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rate dialog on title click
                    if (analytics != null) analytics.trackEvent("Home title", "Click", "Play");
                    // rateStars comes from the pref "rate_nativo" read in onCreate, so tapping the
                    // title shows the same rate dialog that the launch counter can trigger.
                    navigator.createRateDialog(context, WonderfOccasio.this, rateStars);
                }
            });
        }
    }

    private void setupListeners(final ImageView searchIcon) {
        if (isFinishing() || isDestroyed() || context == null) return;
        // Without prefsEditor, no tab listener, swipe handler, search handler or back handler is
        // installed, and the saved tab is not restored.
        if (prefsEditor == null) return;

        // Tab change
        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // clearAnimation cancels a fade that is still running, so quick tab changes
                    // restart the 700 ms fade instead of stacking; the fade is skipped in
                    // legacyMode.
                    if (!BibleApplication.legacyMode) {
                        if (recyclerView != null) {
                            recyclerView.clearAnimation();
                        }
                        appUtils.fadeIn(recyclerView, 700);
                    }
                    if (tab != null) {
                        int position = tab.getPosition();
                        // The mapping from position to key here must match the one in selectTab,
                        // because the saved "lastTab" is fed back through selectTab on the next
                        // start.
                        if (position == 0) {
                            prefsEditor.putString("lastTab", "yyowtxXuw").apply();
                            loadTabOne();
                        } else if (position == 1) {
                            prefsEditor.putString("lastTab", "scheerWrought").apply();
                            loadTabTwo();
                        } else if (position == 2) {
                            prefsEditor.putString("lastTab", "qfolloGoodly").apply();
                            loadTabThree();
                        }
                    }
                }
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });

            // Restore last selection
            selectTab(currentTab);
        }

        // Swipe tabs
        recyclerView.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                // Go to previous tab
                switchTab("prev");
            }

            @Override
            public void onSwipeRight() {
                // Go to next tab
                switchTab("next");
            }
        });

        // Search ime
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false for any other action leaves
                // it to the default handling. The trimmed query may be empty and is passed on as
                // it is.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = String.valueOf(searchInput.getText()).trim();
                    appUtils.openSearch(context, query);
                    searchInput.dismissDropDown();
                    return true;
                }
                return false;
            }
        });

        // Search icon
        if (searchIcon != null) {
            // Does the same search as the keyboard action but leaves the dropdown open.
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String query = String.valueOf(searchInput.getText()).trim();
                    appUtils.openSearch(context, query);
                }
            });
        }

        // Exit dialog, back press
        final OnBackPressedCallback exitDialogCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (hostActivity == null || hostActivity.isFinishing()) return;

                // A new dialog is built on each back press, so its listeners capture that dialog
                // alone.
                final Dialog dialog = new Dialog(WonderfOccasio.this, R.style.set);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                View dialogView = LayoutInflater.from(WonderfOccasio.this).inflate(R.layout.exit_native, null, false);
                dialog.setContentView(dialogView);

                Button btnExit = dialog.findViewById(R.id.btn_exit);
                Button btnRate = dialog.findViewById(R.id.btn_more_apps);
                Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                ImageView ivMore = dialog.findViewById(R.id.iv_close);
                TextView tvTitle = dialog.findViewById(R.id.exit_title);
                if (tvTitle != null) tvTitle.setTextColor(accentColor);

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // The pref "exit_ad" set to 0 turns the dialog ad off; when the pref is
                        // absent, the default comes from a resource, and a value that does not
                        // parse becomes 1.
                        if (prefs.getInt("exit_ad", appUtils.parseIntOrDefault(context.getResources().getString(R.string.exit_ad_default), 1)) == 0)
                            return;
                        // The ad is shown only when the device is online and neither bannerHidden
                        // nor firePromoEnabled is set.
                        if (appState.isOnlineCached(context) && !bannerHidden && !firePromoEnabled) {
                            final FrameLayout fbBannerContainer = dialog.findViewById(R.id.ad_container);
                            if (fbBannerContainer != null) {
                                fbBannerContainer.setVisibility(View.VISIBLE);
                                // Store orientation
                                BibleApplication.pollIntervalMs = getResources().getConfiguration().orientation;
                                // Any earlier reveal still waiting is removed before the field is
                                // replaced, so at most one is pending.
                                if (adRevealTask != null) mainHandler.removeCallbacks(adRevealTask);
                                // The reveal runs 100 ms after show so the container has been laid
                                // out and has a height; a height of 0 falls back to 260 for
                                // sessionCounter.
                                adRevealTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked because the dialog may be closed, or the
                                        // activity finishing, during the delay.
                                        if (dialog.isShowing() && !isFinishing()) {
                                            if (fbBannerContainer.getHeight() > 0) {
                                                BibleApplication.sessionCounter = appUtils.pxToDp(WonderfOccasio.this, fbBannerContainer.getHeight());
                                            }
                                            else BibleApplication.sessionCounter = 260;
                                            nativeAdLoader.showBanner(WonderfOccasio.this, WonderfOccasio.this, false, fbBannerContainer, exitFlow, interstitialAds, exitAdHelper);
                                        }
                                        // Nulled after running so the dismiss listener does not
                                        // try to remove a task that has already run.
                                        adRevealTask = null;
                                    }
                                };
                                mainHandler.postDelayed(adRevealTask, 100);
                            }
                        }
                    }
                });

                // Dismissing before the 100 ms delay ends removes the reveal, so no banner is
                // loaded into a closed dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Clean ad reveal task
                        if (adRevealTask != null) {
                            mainHandler.removeCallbacks(adRevealTask);
                            adRevealTask = null;
                        }
                    }
                });

                dialog.show();

                if (btnExit != null) {
                    btnExit.setTextColor(accentColor);
                    btnExit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The ads are destroyed before finishAffinity, which finishes this
                            // activity and the ones below it in the task.
                            if (dialog.isShowing()) dialog.dismiss();
                            dialog.cancel();
                            exitFlow.destroyAds(hostActivity, interstitialAds, exitAdHelper, exitFlow);
                            finishAffinity();
                        }
                    });
                }
                // Despite its name, this button is bound to btn_more_apps: it opens more_apps_url
                // and then closes the app just as the exit button does.
                if (btnRate != null) {
                    btnRate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) dialog.dismiss();
                            dialog.cancel();
                            exitFlow.destroyAds(hostActivity, interstitialAds, exitAdHelper, exitFlow);

                            if (analytics != null) analytics.trackEvent("Exit menu", "Button", "More");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(getString(R.string.more_apps_url)));
                            appUtils.startActivityThrottled(WonderfOccasio.this, intent);
                            finishAffinity();
                        }
                    });
                }
                // The cancel button and the close icon keep the app open but still destroy the
                // ads; the next back press builds a new dialog and loads the ad again on show.
                if (btnCancel != null) {
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitFlow.destroyAds(hostActivity, interstitialAds, exitAdHelper, exitFlow);
                            if (dialog.isShowing()) dialog.dismiss();
                        }
                    });
                }
                if (ivMore != null) {
                    ivMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitFlow.destroyAds(hostActivity, interstitialAds, exitAdHelper, exitFlow);
                            if (dialog.isShowing()) dialog.dismiss();

                        }
                    });
                }
            }
        };

        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, exitDialogCallback);
    }

    // Navigation
    private void switchTab(final String direction) {
        // "next" moves yyowtxXuw to qfolloGoodly to scheerWrought and back (index 0, 2, 1), and
        // "prev" moves 0, 1, 2; any other direction or tab key does nothing.
        final String RESTORE_ITEM;
        switch (direction) {
            case "next":
                RESTORE_ITEM = currentTab;
                switch (RESTORE_ITEM) {
                    case "yyowtxXuw":
                        selectTab("qfolloGoodly");
                        break;
                    case "scheerWrought":
                        selectTab("yyowtxXuw");
                        break;
                    case "qfolloGoodly":
                        selectTab("scheerWrought");
                        break;
                }
                break;
                case "prev":
                RESTORE_ITEM = currentTab;
                switch (RESTORE_ITEM) {
                    case "yyowtxXuw":
                        selectTab("scheerWrought");
                        break;
                    case "scheerWrought":
                        selectTab("qfolloGoodly");
                        break;
                    case "qfolloGoodly":
                        selectTab("yyowtxXuw");
                        break;
                }
                break;
        }
    }

    private void selectTab(String tabType) {
        if (tabLayout != null) {
            final int index;
            // Any key other than the two listed maps to index 0, so an unknown saved value still
            // shows tab one.
            switch (tabType) {
                case "scheerWrought":
                    index = 1;
                    break;
                case "qfolloGoodly":
                    index = 2;
                    break;
                default:
                    index = 0;
                    break;

            } // Change tab
            // select() on the tab that is already current goes to onTabReselected, which is empty,
            // so that case loads the tab directly below.
            if (tabLayout.getSelectedTabPosition() != index) {
                // Change tab, calls listener
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) tab.select();
            } else {
                // Tab already selected, call tab load manually
                switch (index) {
                    case 0:
                        // Tab1
                        loadTabOne();
                        break;
                    case 1:
                        // Tab2
                        loadTabTwo();
                        break;
                    case 2:
                        // Tab3
                        loadTabThree();
                        break;
                }
            }
        }

    }

    /**
     * position is not used; the book is identified by bookInfo alone.
     */
    private void openBook(int position, BookInfo bookInfo) {
        if (bookInfo == null) return;
        final int mBook = bookInfo.getId();
        String mBookName = bookInfo.getName();
        int bookQuant = bookInfo.getVerseCount();

        // The pref and the field are both updated so that onResume, which compares them, does not
        // treat this book as a change made elsewhere.
        if (prefsEditor != null) {
            // Save last book
            prefsEditor.putInt("lastBook", mBook);
            prefsEditor.apply();
        }
        lastBook = mBook;
        verseAdapter.setSelectedId(mBook);
        Intent intent = new Intent(WonderfOccasio.this, ChaptersActivity.class);
        intent.putExtra("Book", mBook);
        intent.putExtra("BookName", mBookName);
        // The "rhwnzGotte" extra tells the opened screen which screen started it; onCreate reads
        // the same key to set launchSource.
        intent.putExtra("rhwnzGotte", "Main");
        intent.putExtra("ChapQuant", bookQuant);
        appUtils.startActivityThrottled(WonderfOccasio.this, intent);
    }

    /**
     * Called on ioExecutor from onResume, so it builds the intent off the UI thread and posts the
     * launch. An unknown name, or "Config" with no prefs, gives no intent, and then nothing is
     * launched and the pref "cdinahIuc" is left unchanged.
     */
    private void openScreen(final String screen) {
        final Intent intent;
        switch (screen) {
            case "Config":
                if (prefs == null || prefsEditor == null) {
                    intent = null;
                    break;
                }
                intent = new Intent(context, SettingsActivity.class);
                // The saved config data is passed on once and then blanked; the blanking is
                // committed by the apply below, since both writes go through the same prefsEditor.
                String cfgData = prefs.getString("nfamousCoktv", "");
                intent.putExtra("sejayArm", "fpassBlowin");
                intent.putExtra("cdinahIucBiblia", cfgData);
                // Clear
                prefsEditor.putString("nfamousCoktv", "");
                BibleApplication.configPending = false;
                break;
            case "Notes":
                intent = new Intent(context, NotesActivity.class);
                break;
            case "Remember": {
                intent = new Intent(context, BelongAnswere.class);
                // With no cached entry the screen opens without extras. Otherwise fields 0, 2, 3,
                // 4 and 5 are used, and each number that does not parse becomes 1.
                ArrayList<String> permVerse = appUtils.getCachedEntryFields(context, "rememberVerse");
                if (!permVerse.isEmpty()) {
                    int vTotal = appUtils.parseIntOrDefault(permVerse.get(0), 1);
                    int vBook = appUtils.parseIntOrDefault(permVerse.get(2), 1);
                    int vChap = appUtils.parseIntOrDefault(permVerse.get(5), 1);
                    int vVer = appUtils.parseIntOrDefault(permVerse.get(4), 1);
                    String bName = permVerse.get(3);
                    intent.putExtra("Book", vBook);
                    intent.putExtra("Chap", vChap);
                    intent.putExtra("Ver", vVer);
                    intent.putExtra("ChapQuant", vTotal);
                    intent.putExtra("BookName", bName);
                    intent.putExtra("Daily", 0);
                    intent.putExtra("rhwnzGotte", "Remember");
                }
                break;
            }
            case "Daily": {
                intent = new Intent(context, StrengWhere.class);
                // A non-empty entry is expected to have at least eight fields, since index 7 is
                // read. The number fields default to 1, except imgBg, which defaults to 0.
                ArrayList<String> entry = appUtils.getCachedEntryFields(context, "qarmorbeApx");
                if (!entry.isEmpty()) {
                    int chapQuant = appUtils.parseIntOrDefault(entry.get(0), 1);
                    int bookId = appUtils.parseIntOrDefault(entry.get(2), 1);
                    int verseNumber = appUtils.parseIntOrDefault(entry.get(4), 1);
                    int chapterNumber = appUtils.parseIntOrDefault(entry.get(5), 1);
                    int imgBg = appUtils.parseIntOrDefault(entry.get(7), 0);
                    String verseText = entry.get(1);
                    String bookName = entry.get(3);
                    intent.putExtra("ChapQuant", chapQuant);
                    intent.putExtra("v_text", verseText);
                    intent.putExtra("b_name", bookName);
                    intent.putExtra("v_number", verseNumber);
                    intent.putExtra("c_number", chapterNumber);
                    intent.putExtra("b_id", bookId);
                    intent.putExtra("imgBg", imgBg);
                    intent.putExtra("rhwnzGotte", "Daily");
                }
                break;
            }
            case "Random":
                intent = new Intent(context, StrengWhere.class);
                break;
            case "Chapters": {
                intent = new Intent(context, ChaptersActivity.class);
                intent.putExtra("Book", lastBook);
                // When lastBook matches no book, BookName and ChapQuant are left out and only the
                // id is sent.
                BookInfo bookInfo = bibleData.getBookInfo(context, lastBook);
                if (bookInfo != null) {
                    intent.putExtra("BookName", bookInfo.getName());
                    intent.putExtra("ChapQuant", bookInfo.getVerseCount());
                }
                intent.putExtra("Daily", 0);
                intent.putExtra("rhwnzGotte", "Main");
                break;
            }
            case "Verses": {
                intent = new Intent(context, BelongAnswere.class);
                intent.putExtra("Book", lastBook);
                BookInfo bookQuant = bibleData.getBookInfo(context, lastBook);
                String bName = bookQuant != null ? bookQuant.getName() : "";
                intent.putExtra("BookName", bName);
                // The chapter comes from a pref keyed by "last" plus the book name. For example, a
                // book named Ruth reads "lastRuth" and falls back to chapter 1; with no book info
                // the key is just "last".
                int last = appUtils.parseIntOrDefault(prefs.getString("last" + bName, "1"), 1);
                intent.putExtra("Chap", last);
                intent.putExtra("Daily", 0);
                intent.putExtra("ChapQuant", bookQuant != null ? bookQuant.getVerseCount() : 0);
                intent.putExtra("Ver", 0);
                intent.putExtra("rhwnzGotte", "skjwpsPue");
                break;
            }
            case "Favorites":
                intent = new Intent(context, FavoritesActivity.class);
                break;
            case "High":
                intent = new Intent(context, HighlightedVersesActivity.class);
                break;
            case "Search":
                intent = new Intent(context, SearchActivity.class);
                break;
            case "Settings":
                intent = new Intent(context, SettingsActivity.class);
                break;
            case "Suscription":
                intent = new Intent(context, SubscriptionActivity.class);
                break;
            default:
                intent = null;
                break;
        }
        if (intent != null) {
            // NEW_TASK is added because the launch goes through context rather than through this
            // activity directly.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Clear pending
            pendingScreen = null;
            if (prefsEditor != null) {
                prefsEditor.putString("cdinahIuc", "");
                prefsEditor.apply();
            }
            // Switches to the UI thread because openScreen runs on ioExecutor.
            runOnUiThread(() -> launchIntent(intent));
        }
    }

    private void launchIntent(Intent intent) {
        // The activity may have finished between the post and this call, in which case nothing is
        // launched.
        if (isFinishing() || isDestroyed()) return;
        appUtils.startActivityThrottled(this, intent);
    }

    // Permissions
    private void requestNotificationPermission() {
        // Reached only through the delayed post in onCreate, so the activity may already be gone.
        if (isFinishing() || isDestroyed()) return;

        PermissionX.init(this)
                .permissions(Manifest.permission.POST_NOTIFICATIONS)
                .onExplainRequestReason((rationaleScope, deniedList, permanentlyDenied) -> showRationale(rationaleScope, deniedList, permanentlyDenied))
                .onForwardToSettings((deniedScope, deniedList) -> onPermissionDenied(deniedScope, deniedList))
                .request((allGranted, grantedList, deniedList) -> onPermissionResult(allGranted, grantedList, deniedList));
    }

    private void showRationale(ExplainScope rationaleScope, List<String> deniedList, boolean permanentlyDenied) {
        // The reason dialog is shown only when the third callback argument is true; otherwise this
        // callback does nothing.
        if (permanentlyDenied) {
            rationaleScope.showRequestReasonDialog(deniedList,
                    getString(R.string.permission_message),
                    getString(R.string.permission_ok),
                    getString(R.string.permission_cancel));
        }
    }

    /**
     * Only increments "jsearchAmfoz"; onCreate stops asking once that count passes 2.
     */
    private void onPermissionDenied(ForwardScope deniedScope, List<String> deniedList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("jsearchAmfoz", prefs.getInt("jsearchAmfoz", 0) + 1);
        editor.apply();
    }

    private void onPermissionResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
        // When granted, the verify alarm is scheduled off the UI thread if daily verses are on.
        // When denied, both counters go up by 1, so after three denials "jsearchAmfoz" reaches 3
        // and onCreate's check (at most 2) stops asking.
        if (allGranted) {
            // Refresh data when permission granted
            if (appState.isDailyVersesEnabled(context) && !ioExecutor.isShutdown()) {
                ioExecutor.execute(() -> refreshDataInBackground());
            }
        } else {
            // Update prefs when permission denied
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("ajoyfulXvhzy", prefs.getInt("ajoyfulXvhzy", 0) + 1);
            editor.putInt("jsearchAmfoz", prefs.getInt("jsearchAmfoz", 0) + 1);
            editor.apply();
        }
    }

    /**
     * Does the same work as refreshDataOnLaunch; both run on ioExecutor.
     */
    private void refreshDataInBackground() {
        AlarmScheduler.INSTANCE.scheduleVerifyAlarm(context);
    }

    private void refreshDataOnLaunch() {
        // Data refresh for launch
        AlarmScheduler.INSTANCE.scheduleVerifyAlarm(context);
    }

    // Ads
    private void initAds() {
        if (isFinishing() || isDestroyed() || context == null) return;

        // The book click listener is attached here, so tapping a book does nothing until this
        // posted call has run.
        if (verseAdapter != null)
            verseAdapter.setListener(verseClickListener);

        // The ad singletons are fetched only once per instance; later calls reuse the fields.
        if (exitFlow == null) exitFlow = AdManager.getInstance();
        if (nativeAdLoader == null)  nativeAdLoader = InterstitialController.getInstance();
        if (interstitialAds == null) interstitialAds = AdManager2.getInstance();
        if (exitAdHelper == null) exitAdHelper = PangleAdLoader.getInstance();

        // With no network, or with approvedFlag set, this only clears interstitialLoaded or splashShown
        // when no ad is cached.
        if (!appState.isOnlineCached(context) || BibleApplication.approvedFlag) {
            if (InterstitialAdManager2.getCachedAd() == null) BibleApplication.interstitialLoaded = false;
            if (InterstitialAdManager.getInterstitialAd() == null) BibleApplication.splashShown = false;
        } else {

            // Frequency 1 starts tracking while the app is in the foreground, or else resets
            // splashShown; frequency 2 handles the interstitial below; any other value does
            // nothing here.
            int intersFrequency = exitFlow.getInterstitialFrequency(context);
            if (intersFrequency == 1) {
                if (BibleApplication.inForeground) {
                    PangleAdLoader.initTracking(context.getApplicationContext());
                } else {
                    BibleApplication.splashShown = false;
                }
            } else if (intersFrequency == 2) {
                // Preloading is attempted only when an SDK key is configured and no interstitial
                // is loaded yet.
                if (!context.getResources().getString(R.string.ad_sdk_key).isEmpty() && !BibleApplication.interstitialLoaded) {
                    AdManager2 adManager2 = AdManager2.getInstance();
                    if (BibleApplication.adsEnabled && AdManager2.sdkReady.get())
                        adManager2.preloadAd(this.context.getApplicationContext(), this.context.getResources().getString(R.string.interstitial_ad_unit));
                    else {
                        try {
                            // If ads are not enabled yet or the SDK is not ready, it tries once
                            // more after 5 s; showInterstitialIfReady checks again and gives up
                            // without scheduling another try.
                            scheduler.schedule( () -> showInterstitialIfReady(adManager2) , 5, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                } else {
                    // With an empty SDK key, the loaded flag is cleared.
                    if (context.getResources().getString(R.string.ad_sdk_key).isEmpty())
                        BibleApplication.interstitialLoaded = false;
                }
            }
        }

        // The app-open ad is skipped when approvedFlag or legacyMode is set.
        if (!BibleApplication.approvedFlag && !BibleApplication.legacyMode) {
            AppOpenAdManager.getInstance().showAd(hostActivity);
        }
    }

    private void showInterstitialIfReady(AdManager2 adManager2) {
        // Same readiness check as in initAds, repeated because the state may have changed during
        // the 5 s delay; this runs on the scheduler thread.
        if (context == null || !BibleApplication.adsEnabled || !AdManager2.sdkReady.get()) return;
        adManager2.preloadAd(this.context.getApplicationContext(), this.context.getResources().getString(R.string.interstitial_ad_unit));
    }

    // Adapter
    private final ItemListAdapter.ItemClickListener verseClickListener =
            (position, bookInfo) -> openBook(position, bookInfo);

    // Data loading
    private void loadTabOne() {
        // currentTab is set as soon as the fetch is submitted, before the data arrives, so a swipe
        // made during the load moves on from the new tab.
        if (ioExecutor.isShutdown()) return;
        ioExecutor.execute(() -> fetchTabOne());
        currentTab = "yyowtxXuw";
    }

    private void showTabOne(ArrayList<BookInfo> arrayList) {
        if (isFinishing() || isDestroyed()) return;
        // Tab one lists every book, so the book with id lastBook sits at position lastBook - 1.
        verseAdapter.setItems(arrayList);
        scrollToPosition(recyclerView, lastBook, lastBook - 1);
        // reportFullyDrawn is called only when reviewRequested is set, and at most once thanks to
        // fullyDrawnReported.
        if (BibleApplication.reviewRequested && !fullyDrawnReported) {
            fullyDrawnReported = true;
            this.reportFullyDrawn();
        }
    }

    private void fetchTabOne() {
        // A failing fetch is only recorded, and the list keeps its previous items.
        try {
            ArrayList<BookInfo> arrayList = bibleData.getBookList(context, "yyowtxXuw");
            runOnUiThread(() -> showTabOne(arrayList));
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void loadTabTwo() {
        if (ioExecutor.isShutdown()) return;
        ioExecutor.execute(() -> fetchTabTwo());
        currentTab = "scheerWrought";
    }

    private void showTabTwo(ArrayList<BookInfo> arrayList) {
        if (isFinishing() || isDestroyed()) return;
        verseAdapter.setItems(arrayList);

        // With a count of 39, lastBook 12 scrolls to position 11, while lastBook 40 is not in this
        // list, so the list goes to the top with selected id 0 and no book is highlighted.
        if (lastBook <= oldTestamentBookCount) {
            scrollToPosition(recyclerView, lastBook, lastBook - 1);
        } else {
            scrollToPosition(recyclerView, 0, 0);
        }
    }

    private void fetchTabTwo() {
        try {
            ArrayList<BookInfo> arrayList = bibleData.getBookList(context, "scheerWrought");
            runOnUiThread(() -> showTabTwo(arrayList));
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void loadTabThree() {
        if (ioExecutor.isShutdown()) return;
        ioExecutor.execute(() -> fetchTabThree());
        currentTab = "qfolloGoodly";
    }

    private void showTabThree(ArrayList<BookInfo> arrayList) {
        if (isFinishing() || isDestroyed()) return;
        verseAdapter.setItems(arrayList);

        // For books past the boundary the position is counted from the first book of this list;
        // for example, with a count of 39, lastBook 40 gives position 0. Books before the boundary
        // send the list to the top.
        if (lastBook >= oldTestamentBookCount) {
            scrollToPosition(recyclerView, lastBook, lastBook - oldTestamentBookCount - 1);
        } else {
            scrollToPosition(recyclerView, 0, 0);
        }
    }

    private void fetchTabThree() {
        try {
            ArrayList<BookInfo> arrayList = bibleData.getBookList(context, "qfolloGoodly");
            runOnUiThread(() -> showTabThree(arrayList));
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    // Suggestions
    private void onSuggestionPicked(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because the suggestion adapter built in onResume holds Strings.
        String searchTerm = (String) parent.getItemAtPosition(position);
        appUtils.openSearch(context, searchTerm);
    }

    // Lifecycle
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When the activity is already finishing, nothing is set up and no listener or ad is
        // posted.
        if (isFinishing()) return;
        // Enable edge-to-edge
        Window window = getWindow();
        // Content is drawn under the system bars, so the inset listeners below add the padding
        // that keeps views clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Set initial layout
        setContentView(R.layout.activity_main);
        hostActivity = WonderfOccasio.this;

        // One-shot flag. It is reset at once, and it clears adsShown and appOpenLoading.
        if (prefs.getBoolean("pyvmzjAppro", false)) {
            prefs.edit().putBoolean("pyvmzjAppro", false).apply();
            BibleApplication.adsShown = false;
            BibleApplication.appOpenLoading = false;
        }

        // When the app is not initialized, splash runs first and this instance finishes before any
        // view or listener is set up.
        if (!BibleApplication.initialized) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appUtils.startActivityThrottled(this, intent);
            appUtils.finishSafely(this);
            return;
        }

        oldTestamentBookCount = appUtils.parseIntOrDefault(context.getString(R.string.old_testament_book_count), 39);

        tabLayout = hostActivity.findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // The tab bar is hidden when the count is below 30, but the lists still load through
            // selectTab.
            tabLayout.requestFocus();
            if (oldTestamentBookCount < 30)
                tabLayout.setVisibility(View.GONE);
        }

        if (defaultPrefs == null)
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Load saved state
        lastBook = prefs.getInt("lastBook", 0);
        // Defaults to yyowtxXuw, which maps to tab one in selectTab.
        currentTab = prefs.getString("lastTab", "yyowtxXuw");
        // Counts only launches whose source is one of the two values checked below.
        int numRun = prefs.getInt("numRun", 0);
        modType = prefs.getInt("modType", 1);
        // Becomes pendingScreen, which onResume opens once.
        pendingScreen = prefs.getString("cdinahIuc", "");
        // Any value other than 0 turns the rate prompt off.
        int USONG = prefs.getInt("nnetophaAdonijaNow", 0);

        int ratingStars = prefs.getInt("rate_nativo", appUtils.parseIntOrDefault(context.getString(R.string.rate_default_stars), 1));
        firePromoEnabled = prefs.getBoolean("gpelaiaFire", false);
        bannerHidden = prefs.getBoolean("noBanner", false);
        fontType = defaultPrefs.getString("pref_font_type", "default");
        // The bible pref is seeded from a resource only while it is empty.
        if (defaultPrefs.getString("pref_bibles", "").isEmpty()) {
            defaultPrefs.edit().putString("pref_bibles", context.getResources().getString(R.string.default_bible)).apply();
        }
        // Every later write in this class goes through this one editor, so each apply also commits
        // any value put earlier and not yet applied.
        prefsEditor = prefs.edit();

        // Accent color
        accentColor = appUtils.getThemeColor(this, "kbymqdZbx");
        final int themeColor2 = appUtils.getThemeColor(this, "prabshakForbo");

        // Search UI
        final ImageView searchIcon = findViewById(R.id.search_icon);
        searchInput = findViewById(R.id.search_input);
        if (searchIcon != null) {
            searchIcon.setImageTintList(ColorStateList.valueOf(accentColor));
        }

        // Launch source
        Bundle extras = getIntent().getExtras();
        // The launch source comes from this intent only; onNewIntent replaces the intent but this
        // is not read again.
        if (extras != null && !extras.isEmpty())
            launchSource = extras.getString("rhwnzGotte", "");
        if (launchSource == null || launchSource.isEmpty())
            launchSource = "darrayedEhnk";

        // Analytics
        if (this.analytics != null)
            this.analytics.trackScreen(WonderfOccasio.this, "Home");

        // Rate prompt
        if (launchSource.equals("htroughOtherw") || launchSource.equals("asendeWghok")) {
            // Only these two sources count as a launch, so numRun grows only on them.
            numRun++;
            prefs.edit().putInt("numRun", numRun).apply();
            // Request notification permission
            if (!BibleApplication.reviewRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !PermissionX.isGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                // Each denial in onPermissionResult raises both counters, so the request stops
                // after three denials, or sooner when forwarding to settings raises
                // "jsearchAmfoz".
                int searchCount = prefs.getInt("jsearchAmfoz", 0);
                int joyCount = prefs.getInt("ajoyfulXvhzy", 0);
                if (searchCount <= 2 && joyCount <= 3) {
                    // Show permission dialog after a delay
                    new Handler(Looper.getMainLooper()).postDelayed(
                        () -> requestNotificationPermission(),
                        BibleApplication.legacyMode ? 2000 : 500);
                }
            } else if (appState.isDailyVersesEnabled(context) && !ioExecutor.isShutdown()) {
                // Reached when the permission is already granted, when the device runs below API
                // 33, or when reviewRequested is set; then the alarm is scheduled directly if
                // daily verses are on.
                ioExecutor.execute(() -> refreshDataOnLaunch());
            }
            // The rate dialog shows on launches 3, 5, 7, 11, 15, 19, 23, 27, 33, 39 and 45; for
            // example, the fifth counted launch shows it when the device is online and analytics
            // is set, and after launch 45 it never shows.
            if (USONG == 0 && !BibleApplication.reviewRequested) {
                boolean showRate = numRun == 3 || numRun == 5 || numRun == 7 || numRun == 11 || numRun == 15
                        || numRun == 19 || numRun == 23 || numRun == 27 || numRun == 33 || numRun == 39 || numRun == 45;
                if (showRate && appState.isOnlineCached(context) && launchSource != null && this.analytics != null)
                    navigator.createRateDialog(context, this, ratingStars);
            }
        }

        setupToolbar(ratingStars);

        recyclerView = this.findViewById(R.id.recycler_view);
        // The list's edge glow uses the accent color.
        appUtils.setEdgeColor(recyclerView, accentColor);
        final CoordinatorLayout coordLayout = findViewById(R.id.coordinator_layout);
        final AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);

        // Window insets
        // Pad coordinator layout sideways for bars and cutout
        if (coordLayout != null) {
            // Takes the larger of the system bar and display cutout insets on each side, so
            // content stays clear of both in landscape; returning the insets unconsumed lets the
            // children still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(coordLayout, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cartouche = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(insets.left, cartouche.left);
                int right = Math.max(insets.right, cartouche.right);
                v.setPadding(left,
                        v.getPaddingTop(),
                        right,
                        v.getPaddingBottom());
                return windowInsets;
            });
        }

        if (recyclerView != null) {
            // One column in portrait and two in landscape; this is read once, at creation.
            int span = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? 1 : 2;
            recyclerView.setLayoutManager(new GridLayoutManager(this, span));
            // The adapter starts empty; the first selectTab call in setupListeners fills it.
            verseAdapter = new ItemListAdapter(context, new ArrayList<BookInfo>());
            recyclerView.setAdapter(verseAdapter);
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        insets.bottom);
                // The bottom inset becomes padding here and the insets are consumed, so the list's
                // children do not apply them again.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBarLayout != null) {
            appUtils.setGradientBackground(appBarLayout, accentColor, themeColor2);
            // The status bar height becomes top padding so the app bar's content sits below the
            // status bar.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());

                v.setPadding(v.getPaddingLeft(),
                        insets.top,
                        v.getPaddingRight(),
                        v.getPaddingBottom());
                return windowInsets;
            });
        }

        // Setup listeners
        new Handler(Looper.getMainLooper()).post(() -> setupListeners(searchIcon));
        // Posted after setupListeners on the same looper, so it runs after it, and both run after
        // onCreate returns.
        new Handler(Looper.getMainLooper()).post(() -> initAds());

        if (this.analytics != null) {
            try {
                // Analytics init is delayed 15 s and runs on the scheduler thread.
                scheduler.schedule(() -> {
                    startTracking();
                }, 15, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }

        if (appState.isOnlineCached(context)) {
            // Old WebView check
            final boolean USE_ADBLOCK = appUtils.getWebViewMajorVersion(context) < 91;
            // With prefs null this is false; otherwise, if appOpenShown is set it equals
            // initialized, and if not, it is the result of checkAndResetFlag.
            boolean shouldPreloadAds = prefs != null ? BibleApplication.appOpenShown ? BibleApplication.initialized
                    : appUtils.checkAndResetFlag(context, prefs, false) : false;
            // When any one of the three conditions holds, the Chrome warm-up is skipped and the
            // delay grows from 15 s to 20 s.
            boolean LEGACY_DELAY = BibleApplication.legacyMode || !shouldPreloadAds || USE_ADBLOCK;
            final int WEEE = LEGACY_DELAY ? 20 : 15;

            if (!LEGACY_DELAY) {
                try {
                    scheduler.schedule(() -> { scheduleReminder(); }, WEEE, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            try {
                // Image caching starts after WEEE + 15 seconds, which is 30 s normally or 35 s on
                // the reduced path, and it receives the reduced-path flag.
                scheduler.schedule(
                        () -> {
                            preloadAds(LEGACY_DELAY);
                        },
                        WEEE + 15, TimeUnit.SECONDS);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    private void startTracking() {
        this.analytics.init(this.getApplicationContext());
    }

    private void scheduleReminder() {
        // Runs on the scheduler thread and uses the application context, so it does not hold on to
        // this activity.
        ChromeTabLauncher.INSTANCE.warmUpChrome(this.getApplicationContext());
    }

    private void preloadAds(boolean isLowEndOrNoFlag) {
        // Called from the scheduler thread with the application context; the flag passed in is
        // LEGACY_DELAY.
        new ImageCacheTask(this.getApplicationContext(), isLowEndOrNoFlag).start2();
    }

     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers show the menu's groups as separate sections.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem itemStore = menu.findItem(R.id.action_store);
        MenuItem itemVideo = menu.findItem(R.id.action_video);
        MenuItem itemDay = menu.findItem(R.id.action_night_mode);

        // Reflect pref
        if (!appState.isFlagEnabled(context, "str")) {
            itemStore.setVisible(false);
        }
        if (!appState.isFlagEnabled(context, "vid")) {
            itemVideo.setVisible(false);
        }

        // Set theme menu
        if (modType == 2) itemDay.setTitle(context.getResources().getString(R.string.day_mode));
        // Returning true makes the inflated menu show.
        return true;
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // shutdown stops new submissions, so later load or resume calls return early; work already
        // queued is not interrupted.
        if (ioExecutor != null && !ioExecutor.isShutdown()) {
            ioExecutor.shutdown();
        }

        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }

        // Ads are destroyed only when the activity is really finishing, not when it is destroyed
        // for a configuration change.
        if (isFinishing() && exitFlow != null) {
            exitFlow.destroyAds(hostActivity, interstitialAds, exitAdHelper, exitFlow);
        }

        pendingScreen = null;

        if (recyclerView != null) {
            // Detaching the adapter releases the list's items before the adapter reference is
            // dropped.
            recyclerView.setAdapter(null);
        }
        if (verseAdapter != null) verseAdapter = null;
        if (adRevealTask != null) {
            mainHandler.removeCallbacks(adRevealTask);
            adRevealTask = null;
        }

        // Clears the pending screen pref and resets "isExitApp" so the next start neither reopens
        // a screen nor finishes at once.
        if (prefs != null && prefsEditor != null) {
            prefsEditor.putString("cdinahIuc", "");
            prefsEditor.putBoolean("isExitApp", false);
            prefsEditor.apply();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one so that getIntent returns it.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including any id not listed, returns true, which marks the selection as
        // handled.
        int id = item.getItemId();
        if (id == R.id.action_favorites) {
            // Favorites
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Favorites");
            Intent intent = new Intent(this, FavoritesActivity.class);
            appUtils.startActivityThrottled(this, intent);
        } else if (id == R.id.action_notes) {
            // Notes
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Notes");
            Intent intent = new Intent(this, NotesActivity.class);
            appUtils.startActivityThrottled(this, intent);
        } else if (id == R.id.action_marked) {
            // Marked
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Marked");
            Intent intent = new Intent(this, HighlightedVersesActivity.class);
            appUtils.startActivityThrottled(this, intent);
        } else if (id == R.id.action_search) {
            // Search
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Search");
            Intent intent = new Intent(this, SearchActivity.class);
            // pendingSearch is cleared so the search screen opens with no carried-over query.
            BibleApplication.pendingSearch = "";
            appUtils.startActivityThrottled(this, intent);
        } else if (id == R.id.action_daily) {
            // Daily
            if (analytics != null) analytics.trackEvent("Chapter menu", "Click", "Daily");
            ArrayList<String> dailyVerse = appUtils.getCachedEntryFields(context, "qarmorbeApx");
            // Uses the same field layout as the "Daily" case in openScreen; with no cached entry
            // it falls back to the random verse screen.
            if (!dailyVerse.isEmpty()) {
                int chapQuant = appUtils.parseIntOrDefault(dailyVerse.get(0), 1);
                int bookId = appUtils.parseIntOrDefault(dailyVerse.get(2), 1);
                int verseNumber = appUtils.parseIntOrDefault(dailyVerse.get(4), 1);
                int chapterNumber = appUtils.parseIntOrDefault(dailyVerse.get(5), 1);
                int imgBg = appUtils.parseIntOrDefault(dailyVerse.get(7), 0);
                String verseText = dailyVerse.get(1);
                String bookName = dailyVerse.get(3);
                appUtils.openVerseDetail(context, "Main", chapQuant, verseText, bookName, verseNumber, chapterNumber, bookId, imgBg);
            } else {
                Intent intent = new Intent(this, StrengWhere.class);
                intent.putExtra("rhwnzGotte", "Random");
                appUtils.startActivityThrottled(this, intent);
            }
        } else if (id == R.id.action_random) {
            // Random chapter
            if (analytics != null) analytics.trackEvent("Chapter menu", "Click", "Random");
            Intent intent = new Intent(this, StrengWhere.class);
            intent.putExtra("rhwnzGotte", "Random");
            appUtils.startActivityThrottled(this, intent);
        } else if (id == R.id.action_feedback) {
            // Feedback
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Feedback");
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(R.string.feedback_email)});
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.feedback_subject) + ": " + this.getPackageName());
            intent.setType("message/rfc822");
            // The "message/rfc822" type plus a chooser limits the choices to apps that send email.
            startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.send_email_title)));
        } else if (id == R.id.action_settings) {
            // Settings
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Settings");
            Intent intent = new Intent(this, SettingsActivity.class);
            appUtils.startActivityThrottled(this, intent);
        } else if (id == R.id.action_rate) {
            // Rate
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Rate Us");
            appUtils.rateApp(context);
        } else if (id == R.id.action_share) {
            // Share
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Share app");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.share_subject));
            // The share text ends with the store listing link built from this app's package name.
            String shareMessage = context.getResources().getString(R.string.share_message) + "\n" + "https://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName();
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_title)));
        } else if (id == R.id.action_more_apps) {
            // More apps
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "More apps");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(context.getResources().getString(R.string.more_apps_url)));
            appUtils.startActivityThrottled(this, intent);
        } else if (id == R.id.action_video) {
            // Video
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Video");
            appUtils.openUrlInApp(context, "vid");
        } else if (id == R.id.action_store) {
            // Store
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Store");
            appUtils.openUrlInApp(context, "str");
        } else if (id == R.id.action_remove_ads) {
            // Remove ads
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Remove ads");
            // The subscription screen opens only when a product id is configured; otherwise the
            // tap does nothing.
            if (!context.getResources().getString(R.string.remove_ads_product).isEmpty()) {
                Intent intent = new Intent(this, SubscriptionActivity.class);
                appUtils.startActivityThrottled(this, intent);
            }
        } else if (id == R.id.action_night_mode) {
            // Theme
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Night");
            // modType is passed so the helper can toggle from the current mode and restart the
            // activity.
            appUtils.setModeAndRestart(context, modType, "Main");
        }
        return true;
    }

    @Override
    public void onPause() {
        // The ad manager is paused before the activity itself pauses.
        if (exitFlow != null)
            exitFlow.onPause();
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An absent value becomes an empty string, which onResume treats as no pending screen.
        pendingScreen = savedInstanceState.getString("cdinahIuc", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // finishSafely does not return from this method, so the rest of onResume still runs.
        if (appState.isExitingApp(this)) {
            appUtils.finishSafely(this);
        }
        if (pendingScreen != null && !pendingScreen.isEmpty() && !resumeActionRun) {
            resumeActionRun = true;
            final String screenToOpen = pendingScreen;
            // A local copy is taken and the field is emptied before submitting, so the task opens
            // the screen captured here.
            pendingScreen = "";

            // When the executor is already shut down, this return also skips everything after it
            // in onResume.
            if (ioExecutor.isShutdown()) return;
            ioExecutor.execute(() -> {
                openScreen(screenToOpen);
            });
        }
        if (exitFlow != null)
            exitFlow.onResume(this);
        final int newBook = prefs.getInt("lastBook", 0);
        // Re-reading the pref catches a book saved since this list was drawn; only a different
        // value moves the selection.
        if (lastBook != newBook) {
            lastBook = newBook;
            if (verseAdapter != null && recyclerView != null) {
                int scroll = 0;
                // Scroll positions per tab: for tab three, with a count of 39, lastBook 45 gives
                // 5; tab one uses lastBook - 1; tab two uses lastBook - 1 inside its range and 0
                // past it.
                if ("qfolloGoodly".equals(currentTab))
                    scroll = lastBook > oldTestamentBookCount ? lastBook - oldTestamentBookCount - 1 : 0;
                else if (!"scheerWrought".equals(currentTab)) {
                    scroll = lastBook - 1;
                } else {
                    // Old Testament tab
                    scroll = lastBook <= oldTestamentBookCount ? lastBook - 1 : 0;
                }
                if (verseAdapter != null) verseAdapter.setSelectedId(lastBook);
                scrollToPosition(recyclerView, lastBook, scroll);
            }
        }
        if (prefs != null) {
            // The suggestion list is rebuilt from the "dtiresEpj" string set on each resume, and
            // copying it into a LinkedHashSet drops duplicates.
            final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, (new LinkedHashSet<>(prefs.getStringSet("dtiresEpj", new LinkedHashSet<String>())).toArray((String[]) (new String[0]))));
            if (searchInput != null) {
                searchInput.setAdapter(adapter2);
                searchInput.setOnItemClickListener((adapterView, view, i, j) -> onSuggestionPicked(adapterView, view, i, j));
            }
            // defaultPrefs is reloaded only when the "mcriethNoy" flag is set and no instance is
            // held.
            if (prefs.getBoolean("mcriethNoy", false) && defaultPrefs == null)
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // The typeface is swapped only when the font setting changed since the last check, and
        // only if the name maps to a typeface.
        final String currentFont = appUtils.getFontType(context);
        if (!currentFont.equals(fontType)) {
            fontType = currentFont;
            final Typeface tf = appUtils.getTypefaceByName(fontType);
            if (verseAdapter != null && tf != null) {
                verseAdapter.setTypeface(tf);
            }
        }

        final int newThemeColor = appUtils.getThemeColor(this, "kbymqdZbx");
        if (newThemeColor != accentColor) {
            // recreate rebuilds the activity so the new color reaches the toolbar gradient, icons
            // and dialogs, all of which read accentColor at creation.
            recreate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same exit check as in onResume, so a start that follows a requested exit finishes right
        // away.
        if (appState.isExitingApp(this)) {
            appUtils.finishSafely(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus, so the status bar appearance is set again after
        // dialogs or other screens.
        if (!hasFocus ) return;
        final WindowInsetsControllerCompat insetsCtr = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        try {
            // Passing false gives light status bar icons, which suit the colored app bar drawn
            // under the status bar; any exception here is ignored.
            insetsCtr.setAppearanceLightStatusBars(false);
        } catch (Exception ignored) {
        }
    }
}
