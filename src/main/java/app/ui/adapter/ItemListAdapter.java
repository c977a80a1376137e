/*
 * Shows a RecyclerView list of BookInfo entries, each with a title and an icon, and highlights the
 * entry whose id matches the selected id. The constructor loads drawables and colors once into
 * static fields that every instance shares, then tints its own instance drawables with the theme
 * color. bindItem applies the selected or normal look and the typeface to each row. A click goes
 * from the holder to an ItemClickListener with the row's current position, and setSelectedId
 * redraws only the rows of the old and new selection.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.resids.ColorRes;
import app.resids.DrawableRes;
import app.resids.LayoutIds;
import app.resids.ViewIds;

import model.BookInfo;

import ads2.AppUtils;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {
    private final Drawable selectedBackgroundTinted, normalBackgroundTinted,
            selectedIconTinted, normalIconTinted;
    private final Context context;
    /**
     * This is a raw list whose entries are cast to BookInfo on each read; null entries are allowed
     * and are skipped by binding, clicks and lookup.
     */
    private ArrayList items;
    private Typeface typeface;
    private long selectedId = -1; // El estado de selección se gestiona por id
    private ItemClickListener listener;
    /**
     * These are loaded only while null, so the first adapter's context supplies them to every
     * later instance; resetResources does not clear them.
     */
    private static Drawable selectedIconBackground, normalIconBackground;
    private static Drawable selectedIcon, normalIcon;
    private static int selectedTextColor, normalTextColor, themeColor, strokeColor;
    /**
     * Guards the color loads below; resetResources clears it so that the next constructor reads
     * the text and theme colors again.
     */
    private static boolean resourcesLoaded = false;

    public ItemListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        typeface = AppUtils.INSTANCE.getTypeface(context);

        if (selectedIconBackground == null)
            selectedIconBackground = ContextCompat.getDrawable(context, DrawableRes.itemSelectedBackground);
        if (normalIconBackground == null)
            normalIconBackground = ContextCompat.getDrawable(context, DrawableRes.itemBackground);
        if (selectedIcon == null)
            selectedIcon = ContextCompat.getDrawable(context, DrawableRes.itemSelectedIcon);
        if (normalIcon == null)
            normalIcon = ContextCompat.getDrawable(context, DrawableRes.itemIcon);
        // Each adapter tints the values returned by copyDrawable, not the static drawables, so the
        // theme tint is applied to these instance fields.
        selectedBackgroundTinted = AppUtils.INSTANCE.copyDrawable(selectedIconBackground);
        normalBackgroundTinted = AppUtils.INSTANCE.copyDrawable(normalIconBackground);
        selectedIconTinted = AppUtils.INSTANCE.copyDrawable(selectedIcon);
        normalIconTinted = AppUtils.INSTANCE.copyDrawable(normalIcon);

        if (!resourcesLoaded) {
            normalTextColor = ContextCompat.getColor(context, ColorRes.textNormal);
            selectedTextColor = ContextCompat.getColor(context, ColorRes.textSelected);
            themeColor = AppUtils.INSTANCE.getThemeColor(context, "kbymqdZbx");
            strokeColor = AppUtils.INSTANCE.getThemeColor(context, "txyqaCbak");
            resourcesLoaded = true;
        }

        // Only the normal icon and the selected background are tinted; the selected icon and the
        // normal background keep their resource colors.
        if (normalIconTinted != null)
            normalIconTinted.setTint(themeColor);

        // The selected background is recolored only when it is a layer list whose first layer is a
        // shape; any other drawable type is used as loaded.
        if (selectedBackgroundTinted instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) selectedBackgroundTinted;
            Drawable drawable = layerDrawable.getDrawable(0);
            if (drawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                gradientDrawable.setColor(themeColor);
                // The stroke is one dp converted to whole pixels by truncation, so at density 2.75
                // the cast gives 2 px.
                gradientDrawable.setStroke((int) (1 * context.getResources().getDisplayMetrics().density), strokeColor);
            }
        }
    }

    /**
     * Replaces the list reference and rebinds every row; the selected id is kept, so a matching
     * entry in the new list shows as selected.
     */
    public void setItems(ArrayList newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    public static void resetResources() {
        resourcesLoaded = false;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        BookInfo item = (BookInfo) items.get(position);
        // A null entry leaves the holder's views as they are.
        if (item == null) return;
        holder.titleText.setText(item.getName());
        holder.itemLayout.setContentDescription(item.getName());

        // The same drawable objects are set on every row that is in the same state.
        if (item.getId() == selectedId) {
            holder.itemLayout.setBackground(selectedBackgroundTinted);
            holder.iconView.setImageDrawable(selectedIconTinted);
            holder.titleText.setTextColor(selectedTextColor);
        } else {
            holder.itemLayout.setBackground(normalBackgroundTinted);
            holder.iconView.setImageDrawable(normalIconTinted);
            holder.titleText.setTextColor(normalTextColor);
        }

        // Compares against the typeface last set on this holder, so a rebind with an unchanged
        // typeface skips setTypeface.
        if (typeface != null && !typeface.equals(holder.appliedTypeface)) {
            holder.titleText.setTypeface(typeface);
            holder.appliedTypeface = typeface;
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.listItem, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // ViewHolder con binding explícito
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout itemLayout;
        public TextView titleText;
        public ImageView iconView;
        private Typeface appliedTypeface;

        /**
         * The holder is an inner class so that its click handler can read the adapter's listener
         * and its current list.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            itemLayout = (ConstraintLayout) itemView;
            titleText = itemView.findViewById(ViewIds.itemTitle);
            iconView = itemView.findViewById(ViewIds.itemIcon);
            itemView.setOnClickListener(this::handleClick);
        }

        private void handleClick(View view) {
            if (listener != null) {
                // Uses the position at click time rather than at bind time; NO_POSITION, which
                // means the holder is pending or removed, drops the click.
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    BookInfo item = (BookInfo) items.get(position);
                    if (item != null)
                        listener.onItemClick(position, item);
                }
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position, BookInfo item);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    // Setea el id seleccionado y actualiza solo los elementos afectados
    public void setSelectedId(long newSelectedId) {
        // Example: the ids at positions 0 to 2 are 10, 20 and 30, and 20 is selected;
        // setSelectedId(30) notifies positions 1 and 2, and an id of -1 on either side skips that
        // side.
        long oldSelectedId = selectedId;
        selectedId = newSelectedId;
        if (oldSelectedId != -1) {
            int oldPosition = indexOfId(oldSelectedId);
            if (oldPosition != -1) notifyItemChanged(oldPosition);
        }
        if (newSelectedId != -1) {
            int newPosition = indexOfId(newSelectedId);
            if (newPosition != -1) notifyItemChanged(newPosition);
        }
    }

    // Utilidad para obtener la posición de un item por su id
    private int indexOfId(long id) {
        // A linear scan by id, where the first match wins and -1 means the id is absent.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && ((BookInfo) items.get(i)).getId() == id) return i;
        }
        return -1;
    }
}
