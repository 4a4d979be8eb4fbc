package com.lorvato.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorvato.helpers.AppLogger;
import com.lorvato.reminders.DevoReminderNotificationWorker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmReminderReceiver extends BroadcastReceiver {

    public AlarmReminderReceiver() {
    }

    /**
     * Create pending intent for the reminder alarm
     * @return pending intent for alarm
     */
    private PendingIntent createPendingIntent(Context context) {
        Intent alarmIntent = new Intent(context, AlarmReminderReceiver.class);

        // Request code 1000 differs from the daily refresh alarm's 1001, so the two alarms never
        // replace each other. cancelReminder depends on this method building an equal
        // PendingIntent.
        return PendingIntent.getBroadcast(context, 1000, alarmIntent, 0);
    }

    /**
     * Cancel the devo reminder alarm
     *
     * @param  context of alarm
     */
    public void cancelReminder(Context context) {
        // Get alarm service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel the alarm
        alarmManager.cancel(createPendingIntent(context));

        // Disable {@code DeviceBootReceiver} so that it doesn't automatically restart alarm when device
        // is rebooted;
        ComponentName bootReceiver = new ComponentName(context, DeviceBootReceiver.class);
        // This is the same boot receiver that scheduleDailyRefresh enables, so it stays enabled
        // while the daily refresh alarm (request code 1001) is set.
        if (PendingIntent.getBroadcast(context, 1001, new Intent(context, AlarmDailyReceiver.class), PendingIntent.FLAG_NO_CREATE) == null) {
            context.getPackageManager().setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }

        AppLogger.getInstance(context).log("info", "AlarmReminderReceiver", "Daily reminder alarm canceled");
    }

    /**
     * Schedule the daily devo reminder
     *
     * @param  context of alarm
     */
    public void scheduleReminder(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Check flag
        if(!prefs.getBoolean("reminder", false)) return;

        // Get time
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        // Set the reminder time chosen by the user
        calendar.setTimeInMillis(System.currentTimeMillis());
        // A missing hour or minute defaults to 0, giving midnight.
        calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("reminder_hour", 0));
        calendar.set(Calendar.MINUTE, prefs.getInt("reminder_minute", 0));

        // A time already passed today moves to tomorrow. For example, 07:30 chosen at 09:00 first
        // fires at 07:30 the next day.
        if(calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.HOUR_OF_DAY, 24);
        }

        // Create pending intent
        PendingIntent alarmIntent = createPendingIntent(context);

        // Get alarm service and repeat every day
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //noinspection ConstantConditions
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

        // Enable {@code DeviceBootReceiver} to automatically restart alarm when device restarts
        ComponentName bootReceiver = new ComponentName(context, DeviceBootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        AppLogger.getInstance(context).log("info", "AlarmReminderReceiver", "Daily reminder alarm set at " + df.format(calendar.getTime()));
    }

    /**
     * Handle the alarm trigger by enqueueing the reminder work for today
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The work runs only once a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DevoReminderNotificationWorker.class)
                .addTag("devo-reminder-job")
                .setConstraints(constraints)
                .build();

        // The name is keyed on day of month, e.g. "devo-reminder-job-5". With REPLACE, a second
        // trigger on the same day replaces the pending request. The same day number in another
        // month reuses the name.
        String uniqueWorkName = "devo-reminder-job-" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, workRequest);
    }
}
