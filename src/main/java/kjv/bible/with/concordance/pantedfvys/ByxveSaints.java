/*
 * Posts a notification when an alarm broadcast arrives, then books the next alarms. The work runs
 * on a background thread. The daily action shows a verse to upgraded users in custom layouts. The
 * remember action points the user back to the last book and chapter they read.
 * postVerseNotification opens a Realm chosen by a stored name and picks or reloads a verse. It
 * saves a pipe-separated record of that verse in shared preferences and builds notifications that
 * open SplashActivity with extras. Last, it reschedules alarms and closes the Realm in a finally
 * block.
 */
package kjv.bible.with.concordance.pantedfvys;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import io.realm.Realm;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;

import app.resids.ArrayIds;
import app.resids.DrawableRes;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads.AlarmScheduler;
import ads.AppUtils;
import ads.ImageUtils;

import model.BookInfo;
import model.Verse;

import ads2.BibleRepository;

/**
 * The intent action picks the branch. Any other non-empty action posts nothing, but it still
 * reaches the daily rescheduling step if the Realm opened.
 */
public class ByxveSaints extends BroadcastReceiver {
    /**
     * Matched with equals against the intent action to select the daily verse branch.
     */
    private static final String ACTION_DAILY = "1";
    private static final String ACTION_REMEMBER = "3";

    /**
     * These are shared singletons: image loading, alarm booking, and the enable flags read before
     * each branch and before rescheduling.
     */
    private final ImageUtils bitmapHelper = ImageUtils.INSTANCE;
    private final AlarmScheduler scheduler = AlarmScheduler.INSTANCE;
    private final AppUtils settings = AppUtils.INSTANCE;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both null guards return before goAsync, so no pending result is left open.
        if (context == null || intent == null) {
            return;
        }
        final String action = intent.getAction();
        // A missing or empty action ends the broadcast at once, with no rescheduling.
        if (action == null || action.isEmpty()) {
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns, so Realm queries and bitmap
        // decoding can run off the main thread. The PendingResult must be finished once, and
        // runInBackground does that.
        final PendingResult result = goAsync();
        new Thread(() -> runInBackground(context, action, result)).start();
    }

    private void runInBackground(Context context, String action, PendingResult result) {
        try {
            // The finally block calls finish even if posting throws. Without it the system would
            // hold the broadcast open until its timeout.
            postVerseNotification(context, action);
        } finally {
            result.finish();
        }
    }

