/*
 * Shows a dialog listing books in a one- or two-column grid on top of the reader activity. Tapping
 * a book stores its id under "lastBook", marks it selected, hands id and name to the activity and
 * closes the dialog. When a previous book is given, it is marked selected and the list scrolls
 * near it after a short delay. Dismissal cancels that pending scroll and detaches the adapter.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kjv.bible.with.concordance.activity.ChaptersActivity;

import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.ViewIds;

import app.ui.adapter.ItemListAdapter;

import ads2.AppUtils;
import ads2.BibleRepository;

/**
 * Stateless enum singleton; every call builds a new dialog and captures what it needs in local
 * lambdas.
 */
public enum BookChooser {

    INSTANCE;

    public void showBookChooser(Context context, int lastBook) {
        if (context == null) {
            return;
        }
        Context resolvedContext = context;
        // Unwrap context wrappers until the reader activity is reached.
        while ((resolvedContext instanceof ContextWrapper) && !(resolvedContext instanceof ChaptersActivity)) {
            resolvedContext = ((ContextWrapper) resolvedContext).getBaseContext();
        }
        // The loop above stops either at a ChaptersActivity or at a context that is not a wrapper,
        // and such a context cannot be an AppCompatActivity. So this check passes only for a
        // ChaptersActivity, and the cast below holds.
        if (resolvedContext instanceof AppCompatActivity) {
            ChaptersActivity activity = (ChaptersActivity) resolvedContext;
            AppUtils utils = AppUtils.INSTANCE;
            ArrayList bookList = BibleRepository.INSTANCE.getBookList(context, "yyowtxXuw");
            SharedPreferences preferences = utils.getPreferences(context.getApplicationContext());
            Dialog dialog = new Dialog(context, MenuIds.dialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.bookChooserDialog, null);
            // Divides by scaledDensity, so the minimum height shrinks as density grows: 4000 at
            // 2.0 gives 2000 px, and at 3.0 it gives 1333 px.
            layout.setMinimumHeight((int) (4000.0f / context.getResources().getDisplayMetrics().scaledDensity));
            dialog.setContentView(layout);
            int themeColor = utils.getThemeColor(context, "kbymqdZbx");
            TextView titleText = layout.findViewById(ViewIds.titleText);
            if (titleText != null) {
                titleText.setTextColor(themeColor);
                // Only a LayerDrawable background whose first layer is a GradientDrawable gets its
                // stroke recoloured; the width is density times 0.5, truncated, so density 3 gives
                // 1 px and density 1.5 gives 0 px.
                Drawable background = titleText.getBackground();
                if (background instanceof LayerDrawable) {
                    Drawable innerDrawable = ((LayerDrawable) background).getDrawable(0);
                    if (innerDrawable instanceof GradientDrawable) {
                        ((GradientDrawable) innerDrawable).setStroke((int) (context.getResources().getDisplayMetrics().density * 0.5f), themeColor);
                    }
                }
            }
            RecyclerView recyclerView = layout.findViewById(ViewIds.bookList);
            // Two columns in landscape, one in any other orientation.
            int columnCount = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            utils.setEdgeColor(recyclerView, themeColor);
            ItemListAdapter adapter = new ItemListAdapter(context, bookList);
            // Taps with a null book are ignored. Otherwise the id is saved, the selection is
            // updated and the activity is told, before the dialog closes.
            adapter.setListener((position, book) -> {
                if (book != null) {
                    int selectedId = book.getId();
                    String name = book.getName();
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("lastBook", selectedId);
                        editor.apply();
                    }
                    adapter.setSelectedId(selectedId);
                    activity.setBook(selectedId, name);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            // GridLayoutManager extends LinearLayoutManager, so the cast allows
            // scrollToPositionWithOffset. The target is two positions before lastBook, clamped at
            // 0: lastBook 10 puts position 8 at the top, and lastBook 1 gives position 0.
            Runnable scrollToSelected = () -> {
                LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(Math.max(0, lastBook - 2), 0);
                }
            };
            // Ids of 0 or less mean no previous book: no selection and no scroll. Otherwise the
            // scroll is posted on the view 150 ms later.
            if (lastBook > 0) {
                adapter.setSelectedId(lastBook);
                recyclerView.postDelayed(scrollToSelected, 150L);
            }
            // Removes the scroll if it has not run yet and detaches the adapter, so the list
            // releases its items when the dialog goes away.
            dialog.setOnDismissListener(dialogInterface -> {
                recyclerView.removeCallbacks(scrollToSelected);
                recyclerView.setAdapter(null);
            });
            View closeButton = (ImageView) layout.findViewById(ViewIds.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            // The dialog is shown only while the activity is not finishing; otherwise it is built
            // but never displayed.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }

}
