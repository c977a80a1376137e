/*
 * Recolors the category title with the theme color stored under kbymqdZbx, the key where
 * ColorPickerPreference saves its base color. A result of 0 leaves the layout's own title color.
 */
package kjv.bible.with.concordance.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import ads2.AppUtils;

public class ThemedPreferenceCategory extends PreferenceCategory {
    private final Context context;

    public ThemedPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        if (context == null) {
            return;
        }

        // This runs on every bind, so a newly picked color shows once the category row is bound
        // again.
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        if (tv != null) {
            AppUtils themeManager = AppUtils.INSTANCE;

            int textColor = themeManager.getThemeColor(context, "kbymqdZbx");

            if (textColor != 0) {
                tv.setTextColor(textColor);
            }
        }
    }
}