    private void postVerseNotification(Context context, String action) {
        if (context == null) {
            return;
        }

        // This Realm name is the fallback when the preference "qapjTops" is absent.
        String realmName = context.getResources().getString(StringIds.defaultRealmName);
        // Each branch slices this resource into a channel id and a notification id. The remember
        // branch reads substring(4, 8), so the string needs at least eight characters or a
        // StringIndexOutOfBoundsException is thrown.
        final String notificationKeys = context.getResources().getString(StringIds.notificationKeys);

        SharedPreferences preferences = ads2.AppUtils.INSTANCE.getPreferences(context);
        if (preferences == null) return;

        // Any non-zero stored int counts as true. The value is read up front and only passed to
        // scheduleRememberAlarm at the end.
        boolean isCommon = preferences.getInt("isRemember", 0) != 0;

        // The value 1 does two jobs: it is the default for every parseIntOrDefault call, and it is
        // the flag value that makes the stored daily verse be reused.
        final int vsid = 1;
        BibleRepository bibleRepository = BibleRepository.INSTANCE;

        // Text the user sees (titles, channel names, string arrays) is read through this
        // locale-specific context. Layouts, package name and intents use the plain context.
        Context localizedContext = ads2.AppUtils.createLocalizedContext(
                context.getApplicationContext(),
                ads2.AppUtils.INSTANCE.getAppLocale(context)
        );
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int smallIcon = DrawableRes.notificationIcon;
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // One image id is picked per broadcast. The daily branch uses it for both layouts' bitmap,
        // and also stores it in the saved record and the "imgBg" extra, so the app can show the
        // same picture.
        int imgRes = this.bitmapHelper.pickRandomImageId(context);
        Bitmap verseBitmap = this.bitmapHelper.toBitmap(this.bitmapHelper.loadImageDrawable(context, imgRes));

        // Android 12 (API 31) and later get their own compact layout resource.
        int layoutRes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? LayoutIds.notificationCompactV31 : LayoutIds.notificationCompact;

        Intent resultIntentForStart = new Intent(context, SplashActivity.class);
        resultIntentForStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // The daily branch runs only when "isUpgraded" is true; a missing key counts as false.
        boolean premiumUser = preferences.getBoolean("isUpgraded", false);

        Realm INSTANCE;
        try {
            // If the application has no default Realm yet, the method returns with no notification
            // and no rescheduling.
            if (BibleApplication.defaultRealm == null) {
                return;
            }
            // The stored name "qapjTops" selects the Realm file. If opening fails, the error is
            // logged and the method returns, again skipping rescheduling.
            INSTANCE = BibleApplication.getRealm(preferences.getString("qapjTops", realmName));
        } catch (Exception e) {
            ads2.AppUtils.INSTANCE.storeErrorLog(context, e);
            return;
        }

        try {
            if (action.equals(ACTION_DAILY) && premiumUser) {
                // Characters 0 to 4 form the daily channel id. Characters 2 to 6 are parsed, with
                // vsid as the default, into the notification id.
                String channelIdS = notificationKeys.substring(0, 5);
                String IntentRequestCodeS = notificationKeys.substring(2, 7);

                Verse picked;
                try {
                    // The record written further down has nine fields:
                    // bookId|bookNumber|chapter|verse|imageId|verseCount|bookName|text|flag. A
                    // reload reads fields 1 to 3, which are the book number, chapter and verse.
                    // This receiver always writes 0 as the flag, so a record it saved leads to a
                    // new random verse next time.
                    if (!preferences.getString("qarmorbeApx", "").isEmpty()) {
                        String[] vsplit = preferences.getString("qarmorbeApx", "").split("\\|");
                        // The stored verse is shown again only when its last field is 1
                        if (vsplit.length <= 1 || ads2.AppUtils.INSTANCE.parseIntOrDefault(vsplit[8], vsid) != vsid) {
                            picked = bibleRepository.pickRandomVerse(context, INSTANCE, null, true);
                        } else {
                            picked = bibleRepository.loadVerseRecord(
                                    context,
                                    ads2.AppUtils.INSTANCE.parseIntOrDefault(vsplit[1], vsid),
                                    ads2.AppUtils.INSTANCE.parseIntOrDefault(vsplit[2], vsid),
                                    ads2.AppUtils.INSTANCE.parseIntOrDefault(vsplit[3], vsid),
                                    "",
                                    INSTANCE
                            );
                        }
                    } else {
                        picked = bibleRepository.pickRandomVerse(context, INSTANCE, null, true);
                    }
                } catch (NumberFormatException e) {
                    ads2.AppUtils.INSTANCE.storeErrorLog(context, e);
                    picked = bibleRepository.pickRandomVerse(context, INSTANCE, null, true);
                }

                // A null pick posts nothing, but alarms are still rescheduled after the branch.
                if (picked != null) {
                    BookInfo bookInfo = bibleRepository.getBookInfoById(context, picked.getBook());
                    String verseText = picked.getText();
                    String bookName = "";
                    // If book info is missing, bookId and extraId keep 1, the book name stays
                    // empty, and no record is saved.
                    int bookId = 1;
                    int extraId = 1;
                    if (bookInfo != null) {
                        bookName = bookInfo.getName();
                        bookId = bookInfo.getId();
                        extraId = bookInfo.getBookNumber();
                    }
                    int vs = picked.getVerse();
                    int chap = picked.getChapter();
                    // chapQuant is whatever getVerseCount returns for the book id. It goes into
                    // both the record and the intent extras.
                    int chapQuant = bibleRepository.getVerseCount(context, bookId);

                    // For example, book "Genesis", chapter 1 and verse 1 give Genesis 1:1 "text".
                    // This plain string is the fallback content text beside the custom views.
                    final String contentText = bookName + " " + chap + ":" + vs + " \"" + verseText + "\"";
                    int backgroundImageId = imgRes;

                    if (bookInfo != null) {
                        // The record is saved only with real book fields. Its last field is 0,
                        // which the flag check above treats as "pick a new verse".
                        preferences.edit().putString(
                                "qarmorbeApx",
                                bookId + "|" + extraId + "|" + chap + "|" + vs + "|" + backgroundImageId + "|" + chapQuant + "|" + bookName + "|" + verseText + "|0"
                        ).apply();
                    }

                    final Intent resultIntent = new Intent(context, SplashActivity.class);
                    resultIntent.putExtra("Action", "Daily");
                    resultIntent.putExtra("ChapQuant", chapQuant);
                    resultIntent.putExtra("v_text", verseText);
                    resultIntent.putExtra("b_name", bookName);
                    resultIntent.putExtra("v_number", vs);
                    resultIntent.putExtra("c_number", chap);
                    resultIntent.putExtra("b_id", bookId);
                    resultIntent.putExtra("imgBg", backgroundImageId);
                    resultIntent.putExtra("rhwnzGotte", "Daily");
                    // PendingIntent matching ignores extras, so a timestamp as the action keeps
                    // each day's intent distinct from earlier ones.
                    resultIntent.setAction(Long.toString(System.currentTimeMillis()));
                    resultIntentForStart.putExtra("Daily", 1);

                    // The request code is the millisecond clock cut to 32 bits, so it can be
                    // negative. FLAG_IMMUTABLE sets the mutability that API 31 and later require,
                    // and FLAG_ONE_SHOT lets the intent fire only once.
                    final PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            context,
                            (int) System.currentTimeMillis(),
                            resultIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    );

                    final PendingIntent resultPendingIntentForStart = PendingIntent.getActivity(
                            context,
                            (int) System.currentTimeMillis(),
                            resultIntentForStart,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    );

                    // The expanded view shows the quoted text, the reference and the bitmap. The
                    // compact view shows the same with " (+)" appended to the text.
                    RemoteViews largeNotificationLayout = new RemoteViews(context.getPackageName(), LayoutIds.notificationExpanded);
                    largeNotificationLayout.setTextViewText(ViewIds.verseText, "\"" + verseText + "\"");
                    largeNotificationLayout.setTextViewText(ViewIds.verseReference, bookName + " " + chap + ":" + vs);
                    largeNotificationLayout.setImageViewBitmap(ViewIds.verseImage, verseBitmap);

                    RemoteViews smallNotificationLayout = new RemoteViews(context.getPackageName(), layoutRes);
                    smallNotificationLayout.setTextViewText(ViewIds.verseText, "\"" + verseText + "\" (+)");
                    smallNotificationLayout.setTextViewText(ViewIds.verseReference, bookName + " " + chap + ":" + vs);
                    smallNotificationLayout.setImageViewBitmap(ViewIds.verseImage, verseBitmap);

                    // The builder takes the channel id from the start. On API 26 and later, that
                    // channel must exist before notify, or the notification is dropped.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelIdS)
                            .setSmallIcon(smallIcon)
                            .setContentTitle(localizedContext.getResources().getString(StringIds.notificationTitle))
                            .setContentText(contentText)
                            .setAutoCancel(true)
                            .setCustomContentView(smallNotificationLayout)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);

                    // Before API 26, sound is set per notification. From API 26 it comes from the
                    // channel's settings instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && alarmSound != null) {
                        builder.setSound(alarmSound);
                    }

                    // The sound is attached and the channel registered only when the manager is
                    // available. The builder gets the channel id either way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(
                                channelIdS,
                                localizedContext.getResources().getString(StringIds.channelName),
                                NotificationManager.IMPORTANCE_HIGH
                        );
                        if (notificationManager != null) {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();
                            if (alarmSound != null && audioAttributes != null) {
                                channel.setSound(alarmSound, audioAttributes);
                            }
                            notificationManager.createNotificationChannel(channel);
                        }
                        builder.setChannelId(channelIdS);
                    }

                    // setCustomBigContentView is used from API 24. Older versions get the expanded
                    // view assigned straight onto the built notification further down.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setCustomBigContentView(largeNotificationLayout);
                    }

                    builder.setContentIntent(resultPendingIntent);

                    // This uses the same channel id as the block above. Re-creating an existing
                    // channel only updates its visible name, here to the same localized name, while the
                    // sound and importance set at first creation stay.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(
                                channelIdS,
                                localizedContext.getResources().getString(StringIds.channelName),
                                NotificationManager.IMPORTANCE_HIGH
                        );

                        if (notificationManager != null) {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();
                            if (alarmSound != null && audioAttributes != null) {
                                channel.setSound(alarmSound, audioAttributes);
                            }
                            notificationManager.createNotificationChannel(channel);
                        }
                        builder.setChannelId(channelIdS);
                    }

                    Notification notification = builder.build();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        notification.bigContentView = largeNotificationLayout;
                    }
                    if (notificationManager != null) {
                        // The notification id comes from the resource slice, so each new daily
                        // notification replaces the one before it instead of stacking.
                        notificationManager.notify(ads2.AppUtils.INSTANCE.parseIntOrDefault(
                                IntentRequestCodeS,
                                vsid
                        ), notification);
                    }
                }

            } else if (action.equals(ACTION_REMEMBER) && settings.isRememberEnabled(context)) {
                // The remember branch takes its channel id from characters 2 to 5 and its
                // notification id from characters 4 to 7.
                String channelIdS = notificationKeys.substring(2, 6);
                String IntentRequestCodeS = notificationKeys.substring(4, 8);

                int imageRes;
                try {
                    // If picking a random icon throws, the default notification icon is used. A
                    // zero result is also mapped to that icon when the builder is set up.
                    imageRes = ads2.AppUtils.INSTANCE.randomIconResId();
                } catch (Exception e) {
                    ads2.AppUtils.INSTANCE.storeErrorLog(context, e);
                    imageRes = DrawableRes.notificationIcon;
                }

                // A "lastBook" of 0 means nothing was read yet. Then no reminder is posted, but
                // the remember alarm is still rescheduled.
                int lbook = preferences.getInt("lastBook", 0);

                if (lbook != 0) {
                    // This looks up the book with getBookInfo, not the getBookInfoById call used
                    // in the daily branch.
                    BookInfo bookInfo = bibleRepository.getBookInfo(context, lbook);
                    String bookName = "";
                    if (bookInfo != null) {
                        bookName = bookInfo.getName();
                    }

                    if (bookName != null && !bookName.isEmpty()) {
                        // The last chapter is stored under "last" plus the book name. A missing
                        // key means chapter "1", and a stored empty string skips the reminder.
                        String lastChapStr = preferences.getString("last" + bookName, null);
                        if (lastChapStr == null) {
                            lastChapStr = "1";
                        }
                        if (!lastChapStr.isEmpty()) {
                            // The reminder record uses the same pipe layout as the daily one.
                            // Verse is fixed at 1, and the image and text fields are single
                            // spaces. For example, book 8 at chapter "2" gives 8|bookNumber|2|1|
                            // |count|name| .
                            preferences.edit().putString(
                                    "rememberVerse",
                                    lbook + "|" + bookInfo.getBookNumber() + "|" + lastChapStr + "|1| |" + bibleRepository.getVerseCount(context, lbook) + "|" + bookName + "| "
                            ).apply();

                            // The chapter string is parsed for the extra, with vsid (1) as the
                            // default. The notification text uses the raw string.
                            int chap = ads2.AppUtils.INSTANCE.parseIntOrDefault(lastChapStr, vsid);
                            int chapQuant = bibleRepository.getVerseCount(context, lbook);

                            final Intent resultIntent = new Intent(context, SplashActivity.class);
                            resultIntent.putExtra("Action", "Remember");
                            resultIntent.putExtra("Book", lbook);
                            resultIntent.putExtra("Chap", chap);
                            resultIntent.putExtra("ChapQuant", chapQuant);
                            resultIntent.putExtra("BookName", bookName);
                            resultIntent.putExtra("rhwnzGotte", "Remember");

                            // Unlike the daily intent, this one gets no unique action. Only the
                            // timestamp request code tells it apart.
                            final PendingIntent resultPendingIntent = PendingIntent.getActivity(
                                    context,
                                    (int) System.currentTimeMillis(),
                                    resultIntent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                            );

                            // The title joins one random entry from each of two localized string
                            // arrays with a space.
                            String titlePart1 = ads2.AppUtils.INSTANCE.randomStringFromArray(localizedContext, ArrayIds.rememberTitleStart);
                            String titlePart2 = ads2.AppUtils.INSTANCE.randomStringFromArray(localizedContext, ArrayIds.rememberTitleEnd);
                            String title = titlePart1 + " " + titlePart2;

                            String translucentBG = ads2.AppUtils.INSTANCE.randomStringFromArray(localizedContext, ArrayIds.rememberTextStart);
                            // Suppose the leading phrase has 12 characters, the book is "Ruth" and
                            // the chapter is "2". The bold span then runs from index 12 to the
                            // end, covering the space, "Ruth 2," and the notification title.
                            String str = translucentBG + " " + bookName + " " + lastChapStr + ", " + localizedContext.getResources().getString(StringIds.notificationTitle);
                            SpannableString hstr = new SpannableString(str);
                            // Everything after the leading phrase is bold
                            hstr.setSpan(new StyleSpan(Typeface.BOLD), translucentBG.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // BigTextStyle shows the whole styled text when expanded. The large
                            // icon is decoded from the localized resources.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelIdS)
                                    .setSmallIcon(imageRes == 0 ? DrawableRes.notificationIcon : imageRes)
                                    .setLargeIcon(BitmapFactory.decodeResource(localizedContext.getResources(), DrawableRes.notificationLargeIcon))
                                    .setContentTitle(title)
                                    .setContentText(hstr)
                                    .setAutoCancel(true)
                                    .setContentIntent(resultPendingIntent)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(hstr));

                            // This follows the same version split as the daily branch: builder
                            // sound before API 26, channel sound from API 26.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && alarmSound != null) {
                                builder.setSound(alarmSound);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel channel = new NotificationChannel(
                                        channelIdS,
                                        localizedContext.getResources().getString(StringIds.channelName),
                                        NotificationManager.IMPORTANCE_HIGH
                                );

                                if (notificationManager != null) {
                                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build();
                                    if (alarmSound != null && audioAttributes != null) {
                                        channel.setSound(alarmSound, audioAttributes);
                                    }
                                    notificationManager.createNotificationChannel(channel);
                                }
                                builder.setChannelId(channelIdS);
                            }

                            Notification notification = builder.build();
                            if (notificationManager != null) {
                                // The id again comes from a fixed slice, so a new reminder
                                // replaces the previous one.
                                notificationManager.notify(ads2.AppUtils.INSTANCE.parseIntOrDefault(
                                        IntentRequestCodeS,
                                        vsid
                                ), notification);
                            }
                        }
                    }
                }
            }

            // This runs after either branch, even when nothing was posted. It only depends on
            // daily verses being enabled, whatever the action was.
            if (settings.isDailyVersesEnabled(context)) {
                scheduler.scheduleVerifyAlarm(context);
            }

            // The remember alarm is booked again only for the remember action, using the isCommon
            // value read at the start.
            if (action.equals(ACTION_REMEMBER) && settings.isRememberEnabled(context)) {
                scheduler.scheduleRememberAlarm(context, isCommon);
            }

        } finally {
            // The Realm was opened on this background thread and must be closed on the same
            // thread. Closing it here releases it on every path that reached the try block.
            if (INSTANCE != null && !INSTANCE.isClosed()) {
                INSTANCE.close();
            }
        }
    }

}
