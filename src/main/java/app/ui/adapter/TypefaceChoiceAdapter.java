/*
 * Supplies rows for a single-choice list of typeface options, drawing each label in its own
 * typeface and tinting the check mark of the preselected row with the theme color. The theme color
 * is read once into a static field that all instances share, until resetResources lets the next
 * constructor read it again. getView fills each new or recycled row from the item and name arrays
 * by index.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.widget.CheckedTextViewCompat;

import app.resids.LayoutIds;

import ads2.AppUtils;

public class TypefaceChoiceAdapter extends ArrayAdapter<CharSequence> {
    private final String[] typefaceNames;
    private final int checkedPosition;
    private static int themeColor;
    private static boolean resourcesLoaded = false;
    public TypefaceChoiceAdapter(Context context,
                                 CharSequence[] items,
                                 String[] typefaceNames,
                                 int checkedPosition) {
        // The layout given to the base class is not used for rows, because getView inflates its
        // own row layout.
        super(context, android.R.layout.select_dialog_singlechoice, items);
        this.typefaceNames = typefaceNames;
        this.checkedPosition = checkedPosition;
        if (!resourcesLoaded) {
            themeColor = AppUtils.INSTANCE.getThemeColor(context, "kbymqdZbx");
            resourcesLoaded = true;
        }
    }

    public static void resetResources() {
        resourcesLoaded = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(LayoutIds.choiceItem, parent, false);
        }
        TextView textView = view.findViewById(android.R.id.text1);
        if (textView != null) {
            CharSequence item = getItem(position);
            if (item != null) {
                textView.setText(item);
            }
            // Names are matched to items by index, and rows past the end of the names array keep
            // the typeface the view already had.
            if (typefaceNames != null && position < typefaceNames.length) {
                textView.setTypeface(AppUtils.INSTANCE.getTypefaceByName(typefaceNames[position]));
            }
            if (view instanceof CheckedTextView) {
                CheckedTextView checkedTextView = (CheckedTextView) view;
                // The tint is cleared on the other rows because a recycled view may still carry it
                // from the checked row.
                if (position == checkedPosition) {
                    CheckedTextViewCompat
                        .setCheckMarkTintList(checkedTextView, ColorStateList.valueOf(themeColor));
                } else {
                    CheckedTextViewCompat
                        .setCheckMarkTintList(checkedTextView, null);
                }
            }
        }
        return view;
    }
}
