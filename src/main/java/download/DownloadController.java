/*
 * Downloads one zip archive per file id with the Fetch library, reports progress through
 * notifications and in-app broadcasts, and keeps the result only if it matches a stored MD5
 * checksum. startDownloadIfConnected is the entry point: it resets progress, shows a progress
 * notification and calls startDownload. startDownload replaces any earlier Fetch instance,
 * enqueues the request and registers a listener. The enum singleton holds the current Fetch, its
 * listener and the last progress value, all shared by the callbacks; cancelDownload tears them
 * down. Errors, cancels and deletes remove the partial archive and broadcast an interrupted state.
 */
package download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;


import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.HttpUrlConnectionDownloader;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;

import com.permissionx.guolindev.PermissionX;

import androidx.core.app.NotificationCompat;

import ads2.AnalyticsTracker;
import ads2.AppUtils;
import ads2.FileHashing;

import app.dialog.DownloadDialogs;

import java.io.File;
import java.util.List;
import java.util.Locale;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;

import app.resids.DrawableRes;
import app.resids.StringIds;

import app.settings.SettingsFragment;

public enum DownloadController {
    INSTANCE;

    private final AnalyticsTracker logger = AnalyticsTracker.INSTANCE;
    private final AppUtils dataStore = AppUtils.INSTANCE;
    /**
     * The current Fetch instance. startDownload closes and replaces it, and cancelDownload closes
     * it and sets it to null so the next start builds a fresh one.
     */
    private Fetch fetch;
    /**
     * The listener attached to fetch. It is removed before fetch is closed or replaced so the old
     * instance stops calling back, and on completion it detaches itself.
     */
    private FetchListener fetchListener;
    /**
     * The last progress percentage, included in every broadcast. It is 0 when a download is
     * requested, 1 once the request is queued or started, and after that the value Fetch reports.
     */
    private int progress;

