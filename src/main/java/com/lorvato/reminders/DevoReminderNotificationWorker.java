/*
 * Fetches the daily devotional in the background and, when it arrives, shows it as a notification
 * and caches it in shared preferences. AlarmReminderReceiver enqueues this worker as unique work
 * per day of month that needs a network connection. startWork starts APIService with a result
 * receiver and returns a future at once. The receiver's callback completes that future, so the
 * work counts as running until the service reports back. A success clears the failure flag and a
 * failure sets it.
 */
package com.lorvato.reminders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.helpers.AnalyticsHelper;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.DateUtils;
import com.lorvato.helpers.MyResultReceiver;
import com.lorvato.models.DevoEntry;
import com.lorvato.services.APIService;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Async worker class to perform background network operation and show notification
 */
public class DevoReminderNotificationWorker extends ListenableWorker {

    private AnalyticsHelper notifier;

    /**
     * The analytics helper is built once per worker instance and used only after a successful
     * fetch.
     */
    public DevoReminderNotificationWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);

        notifier = new AnalyticsHelper(appContext);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        // Completed by the result receiver below: success on 1, failure on -1.
        SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
        // Create intent and receiver to fetch data for daily verse
        Intent dailyIntent = new Intent(Intent.ACTION_GET_CONTENT, null, getApplicationContext(), APIService.class);
        // The Handler created here is bound to the looper of the thread calling startWork, which
        // WorkManager runs on the main thread, so onResult is delivered there.
        dailyIntent.putExtra("RESULT_RECEIVER_KEY", new MyResultReceiver(new Handler(), new MyResultReceiver.ResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Only codes 1 and -1 complete the future; any other code leaves it unset.
                if(resultCode == 1) {
                    // Update daily and notify user
                    DevoEntry entry = resultData.getParcelable("devoEntry");
                    showDevoNotification(getApplicationContext(), entry);
                    // update shared prefs
                    String json = new Gson().toJson(entry);

                    Calendar now = Calendar.getInstance(TimeZone.getDefault());
                    // The date saved with the cached entry comes from the calendar DateUtils
                    // builds from today's year, month and day. The month is passed in Calendar's
                    // zero-based form, where January is 0.
                    Calendar calendar = DateUtils.createCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                    // The JSON, its date and the cleared failure flag share one editor, so they
                    // are applied together.
                    prefs.edit().putBoolean("pref_daily_fetch_failed", false)
                            .putString("pref_daily_devotional", json)
                            .putInt("pref_daily_devo_year", calendar.get(Calendar.YEAR))
                            .putInt("pref_daily_devo_month", calendar.get(Calendar.MONTH))
                            .putInt("pref_daily_devo_day", calendar.get(Calendar.DAY_OF_MONTH))
                            .apply();

                    // Log analytics
                    if (notifier != null) notifier.logDevoNotification(entry.getTitle());
                    AppLogger.getInstance(getApplicationContext()).log("info", "AlarmReminderReceiver", "Daily verse received and notified user");

                    future.set(ListenableWorker.Result.success());
                }
                else if(resultCode == -1) {
                    prefs.edit().putBoolean("pref_daily_fetch_failed", true).apply();
                    AppLogger.getInstance(getApplicationContext()).log("error", "AlarmReminderReceiver", "Failed to receive daily verse");

                    future.set(ListenableWorker.Result.failure());
                }
            }
        }));
        dailyIntent.putExtra("API_QUERY_KEY", "API_GET_MEDITATE_DEVO");
        dailyIntent.putExtra("TYPE", "reminder");
        dailyIntent.putExtra("timestamp", 0L);

        // Pass receiver to service to run in background, start it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later this must be a foreground start, and the platform then
            // expects the started service to call startForeground shortly after.
            getApplicationContext().startForegroundService(dailyIntent);
        }
        else {
            getApplicationContext().startService(dailyIntent);
        }

        AppLogger.getInstance(getApplicationContext()).log("info", "AlarmReminderReceiver", "Daily reminder alarm triggered");

        // The future is returned before the fetch finishes; the callback above sets its result
        // later.
        return future;
    }

    private void showDevoNotification(Context context, DevoEntry entry) {
        // Setup notification
        // Explicit intent that opens the drawer activity
        Intent launchIntent = new Intent(context, DrawerActivity.class);
        launchIntent.setAction("com.sermonapp.action.devo_notification");
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 1002 for this
        // intent, so each notification gets a fresh one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1002, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "devo-channel")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_bookmark_white_24dp)
                .setContentTitle(entry.getVerse())
                .setContentText(entry.getVerseContent())
                .setAutoCancel(true);

        // Create notification channel
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and the channel must exist before posting to it.
        // Re-creating an existing channel id leaves its user-set importance unchanged. The fixed
        // notification id 2 makes each new devotional replace the previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nChannel = new NotificationChannel("devo-channel", "Devo Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(nChannel);
        }

        // Show notification
        notificationManager.notify(2, nBuilder.build());
    }
}
