/*
 * Adds a home-screen shortcut that starts SplashActivity and reports whether shortcuts are
 * enabled. On API 26 and later, createPinnedShortcut checks pin support on a single worker thread,
 * then builds the ShortcutInfo on the main thread and asks ShortcutManager to pin it. Earlier
 * versions broadcast the launcher's install-shortcut intent instead. Both paths store the value
 * from ads.AppUtils.getAppLabelId under "shorcutInstalled" and send an "Icon"/"Installed"
 * analytics event. isShortcutEnabled reads the separate "shortcut" preference.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;

import app.resids.ColorIds;
import app.resids.StringIds;

import ads2.AnalyticsTracker;
import ads2.AppUtils;

public enum ShortcutInstaller {

    INSTANCE;

    public void createPinnedShortcut(Context context) {
        // Only a live Activity context is accepted; any other context returns without doing
        // anything.
        if (context == null || !(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        final SharedPreferences sp = AppUtils.INSTANCE.getPreferences(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A single-thread executor runs the one support check; shutdown in finally lets that
            // queued task finish but accepts no further tasks.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                executor.execute(() -> {
                    final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                    if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
                        return;
                    }
                    new Handler(Looper.getMainLooper()). post(() -> {
                        // Checked again because the activity may have finished while the worker
                        // thread ran.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        Intent shortcutIntent = new Intent(context.getApplicationContext(),
                                SplashActivity.class);
                        shortcutIntent.setAction(Intent.ACTION_MAIN);
                        shortcutIntent.putExtra("duplicate", false);
                        PinShortcutSupport.ensureSupported();
                        // The shortcut id is the app name string, so repeated calls use the same
                        // id.
                        ShortcutInfo.Builder builder = ShortcutInfoFactory.createBuilder(context,
                                context.getString(StringIds.appName));
                        ShortcutInfo pinShortcutInfo = builder
                                .setShortLabel(context.getString(StringIds.appName))
                                .setLongLabel(context.getString(StringIds.shortcutLongLabel))
                                .setIntent(shortcutIntent)
                                .setIcon(Icon.createWithResource(context, ColorIds.appIcon))
                                .build();
                        try {
                            // The boolean returned by requestPinShortcut is ignored, so the
                            // preference and analytics event are recorded whether or not the user
                            // confirms; an IllegalStateException skips both.
                            shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                            if (sp != null)
                                sp.edit().putInt("shorcutInstalled",
                                        ads.AppUtils.INSTANCE.getAppLabelId(context)).apply();
                            AnalyticsTracker.INSTANCE.trackEvent("Icon", "Installed",
                                    String.valueOf(ads.AppUtils.INSTANCE.getAppLabelId(context)));
                        } catch (IllegalStateException ignored) {}
                    });
                });
            } catch (Exception e) {
            } finally {
                executor.shutdown();
            }
        } else {
            // On earlier API levels the request is a broadcast sent from the application context,
            // and it is recorded right after sending, whether or not any launcher handles it.
            Intent shortcutRequest = new Intent();
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            shortcutRequest.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    context.getString(StringIds.appName));
            shortcutRequest.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context.getApplicationContext(),
                            ColorIds.appIcon));
            shortcutRequest.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortcutRequest.putExtra("duplicate", false);
            shortcutRequest.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.getApplicationContext().sendBroadcast(shortcutRequest);
            if (sp != null)
                sp.edit().putInt("shorcutInstalled",
                        ads.AppUtils.INSTANCE.getAppLabelId(context)).apply();
            AnalyticsTracker.INSTANCE.trackEvent("Icon", "Installed",
                    String.valueOf(ads.AppUtils.INSTANCE.getAppLabelId(context)));
        }
    }


    /**
     * A null context falls back to the application context, and false is returned if that is also
     * null. Only a stored value of 1 means enabled. When the key is absent, the default comes from
     * the shortcutDefault string passed through parseIntOrDefault with 1. Without preferences, the
     * result is true.
     */
    public boolean isShortcutEnabled(Context context) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return false;

        SharedPreferences sp = AppUtils.INSTANCE.getPreferences(context);
        if (sp != null) {
            int sc = sp.getInt("shortcut", AppUtils.INSTANCE.parseIntOrDefault(context.getString(StringIds.shortcutDefault), 1));
            return sc == 1;
        }

        return true;
    }


}
