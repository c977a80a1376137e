package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Utility for wrapping a {@link Context} in a themed wrapper built from the style attributes of a view.
 */
public abstract class ThemeContextHelper {
    private static final int[] THEME_ATTRS = new int[]{
            android.R.attr.theme,
            androidx.appcompat.R.attr.theme
    };
    private static final int[] STYLE_ATTRS = new int[]{
            com.google.android.material.R.attr.materialThemeOverlay,
    };

    /**
     * Returns android:theme if it is set, else the compat theme attribute, else 0. The TypedArray
     * is recycled before returning.
     */
    private static int readThemeAttr(Context context, AttributeSet attrs) {
        final TypedArray ta = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        final int themeId = ta.getResourceId(0, 0);
        final int appThemeId = ta.getResourceId(1, 0);
        ta.recycle();

        if (themeId != 0) {
            return themeId;
        }
        return appThemeId;
    }

    /**
     * Returns one resource id per requested attribute, with 0 where an attribute is unset. An
     * empty request returns an empty array without obtaining a TypedArray.
     */
    private static int[] getStyleIds(
            Context context,
            AttributeSet attrs,
            int[] attributeIds,
            int defStyleAttr,
            int defStyleRes) {
        final int[] styleIds = new int[attributeIds.length];

        // If we have attributes to check
        if (attributeIds.length > 0) {
            // Retrieve all of the style attr values
            final TypedArray styles = context
                    .obtainStyledAttributes(attrs, attributeIds, defStyleAttr, defStyleRes);

            // Iterate through the attrs, and set style ID where needed
            for (int i = 0; i < attributeIds.length; i++) {
                styleIds[i] = styles.getResourceId(i, 0);
            }

            styles.recycle();
        }

        return styleIds;
    }

    /**
     * STYLE_ATTRS holds exactly one entry, so index 0 always exists; 0 means no overlay is set.
     */
    private static int getDefaultStyle(Context context, AttributeSet attrs,
                                       int defStyleAttr,
                                       int defStyleRes) {
        // Read the overlay style id from the view's attributes
        return getStyleIds(context, attrs, STYLE_ATTRS, defStyleAttr, defStyleRes)[0];
    }

    public static Context wrap(Context context, AttributeSet attrs,
                               int defStyleAttr,
                               int defStyleRes) {
        return wrapWithAttributes(context, attrs, defStyleAttr, defStyleRes, new int[0]);
    }

    /**
     * Wraps only when an overlay style is set and the context is not already themed with it.
     * Otherwise the original context is returned, even if theme attributes are present.
     */
    public static Context wrapWithAttributes(Context context, AttributeSet attrs,
                                             int defStyleAttr,
                                             int defStyleRes,
                                             int[] attributes) {
        // Read the style from the attrs
        final int defaultStyle = getDefaultStyle(context, attrs, defStyleAttr, defStyleRes);

        // This check prevents a second wrapper with the same style from being nested on repeated
        // inflation.
        boolean wasWrapped = false;
        // A wrapper that already carries this style needs no second wrap
        if (context instanceof ContextThemeWrapper) {
            wasWrapped = ((ContextThemeWrapper) context).getThemeResId() == defaultStyle;
        }

        // If we have a default style and the context isn't already wrapped with it, create wrapper
        if (defaultStyle != 0 && !wasWrapped) {
            final Context newContext = new ContextThemeWrapper(context, defaultStyle);
            // Apply all attributes as overrides
            for (int id : getStyleIds(context, attrs, attributes, defStyleAttr, defStyleRes)) {
                if (id != 0) {
                    newContext.getTheme().applyStyle(id, true);
                }
            }

            final int themeAttrId = readThemeAttr(context, attrs);
            if (themeAttrId != 0) {
                newContext.getTheme().applyStyle(themeAttrId, true);
            }
            return newContext;
        }

        // Otherwise return original Context
        return context;
    }
}
