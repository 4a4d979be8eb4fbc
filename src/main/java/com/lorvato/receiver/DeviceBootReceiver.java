package com.lorvato.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvato.helpers.AppLogger;

/**
 * Alarms do not survive a reboot, so this puts back the ones the app's receivers set: the daily
 * refresh and, if the user has it on, the devotional reminder. It is disabled in the manifest and
 * enabled by AlarmDailyReceiver.scheduleDailyRefresh and AlarmReminderReceiver.scheduleReminder.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        new AlarmDailyReceiver().scheduleDailyRefresh(context);
        // Does nothing unless the "reminder" preference is on.
        new AlarmReminderReceiver().scheduleReminder(context);
        AppLogger.getInstance(context).log("info", "DeviceBootReceiver", "Alarms restored after boot");
    }
}
