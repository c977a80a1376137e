/*
 * Builds a styled Material Snackbar on a parent view and can add an action button that opens
 * another screen. Text colour, size, alignment and background come from app resources. The action
 * text colour changes when the stored mode is 2. A window-insets listener on the parent keeps the
 * bar above the system bars, and btnIndex picks which action, if any, is added.
 */
package ads2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kjv.bible.with.concordance.activities.FavoritesActivity;
import kjv.bible.with.concordance.activities.HighlightedVersesActivity;
import kjv.bible.with.concordance.activities.SearchActivity;
import kjv.bible.with.concordance.rhtqitkd.NotesActivity;

import app.resids.ColorRes;
import app.resids.DrawableRes;
import app.resids.StringIds;


public enum SnackbarHelper {
    INSTANCE;

    /**
     * duration must be "SHORT" or "LONG". Any other value shows nothing, and a null value makes
     * the string switch throw NullPointerException.
     */
    public void showSnackbar(final Context context, View viewParent, String snktxt, String duration, int btnIndex) {
        if (context == null) return;
        Snackbar snackbar = null;
        switch (duration) {
            case "SHORT":
                snackbar = Snackbar.make(viewParent, snktxt, Snackbar.LENGTH_SHORT);
                break;
            case "LONG":
                snackbar = Snackbar.make(viewParent, snktxt, Snackbar.LENGTH_LONG);
                break;
        }
        if (null != snackbar) {
            View v = snackbar.getView();
			// Both views are looked up by Material's own ids inside the Snackbar layout.
			TextView tv = v.findViewById(com.google.android.material.R.id.snackbar_text);
			tv.setTextColor(ContextCompat.getColor(context, ColorRes.n));
			tv.setTextSize(15);
			tv.setMaxLines(3);
			tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			v.setElevation(1.0f);
            v.setBackground(ContextCompat.getDrawable(context, DrawableRes.k));

            TextView tv2 = v.findViewById(com.google.android.material.R.id.snackbar_action);
            // The action background is the theme colour that AppUtils looks up under the given
            // key.
            tv2.setBackgroundColor(AppUtils.INSTANCE.getThemeColor(context, "kbymqdZbx"));
			tv2.setTextColor(ContextCompat.getColor(context, ColorRes.h));
            tv2.setPadding(30,0,30,0);

            ViewGroup.LayoutParams layoutParams = tv2.getLayoutParams();
            // The end margin is set only when the action's layout parameters support margins.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.setMarginEnd(30);
                tv2.setLayoutParams(marginLayoutParams);
            }

            // Lift the snackbar above the system bars
            ViewGroup.LayoutParams initialParams = v.getLayoutParams();
            // Captured once, so each insets pass sets the base plus the inset rather than adding
            // to the last result. Example: a base of 0 and a 48 px navigation bar give 48 on every
            // pass, not 48, then 96.
            final int baseBottomMargin = initialParams instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) initialParams).bottomMargin : 0;
            // A view holds one such listener, so this replaces any listener already set on
            // viewParent.
            ViewCompat.setOnApplyWindowInsetsListener(viewParent, (v2, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.LayoutParams params = v.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.setMargins(
                            marginParams.leftMargin,
                            marginParams.topMargin,
                            marginParams.rightMargin,
                            baseBottomMargin + systemBars.bottom
                    );
                    v.setLayoutParams(marginParams);
                }
                // Hands the insets to viewParent's own default handling, which a custom listener
                // would otherwise bypass.
                return ViewCompat.onApplyWindowInsets(v2, insets);
            });

			SharedPreferences preferences = AppUtils.INSTANCE.getPreferences(context);
			// Mode 1 is assumed when no preferences are available or the key is missing.
			int dayNightModeVal = 1;
			if (null != preferences) {
				dayNightModeVal = preferences.getInt("modType", 1);
			}

			// Runs after the colour set above, so in mode 2 this colour wins.
			if (dayNightModeVal == 2) {
				tv2.setTextColor(ContextCompat.getColor(context, ColorRes.g));
			}

            // 1 opens favourites, 2 notes, 3 highlighted verses, 4 system sound settings and 5
            // search; any other value leaves the bar without an action.
            switch (btnIndex) {
                case 1:
                    snackbar.setAction(context.getString(StringIds.O0), new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent gotoNotesViewInt = new Intent(context, FavoritesActivity.class);
							// REORDER_TO_FRONT brings an existing instance of the activity forward
							// instead of stacking a new one.
							gotoNotesViewInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(gotoNotesViewInt);
                        }
                    });
                    break;
                case 2:
                    snackbar.setAction(context.getString(StringIds.R0), new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent gotoNotesViewInt = new Intent(context, NotesActivity.class);
							gotoNotesViewInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(gotoNotesViewInt);
                        }
                    });
                    break;
                case 3:
                    snackbar.setAction(context.getString(StringIds.v), new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent gotoPImgView = new Intent(context, HighlightedVersesActivity.class);
							gotoPImgView.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(gotoPImgView);
                        }
                    });
                    break;
                case 4:
                    snackbar.setAction(context.getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent soundsettingsIntent = new Intent(Settings.ACTION_SOUND_SETTINGS);
							soundsettingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(soundsettingsIntent);
                        }
                    });
                    break;
                case 5:
                    snackbar.setAction(context.getString(StringIds.V1), new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent gotoPImgView = new Intent(context, SearchActivity.class);
                            // Unlike the other cases, this intent carries no reorder flag.
                            context.startActivity(gotoPImgView);
                        }
                    });
                    break;
            }
            snackbar.show();
        }
    }
}
