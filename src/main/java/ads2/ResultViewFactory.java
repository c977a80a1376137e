/*
 * Builds a VerseListAdapter from the options list and hands it the verses, the navigation view and
 * the day-style string; returns null when the context is null.
 */
package ads2;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.ui.adapter.VerseListAdapter;

public enum ResultViewFactory {
    INSTANCE;

    public VerseListAdapter createView(Context context, ArrayList optionsBean, ArrayList verseList, RelativeLayout bottomNavigateIcon, String globalDayStyle) {
        if (context == null) return null;
        VerseListAdapter adapterClass = new VerseListAdapter(context, optionsBean);
        adapterClass.setResults(verseList, bottomNavigateIcon, globalDayStyle);
        return adapterClass;
    }
}
