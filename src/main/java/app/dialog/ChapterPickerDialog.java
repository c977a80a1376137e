/*
 * Shows a cancelable dialog with a grid of numbers from 1 up to the book's getVerseCount value,
 * and reports the tapped number to the hosting activity. The activity is found by walking the
 * context's wrappers until one is both an AppCompatActivity and a ChapterSelectionListener. The
 * last pick for each book title is saved in shared preferences under "last" plus the title. When
 * the dialog opens again, a delayed runnable marks that pick and scrolls to it. Dismissing the
 * dialog cancels that runnable and detaches the adapter.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kjv.bible.with.concordance.preference.AutoFitGridLayoutManager;

import app.resids.DimenIds;
import app.resids.ViewIds;
import app.resids.LayoutIds;
import app.resids.MenuIds;

import callbacks.ChapterSelectionListener;

import model.BookInfo;

import ads2.AppUtils;
import ads2.BibleRepository;

import app.ui.adapter.NumberAdapter;

/**
 * Single-constant enum used as a stateless entry point; every call builds its own dialog and
 * views.
 */
public enum ChapterPickerDialog {

    INSTANCE;

    /**
     * Shows a dialog with a grid of chapter numbers for the given book.
     * When a chapter is selected it calls the activity's chapter listener.
     *
     * @param context   a Context (activity or wrapped context will be resolved)
     * @param bookId    number of the book whose chapters will be shown
     * @param bookTitle title of the book
     */
    public void showChapterPicker(final Context context, final int bookId, final String bookTitle) {
        // A null context returns at once and nothing is shown.
        if (context == null) return;
        Context ctx = context;
        // Walks wrapper contexts until one is both an AppCompatActivity and an
        // ChapterSelectionListener, or until it reaches a non-wrapper. If either check fails,
        // nothing is shown.
        while (ctx instanceof ContextWrapper && (!(ctx instanceof AppCompatActivity) || !(ctx instanceof ChapterSelectionListener))) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        // Both checks are needed after the loop, because it also stops at the first non-wrapper
        // context whatever that context's type is.
        if (!(ctx instanceof ChapterSelectionListener)) return;
        final ChapterSelectionListener listener = (ChapterSelectionListener) ctx;
        if (!(ctx instanceof AppCompatActivity)) return;

        final Activity activity = (AppCompatActivity) ctx;
        AppUtils appUtils = AppUtils.INSTANCE;

        // The lookup uses the caller's context, not the resolved activity; a null book gives zero
        // numbers, and the dialog still opens with an empty grid.
        BookInfo book = BibleRepository.INSTANCE.getBookInfo(context, bookId);
        final int chapters = book != null ? book.getVerseCount() : 0;
        final ArrayList<Integer> chapterList = new ArrayList<>();
        // A count of 3 yields the list [1, 2, 3]; a count of zero or less leaves it empty.
        for (int i = 1; i <= chapters; i++) chapterList.add(i);
        final android.content.SharedPreferences settings = appUtils.getPreferences(context.getApplicationContext());
        String lastNumVal = null;
        // For a title "John" the key is "lastJohn"; without preferences the value stays null, so
        // no saved pick is restored.
        if (settings != null) lastNumVal = settings.getString("last" + bookTitle, null);
        final String lastChapterPref = lastNumVal;
        final Dialog dialog = new Dialog(context, MenuIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.chapterPickerDialog, null);
        // With a scaledDensity of 2.0 this is 2000 px; the int cast truncates any fraction.
        int dialogMaxHeight = (int) (4000 / context.getResources().getDisplayMetrics().scaledDensity);
        root.setMinimumHeight(dialogMaxHeight);
        dialog.setContentView(root);

        final int headerColor = appUtils.getThemeColor(context, "kbymqdZbx");
        TextView title = (TextView) root.findViewById(ViewIds.bookTitleText);
        if (title != null) {
            title.setText(bookTitle);
            title.setTextColor(headerColor);
            android.graphics.drawable.Drawable bg = title.getBackground();
            if (bg instanceof android.graphics.drawable.LayerDrawable) {
                android.graphics.drawable.Drawable inner = ((android.graphics.drawable.LayerDrawable) bg).getDrawable(0);
                if (inner instanceof android.graphics.drawable.GradientDrawable) {
                    // Half a density-independent pixel: density 3.0 gives 1 px, while density 1.0
                    // truncates to 0.
                    int strokePx = (int) (0.5f * context.getResources().getDisplayMetrics().density);
                    ((android.graphics.drawable.GradientDrawable) inner).setStroke(strokePx, headerColor);
                }
            }
        }

        final RecyclerView recyclerView = (RecyclerView) root.findViewById(ViewIds.chapterGrid);
        // The cell size resource in pixels is what AutoFitGridLayoutManager receives as its second
        // argument.
        final int columns = context.getResources().getDimensionPixelSize(DimenIds.chapterCellSize);
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(context, columns));
        appUtils.setEdgeColor(recyclerView, headerColor);
        final NumberAdapter adapter = new NumberAdapter(context, chapterList);
        // On a tap, the pick is saved first, then highlighted, then reported to the listener, and
        // the dialog closes last.
        adapter.setListener((view, position) -> {
            if (settings != null) {
                android.content.SharedPreferences.Editor editor = settings.edit();
                // The adapter position is stored as text; the scroll runnable below reads this
                // same key back.
                editor.putString("last" + bookTitle, String.valueOf(position));
                editor.apply();
            }
            adapter.setSelectedPosition(position);
            listener.onChapterSelected(position);
            if (dialog.isShowing()) dialog.dismiss();
        });
        recyclerView.setAdapter(adapter);

        // scroll to the last saved chapter after a short delay
        final RecyclerView rv = recyclerView;
        final NumberAdapter adapterRef = adapter;
        final String lastNumValRef = lastChapterPref;
        Runnable scrollToSaved = () -> {
            GridLayoutManager glm = (GridLayoutManager) rv.getLayoutManager();
            if (glm != null && lastNumValRef != null) {
                // A value that fails to parse falls back to 1; "5" marks position 5 and scrolls to
                // index 4, and "0" is clamped to index 0.
                int pos = appUtils.parseIntOrDefault(lastNumValRef, 1);
                adapterRef.setSelectedPosition(pos);
                glm.scrollToPositionWithOffset(Math.max(0, pos - 1), 0);
            }
        };
        // The runnable is posted only when a saved value exists; the 150 ms delay means it runs
        // after show() below has returned.
        if (lastChapterPref != null) rv.postDelayed(scrollToSaved, 150);

        dialog.setOnDismissListener(d -> {
            // Removing the pending runnable keeps it from acting on the grid of a closed dialog.
            rv.removeCallbacks(scrollToSaved);
            rv.setAdapter(null);
        });

        ImageView close = (ImageView) root.findViewById(ViewIds.closeImage);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });

        // If the activity is finishing, the dialog is never shown and the listeners above are
        // never reached.
        if (!activity.isFinishing()) dialog.show();
    }
}
