/*
 * Opens its own single-choice dialog. The row for the current value gets a check-mark tint in the
 * theme color stored under kbymqdZbx, and every other row gets the fixed unchecked tint. Picking a
 * row stores its entry value once callChangeListener approves.
 */
package kjv.bible.with.concordance.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.core.widget.CheckedTextViewCompat;
import androidx.preference.ListPreference;

import androidx.core.content.ContextCompat;

import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.StringIds;

import ads2.AppUtils;

public class TintedListPreference extends ListPreference {
    private AlertDialog dialog;
    private final AppUtils themeManager = AppUtils.INSTANCE;

    public TintedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context ctx = getContext();
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // If either array is missing, no dialog is built.
        if (entries == null || entryValues == null) {
            return;
        }

        // Both tints are read once per tap, so a color change while the dialog is open does not
        // reach its rows.
        final int textColor = themeManager.getThemeColor(ctx, "kbymqdZbx");
        final int defaultColor = ContextCompat.getColor(ctx, ColorRes.unchecked_tint);
        // The position is -1 when no entry matches the value, so no row gets the checked tint.
        final int checkedPosition = findIndexOfValue(getValue());

        // Both branches set a tint on every call, so a recycled row never keeps the tint of its
        // previous position.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ctx, LayoutIds.checked_item, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(LayoutIds.checked_item, parent, false);
                }
                CheckedTextView ctv = view.findViewById(android.R.id.text1);
                if (ctv != null) {
                    ctv.setText(getItem(position));

                    if (position == checkedPosition) {
                        CheckedTextViewCompat.setCheckMarkTintList(ctv, ColorStateList.valueOf(textColor));
                    } else {
                        CheckedTextViewCompat.setCheckMarkTintList(ctv, ColorStateList.valueOf(defaultColor));
                    }
                }
                return view;
            }
        };

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new AlertDialog.Builder(ctx, MenuIds.dialog_theme)
                .setTitle(getTitle())
                .setSingleChoiceItems(adapter, findIndexOfValue(getValue()), (d, which) -> onItemClick(entryValues, d, which))
                .setNegativeButton(StringIds.cancel, null)
                .setCancelable(true)
                .create();

        if(ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if(!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
                themeManager.tintDialogButton(ctx, dialog);
            }
        } else {
            dialog.show();
            themeManager.tintDialogButton(ctx, dialog);
        }
        
        // This runs even when the dialog was not shown because the Activity was finishing or
        // destroyed.
        ListView lv = dialog.getListView();
        if (lv != null) {
            lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * The value is set only when callChangeListener(...) returns true. The dialog closes either way.
     */
    private void onItemClick(CharSequence[] entryValues, DialogInterface d, int which) {
        // which indexes entryValues directly, so entries and entryValues must pair row for row.
        if (callChangeListener(entryValues[which].toString())) {
            setValue(entryValues[which].toString());
        }
        d.dismiss();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // The dialog is cleared only when it was showing at detach.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
