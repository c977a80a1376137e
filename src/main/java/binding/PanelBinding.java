/*
 * Binds the title, two buttons and three nested LinearLayouts of a panel layout to final fields,
 * so callers reach them without repeated lookups. Both inflate overloads build the view tree and
 * then call bind. bind resolves every child by id and throws with the resource name of the first
 * missing one. The no-parent overload leaves the view detached, and getRoot exposes the root
 * LinearLayout given to bind.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.Layouts;
import common.ViewIds;

import viewfinder.ViewFinder;

public final class PanelBinding {

    private final LinearLayout rootLayout;

    public final Button cancelButton;

    public final LinearLayout buttonLayout;

    public final LinearLayout footerLayout;

    public final LinearLayout progressLayout;

    public final Button retryButton;

    public final TextView titleView;

    private PanelBinding(
            LinearLayout rootLayout,
            TextView titleView,
            Button cancelButton,
            LinearLayout progressLayout,
            LinearLayout buttonLayout,
            Button retryButton,
            LinearLayout footerLayout
    ) {
        this.rootLayout = rootLayout;
        this.titleView = titleView;
        this.cancelButton = cancelButton;
        this.progressLayout = progressLayout;
        this.buttonLayout = buttonLayout;
        this.retryButton = retryButton;
        this.footerLayout = footerLayout;
    }

    /**
     * Children are resolved in a fixed order: title, cancel button, progress layout, button
     * layout, retry button, footer layout. Each miss breaks out of the labelled block before later
     * lookups run, so only the first missing view is reported. If both the retry button and the
     * footer are absent, the message names the retry button.
     */
    public static PanelBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = ViewIds.title;
            TextView titleView = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = ViewIds.cancel_button;
            Button cancelButton = (Button) ViewFinder.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = ViewIds.progress_layout;
            LinearLayout progressLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (progressLayout == null) {
                break missingId;
            }

            id = ViewIds.button_layout;
            LinearLayout buttonLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (buttonLayout == null) {
                break missingId;
            }

            id = ViewIds.retry_button;
            Button retryButton = (Button) ViewFinder.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            id = ViewIds.footer_layout;
            LinearLayout footerLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (footerLayout == null) {
                break missingId;
            }

            // The root must itself be a LinearLayout or the cast throws ClassCastException. The
            // constructor takes the children in a different order than the lookups, so the
            // arguments are placed by position to match it.
            return new PanelBinding((LinearLayout) rootView, titleView, cancelButton, progressLayout,
                    buttonLayout, retryButton, footerLayout);
        }
        // getResourceName turns the numeric id into its resource name for the message. It throws
        // Resources.NotFoundException if the root's resources do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static PanelBinding inflate(LayoutInflater inflater) {
        // With a null parent no layout params come from a parent and nothing is attached, so the
        // caller must add the root to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    public static PanelBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false and calling addView separately keeps the inflated layout root as the
        // returned view. Inflating with attach set to true would return the parent instead, and
        // bind would run on the wrong view.
        View root = inflater.inflate(Layouts.panel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRoot() {
        return rootLayout;
    }
}
