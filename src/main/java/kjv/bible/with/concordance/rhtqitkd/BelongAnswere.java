/*
 * Drives a chapter reading screen. It loads one chapter's verses on a background thread from three
 * Realm databases and shows them in a RecyclerView between a title header row and a navigation
 * footer row. navigateChapter, openChapter and onChapterSelected change the shared position fields
 * (bookNumber, chapterNum, chapterCount, bookId) and then call loadContent, which hands its result
 * to onVersesLoaded on the UI thread to rebuild the adapter. Taps, long presses, the popup, the
 * context menu and the bottom sheet all resolve a verse by its 1-based number into the verses list
 * and write highlight, bookmark and note changes through the repository. Text-to-speech is created
 * on demand in showTtsDialog, filled in speakVerses, and counts finished utterances so it can move
 * on to the next chapter by itself, while a banner ad is refreshed on a handler timer and on
 * lifecycle events.
 */
package kjv.bible.with.concordance.rhtqitkd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skydoves.powermenu.AbstractPowerMenu;
import com.skydoves.powermenu.CustomPowerMenu;

import io.realm.Realm;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.activities.FavoritesActivity;
import kjv.bible.with.concordance.activities.HighlightedVersesActivity;
import kjv.bible.with.concordance.activities.SearchActivity;
import kjv.bible.with.concordance.activity.ChaptersActivity;
import kjv.bible.with.concordance.ui.SettingsActivity;

import app.resids.AnimationRes;
import app.resids.ArrayIds;
import app.resids.BaseActivity;
import app.resids.ColorRes;
import core.DimenRes;
import app.resids.DrawableRes;
import app.resids.LayoutIds;
import core.MenuRes;
import app.resids.StringIds;
import core.StyleRes;
import app.resids.ViewIds;

import ads.AdManager;
import ads.AdManager2;
import ads.AlarmScheduler;
import ads.InterstitialController;
import ads.PangleAdLoader;

import navigation.ChapterNavigator;
import callbacks.ChapterSelectionListener;
import callbacks.VerseSelectionListener;

import app.dialog.ChapterPickerDialog;
import app.dialog.FontSizeDialog;
import app.dialog.VerseActionDialog;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import ads2.BibleRepository;
import ads2.DrawableLabel;
import ads2.InfoDialogs;
import ads2.SnackbarHelper;
import ads2.VerseCache;

import app.ui.adapter.IconItemAdapter;
import app.ui.adapter.SingleViewAdapter;
import app.ui.adapter.VerseAdapter;

import model.BookInfo;
import model.Verse;
import model.VerseNote;

import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;

/**
 * Implements the search, chapter selection, verse selection, navigation, ad ready and reload
 * callbacks, so dialogs, the adapter and the application reach this screen through openChapter,
 * onChapterSelected, onVerseChanged, onAdsReady and onRefresh rather than through intents.
 */
