package app.resids;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class AnimationRes {

    public static int enter_anim = R.anim.slide_in_right;
    public static int exit_anim = R.anim.slide_out_left;
    public static int fade_in = R.anim.fade_in;
    public static int fadeIn = R.anim.fade_in;
}
