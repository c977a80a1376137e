/*
 * Holds resource ids as non-final public static ints: two fixed literals and fields read from R,
 * mixing dimension and raw-resource ids.
 */
package app.resids;

import kjv.bible.with.concordance.R;

public abstract class DimenIds {
    public static int dimen2131820550 = 2131820550;
    public static int dimen2131820551 = 2131820551;

    // Named fields, set from the aapt-made R.
    public static int c = R.dimen.chapter_cell_size;
    public static int chapterCellSize = R.dimen.chapter_cell_size;
    public static int infoTextSize = R.dimen.info_text_size;
    /**
     * This is a raw-resource id, not a dimension.
     */
    public static int isrgRoot = R.raw.isrg_root_x1;
    public static int r3 = R.raw.isrg_root_x2;

}
