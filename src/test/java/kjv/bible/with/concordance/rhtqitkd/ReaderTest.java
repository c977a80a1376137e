/*
 * Drives the Bible reader through Robolectric. Activities are chained by hand: each helper takes
 * the intent the previous screen started and builds the next screen from it, going from launcher
 * to splash (and, on a first start, ProgressActivity), then to WonderfOccasio home,
 * ChaptersActivity and BelongAnswere. waitFor polls a condition while idling the main looper and
 * sleeping briefly, and nearly every step leans on it because rows, menus and listeners appear
 * asynchronously. The tests then use the reader's controls (popup items by position, next and
 * previous, swipes, the chapter picker, search, text to speech, text size, back and deep links)
 * and check the visible rows, the subtitle and stored preferences. The class-level config installs
 * ShadowPrecomputedTextParams and ShadowNullTextToSpeech for every test.
 */
package kjv.bible.with.concordance.rhtqitkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import ads2.AppUtils;
import ads2.DrawableLabel;
import ads2.VerseLinkMovement;
import app.resids.ViewIds;
import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.activity.ChaptersActivity;
import kjv.bible.with.concordance.ui.ProgressActivity;

/**
 * The reader: from the launcher to the home screen, a book, its chapter grid and the
 * reader, then the reader's own controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrecomputedTextParams.class, ShadowNullTextToSpeech.class})
public class ReaderTest {

    // The condition is checked once before any idling, so a condition that already holds returns
    // at once. Otherwise each of up to 600 rounds idles the main looper for 100 ms of looper time
    // and sleeps 20 ms of real time for worker threads, which is at most about 12 s real and 60 s
    // of looper time before assertTrue fails.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean reached = done.getAsBoolean();
        for (int i = 0; i < 600 && !reached; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            reached = done.getAsBoolean();
        }
        assertTrue(reached);
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // The activity's own queue is checked first, then the application's, since a screen
            // may start the next through either context. Each getNextStartedActivity call removes
            // the intent it returns, so a given start is seen only once.
            started[0] = shadowOf(activity).getNextStartedActivity();
            if (started[0] == null) started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        return started[0];
    }

    private static String subtitle(Activity reader) {
        return ((TextView) reader.findViewById(ViewIds.toolbarTitle)).getText().toString();
    }

    // The search is depth-first and uses substring matching. A view that is not VISIBLE returns
    // false before its children are examined, so text under a hidden or gone parent never counts
    // as shown.
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is tested first, then its children in child order, so the first match in
        // depth-first order wins; null comes back when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static SharedPreferences prefs() {
        // These are the same preferences the app writes through AppUtils, so the tests read its
        // stored state directly.
        return AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launcher, splash (first start: the install screen, then back), home, Genesis, chapter 1. */
    static BelongAnswere openGenesis1() throws InterruptedException {
        return openChapter1(1, "In the beginning");
    }

    /** As openGenesis1, with the book of that number in home's list of all books. */
    static BelongAnswere openChapter1(int book, String text) throws InterruptedException {
        // Books are numbered from 1 and the home list from 0, so book 43 is adapter position 42.
        // The scroll comes first because findViewHolderForAdapterPosition gives null for rows that
        // have not been laid out.
        WonderfOccasio home = toHome(launcher());
        RecyclerView books = home.findViewById(kjv.bible.with.concordance.R.id.recycler_view);
        books.scrollToPosition(book - 1);
        waitFor(() -> books.findViewHolderForAdapterPosition(book - 1) != null);
        books.findViewHolderForAdapterPosition(book - 1).itemView.performClick();
        // The chapter screen is built from the intent the home screen started; grid position 0 is
        // chapter 1.
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, nextStarted(home)).setup().get();
        RecyclerView grid = chapters.findViewById(kjv.bible.with.concordance.R.id.recycler_view);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        return openReader(nextStarted(chapters), text);
    }

    private static Intent launcher() {
        // The intent names SplashActivity explicitly rather than resolving the launcher through
        // the package manager.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
    }

    /** Starts the splash with the intent and follows it to the home screen. */
    static WonderfOccasio toHome(Intent launch) throws InterruptedException {
        // AppUtils.startActivityThrottled drops a start of the same screen within 500 ms of the
        // last one (real time, kept across tests).
        Thread.sleep(600);
        // The splash's first start is either ProgressActivity, which installs the Bible on a first
        // run, or the home screen directly.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent next = nextStarted(splash.get());
        // In the install branch, the install screen runs until it finishes and is torn down. The
        // splash is then paused and resumed, as on returning to it, so that it moves on and starts
        // the home screen.
        if (next.getComponent().getClassName().equals(ProgressActivity.class.getName())) {
            ActivityController<ProgressActivity> install = Robolectric.buildActivity(ProgressActivity.class, next).setup();
            waitFor(() -> install.get().isFinishing());
            install.pause().stop().destroy();
            splash.pause().resume();
            next = nextStarted(splash.get());
        }
        // The home screen is built from whichever intent came last, and no wait is made for its
        // content.
        return Robolectric.buildActivity(WonderfOccasio.class, next).setup().get();
    }

    static BelongAnswere openReader(Intent intent, String text) throws InterruptedException {
        // Returns only once the verse list visibly shows the text, so callers can read rows at
        // once.
        BelongAnswere reader = Robolectric.buildActivity(BelongAnswere.class, intent).setup().get();
        waitFor(() -> shows(reader.findViewById(ViewIds.verseList), text));
        return reader;
    }

    /** Opens the reader's popup menu and taps the item at the position; returns that item's label. */
    static String popupItem(BelongAnswere reader, int position) throws InterruptedException {
        // The menu button gets its listener asynchronously, and clicking earlier would do nothing.
        waitFor(() -> reader.findViewById(ViewIds.menuButton).hasOnClickListeners());
        reader.findViewById(ViewIds.menuButton).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric's latest popup window is the one the click opened; find locates its ListView
        // anywhere in the content view.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The label is read before the tap, so for a toggle it is the label shown before
        // switching, such as "Hide commentary" while comments are on.
        String label = ((DrawableLabel) items.getAdapter().getItem(position)).getLabel();
        // No row view is needed here; position doubles as the item id.
        items.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return label;
    }

    /** A quick horizontal swipe across the verse list, over the chapter heading (the rows take taps). */
    private static void swipe(RecyclerView list, float fromX, float toX) {
        // Half the first child's bottom is the vertical middle of the header row. The three events
        // are 30 ms apart, with the move at the horizontal midpoint.
        float y = list.getChildAt(0).getBottom() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static float verseTextSize(BelongAnswere reader) {
        RecyclerView list = reader.findViewById(ViewIds.verseList);
        // Adapter position 1 is verse 1, since position 0 is the chapter header.
        return ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(ViewIds.verseText)).getTextSize();
    }

    /** The text of a view in the row of the verse (the list's first row is the chapter's header). */
    public static String rowText(BelongAnswere reader, int verse, int view) {
        RecyclerView.ViewHolder row = ((RecyclerView) reader.findViewById(ViewIds.verseList)).findViewHolderForAdapterPosition(verse);
        TextView text = row == null ? null : row.itemView.findViewById(view);
        // An empty string stands for an unbound row, a missing view or a view that is not VISIBLE,
        // which lets waitFor poll for a hidden text with isEmpty.
        return text == null || text.getVisibility() != View.VISIBLE ? "" : text.getText().toString();
    }

    @Test
    public void commentsItemHidesAndShowsAVersesComment() throws Exception {
        BelongAnswere reader = openGenesis1();
        // Popup position 5 is the comments toggle while commentary is enabled.
        waitFor(() -> rowText(reader, 1, ViewIds.compare_text).startsWith("Before all things, God"));
        assertEquals("Hide commentary", popupItem(reader, 5));
        waitFor(() -> rowText(reader, 1, ViewIds.compare_text).isEmpty());
        // The default of true means a missing key would fail this check as well.
        assertFalse(prefs().getBoolean("showComments", true));
        assertEquals("Show commentary", popupItem(reader, 5));
        waitFor(() -> rowText(reader, 1, ViewIds.compare_text).startsWith("Before all things, God"));
    }

    @Test
    public void coloursItemSwitchesTheStoredStateAndTheRowsFollow() throws Exception {
        BelongAnswere reader = openGenesis1();
        // Popup position 6 toggles the colour tags, stored under bliveMolten; verse 1's tag text
        // shows "John 1:1" while they are on.
        waitFor(() -> rowText(reader, 1, ViewIds.tag_text).equals("John 1:1"));
        popupItem(reader, 6);
        waitFor(() -> rowText(reader, 1, ViewIds.tag_text).isEmpty());
        assertFalse(prefs().getBoolean("bliveMolten", true));
        popupItem(reader, 6);
        waitFor(() -> rowText(reader, 1, ViewIds.tag_text).equals("John 1:1"));
        assertTrue(prefs().getBoolean("bliveMolten", false));
    }

    /** A version whose extras hold no commentary lists no comments item: the fifth is the colours'. */
    @Test
    public void withoutCommentaryTheFifthItemIsTheColours() throws Exception {
        BelongAnswere reader = openGenesis1();
        waitFor(() -> rowText(reader, 1, ViewIds.tag_text).equals("John 1:1"));
        popupItem(reader, 4); // a toggle has the popup built again at its next opening
        BibleApplication.commentaryEnabled = false; // as the repository's update sets it for such extras
        try {
            // With commentaryEnabled false, the comments item drops out of the rebuilt popup, so
            // position 5 now reaches the colours item. The finally block restores the static flag
            // so that later tests in the same JVM see commentary on.
            popupItem(reader, 5);
            waitFor(() -> rowText(reader, 1, ViewIds.tag_text).isEmpty());
        } finally {
            BibleApplication.commentaryEnabled = true;
        }
        assertFalse(prefs().getBoolean("bliveMolten", true));
    }

    /** A verse link in the reader's texts, to another verse of the open chapter, scrolls there. */
    @Test
    public void aLinkToAVerseOfTheOpenChapterScrollsToIt() throws Exception {
        BelongAnswere reader = openGenesis1();
        View list = reader.findViewById(ViewIds.verseList);
        String verse25 = "And God made the beast of the earth";
        // Verse 25 is off screen at first, so the final wait proves the link scrolled the list.
        assertFalse(shows(list, verse25));
        SpannableString text = new SpannableString("Genesis 1:25");
        // The span covers the whole text, so a touch near its left edge lands on it.
        text.setSpan(new URLSpan("Bx:1 1:25"), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView link = new TextView(reader);
        link.setText(text, TextView.BufferType.SPANNABLE);
        // The view is measured at exactly 400 px wide and laid out so that touch coordinates can
        // map to a text offset.
        link.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        link.layout(0, 0, 400, link.getMeasuredHeight());
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP at (5, 5), over the first characters, is the touch handed to
        // VerseLinkMovement.
        VerseLinkMovement.getInstance().onTouchEvent(link, (Spannable) link.getText(), MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> shows(list, verse25));
    }

    @Test
    public void readsTheChapterPickedInTheGrid() throws Exception {
        BelongAnswere reader = openGenesis1();
        assertEquals("Genesis 1", subtitle(reader));
        ((RecyclerView) reader.findViewById(ViewIds.verseList)).scrollToPosition(3);
        // Adapter position 3 is verse 3, Genesis 1:3, which has to be laid out before shows can
        // see it.
        ShadowLooper.idleMainLooper();
        assertTrue(shows(reader.findViewById(ViewIds.verseList), "Let there be light"));
    }

    @Test
    public void nextAndPreviousChapterAreSavedAsThePlaceRead() throws Exception {
        BelongAnswere reader = openGenesis1();
        reader.findViewById(ViewIds.nextButton).performClick();
        waitFor(() -> subtitle(reader).equals("Genesis 2"));
        // The subtitle can change before the rows do, so the test also waits for the old text to
        // leave.
        waitFor(() -> !shows(reader.findViewById(ViewIds.verseList), "In the beginning"));
        // The chapter read is stored as a string under a key that includes the book's name, here
        // lastGenesis.
        assertEquals("2", prefs().getString("lastGenesis", null));
        reader.findViewById(ViewIds.prevButton).performClick();
        waitFor(() -> shows(reader.findViewById(ViewIds.verseList), "In the beginning"));
        assertEquals("Genesis 1", subtitle(reader));
        assertEquals("1", prefs().getString("lastGenesis", null));
        assertEquals(1, prefs().getInt("lastBook", 0));
        // At Genesis 1 there is no earlier chapter, so Previous is disabled.
        assertFalse(reader.findViewById(ViewIds.prevButton).isEnabled());
    }

    /** Previous and Next cross into the neighbouring book. */
    @Test
    public void previousAndNextCrossIntoTheNeighbouringBook() throws Exception {
        // Book 43 is John. Previous from John 1 leads, by the assertions below, to Luke 1 with
        // lastBook 42, and Next returns to John 1.
        BelongAnswere reader = openChapter1(43, "In the beginning was the Word");
        reader.findViewById(ViewIds.prevButton).performClick();
        waitFor(() -> shows(reader.findViewById(ViewIds.verseList), "Forasmuch as many have taken in hand"));
        assertEquals("Luke 1", subtitle(reader));
        assertEquals(42, prefs().getInt("lastBook", 0));
        reader.findViewById(ViewIds.nextButton).performClick();
        waitFor(() -> subtitle(reader).equals("John 1"));
    }

    /** Next stops at the last chapter of book 66. */
    @Test
    public void nextStopsAtTheLastBook() throws Exception {
        BelongAnswere reader = openChapter1(66, "The Revelation of Jesus Christ");
        // Book 66 is Revelation; the wait is for Next to become disabled, and Previous from
        // Revelation 1 then leads to Jude 1.
        waitFor(() -> !reader.findViewById(ViewIds.nextButton).isEnabled());
        reader.findViewById(ViewIds.prevButton).performClick();
        waitFor(() -> subtitle(reader).equals("Jude 1"));
    }

    @Test
    public void subtitleOpensTheChapterPicker() throws Exception {
        BelongAnswere reader = openGenesis1();
        // The title's click listener is attached asynchronously, like the menu button's.
        waitFor(() -> reader.findViewById(ViewIds.toolbarTitle).hasOnClickListeners());
        reader.findViewById(ViewIds.toolbarTitle).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView grid = picker.findViewById(ViewIds.chapterGrid);
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        // Grid position 1 is chapter 2, so the reader moves to Genesis 2 and stores "2".
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> subtitle(reader).equals("Genesis 2"));
        assertEquals("2", prefs().getString("lastGenesis", null));
    }

    @Test
    public void popupHidesVerseNumbers() throws Exception {
        BelongAnswere reader = openGenesis1();
        popupItem(reader, 4);
        waitFor(() -> {
            RecyclerView.ViewHolder row = ((RecyclerView) reader.findViewById(ViewIds.verseList)).findViewHolderForAdapterPosition(1);
            // The number is made INVISIBLE rather than GONE, so the test checks for exactly that,
            // and only once the row is bound.
            return row != null && row.itemView.findViewById(ViewIds.verse_number).getVisibility() == View.INVISIBLE;
        });
        assertTrue(!prefs().getBoolean("showNumbers", true));
    }

    @Test
    public void searchesWithinTheChapter() throws Exception {
        BelongAnswere reader = openGenesis1();
        Toolbar toolbar = reader.findViewById(ViewIds.toolbar);
        // The toolbar menu is filled in later, so the search item is waited for before it is
        // expanded.
        waitFor(() -> toolbar.getMenu().findItem(ViewIds.searchItem) != null);
        MenuItem item = toolbar.getMenu().findItem(ViewIds.searchItem);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // The query is not submitted, so the filtering follows the text alone: "darkness" keeps
        // verse 2 and drops verse 1.
        search.setQuery("darkness", false);
        waitFor(() -> shows(reader.findViewById(ViewIds.verseList), "darkness was upon the face")
                && !shows(reader.findViewById(ViewIds.verseList), "In the beginning God created"));
        search.setQuery("zzzz", false);
        // A query matching no verse shows the android.R.id.empty view, and clearing the query
        // restores the rows and sets that view back to GONE.
        waitFor(() -> reader.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        search.setQuery("", false);
        waitFor(() -> shows(reader.findViewById(ViewIds.verseList), "In the beginning God created"));
        assertEquals(View.GONE, reader.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void listensToTheChapterAndGoesOnToTheNext() throws Exception {
        BelongAnswere reader = openGenesis1();
        reader.findViewById(ViewIds.listenButton).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test calls the init listener itself with SUCCESS so that speaking begins.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        // The spoken text is lower case, so the expected line is written in lower case.
        assertTrue(shadowOf(tts).getSpokenTextList().contains("in the beginning god created the heaven and the earth."));
        // Fifty onDone calls with the id "Silence" are sent to finish the chapter's utterances,
        // after which the reader moves to Genesis 2 and speaks its heading.
        for (int i = 0; i < 50; i++) shadowOf(tts).getUtteranceProgressListener().onDone("Silence");
        waitFor(() -> subtitle(reader).equals("Genesis 2"));
        waitFor(() -> shadowOf(tts).getSpokenTextList().contains("Genesis 2"));
        reader.findViewById(ViewIds.homeButton).performClick();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void swipesMoveBetweenChapters() throws Exception {
        BelongAnswere reader = openGenesis1();
        RecyclerView list = reader.findViewById(ViewIds.verseList);
        // Right to left (300 to 20) goes to the next chapter, and left to right goes back to the
        // previous one.
        swipe(list, 300, 20);
        waitFor(() -> subtitle(reader).equals("Genesis 2"));
        waitFor(() -> !shows(list, "In the beginning"));
        swipe(list, 20, 300);
        waitFor(() -> shows(list, "In the beginning"));
        assertEquals("1", prefs().getString("lastGenesis", null));
    }

    @Test
    public void textSizeReopensTheReaderAtTheChosenLevel() throws Exception {
        BelongAnswere reader = openGenesis1();
        float before = verseTextSize(reader);
        popupItem(reader, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar level = dialog.findViewById(ViewIds.font_seek_bar);
        // The seek bar is raised two steps from its current level.
        int chosen = level.getProgress() + 2;
        level.setProgress(chosen);
        dialog.findViewById(ViewIds.save_button).performClick();
        // Saving restarts the reader, which is reopened from the intent it started.
        BelongAnswere reopened = openReader(nextStarted(reader), "In the beginning");
        // The font scale is (12 + 2 × level) / 16: level 2 gives 1.0 and level 4 gives 20 / 16 =
        // 1.25.
        assertEquals((12f + 2 * chosen) / 16f, reopened.getResources().getConfiguration().fontScale, 0.001f);
        assertTrue(verseTextSize(reopened) > before);
    }

    @Test
    public void backFromTheReaderOpenedInTheGridReturnsToTheGrid() throws Exception {
        BelongAnswere reader = openGenesis1();
        reader.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(reader.isFinishing());
        // The ad flow may bring up the home screen meanwhile; the grid is not started again.
        for (Intent started; (started = shadowOf(reader).getNextStartedActivity()) != null; ) {
            assertNotEquals(ChaptersActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void deepLinkOpensTheReaderThereAndBackOpensTheChapterGrid() throws Exception {
        toHome(launcher()); // installs the Bible on a first start
        // The link uses the package name as its scheme, with B as the book and C as the chapter,
        // here John 3.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getPackageName() + "://R?B=43&C=3"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        // The package manager resolves which activity handles the link, and the splash chain then
        // runs with that explicit class.
        WonderfOccasio home = toHome(link.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name));
        BelongAnswere reader = openReader(nextStarted(home), "There was a man of the Pharisees");
        assertEquals("John 3", subtitle(reader));
        reader.getOnBackPressedDispatcher().onBackPressed();
        // Back from a deep-linked reader starts the chapter grid for that book, carrying Book 43,
        // instead of only closing.
        Intent grid = nextStarted(reader);
        assertEquals(ChaptersActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(43, grid.getIntExtra("Book", 0));
        assertTrue(reader.isFinishing());
    }
}
