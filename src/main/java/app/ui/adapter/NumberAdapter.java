/*
 * Shows a RecyclerView of Integer values as text rows and highlights the row whose value, not its
 * index, equals the stored selection. The constructor may shuffle the given list in place. It
 * loads the background drawables and colors once into static fields and tints its own selected
 * background with the theme color. bindItem draws each row in the selected or normal style, a
 * click reports the row position and its number to a NumberClickListener, and setSelectedPosition
 * redraws only the two affected rows.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.ColorRes;
import app.resids.DrawableRes;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import androidx.core.content.ContextCompat;

import ads2.AppUtils;

/**
 * Adaptador para la lista de números; el número seleccionado se resalta.
 * Usa binding explícito en el holder.
 */
public class NumberAdapter extends RecyclerView.Adapter<NumberAdapter.NumberViewHolder> {
    private final Drawable selectedBackgroundTinted, normalBackgroundTinted;
    private final Context context;
    private ArrayList items;
    private Typeface typeface;
    /**
     * Holds a value from the list rather than an adapter index, and starts at -1.
     */
    private int selectedPosition = -1;
    private NumberClickListener listener;
    private static Drawable selectedBackground, normalBackground;
    private static int selectedTextColor, normalTextColor, themeColor;
    private static boolean resourcesLoaded = false;

    public NumberAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        typeface = AppUtils.INSTANCE.getTypeface(context);

        // When both flags allow it, Collections.shuffle reorders the caller's own list, so the
        // caller sees the new order and positions no longer follow the values.
        if (BibleApplication.dailyEnabled && !BibleApplication.reviewRequested)
            Collections.shuffle(items);

        if (selectedBackground == null)
            selectedBackground = ContextCompat.getDrawable(context, DrawableRes.numberSelectedBackground);
        if (normalBackground == null)
            normalBackground = ContextCompat.getDrawable(context, DrawableRes.numberBackground);
        // The instance drawables come from copyDrawable; only the selected one is tinted below,
        // using the theme color read at the first construction.
        selectedBackgroundTinted = AppUtils.INSTANCE.copyDrawable(selectedBackground);
        normalBackgroundTinted = AppUtils.INSTANCE.copyDrawable(normalBackground);

        // Runs at the first construction and again after resetResources; that reset does not
        // reload the static drawables above.
        if (!resourcesLoaded) {
            themeColor = AppUtils.INSTANCE.getThemeColor(context, "kbymqdZbx");
            normalTextColor = ContextCompat.getColor(context, ColorRes.textNormal);
            selectedTextColor = ContextCompat.getColor(context, ColorRes.textSelected);
            resourcesLoaded = true;
        }

        if (selectedBackgroundTinted != null)
            selectedBackgroundTinted.setTint(themeColor);
    }

    // Aplicación del estado en cada bind
    public void bindItem(NumberViewHolder holder, int position) {
        Integer item = (Integer) items.get(position);
        if (item == null) return;
        String passageNumber = String.valueOf(item);
        holder.numberText.setText(passageNumber);
        holder.itemView.setContentDescription(context.getString(StringIds.numberDescription) + " " + passageNumber);
        // The Integer is unboxed for this comparison; with the list [3, 1, 2] and selection 2, the
        // row at index 2 is highlighted.
        if (item == selectedPosition) {
            holder.numberText.setBackground(selectedBackgroundTinted);
            holder.numberText.setTextColor(selectedTextColor);
        } else {
            holder.numberText.setBackground(normalBackgroundTinted);
            holder.numberText.setTextColor(normalTextColor);
        }
        // Sets the typeface only when it differs from the one this holder last received.
        if (typeface != null && !typeface.equals(holder.appliedTypeface)) {
            holder.numberText.setTypeface(typeface);
            holder.appliedTypeface = typeface;
        }
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.numberItem, parent, false);
        return new NumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NumberViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    public static void resetResources() {
        resourcesLoaded = false;
    }

    // ViewHolder con binding explícito
    public class NumberViewHolder extends RecyclerView.ViewHolder {
        public TextView numberText;
        private Typeface appliedTypeface;

        public NumberViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(ViewIds.numberText);
            itemView.setOnClickListener(this::handleClick);
        }

        private void handleClick(View view) {
            if (listener != null) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Passes both the adapter position and the value at that position, which
                    // differ once the list is shuffled.
                    listener.onNumberClick(position, (Integer) items.get(position));
                }
            }
        }
    }

    public interface NumberClickListener {
        void onNumberClick(int position, int number);
    }

    public void setListener(NumberClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int newPosition) {
        // Numbers are looked up in the list to find their adapter positions, since the list may be
        // shuffled, and 0 or less means none.
        int oldPosition = selectedPosition > 0 ? items.indexOf(selectedPosition) : -1;
        int newPositionAdjusted = newPosition > 0 ? items.indexOf(newPosition) : -1;
        // The new value is stored before notifying so that the rebinds see it. Example: with the
        // list [3, 1, 2] and 2 selected, setSelectedPosition(1) finds old index 2 and new index 1
        // and notifies both; a value that is not in the list gives an indexOf of -1 and is
        // skipped.
        selectedPosition = newPosition;
        // Actualiza solo los elementos afectados
        if (oldPosition >= 0 && oldPosition < items.size()) notifyItemChanged(oldPosition);
        if (newPositionAdjusted >= 0 && newPositionAdjusted < items.size()) notifyItemChanged(newPositionAdjusted);
    }
}
