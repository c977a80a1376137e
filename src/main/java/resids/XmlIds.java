package resids;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class XmlIds {

    public static int preferences = R.xml.preferences;
}
