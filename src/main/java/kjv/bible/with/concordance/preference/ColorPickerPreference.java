/*
 * Stores one color int and shows it as an oval swatch. A tap opens a dialog grid of palette
 * colors, and picking one saves the color and six brightness-shifted variants to themeManager's
 * preferences. loadColors builds the palette from a resource array and publishes it in the static
 * BibleApplication.cachedValues, which every instance reads. If that cache is empty when the user
 * taps, loading starts on a new thread, and the grid appears only on a later tap.
 */
package kjv.bible.with.concordance.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import androidx.core.graphics.ColorUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.ArrayIds;
import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads2.AppUtils;

import app.ui.adapter.ColorSwatchAdapter;

/**
 * Shows a round swatch of the saved color. Tapping opens a grid of palette colors, which are
 * loaded once into BibleApplication.cachedValues and shared by all instances.
 */
public class ColorPickerPreference extends Preference {

    private final Context context;
    /**
     * Set on each bind and null before the first, so updateSwatch does nothing until the row view
     * exists.
     */
    private View swatchView;
    /**
     * The latest picker, kept so that a repeat tap or onDetached can dismiss it.
     */
    private AlertDialog colorDialog;
    /**
     * Reloaded from the persisted value on each bind and overwritten when a swatch is picked.
     */
    private int selectedColor;
    /**
     * Volatile because loadColors sets it on a worker thread while showColorPicker reads it on the
     * main thread.
     */
    private volatile boolean loadingColors = false;