    /**
     * Sends a broadcast carrying the active flag, the current progress and the interrupted flag. A
     * null context falls back to the application context, and if that is also null nothing is
     * sent. A verified completion broadcasts active false and interrupted false; errors, pauses,
     * cancels and deletes send false and true.
     */
    private void broadcastState(boolean active, boolean interrupted, Context context) {
        Intent intent = new Intent();
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return;
        }
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.setAction("nyezrpOrqcs");
        intent.putExtra("nbatheJourne", active);
        intent.putExtra("frzphbGazer", this.progress);
        intent.putExtra("ivisioAstray", interrupted);
        context.sendBroadcast(intent);
    }

    /**
     * Builds a new Fetch on the application context, closes any earlier instance and enqueues one
     * high-priority request. It then creates the listener, which is attached only after the try
     * block. A null context does nothing, and a Resources.NotFoundException from a string lookup
     * is recorded to Crashlytics instead of being thrown.
     */
    private void startDownload(String fileId, Context context) {
        if (context != null) {
            try {
                FetchConfiguration config = new FetchConfiguration.Builder(context.getApplicationContext()).enableLogging(true).setHttpDownloader(new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.PARALLEL)).setDownloadConcurrentLimit(99).build();
                // The previous listener is detached before close, so callbacks from the old
                // instance cannot touch the shared progress or state during the new download.
                if (this.fetch != null) {
                    if (this.fetchListener != null) {
                        this.fetch.removeListener(this.fetchListener);
                    }
                    this.fetch.close();
                }
                this.fetch = Fetch.Impl.getInstance(config);
                // Example: fileId "abc" downloads from the configured base URL followed by
                // "F/abc.zip" and saves to filesDirPath, then the package name, then ".abc.zip".
                // The path is plain concatenation, so any separator must already end filesDirPath.
                final String url = context.getResources().getString(StringIds.download_base_url) + "F/" + fileId + ".zip";
                final String zipName = fileId + ".zip";
                final String filesDirPath = BibleApplication.getFilesDirPath();
                final String packageName = context.getPackageName();
                final Request request = new Request(url, filesDirPath + packageName + "." + zipName);
                request.setPriority(Priority.HIGH);
                request.setNetworkType(NetworkType.ALL);
                request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,/;q=0.8,application/signed-exchange;v=b3;q=0.9");
                request.addHeader("Accept-Language", Locale.getDefault().toString().replaceAll("_", "-"));
                request.addHeader("Upgrade-Insecure-Requests", "1");
                // The Basic credentials come from the data store's encoded token.
                request.addHeader("Authorization", "Basic " + this.dataStore.buildEncodedToken());
                this.fetch.enqueue(request, new Func<Request>() {
                    @Override
                    public void call(Request request2) {
                        handleSuccess(request2);
                    }

                    public void handleSuccess(Request request2) {
                        // A successfully queued request counts as progress 1, so receivers and the
                        // notification show the download as started rather than at zero.
                        DownloadController.this.progress = 1;
                        DownloadController.this.broadcastState(true, false, context);
                        DownloadController.this.showNotification(context.getResources().getString(StringIds.downloading_title), context.getResources().getString(StringIds.downloading_text), 1, context, 1);
                    }
                }, new Func<Error>() {
                    @Override
                    public void call(Error error) {
                        handleError(error);
                    }

                    public void handleError(Error error) {
                        DownloadController.this.showNotification(context.getResources().getString(StringIds.download_error_title), context.getResources().getString(StringIds.download_failed), 2, context, 0);
                        // deleteFile takes the path without its extension and the extension
                        // separately. This names the same file the request writes to.
                        DownloadController.this.dataStore.deleteFile(filesDirPath + packageName + "." + fileId, "zip");
                        DownloadController.this.broadcastState(false, true, context);
                        // Clearing interstitialReady on failure resets the flag that
                        // saveDownloadLink sets to true.
                        BibleApplication.interstitialReady = false;
                        DownloadController.this.logger.trackEvent("Download", "Error enqueue", error.toString());
                    }
                });
                this.fetchListener = new FetchListener() {
                    @Override
                    public void onStarted(Download download, List list, int totalBlocks) {
                        DownloadController.this.progress = 1;
                        DownloadController.this.broadcastState(true, false, context);
                    }

                    @Override
                    public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {
                    }

                    @Override
                    public void onAdded(Download download) {
                    }

                    @Override
                    public void onWaitingNetwork(Download download) {
                    }

                    @Override
                    public void onResumed(Download download) {
                    }

                    @Override
                    public void onQueued(Download download, boolean waitingOnNetwork) {
                    }

                    @Override
                    public void onProgress(Download download, long etaInMillis, long bytesPerSecond) {
                        // Events for any other download id are ignored, as are updates at 0
                        // percent, which would drop the shown value below the 1 set on queuing.
                        // Example: a report of 42 stores 42, broadcasts it and redraws the bar at
                        // 42 of 100.
                        if (request.getId() != download.getId() || download.getProgress() == 0) {
                            return;
                        }
                        DownloadController.this.progress = download.getProgress();
                        DownloadController.this.broadcastState(true, false, context);
                        DownloadController.this.showNotification(context.getResources().getString(StringIds.downloading_title), context.getResources().getString(StringIds.downloading_text), 1, context, DownloadController.this.progress);
                    }

                    @Override
                    public void onPaused(Download download) {
                        // A pause is reported as inactive and interrupted, but unlike a cancel or
                        // an error it keeps the partial file.
                        DownloadController.this.broadcastState(false, true, context);
                    }

                    @Override
                    public void onCancelled(Download download) {
                        // The cancel notice has empty text, which in showNotification's default
                        // branch means no tap action is attached.
                        DownloadController.this.showNotification(context.getResources().getString(StringIds.download_cancelled), "", 0, context, 0);
                        DownloadController.this.dataStore.deleteFile(filesDirPath + packageName + "." + fileId, "zip");
                        DownloadController.this.broadcastState(false, true, context);
                    }

                    @Override
                    public void onDeleted(Download download) {
                        DownloadController.this.dataStore.deleteFile(filesDirPath + packageName + "." + fileId, "zip");
                        DownloadController.this.broadcastState(false, true, context);
                    }

                    @Override
                    public void onError(Download download, Error error, Throwable throwable) {
                        DownloadController.this.showNotification(context.getResources().getString(StringIds.download_error_title), context.getResources().getString(StringIds.download_failed), 2, context, 0);
                        DownloadController.this.dataStore.deleteFile(filesDirPath + packageName + "." + fileId, "zip");
                        DownloadController.this.broadcastState(false, true, context);
                        BibleApplication.interstitialReady = false;
                        DownloadController.this.logger.trackEvent("Fetch", "Error", download.getError().toString());
                    }

                    @Override
                    public void onCompleted(Download download) {
                        BibleApplication.interstitialReady = false;
                        // The listener detaches itself first, so no later event from this instance
                        // reaches the shared state.
                        DownloadController.this.fetch.removeListener(DownloadController.this.fetchListener);
                        // Saved value 3 is the expected checksum. Values 1 and 2 are joined with
                        // "|" and written to a .txt file beside the archive, but only after
                        // verification passes.
                        String savedValue = DownloadController.this.dataStore.getSavedValue(context, fileId, 3);
                        File file = new File(filesDirPath + context.getPackageName() + "." + fileId + ".zip");
                        // The downloaded archive is kept only when it matches the stored checksum
                        if (savedValue != null && !savedValue.isEmpty() && FileHashing.verifyMd5(savedValue, file)) {
                            DownloadController.this.showNotification(context.getResources().getString(StringIds.download_complete), context.getResources().getString(StringIds.download_complete_text), 0, context, 0);
                            DownloadController.this.dataStore.writeTextFile(filesDirPath + context.getPackageName() + "." + fileId + ".txt", DownloadController.this.dataStore.getSavedValue(context, fileId, 1) + "|" + DownloadController.this.dataStore.getSavedValue(context, fileId, 2));
                            DownloadController.this.broadcastState(false, false, context);
                            AppUtils utils = DownloadController.this.dataStore;
                            utils.showToast(context, context.getString(StringIds.download_complete), Toast.LENGTH_LONG, Gravity.CENTER);
                            return;
                        }
                        // A missing, empty or mismatched checksum is handled like a failed
                        // download: error notification, archive deleted, interrupted broadcast and
                        // a failure toast.
                        DownloadController.this.showNotification(context.getResources().getString(StringIds.download_error_title), context.getResources().getString(StringIds.download_failed), 2, context, 0);
                        DownloadController.this.dataStore.deleteFile(filesDirPath + packageName + "." + fileId, "zip");
                        DownloadController.this.broadcastState(false, true, context);
                        DownloadController.this.dataStore.showToast(context, context.getString(StringIds.download_failed), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                };
            } catch (Resources.NotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (this.fetch != null && this.fetchListener != null) {
                this.fetch.addListener(this.fetchListener);
            }
        }
    }

    /**
     * Clears interstitialReady, cancels every Fetch download, detaches and closes the instance,
     * and sets it to null. The interrupted broadcast is sent even when no instance existed. A null
     * context returns before any of this.
     */
    public void cancelDownload(Context context) {
        if (context == null) {
            return;
        }
        BibleApplication.interstitialReady = false;
        if (this.fetch != null) {
            this.fetch.cancelAll();
            if (this.fetchListener != null) {
                this.fetch.removeListener(this.fetchListener);
            }
            this.fetch.close();
            this.fetch = null;
        }
        broadcastState(false, true, context);
    }

    /**
     * Proceeds when the write permission is granted, or on any API level above P whether or not it
     * is granted. It stores the link, sets interstitialReady and passes the link to
     * runInBackground. Any exception there resets the flag and is logged. Otherwise the current
     * SettingsFragment, if one exists, is asked to request the permission for this link.
     */
    public void saveDownloadLink(Context context, SharedPreferences sharedPreferences, String link) {
        if (context != null) {
            boolean c = PermissionX.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE");
            // SDK_INT above P means API 29 or higher.
            boolean z = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
            if (c || z) {
                BibleApplication.interstitialReady = true;
                // apply writes asynchronously, so storing the link does not block the call that
                // follows.
                sharedPreferences.edit().putString("nfamousCoktv", link).apply();
                try {
                    DownloadDialogs.INSTANCE.runInBackground(link);
                    return;
                } catch (Exception e) {
                    BibleApplication.interstitialReady = false;
                    AnalyticsTracker.INSTANCE.trackEvent("Utils", "Download", "Error: " + e);
                    return;
                }
            }
            SettingsFragment settingsFragment = SettingsFragment.getInstance();
            if (settingsFragment != null) {
                settingsFragment.requestStoragePermission(link);
            }
        }
    }

    /**
     * Builds one of three notification styles chosen by type and posts it under id 0, so each call
     * replaces the previous download notification. Type 1 is the ongoing progress notice with a
     * Cancel action, type 2 a maximum-priority error notice, and any other value a
     * default-priority notice. progressValue is used only by type 1, as a percentage of 100.
     */
    public void showNotification(String title, String text, int type, Context context, int progressValue) {
        // The channel id is the app name cut to its first four characters, or the whole name if it
        // is shorter. For example, "Abcdefg" gives "Abcd" and "Ab" stays "Ab".
        String string = context.getResources().getString(StringIds.app_name);
        if (string.length() >= 4) {
            string = string.substring(0, 4);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent().setClass(context, WonderfOccasio.class);
        intent.putExtra("Action", "Config");
        // Using the current time as the request code keeps intents from separate calls from being
        // matched as the same PendingIntent. FLAG_ONE_SHOT lets it fire once.
        PendingIntent activity = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap decodeResource = BitmapFactory.decodeResource(context.getResources(), DrawableRes.notification_large_icon);
        Spanned fromHtml = Html.fromHtml(text);
        int smallIcon = DrawableRes.notification_small_icon;
        NotificationCompat.Builder builder;
        if (type != 1) {
            if (type != 2) {
                builder = new NotificationCompat.Builder(context, string).setSmallIcon(smallIcon).setLargeIcon(decodeResource).setAutoCancel(true).setSound(defaultUri).setContentTitle(title).setPriority(NotificationCompat.PRIORITY_DEFAULT).setStyle(new NotificationCompat.BigTextStyle().bigText(fromHtml)).setContentText(fromHtml);
                // The tap action that opens the activity is attached only when there is body text,
                // so an empty-text notice such as the cancel one does nothing on tap.
                if (!text.isEmpty()) {
                    builder.setContentIntent(activity);
                }
            } else {
                builder = new NotificationCompat.Builder(context, string).setContentTitle(title).setContentText(fromHtml).setSmallIcon(smallIcon).setLargeIcon(decodeResource).setAutoCancel(true).setSound(defaultUri).setPriority(NotificationCompat.PRIORITY_MAX).setStyle(new NotificationCompat.BigTextStyle().bigText(fromHtml));
            }
        } else {
            // The Cancel action sends a broadcast limited to this package. setOngoing keeps the
            // progress notice from being swiped away while it is shown.
            builder = new NotificationCompat.Builder(context, string).setContentTitle(title).setContentText(fromHtml).setProgress(100, progressValue, false).setSmallIcon(smallIcon).setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).setLargeIcon(decodeResource).setAutoCancel(true).setSound(defaultUri).addAction(0, context.getString(StringIds.cancel), PendingIntent.getBroadcast(context, 0, new Intent().setPackage(context.getPackageName()).setAction("abdaeGnk"), PendingIntent.FLAG_IMMUTABLE)).setStyle(new NotificationCompat.BigTextStyle().bigText(fromHtml));
        }
        // From API 26 notifications need a channel, and the builder's channel id must match the
        // one created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                // Created on every call; an existing channel with the same id is reused.
                notificationManager.createNotificationChannel(new NotificationChannel(string, context.getResources().getString(StringIds.channel_name), NotificationManager.IMPORTANCE_LOW));
            }
            builder.setChannelId(string);
        }
        if (notificationManager != null) {
            try {
                // Exceptions from building or posting are recorded to Crashlytics, so a
                // notification failure does not abort the download callbacks that call this.
                notificationManager.notify(0, builder.build());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Does nothing when offline or when the context is null. Otherwise it resets progress to 0,
     * broadcasts an active state and shows the progress notification at 0 before checking fileId.
     * A null or empty id therefore returns after those have been sent, without starting a
     * download. Any exception is recorded to Crashlytics instead of reaching the caller.
     */
    public void startDownloadIfConnected(Context context, String fileId) {
        try {
            if (context == null) {
                return;
            }
            if (ads.AppUtils.INSTANCE.isOnlineCached(context)) {
                this.progress = 0;
                broadcastState(true, false, context);
                showNotification(context.getResources().getString(StringIds.downloading_title), context.getResources().getString(StringIds.downloading_text), 1, context.getApplicationContext(), 0);
                this.dataStore.installProviderDeferred(context);
                if (fileId == null || fileId.isEmpty()) {
                    return;
                }
                startDownload(fileId, context);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
