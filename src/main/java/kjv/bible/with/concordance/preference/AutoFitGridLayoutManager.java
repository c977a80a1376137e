/*
 * Recomputes the column count on every layout pass so that each column is at least minItemWidthPx
 * wide. It starts with one column, and it keeps the current count while the width or the minimum
 * is not positive.
 */
package kjv.bible.with.concordance.preference;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {
    private final int minItemWidthPx;

    public AutoFitGridLayoutManager(Context context, int minItemWidthPx) {
        super(context, 1);
        this.minItemWidthPx = minItemWidthPx;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int totalWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        // Fit as many columns of the minimum item width as the available width allows
        if (totalWidth > 0 && minItemWidthPx > 0) {
            // With an inner width of 1080 px and a 300 px minimum, 1080 / 300 gives 3 columns. A
            // width below the minimum still gives 1.
            int possibleSpans = Math.max(1, totalWidth / minItemWidthPx);
            setSpanCount(possibleSpans);
        }

        super.onLayoutChildren(recycler, state);
    }
}