    private final AppUtils themeManager = AppUtils.INSTANCE;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The widget layout must contain ViewIds.color_swatch, which onBindViewHolder looks up.
        setWidgetLayoutResource(LayoutIds.color_preference_widget);
    }

    private void updateSwatch() {
        if (swatchView != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(selectedColor);
            swatchView.setBackground(bg);
        }
    }

    private void loadColorsInBackground() {
        loadColors(context);
    }

    /**
     * position indexes cachedValues, the same array the adapter was built from. An out-of-range
     * position or a null cache does nothing and leaves the dialog open.
     */
    private void onColorSelected(AlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        int[] colors = BibleApplication.cachedValues;
        if (colors != null && position >= 0 && position < colors.length) {
            selectedColor = colors[position];

            // Six variants of the picked color, with brightness offsets from -200 to +170, written
            // next to the base color under fixed keys.
            int darkBg = AppUtils.adjustBrightness(selectedColor, -150);
            int lightText = AppUtils.adjustBrightness(selectedColor, 70);
            int lightAccent = AppUtils.adjustBrightness(selectedColor, 170);
            int darkOnlyBg = AppUtils.adjustBrightness(selectedColor, -200);
            int darkPanel = AppUtils.adjustBrightness(selectedColor, -50);
            int darkAccent = AppUtils.adjustBrightness(selectedColor, -170);

            SharedPreferences prefs = themeManager.getPreferences(context);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                // ThemedPreferenceCategory and TintedListPreference read this key through
                // getThemeColor.
                editor.putInt("kbymqdZbx", selectedColor); 
                editor.putInt("prabshakForbo", darkBg); 
                editor.putInt("kngxzBrooks", lightText); 
                editor.putInt("txyqaCbak", lightAccent); 
                editor.putInt("preservJyqr", darkOnlyBg); 
                editor.putInt("dtrpihXzagk", darkPanel); 
                editor.putInt("fskvtUpbra", darkAccent); 
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // initSdks runs after the new values are in memory.
                editor.apply();
                themeManager.initSdks();
            }

            // Also stored under this preference's own key, which onBindViewHolder reads back. This
            // step runs even when prefs is null.
            persistInt(selectedColor);
            updateSwatch();
            // The listener's return value is ignored, because the color is already saved by this
            // point.
            callChangeListener(selectedColor);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows a toast and returns while a load is running or the cache is empty. Otherwise it builds
     * the grid and replaces any open picker.
     */
    private void showColorPicker() {
        if (context == null) return;

        // If colors are currently loading, show a message and return
        if (loadingColors) {
            if (themeManager != null) {
                themeManager.showToast(context, context.getString(StringIds.loading_colors), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            return;
        }

        // If colors are available, show picker immediately
        int[] colors = BibleApplication.cachedValues;
        if (colors == null || colors.length == 0) {
            // Colors not loaded yet - load them in the background
            new Thread(() -> loadColorsInBackground()).start();
            if (themeManager != null) {
                themeManager.showToast(context, context.getString(StringIds.loading_colors), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            return;
        }

        // Show color picker dialog
        GridView grid = new GridView(context);
        // At density 2.0 each column is 112 px. AUTO_FIT fits as many columns as the width allows,
        // and STRETCH_SPACING spreads the leftover width as gaps.
        int cellSize = (int) (56 * context.getResources().getDisplayMetrics().density);
        grid.setColumnWidth(cellSize);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_SPACING);

        int padding8dp = (int) (8 * context.getResources().getDisplayMetrics().density);
        grid.setPadding(padding8dp, padding8dp, padding8dp, padding8dp);
        grid.setHorizontalSpacing(padding8dp);
        grid.setVerticalSpacing(padding8dp);

        grid.setAdapter(new ColorSwatchAdapter(context, BibleApplication.cachedValues, selectedColor));

        FrameLayout container = new FrameLayout(context);
        int padding15dp = (int) (15 * context.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        gridParams.gravity = Gravity.CENTER;
        // At density 2.0 padding15dp is 30, so the margins are 30 px on the sides, 15 px on top
        // and 30 / 4 = 7 px at the bottom.
        gridParams.setMargins(padding15dp, padding15dp / 2, padding15dp, padding15dp / 4);
        container.addView(grid, gridParams);

        // Dismissing the old dialog first keeps only one picker on screen.
        if (colorDialog != null && colorDialog.isShowing()) {
            colorDialog.dismiss();
        }

        AlertDialog dialog = new AlertDialog.Builder(context, MenuIds.dialog_theme)
                .setTitle(getTitle())
                .setView(container)
                .setNegativeButton(StringIds.cancel, null)
                .setCancelable(true)
                .create();

        // The listener captures this local dialog, so a pick dismisses exactly the dialog it came
        // from.
        grid.setOnItemClickListener((parent, view, position, id) -> onColorSelected(dialog, parent, view, position, id));

        this.colorDialog = dialog;

        // A context that is not an Activity shows the dialog directly. An Activity that is
        // finishing or destroyed gets no dialog, but colorDialog is still set.
        if (!(context instanceof Activity)) {
            dialog.show();
            themeManager.tintDialogButton(context, dialog);
            return;
        }

        Activity activity = (Activity) context;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
            themeManager.tintDialogButton(context, dialog);
        }
    }

    /**
     * Returns early while a load is running or when the cache already holds colors. A null context
     * stores an empty array, which the next call treats as not loaded.
     */
    private void loadColors(Context ctx) {
        if (loadingColors) return;
        int[] existingColors = BibleApplication.cachedValues;
        if (existingColors != null && existingColors.length > 0) return;

        if (ctx == null) {
            BibleApplication.cachedValues = new int[0];
            return;
        }

        loadingColors = true;

        List<int[]> colorsWithLight = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        TypedArray ta = ctx.getResources().obtainTypedArray(ArrayIds.palette_colors);
        try {
            for (int i = 0; i < ta.length(); i++) {
                try {
                    int c = ta.getColor(i, 0);
                    int alpha = Color.alpha(c);
                    double l = ColorUtils.calculateLuminance(c);
                    // Keeps only fully opaque colors whose relative luminance is below 0.6. An
                    // item whose getColor call throws is skipped.
                    if (alpha == 255 && l < 0.6) {
                        int lightValue = (int) (l * 1000);
                        colorsWithLight.add(new int[]{c, lightValue});
                    }
                } catch (Exception ignored) {
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if the loop fails.
            ta.recycle();
        }

        // Greedy de-duplication in palette order: a color is dropped when isColorSimilar, at
        // threshold 19.0, reports it close to any color already kept. As a result, the first color
        // of each similar group survives.
        outer:
        for (int[] entry : colorsWithLight) {
            int color = entry[0];
            for (int existing : colors) {
                if (themeManager != null && themeManager.isColorSimilar(color, existing, 19.0)) {
                    continue outer;
                }
            }
            colors.add(color);
        }

        // Compares colors in Lab space. Chroma is sqrt(a² + b²); below 15 a color counts as
        // neutral. For example, a = 9 and b = 12 give chroma 15, which is not neutral. Neutral
        // colors sort after all chromatic ones and run light to dark by L.
        Collections.sort(colors, (c1, c2) -> {

            double[] a1 = new double[3];
            double[] a2 = new double[3];

            ColorUtils.colorToLAB(c1, a1);
            ColorUtils.colorToLAB(c2, a2);

            // Check if color is nearly neutral (achromatic)
            double chroma1 = Math.sqrt(a1[1] * a1[1] + a1[2] * a1[2]);
            double chroma2 = Math.sqrt(a2[1] * a2[1] + a2[2] * a2[2]);

            final double NEUTRAL_THRESHOLD = 15.0; // Near-neutral threshold
            boolean isNeutral1 = chroma1 < NEUTRAL_THRESHOLD ? true : false;
            boolean isNeutral2 = chroma2 < NEUTRAL_THRESHOLD ? true : false;

            // Neutral colors (grays) always go last
            if (isNeutral1 && !isNeutral2) return 1;
            if (!isNeutral1 && isNeutral2) return -1;
            if (isNeutral1) {
                // Both are neutral colors - sort by lightness (light to dark)
                return Double.compare(a2[0], a1[0]);
            }

            // Group hues into 8 segments
            double hue1 = Math.atan2(a1[2], a1[1]);
            double hue2 = Math.atan2(a2[2], a2[1]);

            // Normalize hue to 0-2π range
            if (hue1 < 0) hue1 += 2 * Math.PI;
            if (hue2 < 0) hue2 += 2 * Math.PI;

            // 8-segment partitioning (hue / (π/4))
            int hueSegment1 = (int)(hue1 / (Math.PI / 4));
            int hueSegment2 = (int)(hue2 / (Math.PI / 4));

            if (hueSegment1 != hueSegment2) {
                return Integer.compare(hueSegment1, hueSegment2);
            }

            // Within same hue segment: sort by lightness (light to dark)
            return Double.compare(a2[0], a1[0]);
        });

        // The array is assigned only after it is complete, so readers see either the old cache or
        // the finished palette.
        int[] loaded = new int[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            loaded[i] = colors.get(i);
        }
        BibleApplication.cachedValues = loaded;

        loadingColors = false;
    }

    /**
     * Fills the cache on the calling thread. This work reads resources and sorts colors, so the
     * caller decides which thread pays for it.
     */
    public void ensureColorsLoaded(Context ctx) {
        int[] arr = BibleApplication.cachedValues;
        if (arr == null || arr.length == 0) {
            loadColors(ctx);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up again on every bind because the row view can change between binds.
        swatchView = holder.findViewById(ViewIds.color_swatch);
        if (context == null) return;

        // The default accent color is used only when no int has been persisted yet.
        int defaultColor = ContextCompat.getColor(context, ColorRes.default_accent);
        selectedColor = getPersistedInt(defaultColor);
        updateSwatch();
    }

    @Override
    protected void onClick() {
        showColorPicker();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // colorDialog is cleared only when it was showing. A dialog that was never shown stays
        // referenced.
        if (colorDialog != null && colorDialog.isShowing()) {
            colorDialog.dismiss();
            colorDialog = null;
        }
    }

}
