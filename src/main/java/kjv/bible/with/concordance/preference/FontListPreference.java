/*
 * Builds its dialog from two parallel resource arrays that are read on each tap: display names
 * rendered by TypefaceChoiceAdapter and matching font values. Picking row i stores fontValues[i]
 * once the change listener approves.
 */
package kjv.bible.with.concordance.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.resids.ArrayIds;
import app.resids.MenuIds;
import app.resids.StringIds;

import ads2.AppUtils;

import app.ui.adapter.TypefaceChoiceAdapter;

public class FontListPreference extends ListPreference {
    private AlertDialog dialog;
    private final AppUtils themeManager = AppUtils.INSTANCE;

    public FontListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context ctx = getContext();
        Resources res = ctx.getResources();

        // Index i of font_names pairs with index i of font_values. The click check bounds the
        // index by the values array only.
        String[] displayNames = res.getStringArray(ArrayIds.font_names);
        String[] fontValues = res.getStringArray(ArrayIds.font_values);

        if (displayNames.length == 0 || fontValues.length == 0) {
            return;
        }

        // findIndexOfValue searches the preference's own entry values and returns -1 when nothing
        // matches. The clamp then preselects row 0.
        int current = Math.max(0, findIndexOfValue(getValue()));

        TypefaceChoiceAdapter adapter = new TypefaceChoiceAdapter(ctx, displayNames, fontValues, current);

        // Dismissing the old dialog keeps repeat taps from stacking dialogs.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new AlertDialog.Builder(ctx, MenuIds.dialog_theme)
                .setTitle(StringIds.font_dialog_title)
                .setSingleChoiceItems(adapter, current, (d, which) -> onItemClick(fontValues, d, which))
                .setNegativeButton(StringIds.cancel, null)
                .setCancelable(true)
                .create();

        // If the Activity is finishing or destroyed, the dialog is built but not shown.
        if(ctx instanceof Activity){
            Activity activity = (Activity) ctx;
            if(!activity.isFinishing() && !activity.isDestroyed()){
                dialog.show();
                themeManager.tintDialogButton(ctx, dialog);
            }
        } else {
            dialog.show();
            themeManager.tintDialogButton(ctx, dialog);
        }
    }

    private void onItemClick(String[] fontValues, DialogInterface d, int which) {
        // setValue runs only when the index is in range and callChangeListener(...) returns true.
        if (which >= 0 && which < fontValues.length && callChangeListener(fontValues[which])) {
            setValue(fontValues[which]);
        }
        // The dialog closes whether or not the value changed.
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
