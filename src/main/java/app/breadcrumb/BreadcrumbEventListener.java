/*
 * Forwards each analytics event to the registered breadcrumb handler as "$A$:" followed by a JSON
 * string. Events that arrive before registerBreadcrumbHandler is called are dropped.
 */
package app.breadcrumb;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import crashlog.CrashLogger;
import crumbs.BreadcrumbHandler;
import crumbs.BreadcrumbSource;

public class BreadcrumbEventListener implements AnalyticsEventReceiver, BreadcrumbSource {
    private BreadcrumbHandler listener;

    /**
     * Event "open" with bundle {id=3} gives {"name":"open","parameters":{"id":3}}.
     */
    private static String buildEventJson(final String name, final Bundle bundle) throws JSONException {
        final JSONObject root = new JSONObject();
        final JSONObject parameters = new JSONObject();

        for (final String key : bundle.keySet()) {
            parameters.put(key, bundle.get(key));
        }

        root.put("name", name);
        root.put("parameters", parameters);

        return root.toString();
    }

    @Override
    public void registerBreadcrumbHandler(final BreadcrumbHandler handler) {
        this.listener = handler;
        CrashLogger.getInstance().info("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(final String name, final Bundle parameters) {
        if (this.listener == null) return;

        try {
            this.listener.handleBreadcrumb("$A$:" + buildEventJson(name, parameters));
        } catch (JSONException e) {
            CrashLogger.getInstance().warn("Unable to serialize Firebase Analytics event to breadcrumb.");
        }
    }
}