public class BelongAnswere extends BaseActivity implements SearchView.OnQueryTextListener, ChapterSelectionListener,
        VerseSelectionListener, ChapterNavigator, AdManager2.AdReadyListener, BibleApplication.ReloadListener {

    /**
     * Holds the TextToSpeech engine softly, and the field is static, so every instance of this
     * activity shares it. Every use checks both ttsRef and ttsRef.get() for null because the
     * referent can be cleared. shutdownTts sets the field to null before it stops the engine, so
     * later calls see no engine and showTtsDialog creates a new one.
     */
    private static SoftReference ttsRef;
    /**
     * Static together with searchManager, so onCreate starts the background lookup only while
     * either one is still null; setupMenu attaches the info only when both are present.
     */
    private static SearchableInfo searchableInfo;
    private static SearchManager searchManager;
    /**
     * Database name used by loadContent when the "qapjTops" preference is absent; onCreate sets it
     * from a string resource before anything can load.
     */
    private static String defaultFilter;
    /**
     * Is 1 when the screen was opened with the "Daily" extra set to 1. navigateChapter sets it
     * back to 0 on the first chapter change, and it is passed on to the adapter and to the font
     * size dialog.
     */
    private int dailyFlag;
    private VerseAdapter.VerseViewHolder selectedHolder;
    /**
     * When it is 0, speakVerses first queues the book and chapter title, a pause and the optional
     * intro and header before the verses. showTtsDialog and the utterance error handler both set
     * it to 0.
     */
    private int ttsState;
    private AppCompatActivity activity;
    private int bookTotal;
    private Menu optionsMenu;
    private int accentColor;
    private RelativeLayout loadingOverlay;
    private int backgroundColor;
    LinearLayout bottomBar;
    private int highlightColor;
    private BottomSheetDialog bottomSheet;
    private int disabledColor;
    private FrameLayout adContainer;
    private int shareImageBackground;
    private ViewGroup rootView;
    private int modType;
    private AlertDialog progressDialog;
    /**
     * ttsDoneCount counts the utterances whose onDone has fired, and ttsQueueCount counts the
     * utterances that speakVerses queued. When the two are equal, the listener schedules the move
     * to the next chapter.
     */
    private int ttsDoneCount;
    private AlertDialog textDialog;
    private int ttsQueueCount;
    private UtteranceProgressListener ttsListener;
    /**
     * Position of the verse row being read. speakVerses starts it at 0 or 1, and each
     * "SilenceVerse" completion adds one. Scrolling then places row ttsPosition - 1 at the top.
     */
    private int ttsPosition;
    /**
     * Verses of the chapter on screen, replaced by onVersesLoaded. Every lookup uses verse number
     * minus one as the index and checks the bounds first, so verse 1 is element 0.
     */
    ArrayList verses;
    private int orientation;
    /**
     * Cross reference rows from loadVerses. They are null when the app has no references, and
     * createAdapter passes them to setCompareVerses.
     */
    private ArrayList footnotes;
    /**
     * Interval in milliseconds between banner refreshes: 90000 on slow devices, otherwise 60000.
     * resetAdTimer fills it in again if it is still 0.
     */
    private int adRefreshDelay;
    private Verse selectedVerse;
    private CustomPowerMenu popupMenu;
    /**
     * Rate and pitch given to the engine in onTtsInit. showTtsDialog derives both from integer
     * preferences divided by ten.
     */
    private double speechRate;
    private double speechPitch;
    private String bookName;
    private String audioLang;
    /**
     * Saved voice description in the form name;locale;quality;latency;network;[features].
     * onTtsInit writes it when no semicolon is present and rebuilds a Voice from it otherwise.
     */
    private String audioVoices;
    private String chapterHeader;
    private String bookIntro;
    /**
     * Source string taken from the "rhwnzGotte" extra, and set to "Verse" after navigation. It
     * decides whether the back button opens ChaptersActivity, whether onVersesLoaded requests an
     * ad, and whether the saved scroll position is restored.
     */
    private String readType;
    /**
     * Only the most recently posted delayed runnable is kept here. onPause and onDestroy remove
     * this one from the handler and the list, while earlier posts are not tracked.
     */
    private Runnable pendingRunnable;
    private String fontName;
    private SearchView searchView;
    /**
     * True once onTtsInit has configured the engine. It is set back to false on an engine error,
     * on an utterance error, and in onResume when the "mcriethNoy" flag asks for the voice
     * settings to be reread.
     */
    private boolean ttsReady;
    private MenuItem searchItem;
    /**
     * Set by onQueryTextChange while a query is non-empty. speakVerse refuses to speak while it is
     * true.
     */
    boolean searching;
    private Toolbar toolbar;
    boolean showComments;
    private Typeface typeface;
    boolean showNotes;
    boolean showNumbers;
    boolean showLiveColors;
    private boolean adFree;
    /**
     * Set after a restore from saved state, after an orientation change and on a new intent. While
     * it is set, onVersesLoaded skips its ad request, and navigateChapter clears it.
     */
    private boolean reloadNeeded;
    /**
     * Set when the activity is restored from saved state. onVersesLoaded uses it once to scroll
     * back to the position that onPause stored, and then clears it.
     */
    private boolean scrollToSaved;
    /**
     * speaking means the whole chapter is being read, and speakingVerse means a single verse is.
     * stopSpeaking(1) leaves speaking set, so the next onVersesLoaded queues the new chapter and
     * reading goes on.
     */
    private boolean speaking;
    private boolean speakingVerse;
    private boolean noBanner;
    /**
     * Set by the long press handlers just before openContextMenu, so that onContextItemSelected
     * takes the intro, header or commentary text instead of the verse. onContextMenuClosed clears
     * all three.
     */
    private boolean longPressCommentary;
    /**
     * Set by the adapter's context long click. The next onVerseClick is then ignored once, and the
     * context menu reads holder.tagView instead of holder.verseText; onContextMenuClosed clears
     * it.
     */
    private boolean contextSkip;
    private boolean longPressHeader;
    private boolean longPressIntro;
    /**
     * When true, openChapter scrolls even if the requested verse equals the one already shown, and
     * it resets the flag afterwards.
     */
    boolean forceScroll;
    /**
     * Tells onVersesLoaded to scroll to verseNum once the adapter is built. initViews sets it when
     * verseNum is non-zero, and openChapter sets it when the chapter changes.
     */
    private boolean needScrollOnLoad;
    private AdManager adsController;
    private InterstitialController bannerLoader;
    private AdManager2 adsInitializer;
    private PangleAdLoader adMediator;
    private TextView titleView;
    private TextView subtitleView;
    private SingleViewAdapter headerAdapter;
    private SingleViewAdapter footerAdapter;
    TextView emptyView;
    private ImageView ttsButton;
    ImageView prevButton;
    ImageView nextButton;
    private ImageView bottomPrevButton;
    private ImageView bottomNextButton;
    private ImageView menuAnchor;
    private CharSequence introText;
    private CharSequence headerText;
    private int bookNumber;
    private int chapterNum;
    private int chapterCount;
    private int bookId;
    private int verseNum;
    RecyclerView verseList;
    VerseAdapter adapter;
    /**
     * Starts true so the first showPopupMenu builds the popup. togglePopupOption sets it again so
     * the next opening rebuilds the icons and titles from the current switches.
     */
    private boolean menuStale = true;
    /**
     * Drawables keyed by resource id. preloadIcons fills it on a background thread and
     * buildPopupMenu reads it on the UI thread, so both tint and reuse the same Drawable
     * instances.
     */
    private final SparseArray drawableCache = new SparseArray<>();
    private final SnackbarHelper toaster = SnackbarHelper.INSTANCE;
    private final InfoDialogs textDialogs = InfoDialogs.INSTANCE;
    /**
     * Main looper handler that runs adRefreshTask and the delayed toast from onNewIntent; its
     * callbacks are removed in onPause and onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single background thread for loadVerseHeadings and markReadingStopped. Callers check
     * isShutdown before they submit, because onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps a popup row position to an action. The positions follow the order in which
     * buildPopupMenu adds rows: chapters, text size, reading mode, notes, numbers, then comments
     * when commentary is present and enabled, then live colours when references exist.
     */
    private final OnMenuItemClickListener popupListener = new OnMenuItemClickListener() {
        @Override
        public void onItemClick(int position, Object item) {
            onPowerMenuItemClick(position, (DrawableLabel) item);
        }

        // The popup is closed before any action, so it does not stay on top of the dialog that
        // opens or of the screen that is restarted.
        public void onPowerMenuItemClick(int position, DrawableLabel item) {
            if (popupMenu != null && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }

            if (position == 0) {
                ChapterPickerDialog.INSTANCE.showChapterPicker(
                    context,
                    bookNumber,
                    bookName
                );
                return;
            }
            if (position == 1) {
                FontSizeDialog.INSTANCE.showFontSizeDialog(
                    context,
                    verseNum,
                    bookNumber,
                    chapterNum,
                    chapterCount,
                    bookName,
                    dailyFlag,
                    "BelongAnswere"
                );
                return;
            }
            if (position == 2) {
                // Switches the reading mode by way of utils.setModeAndRestart with the current
                // modType, which the popup row shows as either the normal or the alternate title.
                utils.setModeAndRestart(context, modType, "Verses");
                return;
            }
            if (position == 3) {
                // Row 3 is the notes switch and row 4 the numbers switch, and togglePopupOption
                // numbers these as types 2 and 3.
                togglePopupOption(2);
                return;
            }
            if (position == 4) {
                togglePopupOption(3);
                return;
            }
            // Position 5 means comments only when the popup lists them, with hasCommentary and
            // commentaryEnabled. Otherwise, and for any later position, live colours are toggled.
            if (position == 5 && BibleApplication.hasCommentary && BibleApplication.commentaryEnabled) {
                togglePopupOption(1);
                return;
            }
            togglePopupOption(4);
        }
    };
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {};
    /**
     * Shows the banner again and posts itself every adRefreshDelay. The loop stops once the
     * activity is finishing, the container is gone or banners are off. resetAdTimer, onPause and
     * onDestroy remove pending runs.
     */
    private final Runnable adRefreshTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed()
                && adContainer != null && !noBanner && !adFree && bannerLoader != null) {
                bannerLoader.showBanner(
                    context.getApplicationContext(),
                    activity,
                    true,
                    adContainer,
                    adsController,
                    adsInitializer,
                    adMediator
                );
                handler.postDelayed(this, adRefreshDelay);
            }
        }
    };

    /**
     * Runs through AdManager2.runWhenInitialized when the ad SDK was not ready in onAdsReady. It
     * resets the timer first so the periodic refresh counts from this load.
     */
    private void loadBannerAd() {
        if (!isFinishing() && !isDestroyed()) {
            resetAdTimer();
            bannerLoader.showBanner(
                context.getApplicationContext(), activity, true, adContainer, adsController, adsInitializer, adMediator
            );
        }
    }

    /**
     * Callback from the asynchronous inflation in inflateBottomSheet, and it creates the dialog at
     * most once. Each sheet icon is tinted only if the layout has it, because every lookup can
     * return null.
     */
    private void setupBottomSheet(View v, int resId, ViewGroup parent) {
        if (bottomSheet == null && !isFinishing() && !isDestroyed()) {
            bottomSheet = new BottomSheetDialog(this);
            bottomSheet.setContentView(v);
            ColorStateList tint = ColorStateList.valueOf(accentColor);
            ImageView icFav = v.findViewById(ViewIds.sheetFavorite);
            ImageView icCopy = v.findViewById(ViewIds.sheetCopy);
            ImageView icNote = v.findViewById(ViewIds.sheetNote);
            ImageView icShare = v.findViewById(ViewIds.sheetShare);
            ImageView icShareImage = v.findViewById(ViewIds.sheetShareImage);
            if (icFav != null) {
                icFav.setImageTintList(tint);
            }
            if (icCopy != null) {
                icCopy.setImageTintList(tint);
            }
            if (icNote != null) {
                icNote.setImageTintList(tint);
            }
            if (icShare != null) {
                icShare.setImageTintList(tint);
            }
            if (icShareImage != null) {
                icShareImage.setImageTintList(tint);
            }
        }
    }

    /**
     * Builds the popup only if none exists yet and the activity is alive, and marks it fresh so
     * showPopupMenu reuses it.
     */
    private void ensurePopupMenu() {
        if (popupMenu == null && !isFinishing() && !isDestroyed()) {
            popupMenu = buildPopupMenu();
            menuStale = false;
        }
    }

    /**
     * Runs on the thread started by startPreload. It decodes every popup icon into drawableCache
     * so that the first buildPopupMenu only reads the cache, then builds the popup on the UI
     * thread, because the menu creates views.
     */
    private void preloadIcons() {
        getCachedDrawable(DrawableRes.icChapters);
        getCachedDrawable(DrawableRes.icTextSize);
        getCachedDrawable(DrawableRes.icNotesOn);
        getCachedDrawable(DrawableRes.icNotesOff);
        getCachedDrawable(DrawableRes.icNumbersOn);
        getCachedDrawable(DrawableRes.icNumbersOff);
        getCachedDrawable(DrawableRes.icReadingModeAlt);
        getCachedDrawable(DrawableRes.icReadingMode);
        getCachedDrawable(DrawableRes.icCommentsOn);
        getCachedDrawable(DrawableRes.icCommentsOff);
        getCachedDrawable(DrawableRes.icColorsOn);
        getCachedDrawable(DrawableRes.icColorsOff);
        runOnUiThread(() -> ensurePopupMenu());
    }

    /**
     * Passing false keeps the status bar icons light over the coloured app bar.
     * onConfigurationChanged posts this to the decor view, so it runs after the new configuration
     * has been applied.
     */
    private void setLightStatusBar() {
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
            getWindow(),
            getWindow().getDecorView()
        );

        try {
            controller.setAppearanceLightStatusBars(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes false as the third argument to showBanner, where the timer and onAdsReady pass true.
     */
    private void reloadAdsAfterConfigChange() {
        if (!isFinishing() && !isDestroyed()) {
            bannerLoader.showBanner(
                context.getApplicationContext(), activity, false, adContainer, adsController, adsInitializer, adMediator
            );
        }
    }

    /**
     * Runs on a background thread that onCreate starts. Any failure leaves the static fields null,
     * and then setupMenu simply skips attaching searchable info.
     */
    private void loadSearchManager() {
        try {
            searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                searchableInfo = searchManager.getSearchableInfo(getComponentName());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the popup when none exists or when togglePopupOption marked it stale. The x offset
     * of -370 pixels moves the dropdown to the left of the menu anchor.
     */
    private void showPopupMenu(View v) {
        if (popupMenu == null || menuStale) {
            popupMenu = buildPopupMenu();
            menuStale = false;
        }
        popupMenu.showAsDropDown(menuAnchor, -370, 0);
    }

    /**
     * Posted from onCreate, so it runs after onCreate has returned. The order matters: bookId is
     * resolved before loadContent because loadVerses queries by bookId, and bindFooterButtons runs
     * before loadContent because updateNavButtons in onVersesLoaded uses the footer buttons.
     */
    private void initViews(ImageView homeButton) {
        // With banners off or ads removed, the container is emptied and hidden. Its layout and
        // background colour are still applied just below when it exists.
        if (noBanner || adFree) {
            if (activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && adContainer != null) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }
        }

        if (adContainer != null) {
            adsController.setBannerLayout(context, activity, adFree, adContainer);
            adContainer.setBackgroundColor(accentColor);
        }

        BookInfo book = repository.getBookInfo(
            context,
            bookNumber
        );

        if (book != null) {
            bookId = book.getId();
        }

        // onCreate reads the "Ver" extra with a default of 1, so a chapter opened through an
        // intent always scrolls once loaded. Without extras verseNum stays 0 and no scroll is
        // planned.
        if (verseNum != 0) {
            needScrollOnLoad = true;
        }

        if (homeButton != null) {
            homeButton.setOnClickListener(v -> openHome(v));
        }
        if (prevButton != null) {
            prevButton.setOnClickListener(v -> goPrevChapter(v));
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(v -> goNextChapter(v));
        }
        if (ttsButton != null) {
            ttsButton.setOnClickListener(v -> onTtsClick(v));
        }
        if (subtitleView != null) {
            subtitleView.setOnClickListener(v -> openChapterModal(v));
        }
        if (verseList != null) {
            verseList.setOnTouchListener(
                new SearchPanelCallbacks(
                    this,
                    context
                )
            );
        }

        // Header row built from utils.createTitleView. onVersesLoaded later fills it with "book
        // chapter", such as "John 3".
        titleView = utils.createTitleView(context, "");

        if (titleView != null) {
            titleView.setTypeface(typeface);
        }

        LayoutInflater inflater =
            (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The footer is inflated with no parent, and SingleViewAdapter then places it as the last
        // row after the verses.
        View root = inflater.inflate(
            LayoutIds.chapterFooter,
            null,
            false
        );

        bindFooterButtons(root);

        if (titleView != null) {
            headerAdapter =
                new SingleViewAdapter(
                    titleView
                );
        }

        footerAdapter =
            new SingleViewAdapter(
                root
            );

        // Registers the back callback before the first load so that back presses are handled as
        // soon as content appears. loadContent then starts the verse query, and the bottom sheet
        // inflates asynchronously.
        setupBackHandler();
        loadContent();
        inflateBottomSheet();

        startPreload(
            context
        );

        if (menuAnchor != null) {
            menuAnchor.setOnClickListener(v -> showPopupMenu(v));
        }
    }

    /**
     * Sets the bottom margin of the ad container to the system bar inset plus 2 dp. For example, a
     * 48 px navigation bar at density 2.0 gives 48 + 4 = 52 px. The insets are returned unconsumed
     * so other listeners still get them.
     */
    private WindowInsetsCompat applyBottomInsets(
        View v,
        WindowInsetsCompat insets) {
        Insets bars =
            insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            );
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) v.getLayoutParams();

        int extraPx =
            (int)
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    2f,
                    getResources().getDisplayMetrics()
                );

        params.bottomMargin =
            bars.bottom + extraPx;
        v.setLayoutParams(
            params
        );
        return insets;
    }

    /**
     * Places the content below the status bar and toolbar. The top margin is the status bar inset
     * plus actionBarSize plus 5 dp, or 10 dp in landscape. For example, at density 2.625 with a 63
     * px status bar, 56 dp = 147 px and 5 dp = 13 px, so the top margin is 223 px. The bottom
     * margin follows the system bars.
     */
    private WindowInsetsCompat applyTopInsets(
        View v,
        WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
        );
        Insets status = insets.getInsets(
            WindowInsetsCompat.Type.statusBars()
        );

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        int toolbarHeight = 0;
        TypedValue typed = new TypedValue();

        // If the theme does not define actionBarSize, the toolbar height stays 0 and only the
        // status bar inset and the extra dp remain.
        if (getTheme().resolveAttribute(
            android.R.attr.actionBarSize,
            typed, true)) {

            toolbarHeight =
                TypedValue.complexToDimensionPixelSize(
                    typed.data, getResources().getDisplayMetrics()
                );
        }

        int extra = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 10 : 5;
        int extraPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                extra, getResources().getDisplayMetrics());

        toolbarHeight += extraPx;
        params.topMargin = status.top + toolbarHeight;
        params.bottomMargin = bars.bottom;
        v.setLayoutParams(params);
        return insets;
    }

    /**
     * stopSpeaking(0) also clears speaking, so reading does not carry on behind the home screen.
     */
    private void openHome(View v) {
        Intent intent = new Intent(this, WonderfOccasio.class);
        stopSpeaking(0);
        utils.startActivityThrottled(this, intent);
    }

    /**
     * stopSpeaking(1) stops the engine but leaves speaking set, so onVersesLoaded re-queues the
     * new chapter and continuous reading goes on. The footer handlers onPrevClick and onNextClick
     * do the same.
     */
    private void goPrevChapter(View v) {
        stopSpeaking(1);
        navigateChapter("prev");
    }

    private void goNextChapter(View v) {
        stopSpeaking(1);
        navigateChapter("next");
    }

    /**
     * Works as a toggle. While the engine is speaking it stops, clears both flags, restores the
     * button colour and redraws row 0 with extras shown. Otherwise it reads the chapter, or, when
     * no engine is ready, creates one through showTtsDialog with type 1, and onTtsInit then starts
     * the chapter.
     */
    private void onTtsClick(View v) {
        if (ttsRef != null
            && ttsRef.get() != null
            && ((TextToSpeech) ttsRef.get()).isSpeaking()) {
            ((TextToSpeech) ttsRef.get()).stop();
            speaking = false;
            speakingVerse = false;
            ttsButton.setColorFilter(accentColor);
            if (adapter != null) {
                adapter.setHideExtras(false);
                adapter.notifyItemChanged(0);
            }

            return;
        }

        if (ttsReady) {
            speakVerses(verses);
        } else {
            showTtsDialog(1, "", "");
        }
    }

    private void openChapterModal(View v) {
        ChapterPickerDialog.INSTANCE.showChapterPicker(context, bookNumber, bookName);
    }

    /**
     * Posted from onCreateOptionsMenu, so it runs once the toolbar exists. It adds the collapsible
     * search item with a SearchView and an always visible "more" item. The "more" view opens a
     * context menu, and onCreateContextMenu picks the chapter menu only for a view whose id is
     * ViewIds.moreButton.
     */
    private void setupMenu(Menu menu) {
        if (isFinishing() || isDestroyed()) return;
        MenuCompat.setGroupDividerEnabled(menu, true);

        searchItem = menu.add(0, ViewIds.searchItem, 0, StringIds.search);
        searchItem.setIcon(DrawableRes.icSearch);
        searchItem.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
        );

        if (toolbar != null) {
            searchView = new SearchView(toolbar.getContext());
            searchItem.setActionView(searchView);
        }

        if (searchView != null) {
            // The hint names the chapter on screen, for example the search prefix followed by
            // "John 3...". Because it is set only here, it shows the chapter from the time the
            // menu was built.
            searchView.setQueryHint(getString(StringIds.searchIn) + " " + bookName + " " + chapterNum + "...");

            if (searchManager != null && searchableInfo != null) {
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);

            MenuItem more = menu.add(0, 3, 0, StringIds.more);
            more.setActionView(LayoutIds.moreActionView);
            more.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            View actionView = more.getActionView();
            if (actionView != null) {
                registerForContextMenu(actionView);
                actionView.setOnClickListener(this::openContextMenu);
            }

            // SearchActionListener is given this activity and reacts when the search item expands
            // or collapses.
            searchItem.setOnActionExpandListener(new SearchActionListener(this));
        }
    }

    /**
     * Shows the text of a string resource as a long snackbar on the content root; onNewIntent uses
     * it to confirm a save or an update.
     */
    private void showToast(int stringId) {
        toaster.showSnackbar(
            context,
            rootView,
            String.valueOf(getResources().getText(stringId)),
            "LONG", 2
        );
    }

    /**
     * Runs on the executor from onPause and passes false to scheduleRememberAlarm each time the
     * reader leaves the foreground.
     */
    private void markReadingStopped() {
        AlarmScheduler.INSTANCE.scheduleRememberAlarm(context, false);
    }

    /**
     * Receives search results on the UI thread. An empty result hides the list and shows the empty
     * view. Only the adapter is rebuilt with the filtered list, and the verses field keeps the
     * whole chapter, so clearing the query restores it.
     */
    private void updateVerseList(ArrayList list) {
        if (!isFinishing() && !isDestroyed()) {
            if (list.isEmpty()) {
                utils.animateVisibility(verseList, View.GONE, 0L);
                utils.animateVisibility(emptyView, View.VISIBLE, 0L);
            } else {
                utils.animateVisibility(verseList, View.VISIBLE, 0L);
                utils.animateVisibility(emptyView, View.GONE, 0L);
            }

            adapter =
                createAdapter(
                    showComments,
                    showNotes,
                    showNumbers,
                    showLiveColors,
                    list
                );

            updateAdapter();
        }
    }

    /**
     * Runs on its own thread for each query of three or more characters. It passes the query where
     * loadVerses passes "BelongAnswere" and gives null Realm instances. A null result becomes an
     * empty list, so the empty view shows.
     */
    private void searchVerses(String q) {
        ArrayList results =
            repository.getVersesWithDetails(
                context,
                bookId,
                chapterNum,
                q,
                null,
                null,
                null
            );

        if (results == null) {
            results = new ArrayList<>();
        }

        final ArrayList finalResults = results;

        runOnUiThread(() -> updateVerseList(finalResults));
    }

    /**
     * Reloads only while the container is attached to a window, visible on screen and flagged for
     * reload. It clears the application-wide adReloadPending flag and restarts the timer before it
     * shows the banner.
     */
    private void refreshAdIfVisible(FrameLayout container, boolean reload) {
        if (container.getWindowToken() != null && container.isShown() && reload) {
            BibleApplication.adReloadPending = false;
            resetAdTimer();
            bannerLoader.showBanner(
                getApplicationContext(),
                this,
                false,
                container,
                adsController,
                adsInitializer,
                adMediator
            );
        }
    }

    /**
     * Decides on resume whether the banner needs a reload. It does when the global flag is
     * pending, when the container is empty, or when its first child is a native ad without a
     * headline. The check runs 500 ms later, or 2000 ms on slow devices.
     */
    private void scheduleAdRefresh(FrameLayout container) {
        boolean fisInit = container.getChildCount() == 0;
        boolean visible = BibleApplication.adReloadPending || fisInit;
        // A native ad without a headline has not been filled yet.
        if (!fisInit
            && container.getChildCount() > 0
            && container.getChildAt(0) instanceof NativeAdView nav
            && nav.getHeadlineView() == null)
            visible = true;

        int delay = BibleApplication.slowDevice ? 2000 : 500;
        boolean finalInit = visible;
        container.postDelayed(() -> refreshAdIfVisible(container, finalInit), delay);
    }

    /**
     * Starts a smooth scroll and then jumps so that row verseId - 1 is at the top with no offset.
     * For example, verse 5 puts row 4 at the top, and 0 is clamped to row 0. A layout manager of
     * another type throws on the cast, and that is reported to Crashlytics.
     */
    private void scrollToVerse(int verseId) {
        verseList.smoothScrollToPosition(verseId);
        try {
            LinearLayoutManager lm = (LinearLayoutManager)
                verseList.getLayoutManager();
            if (lm != null) {
                int pos = Math.max(0, verseId - 1);
                lm.scrollToPositionWithOffset(pos, 0);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same clamp as scrollToVerse but without the smooth scroll. It is used to restore the row
     * saved in "aevilArrow".
     */
    private void scrollToPosition(int position) {
        LinearLayoutManager lm = (LinearLayoutManager) verseList.getLayoutManager();
        if (lm != null) {
            int pos = Math.max(0, position - 1);
            lm.scrollToPositionWithOffset(pos, 0);
        }
    }

    /**
     * UI thread end of loadVerses. It drops the result if the activity is closing, stores the
     * chapter data, fills both titles and rebuilds the adapter, then handles scrolling, continued
     * speech, the nav buttons and ads, in that order.
     */
    private void onVersesLoaded(ArrayList list, String header, String intro, CharSequence introHtml, CharSequence headerHtml, ArrayList footnotes) {
        if (isFinishing() || isDestroyed()) return;
        this.verses = list;
        this.chapterHeader = header;
        this.bookIntro = intro;
        this.introText = introHtml;
        this.headerText = headerHtml;
        this.footnotes = footnotes;
        String query = bookName + " " + chapterNum;
        if (subtitleView != null) subtitleView.setText(query);
        if (titleView != null) titleView.setText(query);
        if (verses != null) {
            adapter = createAdapter(showComments, showNotes, showNumbers, showLiveColors, verses);
            updateAdapter();
            if (needScrollOnLoad) {
                needScrollOnLoad = false;
                // When the chapter has a header and verse 1 was asked for, the target is row 0 so
                // that the header stays in view. Otherwise the target is verseNum; verse 12, for
                // example, reaches scrollToVerse(12), which puts row 11 at the top. The 200 ms
                // delay gives the new adapter time to lay out.
                int targetPosition = (chapterHeader != null && verseNum == 1) ? 0 : verseNum;
                if (verseList != null) {
                    verseList.postDelayed(() -> scrollToVerse(targetPosition), 200);
                }
            } else {
                boolean isFavMode = "skjwpsPue".equals(readType);

                // After a restore, or when readType equals "skjwpsPue", the first visible row
                // saved by onPause is restored once. A stored 0 means the top, so no scroll is
                // needed.
                if (scrollToSaved || isFavMode) {
                    scrollToSaved = false;

                    int pos =
                        prefs.getInt(
                            "aevilArrow",
                            0
                        );

                    if (pos > 0) {
                        if (verseList != null) {
                            verseList.post(
                                () -> scrollToPosition(
                                    pos
                                )
                            );
                        }
                    }
                }
            }
        }

        // speaking is still true after stopSpeaking(1) or after navigateNextIfPossible, so the
        // newly loaded chapter is queued again from its start.
        if (speaking) {
            stopSpeaking(0);
            speakVerses(verses);
        } else {
            ttsButton.setColorFilter(accentColor);
        }

        updateNavButtons();
        adsController.setBannerLayout(context, activity, adFree, adContainer);

        // An ad is requested only when readType is set and is none of "After", "Daily" or
        // "Remember", when this load is not a reload, and never while ads are removed or speech is
        // running.
        if (readType != null
            && !reloadNeeded
            && !readType.equals("After")
            && !readType.equals("Daily")
            && !readType.equals("Remember")) {
            if (!adFree && !speaking) {
                adsController.requestAd(context, activity, adFree, bannerLoader, adsInitializer, adMediator);
            }
        }
    }

    /**
     * Runs on a worker thread. Realm instances are bound to the thread that opens them, so all
     * three are opened here and closed in finally after the results have been copied into plain
     * objects. When something fails, the exception is reported and nothing is posted, so the
     * screen keeps its previous contents.
     */
    private void loadVerses(String databaseName) {
        Realm translations = null;
        Realm extras = null;
        Realm user = null;
        try {
            if (repository == null) {
                repository = BibleRepository.INSTANCE;
            }
            translations = BibleApplication.getRealm(databaseName);
            extras = BibleApplication.getRealm("extras");
            user = BibleApplication.getRealm("user");
            ArrayList list = repository.getVersesWithDetails(context, bookId, chapterNum, "BelongAnswere", translations, extras, user);

            String header = repository.getExtraText(bookId, chapterNum, extras);

            String intro;
            // Only chapter 1 gets the book introduction, which is stored as the extra text of
            // chapter 0.
            if (chapterNum == 1) {
                intro = repository.getExtraText(bookId, 0, extras);
            } else {
                intro = "";
            }

            // A header equal to the intro is dropped so the same text is not shown twice. Links
            // are wrapped in bold before HTML parsing, so <a href=x>Gen 1</a> becomes <b><a
            // href=x>Gen 1</a></b>. Empty text gives null, and the adapter then has no row to
            // show.
            CharSequence headerHtml = (header != null && !header.isEmpty() && !header.equals(intro)) ? Html.fromHtml(header.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>")) : null;
            CharSequence introHtml = (intro != null && !intro.isEmpty()) ? Html.fromHtml(intro.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>")) : null;

            ArrayList references = null;
            // Cross reference rows are loaded only when the app has them, using the localized
            // references label. When reference texts also exist, each row's text is looked up by
            // its verse number and set as its cross reference.
            if (BibleApplication.hasReferences) {
                references = repository.loadVersesForChapter(context, bookId, chapterNum, context.getResources().getString(StringIds.referencesLabel), translations);
                if (BibleApplication.hasReferenceTexts) {
                    Map referenceTexts = repository.loadSecondaryExtras(bookId, chapterNum);
                    for (Object o : references) {
                        Verse verse = (Verse) o;
                        String text = (String) referenceTexts.get(verse.getVerse());
                        if (text != null) verse.setCrossReference(text);
                    }
                }
            }
            ArrayList finalReferences = references;
            runOnUiThread(() -> onVersesLoaded(list, header, intro, introHtml, headerHtml, finalReferences));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (translations != null) {
                translations.close();
            }
            if (extras != null) {
                extras.close();
            }
            if (user != null) {
                user.close();
            }
        }
    }

    /**
     * Completion callback of the TextToSpeech constructor in showTtsDialog. The type says what to
     * do once the engine is ready: 1 reads the chapter, 2 reads the given verse, and anything else
     * only closes the wait dialog.
     */
    private void onTtsInit(int type, String verseText, String verseNumber, int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                if (ttsRef != null && ttsRef.get() != null) {
                    Locale current;
                    int result =
                        ((TextToSpeech) ttsRef.get()).isLanguageAvailable(new Locale(audioLang));

                    // Unavailable languages fall back: "tl" becomes "fil", "gu" becomes "gu_IN",
                    // and any other language becomes the default language string from resources.
                    if (result != TextToSpeech.LANG_AVAILABLE) {
                        if (audioLang.equals("tl")) {
                            audioLang = "fil";
                        } else if (audioLang.equals("gu")) {
                            audioLang = "gu_IN";
                        } else {
                            audioLang = context.getResources().getString(StringIds.ttsDefaultLanguage);
                        }
                    }

                    current = new Locale(audioLang);
                    ((TextToSpeech) ttsRef.get()).setLanguage(current);
                    ((TextToSpeech) ttsRef.get()).setPitch((float) speechPitch);
                    ((TextToSpeech) ttsRef.get()).setSpeechRate((float) speechRate);

                    // With no saved voice yet, the engine's current voice is written to
                    // "pref_audio_voices" as name;locale;quality;latency;network;features.
                    // audioVoices itself is not updated here, so the block below applies a saved
                    // voice only from the next engine creation.
                    if (audioVoices == null || !audioVoices.contains(";")) {
                        Voice v = ((TextToSpeech) ttsRef.get()).getVoice();
                        if (v != null) {
                            String voicePrefs = v.getName()
                                + ";" + v.getLocale()
                                + ";" + v.getQuality()
                                + ";" + v.getLatency()
                                + ";" + v.isNetworkConnectionRequired()
                                + ";" + v.getFeatures();

                            utils.putTrimmedString(defaultPrefs, voicePrefs, "pref_audio_voices");
                        }
                    }
                }

                // Saved voice format: name;locale;quality;latency;network;[features]
                if (audioVoices != null
                    && audioVoices.contains(";")
                    && audioVoices.length() > 1) {

                    String[] parts = audioVoices.split(";");
                    if (parts.length >= 6) {
                        // Worked example: "v1;en_US;400;200;false;[a, b]" gives locale en/US,
                        // quality 400, latency 200 and no network. The brackets are stripped from
                        // the features and the rest is split on commas. A locale without an
                        // underscore skips the voice. A number that does not parse throws
                        // NumberFormatException, which this catch does not handle.
                        String[] localeParts = parts[1].split("_");
                        String feats = parts[5];
                        String[] features =
                            feats.substring(1, feats.length() - 1).split(",");

                        if (localeParts.length > 1
                            && features.length > 0) {
                            Set<String> featSet =
                                new HashSet<>(Arrays.asList(features));

                            if (parts[0].contains("male")) {
                                featSet.add("male");
                            } else if (parts[0].contains("female")) {
                                featSet.add("female");
                            }

                            Voice voice = new Voice(
                                parts[0],
                                new Locale(localeParts[0], localeParts[1]),
                                Integer.parseInt(parts[2]),
                                Integer.parseInt(parts[3]),
                                Boolean.parseBoolean(parts[4]),
                                featSet
                            );
                            if (ttsRef != null && ttsRef.get() != null) {
                                ((TextToSpeech) ttsRef.get()).setVoice(voice);
                            }

                        }
                    }
                }

                // Keeps the screen on while reading. stopSpeaking clears the flag again.
                ttsReady = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (type == 1) {
                    speakVerses(verses);
                } else if (type == 2) {
                    speakVerse(verseText, verseNumber);
                } else if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (NullPointerException n) {
                FirebaseCrashlytics.getInstance().recordException(n);
            }
        } else if (status == TextToSpeech.ERROR) {
            ttsReady = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            utils.showToast(activity, getResources().getStringArray(ArrayIds.ttsErrors)[0], Toast.LENGTH_LONG, Gravity.CENTER);
            speakingVerse = false;
            ttsButton.setColorFilter(accentColor);
        }
    }

    /**
     * A tap toggles the highlight. A verse without a status opens the colour sheet through
     * saveVerseColor, with the row's current colour and its 1-based position (pos + 1). A
     * highlighted verse is cleared in the repository and in memory, and its row is redrawn.
     */
    private void onVerseClick(int pos, View rowView, VerseAdapter.VerseViewHolder holder) {
        // A context long click may also deliver a tap; that single tap is swallowed so the sheet
        // does not open under the menu.
        if (this.contextSkip) {
            this.contextSkip = false;
            return;
        }
        String text = holder.bookName;

        int bookIdx = holder.bookId;

        int chapterIdx = holder.chapterNumber;

        int verseIdx = holder.verseNumber;
        if (verses != null && verseIdx > 0 && verseIdx - 1 < verses.size()) {
            selectedVerse = (Verse) verses.get(verseIdx - 1);
        } else {
            selectedVerse = null;
        }

        int markedColor = (selectedVerse != null) ? selectedVerse.getStatus() : 0;
        int defaultColor = backgroundColor;
        Drawable bg = rowView.getBackground();

        if (bg instanceof ColorDrawable) {
            defaultColor = ((ColorDrawable) bg).getColor();
        }

        if (markedColor == 0) {
            saveVerseColor(bookIdx, chapterIdx, pos + 1, defaultColor, verseIdx, text);
        } else {
            repository.setVerseFlag(bookIdx, chapterIdx, verseIdx, 0);

            if (selectedVerse != null) {
                selectedVerse.setStatus(0);
                if (adapter != null) {
                    adapter.notifyItemChanged(pos);
                    adapter.updateVerse(verseIdx, selectedVerse);
                }
            }
            toaster.showSnackbar(context,
                rootView,
                String.valueOf(getResources().getText(StringIds.highlightRemoved)),
                "SHORT", 3);
        }
    }

    /**
     * selectedHolder must be set before openContextMenu, because onCreateContextMenu and
     * onContextItemSelected read the verse from it.
     */
    private boolean onVerseLongPress(int pos, View rowView, VerseAdapter.VerseViewHolder holder) {
        selectedHolder = holder;
        openContextMenu(rowView);
        return true;
    }

    private void onVerseMenu(View rowView, VerseAdapter.VerseViewHolder holder) {
        selectedHolder = holder;
        openContextMenu(rowView);
    }

    private void openNotes(int book, int chapter, int verse) {
        VerseActionDialog.INSTANCE.showVerseDialog(context, book, chapter, verse, "Vers");
    }

    /**
     * Records whether the long press came from the intro or the chapter header, so the view text
     * and copy actions take that text instead of the verse.
     */
    private boolean onHeaderLongPress(View r, boolean isIntro, VerseAdapter.VerseViewHolder h) {
        selectedHolder = h;
        if (isIntro) longPressIntro = true;
        else longPressHeader = true;
        openContextMenu(r);
        return true;
    }

    private boolean onCommentaryLongPress(View r, VerseAdapter.VerseViewHolder h) {
        selectedHolder = h;
        longPressCommentary = true;
        openContextMenu(r);
        return true;
    }

    /**
     * The popup is closed first and the back press ends there. For the "Remember" and "skjwpsPue"
     * sources, ChaptersActivity for the current book opens before this screen finishes. Other
     * sources only finish.
     */
    private void setupBackHandler() {
        OnBackPressedCallback cb = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                if (popupMenu != null && popupMenu.isShowing()) {
                    popupMenu.dismiss();
                    return;
                }
                if (isFinishing())
                    shutdownTts();

                if (readType != null && (readType.equals("Remember") || readType.equals("skjwpsPue"))) {

                    Intent intent = new Intent(BelongAnswere.this, ChaptersActivity.class);
                    intent.putExtra("Book", bookNumber);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("rhwnzGotte", "Remember");
                    utils.startActivityThrottled(
                        BelongAnswere.this,
                        intent
                    );

                }

                utils.finishSafely(BelongAnswere.this);
            }
        };

        getOnBackPressedDispatcher().addCallback(this, cb);
    }

    /**
     * Clears ttsRef and both speaking flags before stop and shutdown run on a separate thread, so
     * later calls find no engine and create a new one instead of reusing the one being shut down.
     */
    private void shutdownTts() {
        if (ttsRef != null && ttsRef.get() != null) {
            TextToSpeech tts =
                (TextToSpeech) ttsRef.get();

            ttsRef = null;
            speaking = false;
            speakingVerse = false;
            new Thread(() -> {
                tts.stop();
                tts.shutdown();
            }).start();
        }

        if (ttsListener != null) {
            ttsListener = null;
        }

        if (ttsButton != null) ttsButton.setColorFilter(accentColor);
    }

    /**
     * Binds the footer's previous, next and top buttons. updateNavButtons relies on
     * bottomPrevButton and bottomNextButton being found here.
     */
    private void bindFooterButtons(View root) {
        bottomPrevButton = root.findViewById(ViewIds.footerPrev);
        bottomNextButton = root.findViewById(ViewIds.footerNext);
        ImageView catTop = root.findViewById(ViewIds.footerTop);

        if (bottomPrevButton != null) {
            bottomPrevButton.setColorFilter(accentColor);
            bottomPrevButton.setOnClickListener(vx -> onPrevClick(vx));
        }

        if (bottomNextButton != null) {
            bottomNextButton.setColorFilter(accentColor);
            bottomNextButton.setOnClickListener(vx -> onNextClick(vx));
        }

        if (catTop != null) {
            catTop.setColorFilter(accentColor);
            catTop.setOnClickListener(vx -> onScrollTopClick(vx));
        }
    }

    private void animateVerses() {
        if (bottomBar != null) {
            utils.animateVisibility(bottomBar, View.VISIBLE, 300L);
        }
        Animation fade = AnimationUtils.loadAnimation(context, AnimationRes.fadeIn);
        verseList.startAnimation(fade);
    }

    /**
     * Previous is disabled only on book 1, chapter 1. Next is disabled only on the last chapter of
     * book bookTotal, which comes from the "bookTotal" preference. navigateNextIfPossible checks
     * nextButton.isEnabled(), so this is also what ends continuous reading after the last chapter.
     */
    private void updateNavButtons() {
        if (bookNumber == 1 && chapterNum == 1) {
            prevButton.setColorFilter(disabledColor);
            prevButton.setEnabled(false);
            bottomPrevButton.setColorFilter(disabledColor);
            bottomPrevButton.setEnabled(false);
        } else {
            prevButton.setColorFilter(accentColor);
            prevButton.setEnabled(true);
            bottomPrevButton.setColorFilter(accentColor);
            bottomPrevButton.setEnabled(true);
        }

        if (bookNumber == bookTotal && chapterNum == chapterCount) {
            nextButton.setColorFilter(disabledColor);
            nextButton.setEnabled(false);
            bottomNextButton.setColorFilter(disabledColor);
            bottomNextButton.setEnabled(false);
        } else {
            nextButton.setColorFilter(accentColor);
            nextButton.setEnabled(true);
            bottomNextButton.setColorFilter(accentColor);
            bottomNextButton.setEnabled(true);
        }
    }

    /**
     * Restarts the refresh countdown. Removing the pending task first prevents two refresh loops
     * from running.
     */
    private void resetAdTimer() {
        if (handler != null && adRefreshTask != null) {
            if (adRefreshDelay == 0) {
                adRefreshDelay = BibleApplication.slowDevice ? 90000 : 60000;
            }

            handler.removeCallbacks(adRefreshTask);
            handler.postDelayed(adRefreshTask, adRefreshDelay);
        }
    }

    /**
     * Queues a whole chapter. Every call to speak or playSilentUtterance adds one to
     * ttsQueueCount, so onDone can detect the end. For example, with ttsState 0, no comments and
     * three verses without headings, the title and pause make 2 and each verse adds its text and a
     * "SilenceVerse", for a total of 8.
     */
    private void speakVerses(ArrayList list) {
        if (analytics != null) {
            analytics.trackEvent("Chapter", "TTS", bookName);
        }
        if (!ttsReady) {
            activity.runOnUiThread(() -> showTtsErrorToast());
            return;
        }
        SharedPreferences audioPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean ttsComments = audioPrefs.getBoolean("pref_audio_comments", false);
        if (ttsRef == null || ttsRef.get() == null) return;
        boolean missingHeadings = false;

        // If any verse lacks a heading, the headings map is fetched on the executor while the
        // title is being queued.
        if (list != null) {
            for (Object o : list) {
                String heading = ((Verse) o).getCrossReference();
                if (heading == null || heading.isEmpty()) {
                    missingHeadings = true;
                    break;
                }
            }
        }
        Future mapFuture = null;
        if (missingHeadings && !executor.isShutdown()) {
            mapFuture = executor.submit(() -> loadVerseHeadings());
        }
        if (deviceUtils.isMuted(context)) {
            toaster.showSnackbar(context,
                rootView,
                String.valueOf(getResources().getText(StringIds.ttsLoading)),
                "SHORT", 4);
        }
        ttsButton.setColorFilter(highlightColor);
        // Every queued utterance is counted so that onDone can tell when the chapter is finished.
        ttsDoneCount = 0;
        ttsQueueCount = 0;
        if (ttsState == 0) {
            ((TextToSpeech) ttsRef.get()).speak(bookName + " " + chapterNum, TextToSpeech.QUEUE_ADD, null, "Titulo");
            ttsQueueCount++;
            ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "Silence");
            ttsQueueCount++;
            ttsPosition = 0;
            if (ttsComments && showComments) {
                // Both conditions store plain text in introText and headerText, replacing the HTML
                // parsed by loadVerses, and createAdapter passes these fields to the next adapter
                // it builds.
                if (bookIntro != null && !bookIntro.isEmpty()
                    && (introText = Html.fromHtml(bookIntro).toString().trim()).length() > 0) {
                    ((TextToSpeech) ttsRef.get()).speak(introText.toString(), TextToSpeech.QUEUE_ADD, null, "Header");
                    ttsQueueCount++;
                    // After the intro, a plain "Silence" is used when a header follows, so the
                    // position stays on the header row. "SilenceVerse" is used when the intro is
                    // the last row, which moves the position forward.
                    if (chapterHeader != null && !chapterHeader.isEmpty())
                        ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "Silence");
                    else
                        ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
                    ttsQueueCount++;
                }
                if (chapterHeader != null && !chapterHeader.isEmpty()
                    && (headerText = Html.fromHtml(chapterHeader).toString().trim()).length() > 0) {
                    ((TextToSpeech) ttsRef.get()).speak(headerText.toString(), TextToSpeech.QUEUE_ADD, null, "Header");
                    ttsQueueCount++;
                    ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
                    ttsQueueCount++;
                }
            }
        }
        if (list != null) {
            Map verseMap = null;
            // Waits at most 500 ms for the headings; a timeout or failure leaves headings missing
            // for this reading.
            if (missingHeadings && mapFuture != null) {
                try {
                    verseMap = (Map) mapFuture.get(500L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    verseMap = null;
                }
            }
            for (Object o : list) {
                Verse verse = (Verse) o;
                String heading = verse.getCrossReference();
                if ((heading == null || heading.isEmpty()) && verseMap != null) {
                    heading = (String) verseMap.get(verse.getVerse());
                }
                if (heading != null && !heading.isEmpty()) {
                    ((TextToSpeech) ttsRef.get()).speak(heading, TextToSpeech.QUEUE_ADD, null, "Header");
                    ttsQueueCount++;
                    ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "Silence");
                    ttsQueueCount++;
                }
                String content = verse.getText();
                // Verses with no text are skipped entirely, adding neither an utterance nor a
                // "SilenceVerse", so ttsPosition does not advance for them.
                if (content == null || content.isEmpty()) continue;
                ((TextToSpeech) ttsRef.get()).speak(content.toLowerCase(), TextToSpeech.QUEUE_ADD, null, "Chapter");
                ttsQueueCount++;
                // Commentary is read between two pauses, and the closing "SilenceVerse" marks the
                // end of the verse. Without commentary, a single 800 ms "SilenceVerse" marks it.
                if (ttsComments && showComments) {
                    CharSequence commentary = verse.getSpannedExtra();
                    if (commentary != null && commentary.length() > 0) {
                        ((TextToSpeech) ttsRef.get()).playSilentUtterance(800L, TextToSpeech.QUEUE_ADD, "Silence");
                        ttsQueueCount++;
                        ((TextToSpeech) ttsRef.get()).speak(commentary.toString(), TextToSpeech.QUEUE_ADD, null, "Header");
                        ttsQueueCount++;
                        ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
                        ttsQueueCount++;
                    }
                } else {
                    ((TextToSpeech) ttsRef.get()).playSilentUtterance(800L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
                    ttsQueueCount++;
                }
            }
            boolean hasHeaders = false;
            if (ttsComments && showComments) {
                boolean hasIntro = bookIntro != null && !bookIntro.isEmpty();
                boolean hasHeader = chapterHeader != null && !chapterHeader.isEmpty();
                hasHeaders = hasIntro || hasHeader;
            }
            // When intro or header rows are read, reading starts at row 0 so the first
            // "SilenceVerse" moves to row 1. Otherwise it starts directly at the first verse row.
            ttsPosition = hasHeaders ? 0 : 1;
            speaking = true;
            verseList.post(pendingRunnable = () -> scrollToCurrentTts(ttsComments));
            ((TextToSpeech) ttsRef.get()).speak(null, TextToSpeech.QUEUE_FLUSH, null, "Chapter");
        }
    }

    /**
     * Moves one chapter in either direction and crosses book boundaries, saving "last" plus the
     * book name and "lastBook". Going back from chapter 1 of book 3 opens book 2 at the chapter
     * given by getVerseCount, which becomes both chapterNum and chapterCount. Going forward from
     * the last chapter opens chapter 1 of the next book. At either end nothing changes, but the
     * chapter is still reloaded.
     */
    void navigateChapter(String direction) {
        BibleApplication.readerActive = true;
        refreshAds();

        // Daily mode lasts only for the first chapter; after any move the adapter no longer gets
        // the daily flag.
        if (dailyFlag == 1) dailyFlag = 0;

        if (bottomSheet != null && bottomSheet.isShowing()) bottomSheet.dismiss();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            switch (direction) {
                case "prev": {
                    reloadNeeded = false;
                    if (chapterNum != 1) {
                        ed.putString("last" + bookName, String.valueOf(chapterNum - 1));
                        chapterNum -= 1;
                        readType = "Verse";
                    } else {
                        int prevBook = bookNumber - 1;
                        if (prevBook != 0) {
                            String prevBookName = "";
                            BookInfo b = repository.getBookInfo(context, prevBook);
                            if (b != null) {
                                prevBookName = b.getName();
                                bookId = b.getId();
                            }

                            int prevTotal = repository.getVerseCount(context, prevBook);
                            ed.putInt("lastBook", prevBook);
                            ed.putString("last" + prevBookName, String.valueOf(prevTotal));
                            bookNumber = prevBook;
                            chapterNum = prevTotal;
                            chapterCount = prevTotal;
                            bookName = prevBookName;
                            readType = "Verse";
                        }
                    }
                    break;
                }

                case "next": {
                    reloadNeeded = false;
                    if (chapterNum != chapterCount) {
                        ed.putString("last" + bookName, String.valueOf(chapterNum + 1));
                        chapterNum += 1;
                        readType = "Verse";
                    } else {
                        int nextBook = bookNumber + 1;
                        if (nextBook <= bookTotal) {
                            String nextBookName = "";
                            BookInfo b = repository.getBookInfo(context, nextBook);
                            if (b != null) {
                                nextBookName = b.getName();
                                bookId = b.getId();
                            }
                            int nextTotal = repository.getVerseCount(context, nextBook);
                            ed.putInt("lastBook", nextBook);
                            ed.putString("last" + nextBookName, String.valueOf(1));
                            bookNumber = nextBook;
                            chapterNum = 1;
                            chapterCount = nextTotal;
                            bookName = nextBookName;
                            readType = "Verse";
                        }
                    }
                    break;
                }
            }
            ed.apply();
        }

        loadContent();
        animateVerses();
    }

    /**
     * Wraps header, verses and footer into a new ConcatAdapter each time. Nothing is attached
     * until initViews has created both single view adapters.
     */
    void updateAdapter() {
        if (headerAdapter != null && footerAdapter != null && adapter != null) {
            ConcatAdapter concatAdapter = new ConcatAdapter(headerAdapter, adapter, footerAdapter);
            if (verseList != null) {
                verseList.setAdapter(concatAdapter);
            }
        }
    }

    /**
     * Inflates the sheet asynchronously, and only once; saveVerseColor calls it again if the sheet
     * does not exist yet.
     */
    private void inflateBottomSheet() {
        if (bottomSheet != null) {
            return;
        }
        new AsyncLayoutInflater(this).inflate(LayoutIds.verseBottomSheet, null, (view, resId, parent) -> setupBottomSheet(view, resId, parent));
    }

    /**
     * Stamps lastOpened, hides the keyboard and starts loadVerses on a new thread with the
     * database chosen in "qapjTops", or defaultFilter when none is chosen.
     */
    private void loadContent() {
        BibleApplication.lastOpened = System.currentTimeMillis();
        if (verseList != null) {
            verseList.requestFocus();
        }
        utils.hideKeyboard(this);
        String databaseName = prefs.getString("qapjTops", defaultFilter);
        new Thread(() -> loadVerses(databaseName)).start();
    }

    private void onPrevClick(View v) {
        stopSpeaking(1);
        navigateChapter("prev");
    }

    private void onNextClick(View v) {
        stopSpeaking(1);
        navigateChapter("next");
    }

    private void revealBottomBar() {
        try {
            utils.animateVisibilityDefault(bottomBar, 0);
        } catch (Exception x) {
            FirebaseCrashlytics.getInstance().recordException(x);
        }
    }

    /**
     * Scrolls to the top and shows the bottom bar again 200 ms later, when the scroll has mostly
     * finished.
     */
    private void onScrollTopClick(View v) {
        verseList.smoothScrollToPosition(0);
        verseList.postDelayed(pendingRunnable = () -> revealBottomBar(), 200);
    }

    /**
     * Runs on the executor from speakVerses and returns headings keyed by verse number for the
     * current chapter.
     */
    private Map loadVerseHeadings() {
        return repository.loadExtrasMap(bookId, chapterNum, null);
    }

    /**
     * Hides the title and commentary views of the child at index ttsPosition unless comments are
     * being read aloud and shown. getChildAt counts only the views currently laid out, starting
     * from the first visible one. It then scrolls so that row ttsPosition - 1 is at the top.
     */
    private void scrollToCurrentTts(boolean skipHeaders) {
        View posView = verseList.getChildAt(ttsPosition);
        if (posView != null) {
            if (!skipHeaders || !showComments) {
                View tv = posView.findViewById(ViewIds.rowTitle);
                if (tv != null) tv.setVisibility(View.GONE);
                View tv2 = posView.findViewById(ViewIds.rowCommentary);
                if (tv2 != null) tv2.setVisibility(View.GONE);
            }
        }
        LinearLayoutManager lm = (LinearLayoutManager) verseList.getLayoutManager();
        if (lm != null)
            lm.scrollToPositionWithOffset(Math.max(0, ttsPosition - 1), 0);
    }

    private void showTtsErrorToast() {
        utils.showToast(activity, getResources().getStringArray(ArrayIds.ttsErrors)[0], Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Called by AdManager2 once ads may load. It shows the banner at once if the SDK reports ready
     * and otherwise defers to loadBannerAd.
     */
    @Override
    public void onAdsReady() {
        if (isFinishing() || isDestroyed()) return;
        if (adContainer != null && !noBanner && !adFree) {
            if (AdManager2.sdkReady.get()) {
                resetAdTimer();
                bannerLoader.showBanner(context.getApplicationContext(), activity, true, adContainer, adsController, adsInitializer, adMediator);
            } else {
                AdManager2.runWhenInitialized(() -> loadBannerAd());
            }
        }
    }

    /**
     * The "more" button gets the chapter menu, with titles that match the current switches and
     * reading mode. Any other view gets the verse menu, worked out from selectedHolder. Any
     * failure is reported and leaves the menu as inflated.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View rowView, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, rowView, info);
        MenuInflater inflater = getMenuInflater();
        if (rowView.getId() == ViewIds.moreButton) {
            try {
                MenuCompat.setGroupDividerEnabled(menu, true);
                inflater.inflate(MenuRes.chapterMenu, menu);
                MenuItem commentsItem = menu.findItem(ViewIds.showComments);
                MenuItem notesItem = menu.findItem(ViewIds.showNotes);
                MenuItem numbersItem = menu.findItem(ViewIds.showNumbers);
                MenuItem categoryItem = menu.findItem(ViewIds.readingMode);
                if (showComments)
                    commentsItem.setTitle(
                        getResources().getString(StringIds.commentsOn)
                    );

                if (showNotes)
                    notesItem.setTitle(
                        getResources().getString(StringIds.notesOn)
                    );

                if (showNumbers)
                    numbersItem.setTitle(
                        getResources().getString(StringIds.numbersOn)
                    );

                if (modType == 2)
                    categoryItem.setTitle(
                        getResources().getString(StringIds.readingModeAlt)
                    );
            } catch (Exception x) {
                FirebaseCrashlytics.getInstance().recordException(x);
            }
        } else {
            try {
                MenuCompat.setGroupDividerEnabled(menu, true);
                inflater.inflate(MenuRes.verseMenu, menu);
                MenuItem fav = menu.findItem(ViewIds.favorites);
                MenuItem verseColor = menu.findItem(ViewIds.highlight);
                MenuItem shareMenu = menu.findItem(ViewIds.whatsapp);
                MenuItem pastEvaluate = menu.findItem(ViewIds.notes);
                MenuItem copy = menu.findItem(ViewIds.copyCommentary);
                MenuItem play = menu.findItem(ViewIds.listen);
                VerseAdapter.VerseViewHolder holder = selectedHolder;
                if (holder != null) {
                    int verseIdx = holder.verseNumber;
                    if (verses != null && verseIdx > 0 && verseIdx - 1 < verses.size()) {
                        selectedVerse = (Verse) verses.get(holder.verseNumber - 1);
                    } else {
                        selectedVerse = null;
                    }
                    String commentaryText = String.valueOf(holder.compareText.getText());
                    String note = "";
                    if (selectedVerse != null) {
                        note = selectedVerse.getNote();
                    }
                    // Commentary copying is hidden when the resource flag is "0", when the
                    // commentary view is empty, or when it already shows the "copied" text.
                    if (getResources().getString(StringIds.commentaryCopyEnabled).equals("0")) {
                        copy.setVisible(false);
                    }
                    if (commentaryText.isEmpty() || commentaryText.contentEquals(context.getResources().getText(StringIds.copied))) {
                        copy.setVisible(false);
                    }
                    if (selectedVerse != null) {
                        // The note item reads "edit" only when notes are editable and the verse
                        // has a real note, meaning one that is neither empty nor the placeholder
                        // text for no commentary.
                        if (context.getResources().getString(StringIds.notesEditable).equals("1")
                                && note != null
                                && !note.isEmpty()
                                && !note.equals(context.getResources().getString(StringIds.noCommentary))) {
                            pastEvaluate.setTitle(getResources().getText(StringIds.editNote));
                        } else {
                            pastEvaluate.setTitle(getResources().getText(StringIds.addNote));
                        }
                    }
                    shareMenu.setVisible(deviceUtils.isWhatsAppInstalled(context));
                    if (selectedVerse != null) {
                        if (selectedVerse.isBookmarked()) {
                            fav.setTitle(getResources().getText(StringIds.removeFavorite));
                        } else {
                            fav.setTitle(getResources().getText(StringIds.addFavorite));
                        }
                    }
                    int defaultColor = backgroundColor;
                    Drawable bg = holder.itemView.getBackground();
                    if (bg instanceof ColorDrawable) {
                        defaultColor = ((ColorDrawable) bg).getColor();
                    }
                    // The row counts as not highlighted when its background is the plain
                    // background or the accent colour, so the item offers to highlight; any other
                    // colour offers to remove the highlight.
                    if (defaultColor == backgroundColor || defaultColor == accentColor) {
                        verseColor.setTitle(getResources().getText(StringIds.highlight));
                    } else {
                        verseColor.setTitle(getResources().getText(StringIds.removeHighlight));
                    }
                    if (!speaking && !speakingVerse) {
                        play.setTitle(getResources().getText(StringIds.listenVerse));
                    } else {
                        play.setTitle(getResources().getText(StringIds.stopListening));
                    }
                }
            } catch (Exception x) {
                FirebaseCrashlytics.getInstance().recordException(x);
            }
        }
    }

    /**
     * Both menus use ids such as favorites, highlight and listen, so the group id decides first
     * whether an item is a chapter menu command. Only items outside those four groups act on the
     * selected verse.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (groupId == ViewIds.groupNavigation
                || groupId == ViewIds.groupDisplay
                || groupId == ViewIds.groupTools
                || groupId == ViewIds.groupApp) {
            if (itemId == ViewIds.home) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Home");
                Intent intent = new Intent(this, WonderfOccasio.class);
                stopSpeaking(0);
                utils.startActivityThrottled(this, intent);
            } else if (itemId == ViewIds.favorites) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Favorites");
                Intent intent = new Intent(this, FavoritesActivity.class);
                stopSpeaking(0);
                utils.startActivityThrottled(this, intent);
            } else if (itemId == ViewIds.notesList) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Notes");
                Intent intent = new Intent(this, NotesActivity.class);
                stopSpeaking(0);
                utils.startActivityThrottled(this, intent);
            } else if (itemId == ViewIds.highlight) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Highlighted");
                Intent intent = new Intent(this, HighlightedVersesActivity.class);
                stopSpeaking(0);
                utils.startActivityThrottled(this, intent);
            } else if (itemId == ViewIds.chapters) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Chap modal");
                ChapterPickerDialog.INSTANCE.showChapterPicker(context, bookNumber, bookName);
            } else if (itemId == ViewIds.search) {
                if (analytics != null) analytics.trackEvent("Home menu", "Click", "Search");
                Intent intent = new Intent(this, SearchActivity.class);
                stopSpeaking(0);
                BibleApplication.searchQuery = "";
                utils.startActivityThrottled(this, intent);
            } else if (itemId == ViewIds.listen) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Listen");

                if (ttsRef != null && ttsRef.get() != null && ((TextToSpeech) ttsRef.get()).isSpeaking()) {
                    ((TextToSpeech) ttsRef.get()).stop();
                    speaking = false;
                    speakingVerse = false;
                    ttsButton.setColorFilter(accentColor);
                    item.setTitle(getResources().getString(StringIds.stopListening));
                } else {
                    if (ttsReady) speakVerses(verses);
                    else showTtsDialog(1, "", "");
                    item.setTitle(getResources().getString(StringIds.listenChapter));
                }

            } else if (itemId == ViewIds.showComments) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Show comments");
                togglePopupOption(1);
            } else if (itemId == ViewIds.showNotes) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Show notes");
                togglePopupOption(2);
            } else if (itemId == ViewIds.showNumbers) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Show numbers");
                togglePopupOption(3);
            } else if (itemId == ViewIds.daily) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Daily");
                // The cached daily entry needs at least 8 fields. Chapter count, book, verse and
                // chapter default to 1 when a field does not parse, and the background defaults to
                // 0.
                ArrayList daily = utils.getCachedEntryFields(context, "qarmorbeApx");
                if (daily.size() >= 8) {
                    int chapters = utils.parseIntOrDefault((String) daily.get(0), 1);
                    int book = utils.parseIntOrDefault((String) daily.get(2), 1);
                    int verse = utils.parseIntOrDefault((String) daily.get(4), 1);
                    int chapter = utils.parseIntOrDefault((String) daily.get(5), 1);
                    int background = utils.parseIntOrDefault((String) daily.get(7), 0);
                    String verseText = (String) daily.get(1);
                    String dailyBookName = (String) daily.get(3);
                    stopSpeaking(0);
                    utils.openVerseDetail(context, "Verse", chapters, verseText, dailyBookName, verse, chapter, book, background);
                }

            } else if (itemId == ViewIds.random) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Random");
                Intent intent = new Intent(this, StrengWhere.class);
                intent.putExtra("rhwnzGotte", "Random");
                stopSpeaking(0);
                utils.startActivityThrottled(this, intent);
            } else if (itemId == ViewIds.textSize) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Text size");
                FontSizeDialog.INSTANCE.showFontSizeDialog(context, verseNum, bookNumber, chapterNum, chapterCount, bookName, dailyFlag, this.getClass().getSimpleName());
            } else if (itemId == ViewIds.removeAds) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Remove ads");
                Intent intent = new Intent(this, SubscriptionActivity.class);
                stopSpeaking(0);
                utils.startActivityThrottled(this, intent);
            } else if (itemId == ViewIds.settings) {
                if (analytics != null) analytics.trackEvent("Chapter", "Top Menu", "Settings");
                Intent intent = new Intent(this, SettingsActivity.class);
                stopSpeaking(0);
                utils.startActivityThrottled(this, intent);
            } else if (itemId == ViewIds.readingMode) {
                utils.setModeAndRestart(context, modType, "Verses");
            } else if (itemId == android.R.id.home) {
                utils.finishSafely(this);
                return super.onContextItemSelected(item);
            } else {
                return super.onContextItemSelected(item);
            }
            return true;
        }

        // Verse actions need the holder recorded by the long press or menu handlers; without it
        // the call falls back to the superclass.
        VerseAdapter.VerseViewHolder holder = selectedHolder;
        if (holder == null) {
            return super.onContextItemSelected(item);
        }

        // getBindingAdapterPosition gives the row's position inside VerseAdapter, not inside the
        // ConcatAdapter, so the title row is not counted.
        int swipeVersePos = holder.getBindingAdapterPosition();
        int bookIdx = holder.bookId;
        int chapterIdx = holder.chapterNumber;
        int verseIdx = holder.verseNumber;
        if (verses != null && verseIdx > 0 && verseIdx - 1 < verses.size()) {
            selectedVerse = (Verse) verses.get(verseIdx - 1);
        } else {
            selectedVerse = null;
        }
        // After a context long click the tag view supplies the text. Otherwise the verse text is
        // used for sharing, copying and listening.
        TextView ct = contextSkip ? holder.tagView : holder.verseText;
        TextView cp = holder.compareText;
        TextView cb = holder.bookmarkView;
        TextView cn = holder.noteView;
        TextView cl = holder.titleView;
        String verseNumber = String.valueOf(holder.verseNumber);
        String verseText = String.valueOf(ct.getText());
        String commentary = String.valueOf(cp.getText());
        String bookmark = String.valueOf(cb.getText());
        if (itemId == ViewIds.favorites) {
            if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Favorites");
            if (selectedVerse != null) {
                boolean currentFav = selectedVerse.isBookmarked();
                repository.toggleVerseBookmark(bookIdx, chapterIdx, verseIdx);
                selectedVerse.setBookmarked(!currentFav);
                if (!currentFav)
                    toaster.showSnackbar(context,
                            rootView,
                            getString(StringIds.favoriteAdded),
                            "SHORT", 1);
                else
                    toaster.showSnackbar(context,
                            rootView,
                            getString(StringIds.favoriteRemoved),
                            "SHORT", 1);
                if (adapter != null) adapter.updateVerse(verseIdx, selectedVerse);
            }
            return true;
        } else if (itemId == ViewIds.highlight) {
            if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Mark");
            int defaultColor = backgroundColor;
            Drawable bg = holder.itemView.getBackground();
            if (bg instanceof ColorDrawable) {
                defaultColor = ((ColorDrawable) bg).getColor();
            }

            int markedColor = (selectedVerse != null) ? selectedVerse.getStatus() : 0;
            if (markedColor == 0) {
                saveVerseColor(bookIdx, chapterIdx, swipeVersePos, defaultColor, verseIdx, verseText);
            } else {
                repository.setVerseFlag(bookIdx, chapterIdx, verseIdx, 0);
                if (selectedVerse != null) {
                    selectedVerse.setStatus(0);
                    if (adapter != null) {
                        adapter.notifyItemChanged(swipeVersePos);
                    }
                }
                toaster.showSnackbar(context,
                        rootView,
                        String.valueOf(getResources().getText(StringIds.highlightRemoved)),
                        "SHORT", 3);
            }
            if (adapter != null) adapter.updateVerse(verseIdx, selectedVerse);
            return true;
        } else if (itemId == ViewIds.viewText) {
            String copyText;
            // The text shown follows this order: intro, then header, then commentary, then the
            // verse itself, each taken only if its long press flag is set and the text exists.
            if (longPressIntro && bookIntro != null && !bookIntro.isEmpty()) {
                copyText = bookIntro;
            } else if (longPressHeader && chapterHeader != null && !chapterHeader.isEmpty()) {
                copyText = chapterHeader;
            } else if (longPressCommentary && !commentary.isEmpty()) {
                copyText = commentary;
            } else {
                copyText = verseText;
            }
            if (!copyText.isEmpty()) {
                textDialog = textDialogs.createInfoDialog(context, activity, copyText, typeface);
            }
        } else if (itemId == ViewIds.listen) {
            if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Listen");
            // Listen works as a toggle. A running engine is stopped; otherwise the verse is read
            // directly when the engine is ready, or after showTtsDialog creates it with type 2.
            if (ttsRef != null && ttsRef.get() != null && ((TextToSpeech) ttsRef.get()).isSpeaking()) {
                ((TextToSpeech) ttsRef.get()).stop();
                speakingVerse = false;
                speaking = false;
                ttsButton.setColorFilter(accentColor);
            } else if (ttsReady) {
                speakVerse(verseText, verseNumber);
            } else {
                showTtsDialog(2, verseText, verseNumber);
            }
        } else if (itemId == ViewIds.notes) {
            if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Notes");
            openNotes(bookId, chapterNum, utils.parseIntOrDefault(verseNumber, 1));
            return true;
        } else if (itemId == 5639) {
            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), bookmark);
                clipboard.setPrimaryClip(clip);
                toaster.showSnackbar(context,
                        rootView,
                        String.valueOf(getResources().getText(StringIds.copied)),
                        "SHORT", 0);
            }
        } else if (itemId == ViewIds.whatsapp) {
            if (deviceUtils.isWhatsAppInstalled(context)) {
                try {
                    if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Whatsapp");
                    String fullText = utils.buildShareText(
                            context,
                            "WA",
                            bookName,
                            String.valueOf(chapterNum),
                            verseNumber,
                            verseText
                    );
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // Limiting the intent to the WhatsApp package makes it open that app only. The
                    // item is already hidden when the app is absent, and ActivityNotFoundException
                    // is reported if it cannot open.
                    intent.setPackage("com.whatsapp");
                    intent.putExtra(Intent.EXTRA_TEXT, fullText);
                    intent.setType("text/plain");
                    stopSpeaking(0);
                    utils.startActivityThrottled(this, intent);
                } catch (ActivityNotFoundException x) {
                    FirebaseCrashlytics.getInstance().recordException(x);
                }
            }
            return true;
        } else if (itemId == ViewIds.share) {
            if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Share");
            String fullText = utils.buildShareText(
                    context,
                    "Other",
                    bookName,
                    String.valueOf(chapterNum),
                    verseNumber,
                    verseText
            );
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject));
            intent.putExtra(Intent.EXTRA_TEXT, fullText);
            intent.setType("text/plain");
            stopSpeaking(0);
            startActivity(Intent.createChooser(intent, getResources().getString(StringIds.shareVia)));
            return true;
        } else if (itemId == ViewIds.facebook) {
            if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Facebook");
            String fullText = utils.buildShareText(
                    context,
                    "FB",
                    bookName,
                    String.valueOf(chapterNum),
                    verseNumber,
                    verseText
            );
            try {
                // The quote carries the verse, and the link points to this app's store page, with
                // the package name also set as the referrer term.
                ShareLinkContent shareLinkContent = ((ShareLinkContent.Builder) new ShareLinkContent.Builder()
                        .setQuote(fullText)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" +
                                getPackageName() +
                                "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" +
                                getPackageName())))
                        .build();
                new ShareDialog(this).show(shareLinkContent);
            } catch (Exception x) {
                FirebaseCrashlytics.getInstance().recordException(x);
            }
            return true;
        } else if (itemId == ViewIds.copy) {
            if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Copy");
            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
            String fullText = utils.buildShareText(
                    context,
                    "Other",
                    bookName,
                    String.valueOf(chapterNum),
                    verseNumber,
                    verseText
            );
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), fullText);
                clipboard.setPrimaryClip(clip);
                toaster.showSnackbar(context,
                        rootView,
                        String.valueOf(getResources().getText(StringIds.copied)),
                        "SHORT", 0);
            }
            return true;
        } else if (itemId == ViewIds.copyCommentary) {
            if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Copy commentary");
            String copyText = commentary;
            // For a header long press this copies the note view's text, and for an intro long
            // press the title view's text; otherwise it copies the commentary view's text. Nothing
            // is copied when the text is empty.
            if (longPressHeader) {
                copyText = String.valueOf(cn.getText());
            } else if (longPressIntro) {
                copyText = String.valueOf(cl.getText());
            }
            if (!copyText.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), copyText);
                    clipboard.setPrimaryClip(clip);
                    toaster.showSnackbar(context,
                            rootView,
                            String.valueOf(getResources().getText(StringIds.copied)),
                            "SHORT", 0);
                }
            }
            return true;
        } else if (itemId == ViewIds.shareImage) {
            if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Share with img");
            stopSpeaking(0);
            // The random background is chosen once and reused for every later image share from
            // this screen.
            if (shareImageBackground == 0) {
                shareImageBackground = themeUtils.pickRandomImageId(context);
            }
            utils.openVerseDetail(context, "Verse", chapterCount, verseText, bookName,
                    utils.parseIntOrDefault(verseNumber, 1),
                    chapterNum,
                    bookNumber,
                    shareImageBackground);
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Clears all context flags so the next menu starts again in plain verse mode.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        contextSkip = false;
        longPressHeader = false;
        longPressIntro = false;
        longPressCommentary = false;
    }

    /**
     * Sets up the screen in this order: restore flags, edge-to-edge drawing, the required layout,
     * an early exit to SplashActivity before the app is initialized, ad singletons, colours, saved
     * switches, intent extras and insets. initViews is posted at the end, so setup that depends on
     * it waits until onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;
        if (savedInstanceState != null) {
            reloadNeeded = true;
            scrollToSaved = true;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controllerCompat =
                new WindowInsetsControllerCompat(
                        getWindow(), getWindow().getDecorView());
        try {
            controllerCompat.setAppearanceLightStatusBars(false);
        } catch (Exception ignored) {
        }
        setContentView(LayoutIds.activityVerses);
        orientation = getResources().getConfiguration().orientation;
        if (!BibleApplication.initialized) {
            Intent intent = new Intent(this, SplashActivity.class);
            utils.startActivityThrottled(this, intent);
            utils.finishSafely(this);
            return;
        } else {
            // The first instance records the orientation. A later instance in a different
            // orientation counts as a reload, so onVersesLoaded skips its ad request.
            if (BibleApplication.lastOrientation == 0) {
                BibleApplication.lastOrientation = orientation;
            } else if (BibleApplication.lastOrientation != orientation) {
                reloadNeeded = true;
                BibleApplication.lastOrientation = orientation;
            }
        }
        activity = this;
        defaultFilter = getResources().getString(StringIds.defaultDatabase);
        if (searchableInfo == null || searchManager == null) {
            new Thread(() -> loadSearchManager()).start();
        }
        if (adsController == null) adsController = AdManager.getInstance();
        if (bannerLoader == null) bannerLoader = InterstitialController.getInstance();
        if (adsInitializer == null) adsInitializer = AdManager2.getInstance();
        if (adMediator == null) adMediator = PangleAdLoader.getInstance();
        adRefreshDelay = BibleApplication.slowDevice ? 90000 : 60000;
        backgroundColor = ContextCompat.getColor(context, ColorRes.background);
        highlightColor = ContextCompat.getColor(context, ColorRes.ttsActive);
        accentColor = utils.getThemeColor(this, "kbymqdZbx");
        int prabshakForbo = utils.getThemeColor(this, "prabshakForbo");
        disabledColor = ContextCompat.getColor(context, ColorRes.disabled);
        rootView = findViewById(android.R.id.content);
        bottomBar = findViewById(ViewIds.bottomBar);
        emptyView = findViewById(android.R.id.empty);
        adContainer = findViewById(ViewIds.adContainer);
        if (emptyView != null) emptyView.setTextColor(accentColor);
        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(
                    ContextCompat.getColor(this, android.R.color.white));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            subtitleView = findViewById(ViewIds.toolbarTitle);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        showLiveColors = prefs.getBoolean("bliveMolten", true);
        noBanner = prefs.getBoolean("noBanner", false);
        modType = prefs.getInt("modType", 1);
        adFree = prefs.getBoolean("gpelaiaFire", false);
        fontName = utils.getFontType(this);
        typeface = utils.getTypeface(this);
        // Hidden commentary overrides the saved switch for this session without changing the
        // preference.
        if (BibleApplication.hideCommentary)
            showComments = false;
        if (analytics != null) {
            analytics.trackScreen(this, "Verses");
        }
        LinearLayout adBanner = findViewById(ViewIds.bannerLayout);
        adsController.hideBannerIfDisabled(context, adBanner, null, "BelongAnswere");
        BibleApplication.readerActive = true;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bookNumber = bundle.getInt("Book", 1);
            chapterNum = bundle.getInt("Chap", 1);
            dailyFlag = bundle.getInt("Daily", 0);
            chapterCount = bundle.getInt("ChapQuant", 1);
            bookName = bundle.getString("BookName", "");
            verseNum = bundle.getInt("Ver", 1);
            readType = bundle.getString("rhwnzGotte", "");
            if (readType != null && (readType.equals("Daily") || readType.equals("Remember"))) {
                BibleApplication.openedFromReminder = true;
            }
            // Opening from the daily notice stores this chapter as the last read for the book and
            // cancels notification 3010.
            if (dailyFlag == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNum));
                editor.putInt("lastBook", bookNumber);
                editor.apply();
                NotificationManager mNotificationManager = (NotificationManager)
                        getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                if (mNotificationManager != null)
                    mNotificationManager.cancel(3010);
            }
        }
        CoordinatorLayout rootCoordinator = findViewById(ViewIds.coordinator);
        AppBarLayout appBar = findViewById(ViewIds.appBar);
        View container = findViewById(ViewIds.content);
        verseList = findViewById(ViewIds.verseList);
        utils.setEdgeColor(verseList, accentColor);
        // Change animations are turned off on slow devices, so the frequent row updates from
        // highlights and bookmarks redraw without animating.
        if (BibleApplication.slowDevice) {
            RecyclerView.ItemAnimator anim =
                    verseList.getItemAnimator();
            if (anim instanceof SimpleItemAnimator)
                ((SimpleItemAnimator) anim).setSupportsChangeAnimations(false);
        }
        if (rootCoordinator != null) {
            ViewCompat.setOnApplyWindowInsetsListener(
                    rootCoordinator,
                    (v, insets) -> {
                        Insets s =
                                insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        Insets d =
                                insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                        // Each horizontal side uses the larger of the system bar and cutout
                        // insets. For example, a left cutout of 80 px with no bar gives 80 px of
                        // left padding; the vertical padding is left as it is.
                        int left = Math.max(s.left, d.left);
                        int right = Math.max(s.right, d.right);

                        v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());

                        return insets;
                    }
            );
        }
        if (verseList != null) {
            verseList.setLayoutManager(new LinearLayoutManager(this));
            verseList.addOnScrollListener(scrollListener);
        }
        if (appBar != null) {
            utils.setGradientBackground(appBar, accentColor, prabshakForbo);
            ViewCompat.setOnApplyWindowInsetsListener(
                    appBar,
                    (v, insets) -> {
                        Insets bars =
                                insets.getInsets(
                                        WindowInsetsCompat.Type.statusBars());
                        v.setPadding(
                                v.getPaddingLeft(),
                                bars.top,
                                v.getPaddingRight(),
                                v.getPaddingBottom()
                        );
                        return insets;
                    }
            );
        }
        if (adContainer != null) {
            ViewCompat.setOnApplyWindowInsetsListener(adContainer,
                    (v, i) -> applyBottomInsets(v, i));

        }
        if (container != null) {
            ViewCompat.setOnApplyWindowInsetsListener(
                    container,
                    (v, i) -> applyTopInsets(v, i)
            );
        }
        // A loading layout covers the content until createAdapter first hides it.
        loadingOverlay = utils.createLoadingLayout(context, activity);
        if (activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()) {
            rootView.addView(loadingOverlay);
        }
        ImageView btnHome = findViewById(ViewIds.homeButton);
        menuAnchor = findViewById(ViewIds.menuButton);
        ttsButton = findViewById(ViewIds.listenButton);
        if (btnHome != null) btnHome.setColorFilter(accentColor);
        if (menuAnchor != null) menuAnchor.setColorFilter(accentColor);
        prevButton = findViewById(ViewIds.prevButton);
        nextButton = findViewById(ViewIds.nextButton);
        new Handler(Looper.getMainLooper()).post(() -> initViews(btnHome));
    }

    /**
     * The menu is stored for togglePopupOption. Its findItem calls for the display switches can
     * return null and are checked there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        new Handler(Looper.getMainLooper()).post(() -> setupMenu(menu));
        return true;
    }

    /**
     * Uses stopSpeaking(1), so chapter reading resumes on the chosen chapter once it loads.
     */
    @Override
    public void onChapterSelected(int newChapter) {
        stopSpeaking(1);
        chapterNum = newChapter;
        animateVerses();
        loadContent();
    }

    /**
     * Type 1 switches comments, 2 notes (only if the repository has them, otherwise a snackbar
     * explains), 3 verse numbers and 4 live colours. Each change is saved, the adapter is rebuilt
     * and faded in, and the popup is marked for rebuilding.
     */
    private void togglePopupOption(int type) {
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }

        utils.animateVisibility(emptyView, View.GONE, 300L);
        MenuItem itemOne = null;
        MenuItem itemTwo = null;
        MenuItem itemThree = null;
        if (optionsMenu != null) {
            itemOne = optionsMenu.findItem(ViewIds.showComments);
            itemTwo = optionsMenu.findItem(ViewIds.showNotes);
            itemThree = optionsMenu.findItem(ViewIds.showNumbers);
        }

        if (type == 1) {
            if (showComments) {
                showComments = false;
                if (itemOne != null) itemOne.setTitle(getResources().getString(StringIds.commentsOff));
            } else {
                showComments = true;
                if (itemOne != null) itemOne.setTitle(getResources().getString(StringIds.commentsOn));
            }
            prefs.edit().putBoolean("showComments", showComments).apply();
        } else if (type == 2) {
            if (!repository.hasFamilyVerses()) {
                toaster.showSnackbar(context,
                    rootView,
                    String.valueOf(getResources().getText(StringIds.notesUnavailable)),
                    "LONG", 2);
            } else {
                if (showNotes) {
                    showNotes = false;
                    if (itemTwo != null) itemTwo.setTitle(getResources().getString(StringIds.notesOff));
                } else {
                    showNotes = true;
                    if (itemTwo != null) itemTwo.setTitle(getResources().getString(StringIds.notesOn));
                }
                prefs.edit().putBoolean("showNotes", showNotes).apply();
            }
        } else if (type == 3) {
            if (showNumbers) {
                showNumbers = false;
                if (itemThree != null) itemThree.setTitle(getResources().getString(StringIds.numbersOff));
            } else {
                showNumbers = true;
                if (itemThree != null) itemThree.setTitle(getResources().getString(StringIds.numbersOn));
            }

            prefs.edit().putBoolean("showNumbers", showNumbers).apply();
        } else if (type == 4) {
            showLiveColors = !showLiveColors;
            prefs.edit().putBoolean("bliveMolten", showLiveColors).apply();
        }

        adapter = createAdapter(showComments, showNotes, showNumbers, showLiveColors, verses);
        updateAdapter();
        utils.fadeIn(verseList, 650);
        menuStale = true;
    }

    /**
     * Caches by resource id. A null result is stored too, and because get then returns null, the
     * next call tries to load the drawable again.
     */
    private Drawable getCachedDrawable(int res) {
        Drawable d = (Drawable) drawableCache.get(res);
        if (d != null)
            return d;
        d = ContextCompat.getDrawable(context, res);
        drawableCache.put(res, d);
        return d;
    }

    /**
     * Rows for the off state use the off icon and stay untinted, while rows for the on state are
     * tinted with the accent colour. The width comes from the whole screen: portrait at 1080 px
     * gives 1080 / 2.8 * 2.4 = 925 px, and landscape at 2400 px gives 2400 / 2.8 * 1.2 = 1028 px.
     */
    private CustomPowerMenu buildPopupMenu() {
        Drawable chaptersIcon = getCachedDrawable(DrawableRes.icChapters);
        Drawable textSizeIcon = getCachedDrawable(DrawableRes.icTextSize);
        Drawable noteIcon = getCachedDrawable(DrawableRes.icNotesOn);
        Drawable numIcon = getCachedDrawable(DrawableRes.icNumbersOn);
        Drawable readIcon = getCachedDrawable(DrawableRes.icReadingMode);
        String readTitle = getString(StringIds.readingMode);
        if (modType == 2) {
            readIcon = getCachedDrawable(DrawableRes.icReadingModeAlt);
            readTitle = getString(StringIds.readingModeAlt);
        }
        String notesTitle = getString(StringIds.notesOn);
        String numTitle = getString(StringIds.numbersOn);

        DrawableLabel chaptersItem = null;
        DrawableLabel textSizeItem = null;
        DrawableLabel readItem = null;
        DrawableLabel noteItem = null;
        DrawableLabel numItem = null;

        if (chaptersIcon != null) {
            chaptersIcon.setTint(accentColor);
            chaptersItem = new DrawableLabel(chaptersIcon, getString(StringIds.chapterList));
        }
        if (textSizeIcon != null) {
            textSizeIcon.setTint(accentColor);
            textSizeItem = new DrawableLabel(textSizeIcon, getString(StringIds.textSize));
        }
        if (readIcon != null) {
            readIcon.setTint(accentColor);
            readItem = new DrawableLabel(readIcon, readTitle);
        }
        if (!showNumbers) {
            numIcon = getCachedDrawable(DrawableRes.icNumbersOff);
            numTitle = getString(StringIds.numbersOff);
        }
        if (numIcon != null) {
            if (showNumbers) {
                numIcon.setTint(accentColor);
            }
            numItem = new DrawableLabel(numIcon, numTitle);
        }
        if (!showNotes) {
            noteIcon = getCachedDrawable(DrawableRes.icNotesOff);
            notesTitle = getString(StringIds.notesOff);
        }
        if (noteIcon != null) {
            if (showNotes) {
                noteIcon.setTint(accentColor);
            }
            noteItem = new DrawableLabel(noteIcon, notesTitle);
        }
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int widthPx;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            widthPx = (int) ((screenWidth / 2.80) * 2.40);
        } else {
            widthPx = (int) ((screenWidth / 2.80) * 1.20);
        }
        int paddingPx = utils.dpToPxCached(context, 4.0f);
        CustomPowerMenu.Builder builder = new CustomPowerMenu.Builder(context,
            new IconItemAdapter());
        if (chaptersItem != null) {
            builder.addItem(chaptersItem);
        }
        if (textSizeItem != null) {
            builder.addItem(textSizeItem);
        }
        if (readItem != null) {
            builder.addItem(readItem);
        }
        if (noteItem != null) {
            builder.addItem(noteItem);
        }
        if (numItem != null) {
            builder.addItem(numItem);
        }
        builder.setPadding(paddingPx);
        builder.setOnMenuItemClickListener(popupListener);
        builder.setAnimation(MenuAnimation.DROP_DOWN);
        builder.setMenuRadius(30f);
        builder.setMenuShadow(10f);
        builder.setAutoDismiss(true);
        builder.setWidth(widthPx);
        builder.setBackgroundColor(backgroundColor);
        // The comments row exists only with commentary present and enabled, which matches the
        // position 5 check in popupListener.
        if (BibleApplication.hasCommentary && BibleApplication.commentaryEnabled) {
            Drawable lexIcon = getCachedDrawable(DrawableRes.icCommentsOn);
            String lexTitle = getString(StringIds.commentsOn);
            if (!showComments) {
                lexIcon = getCachedDrawable(DrawableRes.icCommentsOff);
                lexTitle = getString(StringIds.commentsOff);
            } else {
                if (lexIcon != null) {
                    lexIcon.setTint(accentColor);
                }
            }
            if (lexIcon != null) {
                builder.addItem(new DrawableLabel(lexIcon, lexTitle));
            }
        }
        if (BibleApplication.hasReferences) {
            Drawable colorIcon = getCachedDrawable(DrawableRes.icColorsOn);
            String colorTitle = getString(StringIds.colorsOn);
            if (!showLiveColors) {
                colorIcon = getCachedDrawable(DrawableRes.icColorsOff);
                colorTitle = getString(StringIds.colorsOff);
            } else {
                if (colorIcon != null)
                    colorIcon.setTint(accentColor);
            }
            if (colorIcon != null) {
                builder.addItem(new DrawableLabel(colorIcon, colorTitle));
            }
        }
        CustomPowerMenu menu = builder.build();
        menu.setBackgroundColor(Color.BLACK);
        return menu;
    }

    /**
     * Starts preloadIcons on a new thread so that icon decoding stays off the UI thread.
     */
    private void startPreload(Context appCtx) {
        new Thread(() -> preloadIcons()).start();
    }

    /**
     * Stores the chosen verse's position, previous colour, book, chapter, verse and text in
     * preferences. jcraftsmZobwd reads them back when a sheet button is tapped. If the sheet has
     * not been built yet, this call only starts inflating it, so no sheet appears for that tap.
     */
    private void saveVerseColor(int bookIdx, int chapterNumber, int currentVerseNum, int color, int verseIdx, String verseText) {
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            edit.putInt("ver_position_color", currentVerseNum);
            edit.putInt("ver_prior_color", color);
            edit.putInt("establishThereforeColores", bookIdx);
            edit.putInt("yourselveMultitudeColores", chapterNumber);
            edit.putInt("obashanUnderstber", verseIdx);
            edit.putString("ver_text", verseText);
            edit.apply();
        }
        if (bottomSheet == null) {
            inflateBottomSheet();
        } else if (activity != null && !activity.isFinishing()) {
            bottomSheet.show();
        }
    }

    /**
     * Every adapter built here gets the current display switches and the same listeners. It also
     * hides the loading overlay, so the first adapter removes the spinner.
     */
    VerseAdapter createAdapter(boolean comments, boolean notes, boolean numbers, boolean liveColors, ArrayList list) {
        VerseAdapter verseAdapter = new VerseAdapter(context, this, list);
        verseAdapter.setVerseDisplayOptions(comments, notes, numbers, liveColors, dailyFlag, verseNum, modType, readType, speaking, introText, headerText);
        verseAdapter.setCompareVerses(footnotes);
        verseAdapter.setItemClickListener((position, view, holder) -> onVerseClick(position, view, holder));
        verseAdapter.setItemLongClickListener((position, view, holder) -> onVerseLongPress(position, view, holder));
        verseAdapter.setActionListener((view, holder) -> onVerseMenu(view, holder));
        verseAdapter.setChapterListener((book, chapter, verse) -> openNotes(book, chapter, verse));
        verseAdapter.setContextMenuListener(new VerseAdapter.ContextMenuListener() {
            @Override
            public boolean onContextItemLongClick(View view, VerseAdapter.VerseViewHolder holder) {
                selectedHolder = holder;
                contextSkip = true;
                openContextMenu(view);
                return true;
            }

            @Override
            public void onContextMenuAction(int position, View view, int book, int chapter, int verse, String text) {
                Drawable background = view.getBackground();
                int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : backgroundColor;
                if (verses != null && verse > 0 && verse - 1 < verses.size()) {
                    selectedVerse = (Verse) verses.get(verse - 1);
                } else {
                    selectedVerse = null;
                }
                if ((selectedVerse != null ? selectedVerse.getStatus() : 0) == 0) {
                    saveVerseColor(book, chapter, position + 1, color, verse, text);
                    return;
                }
                repository.setVerseFlag(book, chapter, verse, 0);
                if (selectedVerse != null) {
                    selectedVerse.setStatus(0);
                    if (adapter != null) {
                        adapter.notifyItemChanged(position);
                        adapter.updateVerse(verse, selectedVerse);
                    }
                }
                toaster.showSnackbar(context, rootView,
                        String.valueOf(getResources().getText(StringIds.highlightRemoved)), "SHORT", 3);
            }
        });
        verseAdapter.setLongPressListener((view, intro, holder) -> onHeaderLongPress(view, intro, holder));
        verseAdapter.setSelectionListener((view, holder) -> onCommentaryLongPress(view, holder));
        loadingOverlay.setVisibility(View.INVISIBLE);
        return verseAdapter;
    }

    /**
     * Shows an indeterminate wait dialog, reads the audio preferences and creates a new engine on
     * the Google TTS package, whose init result goes to onTtsInit with the given type. The extra
     * text appears only when the device is muted.
     */
    private void showTtsDialog(int type, String verseText, String verseNumber) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);
        ProgressBar spinner =
                new ProgressBar(context);
        spinner.setPadding(0, 50, 0, 50);
        spinner.setIndeterminateTintList(
                ColorStateList.valueOf(accentColor));
        layout.addView(spinner);
        if (deviceUtils.isMuted(context)) {
            TextView hint = new TextView(context);
            hint.setPadding(0, 30, 0, 0);
            hint.setGravity(Gravity.CENTER);
            hint.setText(getResources().getString(StringIds.ttsLoading));
            hint.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources()
                            .getDimension(DimenRes.dialogTextSize));
            hint.setTypeface(hint.getTypeface(), Typeface.BOLD);
            layout.addView(hint);
        }
        String title = verseNumber != null && !verseNumber.isEmpty() ? getResources().getString(StringIds.listenVerse) : getResources().getString(StringIds.listenChapter);
        progressDialog = new AlertDialog
                .Builder(
                context, StyleRes.dialogTheme)
                .setTitle(title)
                .setMessage(
                        getResources().getString(StringIds.pleaseWait)
                )
                .setView(layout)
                .setCancelable(true)
                .create();
        if (activity != null && !activity.isFinishing()) {
            progressDialog.show();
        }
        if (defaultPrefs == null) defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        audioLang = defaultPrefs.getString("pref_audio_lang", getString(StringIds.ttsDefaultLanguage));
        audioVoices = defaultPrefs.getString("pref_audio_voices", null);
        speechRate = defaultPrefs.getInt("pref_audio_speed", 0);
        speechPitch = defaultPrefs.getInt("pref_audio_voice", 0);
        // Stored speeds and pitches are tenths. 0 means unset and gives 1.1 and 0.8, and a stored
        // 15 gives 1.5.
        speechRate = speechRate == 0 ? 1.1 : (float) speechRate / 10.0f;
        speechPitch = speechPitch == 0 ? 0.80 : (float) speechPitch / 10.0f;
        ttsRef = new SoftReference<>(new TextToSpeech(getApplicationContext(), (status) -> onTtsInit(type, verseText, verseNumber, status), "com.google.android.tts"));
        if (ttsRef.get() != null) {
            ttsState = 0;
            ((TextToSpeech) ttsRef.get()).setOnUtteranceProgressListener(ttsListener = new UtteranceProgressListener() {
                private void resetTtsButton() {
                    ttsButton.setColorFilter(accentColor);
                }

                private void scrollTtsToCurrentVerse() {
                    try {
                        LinearLayoutManager lm = (LinearLayoutManager) verseList.getLayoutManager();
                        if (lm != null) {
                            int pos = Math.max(0, ttsPosition - 1);
                            lm.scrollToPositionWithOffset(pos, 0);
                        }
                    } catch (Exception x) {
                        FirebaseCrashlytics.getInstance().recordException(x);
                    }
                }

                // Runs 3 s after the last utterance. If the next button is enabled it keeps
                // speaking set and moves on, so onVersesLoaded reads the next chapter; at the end
                // it stops and resets the button.
                private void navigateNextIfPossible() {
                    try {
                        if (nextButton.isEnabled()) {
                            speaking = true;
                            navigateChapter("next");
                        } else {
                            speaking = false;
                            ttsButton.setColorFilter(accentColor);
                        }
                    } catch (Exception x) {
                        FirebaseCrashlytics.getInstance().recordException(x);
                    }
                }

                private void showTtsError() {
                    ttsState = 0;
                    ttsReady = false;
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    utils.showToast(activity, getResources().getStringArray(ArrayIds.ttsErrors)[0], Toast.LENGTH_LONG, Gravity.CENTER);
                    speakingVerse = false;
                    ttsButton.setColorFilter(accentColor);
                }

                // Callbacks come on the engine's thread, so UI work is sent to the UI thread or
                // posted to the list. "SilenceFinalVerse" ends single-verse reading, and every
                // "SilenceVerse" moves to the next row and scrolls to it 150 ms later.
                @Override
                public void onDone(String utteranceId) {
                    if (utteranceId.equals("SilenceFinalVerse")) {
                        speakingVerse = false;
                        activity.runOnUiThread(this::resetTtsButton);
                    }
                    ttsDoneCount++;
                    if (utteranceId.equals("SilenceVerse")) {
                        ttsPosition++;
                        View lst = verseList;
                        Runnable runnable = this::scrollTtsToCurrentVerse;
                        pendingRunnable = runnable;
                        lst.postDelayed(runnable, 150L);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    if (ttsDoneCount == ttsQueueCount) {
                        View lst = verseList;
                        Runnable runnable = this::navigateNextIfPossible;
                        pendingRunnable = runnable;
                        lst.postDelayed(runnable, 3000L);
                    }
                }

                // Only a live activity shows the error, and it resets the state so the next
                // attempt creates a new engine.
                @Override
                public void onError(String utteranceId) {
                    if (
                        activity != null
                            && !activity.isFinishing()
                            && !activity.isDestroyed()
                    ) {
                        activity.runOnUiThread(this::showTtsError);
                    }
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                }

                @Override
                public void onStart(String utteranceId) {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Reads one verse: the reference "book chapter verse", then the heading from the loaded list
     * or the repository, then the lowercased text, ending with "SilenceFinalVerse". These
     * utterances are not added to ttsQueueCount.
     */
    private void speakVerse(String verse, String verseNumber) {
        if (analytics != null) {
            analytics.trackEvent("Chapter", "TTS", bookName + " " + chapterNum);
        }
        if (!ttsReady
            || searching
            || ttsRef == null || ttsRef.get() == null) {
            utils.showToast(activity, getResources().getStringArray(ArrayIds.ttsErrors)[0], Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }
        if (deviceUtils.isMuted(context)) {
            toaster.showSnackbar(context, rootView,
                    String.valueOf(getResources().getText(StringIds.ttsLoading)),
                    "SHORT", 4);
        }
        ttsButton.setColorFilter(highlightColor);
        String d = bookName + " " + chapterNum + " " + verseNumber;
        ((TextToSpeech) ttsRef.get()).speak(d, TextToSpeech.QUEUE_ADD, null, "Header");
        ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "Silence");
        String pron = "";
        if (verses != null) {
            // The verse number is 1-based and defaults to 1, so "7" looks at index 6, and an index
            // outside the list leaves the heading empty.
            int ind = utils.parseIntOrDefault(verseNumber, 1);
            ind--;
            if (ind >= 0 && ind < verses.size()) {
                pron = ((Verse) verses.get(ind)).getCrossReference();
            }
        }
        if (pron == null || pron.isEmpty()) {
            pron = repository.getSecondaryExtra(bookId, chapterNum, utils.parseIntOrDefault(verseNumber, 1));
        }
        if (pron != null && !pron.isEmpty()) {
            ((TextToSpeech) ttsRef.get()).speak(pron, TextToSpeech.QUEUE_ADD, null, "Header");
            ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "Silence");
        }
        speakingVerse = true;
        ((TextToSpeech) ttsRef.get()).speak(verse.toLowerCase(), TextToSpeech.QUEUE_ADD, null, "Verse");
        ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "SilenceFinalVerse");
    }

    /**
     * Handles taps on the bottom sheet's views. It uses the verse that saveVerseColor stored,
     * closes the sheet first, and always marks the tapped view as selected.
     */
    public void jcraftsmZobwd(View m) {
        if (prefs != null && repository != null) {
            if (bottomSheet != null && bottomSheet.isShowing()) bottomSheet.dismiss();
            int vListPos = prefs.getInt("obashanUnderstber", 1);
            int book = prefs.getInt("establishThereforeColores", 1);
            int chapter = prefs.getInt("yourselveMultitudeColores", 1);
            if (verses != null && vListPos > 0 && vListPos - 1 < verses.size()) {
                selectedVerse = (Verse) verses.get(vListPos - 1);
            } else {
                selectedVerse = null;
            }
            String favText = prefs.getString("ver_text", "");
            int cIdD = 0;
            prefs.getInt("ver_position_color", 0);
            String versT = utils.buildShareText(context, "Other", bookName, String.valueOf(chapterNum), String.valueOf(vListPos), favText);
            int vId = m.getId();
            String colorId = deviceUtils.keyForId(vId);
            // A colour button is recognized when deviceUtils maps its view id to a key. The
            // repository gets that colour, but the verse's own status takes the colour only when
            // it had none before, and only then is the confirmation shown.
            if (colorId != null) {
                if (selectedVerse != null) {
                    int color = deviceUtils.getKeyId(colorId);
                    if (selectedVerse.getStatus() == 0) {
                        cIdD = color;
                    }
                    repository.setVerseFlag(book, chapter, vListPos, color);
                    selectedVerse.setStatus(cIdD);
                    if (adapter != null) adapter.updateVerse(vListPos, selectedVerse);
                    if (cIdD != 0)
                        toaster.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.highlighted)), "SHORT", 3);
                }
            } else if (vId == ViewIds.sheetFavorite || vId == ViewIds.sheetFavoriteRow) {
                if (analytics != null) analytics.trackEvent("Chapter", "Bottom menu", "Favorites");
                if (selectedVerse != null) {
                    boolean currentFav = selectedVerse.isBookmarked();
                    repository.toggleVerseBookmark(book, chapter, vListPos);
                    selectedVerse.setBookmarked(!currentFav);
                    if (!currentFav)
                        toaster.showSnackbar(context, rootView, getString(StringIds.favoriteAdded), "SHORT", 1);
                    else
                        toaster.showSnackbar(context, rootView, getString(StringIds.favoriteRemoved), "SHORT", 1);
                    if (adapter != null) adapter.updateVerse(vListPos, selectedVerse);
                }
            } else if (vId == ViewIds.sheetNote || vId == ViewIds.sheetNoteRow) {
                if (analytics != null) analytics.trackEvent("Chapter", "Bottom menu", "Notes");
                // The note dialog opens for the current screen's bookId and chapterNum with the
                // stored verse number.
                VerseActionDialog.INSTANCE.showVerseDialog(context, bookId, chapterNum, vListPos, "Vers");
            } else if (vId == ViewIds.sheetCopy || vId == ViewIds.sheetCopyRow) {
                if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Copy");
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), favText);
                    clipboard.setPrimaryClip(clip);
                    toaster.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
                }
            } else if (vId == ViewIds.sheetShare || vId == ViewIds.sheetShareRow) {
                if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Share");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject));
                intent.putExtra(Intent.EXTRA_TEXT, versT);
                intent.setType("text/plain");
                stopSpeaking(0);
                startActivity(Intent.createChooser(intent, getResources().getString(StringIds.shareVia)));
            } else if (vId == ViewIds.sheetShareImage || vId == ViewIds.sheetShareImageRow) {
                if (analytics != null) analytics.trackEvent("Chapter", "Menu", "Share as img");
                stopSpeaking(0);
                if (shareImageBackground == 0) {
                    shareImageBackground = themeUtils.pickRandomImageId(context);
                }
                utils.openVerseDetail(context, "Verse", chapterCount, favText, bookName, vListPos, chapterNum, bookNumber, shareImageBackground);
            }
            m.setSelected(true);
        }
    }

    /**
     * Called after a note is edited. It updates the note text and reloads its date from the user
     * record before the row is redrawn.
     */
    @Override
    public void onVerseChanged(int verseNumber, String note, String mText) {
        if (verses != null && verseNumber > 0 && verseNumber - 1 < verses.size()) {
            selectedVerse = (Verse) verses.get(verseNumber - 1);
        } else {
            selectedVerse = null;
        }
        if (selectedVerse != null) {
            selectedVerse.setNote(note);
            selectedVerse.setNoteDate(repository.loadUserRecord(bookId, chapterNum, verseNumber).getFavedOn());
        }
        if (adapter != null)
            adapter.updateVerse(verseNumber, selectedVerse);
    }

    /**
     * A different book or chapter starts a reload and an ad request, and the load itself scrolls
     * to the verse. For the same chapter there is no reload; a move from verse 7 to 12, for
     * example, only scrolls, and the same verse scrolls only when forceScroll is set.
     */
    @Override
    public void openChapter(String name, int chapter, int book, int verse, int chapters, int daily, String source) {
        int shownVerse = verseNum;
        bookName = name;
        verseNum = verse;
        dailyFlag = daily;
        if (bookNumber != book ||
                chapterNum != chapter
        ) {
            adsController.requestAd(context, activity, adFree, bannerLoader, adsInitializer, adMediator);
            chapterNum = chapter;
            bookNumber = book;
            chapterCount = chapters;
            readType = source;
            BookInfo b = repository.getBookInfo(context, book);
            if (b != null)
                bookId = b.getId();
            needScrollOnLoad = true;
            loadContent();
            animateVerses();
        }
        if (shownVerse == verse && !forceScroll) {
            return;
        }
        verseNum = verse;
        dailyFlag = daily;
        forceScroll = false;
        verseList.scrollToPosition(verse);
        verseList.smoothScrollToPosition(verse);
    }

    @Override
    public boolean onSupportNavigateUp() {
        utils.finishSafely(this);
        return true;
    }

    /**
     * An empty query rebuilds the adapter from the full chapter and ends search mode. Queries of
     * one or two characters leave the list as it is, and each longer change starts its own
     * background search.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        searching = true;
        if (query != null && query.isEmpty()) {
            adapter = createAdapter(showComments, showNotes, showNumbers, showLiveColors, verses);
            utils.animateVisibility(verseList, View.VISIBLE, 0L);
            utils.animateVisibility(emptyView, View.GONE, 0L);

            updateAdapter();
            searching = false;
        } else {
            if (query == null) {
                query = "";
            }
            if (query.length() >= 3) {
                String finalQuery = query;
                new Thread(() -> searchVerses(finalQuery)).start();
            }
        }

        return true;
    }

    /**
     * Returning false leaves submission to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Reload callback from the application. It restarts the timer and shows the banner while the
     * activity is alive and the container exists.
     */
    @Override
    public void onRefresh() {
        if (isFinishing()
                || isDestroyed()
        ) return;
        if (adContainer != null) {
            resetAdTimer();
            bannerLoader.showBanner(
                    context.getApplicationContext(), activity, true, adContainer, adsController, adsInitializer, adMediator
            );
        }
    }

    /**
     * Called on each chapter change. With ads on every chapter it shows the banner whenever the
     * device is online. Otherwise it shows only when the chapter counter is a multiple of the
     * "gpersecuLachis" frequency, which defaults to the resource value or 5 (counter 10 with
     * frequency 5 shows), or when install was more than an hour ago. When offline, the container
     * is emptied.
     */
    private void refreshAds() {
        if (BibleApplication.adsEveryChapter) {
            if (deviceUtils.isOnlineCached(context) && !noBanner && !adFree) {
                resetAdTimer();
                bannerLoader.showBanner(context.getApplicationContext(), activity, true, adContainer, adsController, adsInitializer, adMediator);
            }
        } else if (BibleApplication.chapterCounter.get() % prefs.getInt("gpersecuLachis", utils.parseIntOrDefault(context.getResources().getString(StringIds.adFrequency), 5)) == 0
                || !utils.isWithinHours(1, BibleApplication.installTime)) {
            if (deviceUtils.isOnlineCached(context) && !noBanner && !adFree) {
                resetAdTimer();
                bannerLoader.showBanner(context.getApplicationContext(), activity, true, adContainer, adsController, adsInitializer, adMediator);
                return;
            }
            if (!deviceUtils.isOnlineCached(context)) {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && adContainer != null) {
                    adContainer.removeAllViews();
                }
            }
        }
    }

    /**
     * An open popup is rebuilt and shown again so that its width follows the new orientation; the
     * banner is then reloaded after the change settles.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        getWindow().getDecorView().post(() -> setLightStatusBar());
        orientation = config.orientation;

        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();

            popupMenu = buildPopupMenu();
            menuStale = false;
            popupMenu.showAsDropDown(menuAnchor, -370, 0);
        }

        resetAdTimer();
        new Handler(Looper.getMainLooper()).post(() -> reloadAdsAfterConfigChange());
    }

    /**
     * Acts only while something is being read. Type 0 is a full stop that clears speaking. Type 1
     * clears only speakingVerse, so a chapter change that follows resumes reading.
     */
    public void stopSpeaking(int type) {
        if (speakingVerse || speaking) {
            if (ttsRef != null) {
                if (ttsRef.get() != null) {
                    ((TextToSpeech) ttsRef.get()).stop();
                    getWindow().clearFlags(
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (type == 0) speaking = false;
                    speakingVerse = false;
                }
                ttsButton.setColorFilter(accentColor);
                ttsButton.setEnabled(true);
            }
        }
    }

    /**
     * The engine is shut down only when the activity is finishing, because the static engine must
     * survive a stop caused by recreation. The reader counts as inactive unless keepReaderActive
     * is set.
     */
    @Override
    protected void onStop() {
        if (isFinishing()) {
            shutdownTts();
        }
        if (!BibleApplication.keepReaderActive)
            BibleApplication.readerActive = false;
        if (ttsListener != null)
            ttsListener = null;
        if (ttsButton != null) {
            ttsButton.setColorFilter(accentColor);
        }
        super.onStop();
        AbstractPowerMenu menu = popupMenu;
        if (menu != null && menu.isShowing()) popupMenu.dismiss();
    }

    /**
     * Shuts the executor down first so no new work starts. Ads and the speech engine are destroyed
     * only when finishing, so a configuration recreate keeps them. It then releases callbacks,
     * dialogs and the adapter. keepReaderActive works once: it is cleared here instead of marking
     * the reader inactive.
     */
    @Override
    public void onDestroy() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        AdManager2.removeListener(this);
        if (isFinishing() && adsController != null)
            adsController.destroyAds(activity, adsInitializer, adMediator, adsController);
        if (isFinishing()) {
            shutdownTts();
        }
        if (verseList != null) verseList.setAdapter(null);
        if (verseList != null && pendingRunnable != null)
            verseList.removeCallbacks(pendingRunnable);
        if (handler != null) {
            handler.removeCallbacks(adRefreshTask);
            if (pendingRunnable != null)
                handler.removeCallbacks(pendingRunnable);
        }
        if (selectedHolder != null)
            selectedHolder = null;
        if (adapter != null)
            adapter = null;
        if (textDialog != null) {
            try {
                if (textDialog.isShowing()) {
                    textDialog.dismiss();
                    textDialog.cancel();
                }
            } catch (Exception ignored) {
            }
            textDialog = null;
        }
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }
            } catch (Exception ignored) {
            }

            progressDialog = null;
        }
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ignored) {
            }
            bottomSheet = null;
        }
        if (BibleApplication.keepReaderActive)
            BibleApplication.keepReaderActive = false;
        else
            BibleApplication.readerActive = false;

        if (popupMenu != null) {
            try {
                if (popupMenu.isShowing()) {
                    popupMenu.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * A non-zero int under "rhwnzGotte" shows a confirmation 300 ms later, the saved message for 1
     * and the updated message otherwise. When that extra holds a string, getInt returns the
     * default 0, so no message appears.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        reloadNeeded = true;
        Bundle b = intent.getExtras();

        if (b != null) {
            int back = b.getInt("rhwnzGotte", 0);

            if (back != 0) {
                int resId =
                        back == 1 ? StringIds.savedMessage : StringIds.updatedMessage;
                handler.postDelayed(pendingRunnable = () -> showToast(resId), 300);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the up arrow through the back dispatcher, so it follows the same "Remember" and
        // "skjwpsPue" routing as the back button.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        BibleApplication.onActivityPaused(this);
        if (verseList != null) {
            verseList.clearAnimation();
            LinearLayoutManager lm = (LinearLayoutManager) verseList.getLayoutManager();
            if (lm != null && prefs != null) {
                // Saves the first visible row under "aevilArrow", and onVersesLoaded reads it back
                // after a restore.
                int index = lm.findFirstVisibleItemPosition();
                prefs.edit().putInt("aevilArrow", index).apply();
            }
        }
        if (!executor.isShutdown()) {
            executor.execute(() ->
                    markReadingStopped()
            );
        }
        if (adsController != null)
            adsController.onPause();
        super.onPause();
        BibleApplication.readerActive = false;
        if (ttsListener != null) {
            ttsListener = null;
        }
        if (ttsButton != null) {
            if (!speaking && !speakingVerse)
                ttsButton.setColorFilter(accentColor);
        }
        // The refresh loop and the last posted runnable are removed, and onResume schedules ad
        // work again.
        if (handler != null) {
            handler.removeCallbacks(adRefreshTask);
            if (pendingRunnable != null)
                handler.removeCallbacks(pendingRunnable);
        }
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing())
                    bottomSheet.dismiss();
            } catch (Exception ignored) {
            }
        }
        if (popupMenu != null) {
            try {
                if (popupMenu.isShowing()) {
                    popupMenu.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BibleApplication.onActivityResumed(this);
        if (adsController != null)
            adsController.onResume(this);
        if (speaking || speakingVerse)
            ttsButton.setColorFilter(highlightColor);
        // When another screen has marked the cache dirty, each loaded verse takes its note,
        // colour, bookmark and date from VerseCache before the whole list is redrawn.
        if (adapter != null && verses != null && VerseCache.INSTANCE.consumeDirty()) {
            for (Object o : verses) {
                Verse v = (Verse) o;
                VerseNote note = VerseCache.INSTANCE.get(
                        v.getBook(), v.getChapter(), v.getVerse()
                );
                if (note != null) {
                    v.setNote(note.getNote());
                    v.setStatus(note.getBg());
                    v.setBookmarked(note.isFav());
                    v.setNoteDate(note.getFavedOn());
                }
            }
            adapter.notifyDataSetChanged();
        }
        try {
            // When "mcriethNoy" is set, the audio settings and the live colour switch are read
            // again, and ttsReady is cleared so the next reading creates a new engine. The finally
            // block clears the flag even if reading fails.
            if (prefs.getBoolean("mcriethNoy", false)) {
                if (defaultPrefs == null)
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                audioLang = defaultPrefs.getString("pref_audio_lang", getString(StringIds.ttsDefaultLanguage));
                audioVoices = defaultPrefs.getString("pref_audio_voices", null);
                showLiveColors = prefs.getBoolean("bliveMolten", true);
                ttsReady = false;
            }
        } finally {
            prefs.edit().putBoolean("mcriethNoy", false).apply();
        }
        String text = utils.getFontType(context);
        if (!text.equals(fontName)) {
            fontName = text;
            Typeface typeface = utils.getTypefaceByName(text);
            if (adapter != null && typeface != null) {
                adapter.setTypeface(typeface);
            }
            if (titleView != null) {
                titleView.setTypeface(typeface);
            }
        }
        int ups = utils.getThemeColor(this, "kbymqdZbx");
        // A changed accent colour recreates the activity, because the colour was baked into many
        // views during onCreate.
        if (ups != accentColor) {
            recreate();
            return;
        }
        BibleApplication.readerActive = true;
        if (bottomSheet != null && bottomSheet.isShowing())
            bottomSheet.dismiss();
        if (adContainer == null)
            adContainer = findViewById(ViewIds.adContainer);
        if (adContainer != null) {
            // The check is posted so that it runs after the container has been laid out and can
            // report its children and visibility.
            FrameLayout stableContainer = adContainer;
            stableContainer.post(() -> scheduleAdRefresh(stableContainer));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
