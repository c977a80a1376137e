/*
 * Schedules, clears and times repeating broadcast alarms through AlarmManager, and keeps a
 * twelve-hour timestamp gate. scheduleVerifyAlarm and scheduleRememberAlarm each pick a time
 * string, a frequency and a request code (1 or 3) and pass them to setAlarm. setAlarm first clears
 * the matching alarm and its code-4 companion through cancelAlarm, then turns the frequency into a
 * start time and an interval. Times are kept as "H:M" strings in the default SharedPreferences,
 * while isAlarm, verFreq, remember and isRemember live in the store returned by
 * AppUtils.getPreferences. recordCrossTime and isCrossDue share the ibondsCross timestamp.
 */
package ads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.R;

import ads2.AnalyticsTracker;
import ads2.AppUtils;

/**
 * The single constant gives one shared instance that holds no state of its own, so all alarm state
 * lives in AlarmManager and SharedPreferences.
 */
public enum AlarmScheduler {
    INSTANCE;

    /**
     * Rebuilds the same PendingIntent identity that setAlarm registered so that getBroadcast
     * returns that one: the receiver class (package name plus receiverShort), the action string,
     * the package and the request code. Extras play no part in that match. A null context falls
     * back to the application context, and a missing receiver name makes the method do nothing.
     */
    private void cancelAlarm(Context context, String receiverShort, int requestCode, int actionCode) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null || receiverShort == null || receiverShort.isEmpty()) return;
        try {
            AlarmManager am = (AlarmManager) context.getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
            // The receiver class is looked up by reflection under the app's package name; if it
            // does not exist, the ClassNotFoundException is caught below and sent as an analytics
            // event instead of being thrown.
            Intent intent = new Intent(context.getApplicationContext(),
                    Class.forName(context.getPackageName() + "." + receiverShort));
            // The action carries the main alarm's request code, which its "half" alarm under code 4
            // shares, so intents for different main codes stay distinct under intent matching.
            intent.setAction(String.valueOf(actionCode));
            // Use context.getPackageName() for package matching
            intent.setPackage(context.getPackageName());
            PendingIntent pi;
            // Android 12 (S) and later require an explicit mutability flag on a PendingIntent. The
            // request code must equal the one used when setting, or a different PendingIntent is
            // returned and nothing is cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            } else {
                pi = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }
            if (am != null && pi != null) {
                try {
                    // Cancelling both the PendingIntent and its AlarmManager entry stops any
                    // pending fire and all later repeats; an error here goes to analytics, while
                    // other failures above go to Crashlytics.
                    pi.cancel();
                    am.cancel(pi);
                } catch (Exception e) {
                    AnalyticsTracker.INSTANCE.trackEvent("Utils", "Cancel alarm", "Error: " + e);
                }
            }
        } catch (ClassNotFoundException e) {
            AnalyticsTracker.INSTANCE.trackEvent("Utils", "Cancel alarm", "Error: " + e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reads an "H:M" time from the default SharedPreferences, falling back to the current time,
     * and rebuilds it from integers, so "08:05" comes back as "8:5" and a value with no colon gets
     * minute 0. Returns an empty string when no context is available.
     */
    private String getSavedTime(Context context, String timeKey) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return "";
        String timeStr = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString(timeKey, formatCurrentTime());
        String[] parts = timeStr.split(":");
        timeStr = AppUtils.INSTANCE.parseIntOrDefault(parts[0], 0) + ":" +
                (parts.length > 1 ? AppUtils.INSTANCE.parseIntOrDefault(parts[1], 0) : 0);
        return timeStr;
    }

    /**
     * Index 0 holds the 24-hour hour and index 1 the minute of the device's local time.
     */
    private int[] getCurrentHourMinute() {
        int[] hm = new int[2];
        Calendar now = Calendar.getInstance();
        hm[0] = now.get(Calendar.HOUR_OF_DAY);
        hm[1] = now.get(Calendar.MINUTE);
        return hm;
    }

    /**
     * Produces the unpadded "H:M" form that setAlarm splits; for example, 9:07 becomes "9:7".
     */
    public String formatCurrentTime() {
        int[] hm = getCurrentHourMinute();
        return hm[0] + ":" + hm[1];
    }

    /**
     * Parses raw as "yyyy-MM-dd HH:mm:ss" in the default locale and renders it again with the
     * default locale's SimpleDateFormat pattern. A parse failure is sent as an analytics event and
     * yields null.
     */
    public String formatDateTime(String raw) {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = null;
        try {
            date = input.parse(raw);
        } catch (ParseException e) {
            AnalyticsTracker.INSTANCE.trackEvent("Utils", "Get date", "Error: " + e);
        }
        SimpleDateFormat output = new SimpleDateFormat();
        return date != null ? output.format(date) : null;
    }

    /**
     * Registers one repeating RTC alarm that broadcasts to the receiverShort class. requestCode
     * serves as the PendingIntent request code, as the intent action and as an extra. time must be
     * "H:M", and frequency selects the start offset and the interval. For "day", timeKey and
     * fromSetService also change the first fire time.
     */
    public void setAlarm(String time, Context context, String frequency, String receiverShort,
                         int requestCode, String timeKey, boolean fromSetService) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return;
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(context);

        // Always cancel alarm before setting a new one
        cancelAlarm(context, receiverShort, requestCode, requestCode);
        // Code 4 is the slot the "half" frequency uses for its second alarm, with this alarm's
        // action, so it is cleared as well.
        cancelAlarm(context, receiverShort, 4, requestCode);

        // The count used by the minute, hour and day intervals is 1, except for request code 3,
        // which takes the "remember" preference, falling back to the default_remember_days
        // resource and then to 5.
        int remember = 1;
        if (requestCode == 3) {
            remember = prefs != null
                    ? prefs.getInt("remember", AppUtils.INSTANCE.parseIntOrDefault(context.getString(R.string.default_remember_days), 5))
                    : AppUtils.INSTANCE.parseIntOrDefault(context.getString(R.string.default_remember_days), 5);
        }
        // The cancels above have already run, so an empty frequency leaves the alarm cleared and
        // registers nothing.
        if (frequency.isEmpty()) return;
        String[] parts = time.split(":");
        int oclock = AppUtils.INSTANCE.parseIntOrDefault(parts[0], 0);
        int minutes = AppUtils.INSTANCE.parseIntOrDefault(parts[1], 0);
        if (receiverShort == null || receiverShort.isEmpty()) return;

        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        try {
            Intent intent = new Intent(context.getApplicationContext(),
                    Class.forName(context.getPackageName() + "." + receiverShort));
            // The extra lets the receiver tell which alarm fired; it plays no part in
            // PendingIntent matching, which is why cancelAlarm can leave it out.
            intent.putExtra("requestCode", requestCode);
            intent.setAction(String.valueOf(requestCode));
            intent.setPackage(context.getPackageName());

            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            } else {
                pi = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }
            // Starts from today at the requested hour and minute with the seconds zeroed; the
            // cases below move it forward from there.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, oclock);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);

            if (am == null) return;
            SharedPreferences.Editor propEdit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
            // One day in milliseconds (24 × 60 × 60 × 1000). This is the interval unless a case
            // changes it; the "half" case keeps it.
            long interval = 86400000L;
            switch (frequency) {
                // Stores "0:00" under timeKey and returns, so after the cancels above no alarm
                // remains.
                case "never":
                    propEdit.putString(timeKey, "0:00").apply();
                    return;
                case "minute":
                    // For example, remember 5 gives 5 × 60000 = 300000 ms, one fire every five
                    // minutes.
                    interval = (long) remember * 60000L;
                    break;
                case "hour":
                    interval = (long) remember * 3600000L;
                    break;
                case "2days":
                    calendar.add(Calendar.DATE, 2);
                    interval = 2L * 86400000L;
                    break;
                case "day":
                    // The remember alarm first fires remember days ahead. Any other timeKey fires
                    // two minutes after the given time when the call is not from the scheduling
                    // service, and on the next day when it is. Example: remember 3 and time "9:0"
                    // start three days from now at 09:00, with an interval of 3 × 86400000 ms.
                    if (timeKey.equals("rememberTime")) {
                        calendar.add(Calendar.DATE, remember);
                    } else {
                        if (!fromSetService) {
                            calendar.add(Calendar.MINUTE, 2);
                        } else {
                            calendar.add(Calendar.DATE, 1);
                        }
                    }
                    interval = (long) remember * 86400000L;
                    break;
                // Registers a second alarm under request code 4 with the same intent, repeating
                // every 12 hours from the first 12-hour step that is not in the past. It then
                // moves calendar 12 hours later, so the main alarm below, still on the one-day
                // interval, starts offset from it. Example: time "8:30" set at 10:00 puts the
                // code-4 alarm at 20:30 and the main alarm at 08:30 the next day.
                case "half":
                    PendingIntent piHalf;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        piHalf = PendingIntent.getBroadcast(
                                context.getApplicationContext(),
                                4,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
                    } else {
                        piHalf = PendingIntent.getBroadcast(
                                context.getApplicationContext(),
                                4,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                    }
                    int iterationStep = 1;
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // Steps forward in 12-hour increments until the start is not in the past,
                    // stopping after at most ten steps (120 hours).
                    while (calendar.getTimeInMillis() < currentTime) {
                        calendar.add(Calendar.HOUR_OF_DAY, 12);
                        if (iterationStep++ >= 10) break;
                    }
                    int oclockOption = calendar.get(Calendar.HOUR_OF_DAY);
                    int minutesOption = calendar.get(Calendar.MINUTE);
                    calendar.set(Calendar.HOUR_OF_DAY, oclockOption);
                    calendar.set(Calendar.MINUTE, minutesOption);
                    long twelveHoursInMillis = TimeUnit.HOURS.toMillis(12);
                    am.setInexactRepeating(AlarmManager.RTC,
                            calendar.getTimeInMillis(),
                            twelveHoursInMillis,
                            piHalf);
                    calendar.add(Calendar.HOUR, 12);
                    break;
                case "week":
                    // Moves to the Sunday of the current calendar week, which depends on the
                    // locale's first day of the week, then one week further, repeating every 7
                    // days; "2weeks" does the same with 14 days.
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    calendar.add(Calendar.DATE, 7);
                    interval = 7L * 86400000L;
                    break;
                case "2weeks":
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    calendar.add(Calendar.DATE, 14);
                    interval = 14L * 86400000L;
                    break;
                default:
                    // Any other frequency string reaches setInexactRepeating with an interval of
                    // 0.
                    interval = 0L;
                    break;
            }
            // RTC follows wall-clock time and does not wake the device, and inexact repeating lets
            // the system defer and batch fires, so the computed times are targets rather than
            // exact moments.
            am.setInexactRepeating(AlarmManager.RTC,
                    calendar.getTimeInMillis(), interval, pi);
        } catch (ClassNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsTracker.INSTANCE.trackEvent("Utils", "Set alarm", "Error: " + e);
        }
    }

    /**
     * Stamps the current time under ibondsCross in the AppUtils preferences; isCrossDue measures
     * elapsed time against this value.
     */
    public void recordCrossTime(Context context) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context != null) {
            SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(context);
            if (prefs != null)
                prefs.edit().putLong("ibondsCross", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Once isAlarm is set, reschedules request code 1 from the saved verTime and verFreq (default
     * "day") as a service call. On the first run it schedules a daily alarm from the current time
     * as a non-service call, so the first fire is about two minutes away. It then records isAlarm
     * = 1, verFreq = "day" and the time, so later runs take the first branch.
     */
    public void scheduleVerifyAlarm(Context context) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return;
        SharedPreferences props = AppUtils.INSTANCE.getPreferences(context);
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (props != null && props.getInt("isAlarm", 0) != 0) {
            String timeStr = getSavedTime(context, "verTime");
            String freq = props.getString("verFreq", "day");
            setAlarm(timeStr, context, freq, "pantedfvys.ByxveSaints", 1, "verTime", true);
        } else {
            String timeStr = formatCurrentTime();
            setAlarm(timeStr, context, "day", "pantedfvys.ByxveSaints", 1, "verTime", false);
            // These writes happen only when the AppUtils preferences exist; without them, every
            // call takes this first-run branch.
            if (props != null) {
                props.edit().putInt("isAlarm", 1).putString("verFreq", "day").apply();
                prefs.edit().putString("verTime", timeStr).apply();
            }
        }
    }

    /**
     * Schedules request code 3 as a daily alarm under rememberTime; because of that key, setAlarm
     * starts it remember days after the chosen time. After a restart the saved time is reused;
     * otherwise the current time is used and isRemember is set to 1. This method does not write
     * rememberTime itself.
     */
    public void scheduleRememberAlarm(Context context, boolean fromRestart) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return;
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(context);
        String timeStr;
        if (fromRestart) {
            timeStr = getSavedTime(context, "rememberTime");
        } else {
            timeStr = formatCurrentTime();
            if (prefs != null) prefs.edit().putInt("isRemember", 1).apply();
        }
        setAlarm(timeStr, context, "day", "pantedfvys.ByxveSaints", 3, "rememberTime", true);
    }

    /**
     * Returns true when more than 43200000 ms (12 × 60 × 60 × 1000, twelve hours) have passed
     * since recordCrossTime. It also returns true when no stamp exists, because the default 0
     * makes the difference the whole epoch time, and when the preferences are unavailable.
     * Example: a stamp from 11 hours ago gives false, and one from 13 hours ago gives true.
     */
    public boolean isCrossDue(Context context) {
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return false;
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(context);
        if (prefs != null) {
            long stored = prefs.getLong("ibondsCross", 0);
            long diff = System.currentTimeMillis() - stored;
            return diff > 43200000;
        }
        return true;
    }
}
