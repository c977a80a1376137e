package messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kjv.bible.with.concordance.rhtqitkd.SplashActivity;

import app.resids.DrawableRes;
import app.resids.StringIds;

/**
 * Posts a push message as a notification on the app's channel; tapping it opens the splash.
 */
public enum NotificationHelper {
    INSTANCE;

    /**
     * icon names a drawable of the app (the app's small icon when it names none); a non-empty sound
     * plays the default notification sound; a non-empty tag replaces the earlier notification with
     * the same tag.
     */
    public void showNotification(Context context, String title, String body, String icon, String sound, String tag) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        String channelId = context.getString(StringIds.channel_name);
        int smallIcon = icon.isEmpty() ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        if (smallIcon == 0) smallIcon = DrawableRes.notification_small_icon;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (!sound.isEmpty()) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getString(StringIds.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(tag.isEmpty() ? null : tag, tag.isEmpty() ? (int) System.currentTimeMillis() : 0, builder.build());
    }
}
