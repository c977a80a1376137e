/*
 * Turns a font level from 0 to 10 into a text size in sp and a label, applies that size to a
 * TextView, saves the clamped level, and sorts screens into size classes by their diagonal.
 */
package ads2;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import app.resids.StringIds;

public abstract class FontSizes {

    /**
     * Read from AppUtils once, when the class loads, and used as the midpoint that maps to 18 sp.
     */
    private static final int defaultLevel = AppUtils.INSTANCE.getFontLevelDefault();
    public static float sizeForLevel(int level) {
        // Clamping the level keeps each interpolation range at least 1 wherever it is used. The
        // lower branch needs a default of 1 or more, and the upper branch a default of 9 or less.
        // Level 0 gives 12 sp and level 10 gives 32 sp.
        int lvl = Math.max(0, Math.min(10, level));
        if (lvl < defaultLevel) {
            // interpolate between 12sp (level 0) and 18sp (default)
            int range = defaultLevel; // levels 0 → defaultLevel
            float ratio = (float) lvl / (float) range;
            return 12f + (18f - 12f) * ratio;
        } else if (lvl > defaultLevel) {
            // interpolate between 18sp (default) and 32sp (level 10)
            int range = (10 - defaultLevel); // levels defaultLevel → 10
            float ratio = (float) (lvl - defaultLevel) / (float) range;
            return 18f + (32f - 18f) * ratio;
        } else {
            return 18f; // default = 18sp
        }
    }

    public static String labelForLevel(Context ctx, int level) {
        // The level is not clamped here: negative levels take the first label and levels above 8
        // take the last.
        if (level <= 2) return ctx.getString(StringIds.f1);
        if (level <= 4) return ctx.getString(StringIds.I1);
        if (level <= 6) return ctx.getString(StringIds.c);
        if (level <= 8) return ctx.getString(StringIds.N1);
        return ctx.getString(StringIds.t0);
    }

    public static void applyToView(TextView tv, Context ctx, int level) {
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sizeForLevel(level));
    }

    /**
     * Example: 1080 by 1920 pixels at density 3 gives about 2203 / 480 ≈ 4.59 inches, which is
     * class 4.
     */
    public static int screenSizeClass(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int widthPixels  = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;

        // Diagonal size in inches (approx)
        float diagonal     = (float) Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels) / (density * 160f);

        if (diagonal < 4.5f)  return 3; // small
        if (diagonal < 5.5f)  return 4; // normal
        if (diagonal < 7.0f)  return 5; // large
        return 6; // 7" and up
    }

    /**
     * Clamps before storing and applies asynchronously, then has AppUtils reset its font scale and
     * clear its cached level.
     */
    public static void saveLevel(SharedPreferences.Editor ed, int level) {
        ed.putInt("fontLevel", Math.max(0, Math.min(10, level)));
        ed.apply();
        AppUtils.INSTANCE.resetFontScale();
        AppUtils.INSTANCE.clearFontLevelCache();
    }

}
