/*
 * Holds typed references to the icon and label views of one inflated layout whose root is a
 * LinearLayout. inflate builds the view tree and passes it to bind, which finds both children by
 * id and throws with the resource name of the first one that is absent. getRoot returns the root
 * that was given to bind.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.Layouts;
import common.ViewIds;

import viewfinder.ViewFinder;

public final class IconLabelBinding {

    private final LinearLayout rootLayout;

    public final ImageView iconView;

    public final TextView labelView;

    private IconLabelBinding(
            LinearLayout rootLayout,
            ImageView iconView,
            TextView labelView
    ) {
        this.rootLayout = rootLayout;
        this.iconView = iconView;
        this.labelView = labelView;
    }

    /**
     * The icon is looked up first, then the label. The id variable is overwritten before each
     * lookup, so when a break leaves the labelled block it still holds the id that just failed;
     * for example, a missing label reports the label's resource name. The root is cast to
     * LinearLayout, so any other root type throws ClassCastException.
     */
    public static IconLabelBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = ViewIds.icon;
            ImageView iconView = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            id = ViewIds.label;
            TextView labelView = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (labelView == null) {
                break missingId;
            }

            return new IconLabelBinding((LinearLayout) rootView, iconView, labelView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static IconLabelBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating with the parent but attachToRoot false lets the parent supply layout params
        // without adding the view. When attachToParent is true, parent must be non-null for
        // addView.
        View root = inflater.inflate(Layouts.icon_label, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRoot() {
        return rootLayout;
    }
}
