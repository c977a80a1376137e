/*
 * Fills the rows of a PowerMenu popup with an icon and a label taken from each DrawableLabel
 * entry. getView inflates a row only when it is given no recycled view, and it keeps the row's two
 * child views in a holder stored as the view's tag. It then sets the icon and text for the index
 * and returns the result of the base adapter's getView for that row.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.skydoves.powermenu.MenuBaseAdapter;

import app.resids.LayoutIds;
import app.resids.ViewIds;

import ads2.DrawableLabel;

public class IconItemAdapter extends MenuBaseAdapter {
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        IconViewHolder holder = null;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(LayoutIds.iconMenuItem, parent, false);

            holder = new IconViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IconViewHolder) convertView.getTag();
        }

        // Items must be DrawableLabel instances, because any other type fails this cast.
        final DrawableLabel item = (DrawableLabel) getItem(index);
        holder.icon.setImageDrawable(item.getIcon());
        holder.label.setText(item.getLabel());

        return super.getView(index, convertView, parent);
    }

    static class IconViewHolder {
        ImageView icon;
        TextView label;

        IconViewHolder(View view) {
            icon = view.findViewById(ViewIds.menuIcon);
            label = view.findViewById(ViewIds.menuLabel);
        }
    }
}
