/*
 * Checks search end to end under Robolectric, starting from the home screen. Sixty extra verses
 * holding "selah" are written to the "kjv" realm first, so that word alone overflows one page.
 * Most checks poll the result_count text through shows(), which waits on run.pass. One
 * RecyclerView child, the second, is used both for the highlight check and for the final tap, so
 * the reader intent must carry that verse's place.
 */
package kjv.bible.with.concordance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kjv.bible.with.concordance.AppRun;
import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.R;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;
import kjv.bible.with.concordance.rhtqitkd.ShadowPrecomputedTextParams;
import model.VerseRecord;

/**
 * The home search field opens the search screen, which finds verses of the sample
 * Bible in "any" and "exact" modes with the match marked, shows pages of 50 (next by button, previous by swipe), refuses a short
 * query, offers past queries and opens the reader at a tapped verse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrecomputedTextParams.class)
public class SearchTest {

    @Test
    public void searchFromHomeInBothModesInPagesWithHistoryAndOpenAResult() throws Exception {
        AppRun run = AppRun.toHome();
        // Sixty hits with a page size of 50 gives the two pages checked below: 1-50, then 51-60.
        addVerses(60, "selah");
        ((TextView) run.top().findViewById(R.id.search_input)).setText("light");
        run.top().findViewById(R.id.search_icon).performClick();
        SearchActivity search = run.until(SearchActivity.class, 10);
        TextView count = search.findViewById(R.id.result_count);
        // "delight" (Psalms 1:2), "lights" and the like match in "any" mode only
        shows(run, count, "1-33 / 33");
        search.findViewById(R.id.radio_exact).performClick();
        // Exact mode drops the 12 partial-word hits found in "any" mode (33 − 21).
        shows(run, count, "1-21 / 21");

        RecyclerView list = search.findViewById(R.id.recycler_view);
        // The second child shows Genesis 1:3, which holds "light" twice; only the first span is
        // checked.
        TextView text = list.getChildAt(1).findViewById(R.id.text_view);
        assertEquals("And God said, Let there be light: and there was light.", text.getText().toString());
        Spanned marked = (Spanned) text.getText();
        // Only the first BackgroundColorSpan is read, and it must cover exactly the five
        // characters of "light".
        BackgroundColorSpan mark = marked.getSpans(0, marked.length(), BackgroundColorSpan.class)[0];
        assertEquals("light", marked.subSequence(marked.getSpanStart(mark), marked.getSpanEnd(mark)).toString());

        // 60 hits make two pages of 50
        AutoCompleteTextView field = search.findViewById(R.id.search_input);
        field.setText("selah");
        search.findViewById(R.id.search_button).performClick();
        shows(run, count, "1-50 / 60");
        search.findViewById(R.id.next_button).performClick();
        shows(run, count, "51-60 / 60");
        // The swipe, not a button, brings back the first page.
        swipeRight(search.findViewById(R.id.recycler_view));
        shows(run, count, "1-50 / 60");

        List<Object> history = new ArrayList<>();
        // The suggestions are read from the adapter, so the check does not depend on their order.
        for (int i = 0; i < field.getAdapter().getCount(); i++) history.add(field.getAdapter().getItem(i));
        assertTrue(history.containsAll(Arrays.asList("light", "selah")));
        // A two-character query is refused: the count view shows the query_too_short string
        // instead of a range.
        field.setText("li");
        search.findViewById(R.id.search_button).performClick();
        assertEquals(search.getString(R.string.query_too_short), count.getText().toString());
        field.setText("light");
        search.findViewById(R.id.search_button).performClick();
        shows(run, count, "1-21 / 21");

        // Tapping the same child as the highlight check opens the reader at 1, 1, 3.
        list.getChildAt(1).performClick();
        Intent opened = run.until(BelongAnswere.class, 10).getIntent();
        assertEquals(1, opened.getIntExtra("Book", 0));
        assertEquals(1, opened.getIntExtra("Chap", 0));
        assertEquals(3, opened.getIntExtra("Ver", 0));
    }

    /** A finger moves quickly from left to right across the list. */
    private static void swipeRight(View list) {
        // All three events share down time t. The finger goes from x 100 to 900 at y 500 over 100
        // ms, an 800-pixel rightward move.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 900, 500, 0));
    }

    /** Waits for the search to show its count. */
    private static void shows(AppRun run, TextView count, String shown) {
        // Gives up after 100 steps, so the assert then reports the last text shown instead of
        // hanging.
        for (int i = 0; i < 100 && !count.getText().toString().equals(shown); i++) run.pass(1);
        assertEquals(shown, count.getText().toString());
    }

    /** Adds verses holding the word to the translation in the store (Psalms 1:7 on). */
    private static void addVerses(int count, String word) throws Exception {
        Realm realm = BibleApplication.getRealm("kjv");
        realm.beginTransaction();
        for (int i = 0; i < count; i++) {
            VerseRecord record = new VerseRecord();
            // Ids run from 1000, the book is 19 and the chapter is 1, and verses run 7..66 for 60
            // records. values[f] pairs with fields[f], so both arrays must keep the same order. A
            // field name the class lacks throws NoSuchFieldException and fails the test.
            Object[] values = {1000 + i, 19, 1, 7 + i, "Sing " + word + ".", "sing " + word};
            String[] fields = {"id", "establishTherefore", "yourselveMultitude", "togetherAnswered", "tabernacSinned", "abundanVisited"};
            for (int f = 0; f < fields.length; f++) {
                Field field = VerseRecord.class.getDeclaredField(fields[f]);
                field.setAccessible(true);
                field.set(record, values[f]);
            }
            // Both copyToRealm and the commit depend on the beginTransaction above.
            realm.copyToRealm(record);
        }
        realm.commitTransaction();
        realm.close();
    }
}
