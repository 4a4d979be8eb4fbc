/*
 * Schedules a repeating wake-up alarm that broadcasts back to this receiver, and on each broadcast
 * raises three refresh flags in the default shared preferences. In release builds the alarm
 * repeats daily from 23:59 of the current day. With AppFlags.debugMode it starts ten minutes out
 * and repeats every ten minutes. Scheduling also enables DeviceBootReceiver.
 * AlarmReminderReceiver.cancelReminder disables that receiver again only when it finds no pending
 * intent with this request code.
 */
package com.lorvato.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorvato.AppFlags;
import com.lorvato.helpers.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmDailyReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmDailyReceiver.class.getSimpleName();

    public AlarmDailyReceiver() {
    }

    /**
     * Create pending intent for the daily refresh alarm
     * @return pending intent for alarm
     */
    private PendingIntent createPendingIntent(Context context) {
        Intent alarmIntent = new Intent(context, AlarmDailyReceiver.class);

        // Request code 1001 and this explicit intent identify the alarm. FLAG_UPDATE_CURRENT
        // reuses an existing matching PendingIntent, so scheduling again replaces the earlier
        // alarm instead of adding a second one. AlarmReminderReceiver probes the same code with
        // FLAG_NO_CREATE.
        return PendingIntent.getBroadcast(context, 1001, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void scheduleDailyRefresh(Context context) {
        // Get time
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        // Setup alarm based on release build or debug/local build
        if (!AppFlags.debugMode) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only the hour and minute are set. Seconds and milliseconds keep the current time's
            // values, so the first trigger lands somewhere within the minute 23:59.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
        }
        else { // Local build: ten minutes from now
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MINUTE, 10);
        }

        // Create pending intent
        PendingIntent alarmIntent = createPendingIntent(context);

        // Get alarm service and repeat every day (every 10 minutes on local builds)
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(!AppFlags.debugMode) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
        }
        else {
            // 10 * 60 * 1000 ms is ten minutes, matching the ten-minute first delay set above.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 10 * 60 * 1000, alarmIntent);
        }

        // Enable {@code DeviceBootReceiver} to automatically restart alarm when device restarts
        ComponentName bootReceiver = new ComponentName(context, DeviceBootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        AppLogger.getInstance(context).log("info", TAG, "Daily refresh alarm set at " + df.format(calendar.getTime()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each flag is written only while it is false, and nothing here clears it, so repeated
        // alarms leave all three set to true.
        if(!prefs.getBoolean("daily_fresh", false)) {
            prefs.edit().putBoolean("daily_fresh", true).apply();
        }
        if(!prefs.getBoolean("video_refresh", false)) {
            prefs.edit().putBoolean("video_refresh", true).apply();
        }
        if(!prefs.getBoolean("product_refresh", false)) {
            prefs.edit().putBoolean("product_refresh", true).apply();
        }

        AppLogger.getInstance(context).log("info", TAG, "Daily refresh alarm triggered");
        Log.d(TAG, "Daily refresh alarm triggered");
    }
}
