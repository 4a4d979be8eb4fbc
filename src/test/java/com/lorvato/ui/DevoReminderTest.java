/*
 * Drives the daily devotional reminder from end to end under Robolectric. Turning it on or setting
 * its time in the Settings list or in DevoReminderSettingView sets a repeating alarm aimed at
 * AlarmReminderReceiver; turning it off cancels that alarm. Firing the receiver enqueues unique
 * work whose worker fetches the day's devotional through APIService and posts a notification.
 * Alarms are found in the shadow AlarmManager by the receiver class that their PendingIntent
 * targets. Other tests cover the 23:59 daily refresh alarm and its flags, re-arming both alarms
 * after a boot, opening the devotional from the notification, and a single refresh event on
 * resume.
 */
package com.lorvato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.TestSupport;
import com.lorvato.fragments.SettingsFragment;
import com.lorvato.receiver.AlarmDailyReceiver;
import com.lorvato.receiver.AlarmReminderReceiver;
import com.lorvato.receiver.DeviceBootReceiver;
import com.lorvato.reminders.DevoReminderNotificationWorker;
import com.lorvato.services.APIService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The devotional reminder from its switch and time picker (Settings and the React Native view) to
 * the alarm, the work it enqueues, the notification and its tap; and the daily refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class DevoReminderTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The real AlarmManager, whose shadow records every alarm set or cancelled during the test.
     */
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void signIn() {
        TestSupport.bindMediaService(app);
        // Each test starts signed in to the demo account, with the media service bound.
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
    }

    private static void idle() {
        // Runs every main-looper task due now; the view tests avoid it, since a frame callback
        // that posts itself again would keep it from ending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm whose PendingIntent goes to the receiver, or null. */
    private ScheduledAlarm alarm(Class<?> receiver) {
        // Matches on the class name of the component in each alarm's saved intent and returns the
        // first match.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private void assertReminderAt(int hour, int minute) {
        // When no reminder alarm is set this is null, so the checks below fail on it.
        ScheduledAlarm alarm = alarm(AlarmReminderReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Hour and minute are compared as one string without zero padding, so 19:05 is expected as
        // "19:5" and a failure shows both parts at once.
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        // The current seconds are kept, so a time picked in this very minute lies a moment behind.
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() - 60_000);
        // The reminder repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }

    private boolean bootReceiverEnabled() {
        // Only an explicit ENABLED state counts; the DEFAULT state from the manifest returns false
        // here.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, DeviceBootReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private static DrawerActivity launch(Intent intent) {
        return Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
    }

    /**
     * Picks a time in the picker dialog being shown and confirms it, as the user does. The looper
     * is not idled: DevoReminderSettingView's frame callback posts itself again on every frame
     * while the view is in a window.
     */
    private static void pickTime(DrawerActivity drawer, int hour, int minute) {
        // Runs the pending transactions of the framework fragment manager, where the picker dialog
        // is shown, so that the latest dialog is the picker; the looper itself is not idled.
        drawer.getFragmentManager().executePendingTransactions();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        // Clicking the positive button fires the time-set callback the same way a user confirming
        // does.
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void settingsSwitchAndTimePickerScheduleTheReminder() {
        // Preset time, so switching the reminder on arms 7:30 without opening the picker.
        prefs.edit().putInt("reminder_hour", 7).putInt("reminder_minute", 30).apply();
        DrawerActivity drawer = launch(new Intent(Intent.ACTION_MAIN));
        drawer.getNavigator().navigateTo("settings", null);
        idle();
        SettingsFragment settings = (SettingsFragment) drawer.getSupportFragmentManager().findFragmentByTag("settings");
        ListView list = settings.getView().findViewById(android.R.id.list);

        // Position and id 1 must map to the reminder preference; a reordered preference screen
        // would shift these indexes.
        list.performItemClick(null, 1, 1); // reminder
        assertTrue(prefs.getBoolean("reminder", false));
        assertReminderAt(7, 30);
        assertTrue(bootReceiverEnabled());

        list.performItemClick(null, 2, 2); // time_picker
        pickTime(drawer, 19, 5);
        assertEquals(19, prefs.getInt("reminder_hour", 0));
        assertEquals(5, prefs.getInt("reminder_minute", 0));
        // The picked 19:05 is stored as hour 19 and minute 5, and as the 12-hour text "7:05 PM",
        // which also becomes the preference's summary.
        assertEquals("7:05 PM", prefs.getString("time_picker", ""));
        assertEquals("7:05 PM", settings.findPreference("time_picker").getSummary());
        assertReminderAt(19, 5);

        list.performItemClick(null, 1, 1);
        assertFalse(prefs.getBoolean("reminder", true));
        // Switching off cancels the reminder alarm only.
        assertNull(alarm(AlarmReminderReceiver.class));
        // The daily refresh alarm is still set, so a reboot must still put it back.
        assertTrue(bootReceiverEnabled());
    }

    @Test
    public void reactNativeViewSwitchAndTimePickerScheduleTheReminder() {
        DrawerActivity drawer = launch(new Intent(Intent.ACTION_MAIN));
        ReactApplicationContext reactContext =
                (ReactApplicationContext) drawer.getReactInstanceManager().getCurrentReactContext();
        DevoReminderSettingManager manager = new DevoReminderSettingManager();
        ThemedReactContext context = new ThemedReactContext(reactContext, drawer);
        DevoReminderSettingView view = manager.createViewInstance(context);
        // A new view reflects the unset preference: the switch is off and the time button is
        // hidden.
        assertFalse(view.reminderSwitch.isChecked());
        assertEquals(View.GONE, view.openTimePickerButton.getVisibility());

        // setChecked fires the switch's listener, which must save the preference and set the alarm
        // at once.
        view.reminderSwitch.setChecked(true);
        assertTrue(prefs.getBoolean("reminder", false));
        assertTrue(alarm(AlarmReminderReceiver.class) != null);

        // The button opens the same picker dialog as Settings, so pickTime works here too.
        view.openTimePickerButton.performClick();
        pickTime(drawer, 13, 45);
        // 13:45 is stored in 12-hour form as "1:45 PM".
        assertEquals("1:45 PM", prefs.getString("time_picker", ""));
        assertReminderAt(13, 45);

        view.reminderSwitch.setChecked(false);
        assertFalse(prefs.getBoolean("reminder", true));
        assertNull(alarm(AlarmReminderReceiver.class));

        // In the screen, a second mount gets a view of its own; out of the window, the view stops
        // laying itself out on every frame.
        ShadowChoreographer.setPaused(true);
        // The view goes into the screen first, so that the second mount below is made while this
        // one is in a window.
        FrameLayout content = drawer.findViewById(R.id.content_fragment);
        content.addView(view);
        new FrameLayout(drawer).addView(manager.createViewInstance(context));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        content.removeView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After removal and 100 ms of frames, a 1x1 layout is set by hand; if the view still laid
        // out its child on each frame, the next frames would change this width.
        view.getChildAt(0).layout(0, 0, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, view.getChildAt(0).getWidth());

        // Declared in a layout file: the inflater calls onFinishInflate after this constructor.
        DevoReminderSettingView declared = new DevoReminderSettingView(drawer, Robolectric.buildAttributeSet().build());
        // Built with an empty attribute set and no stored reminder, so the declared view must also
        // start switched off.
        declared.onFinishInflate();
        assertFalse(declared.reminderSwitch.isChecked());
    }

    /**
     * Fires the reminder alarm into a WorkManager of its own (in-memory database, run in place),
     * checks the work it enqueued, then runs that work as WorkManager does once the network is
     * there: the worker from the default factory, its startWork, and its request handed to
     * APIService (with the network still on, or gone by then). Returns the work's result.
     */
    private ListenableWorker.Result runReminderWork(boolean online) throws Exception {
        // Each task runs on the calling thread, so enqueueing and WorkManager's database writes
        // finish before the call returns.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).build();
        WorkManagerTaskExecutor executor = new WorkManagerTaskExecutor(Runnable::run);
        // Installs this instance as the WorkManager singleton for the test; the last argument
        // selects an in-memory database, so each call starts from a new one.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, executor, true));
        new AlarmReminderReceiver().onReceive(app, new Intent(app, AlarmReminderReceiver.class));
        // The unique work name ends with today's day of month, such as "devo-reminder-job-7" on
        // the 7th, so the lookup finds the job enqueued for today.
        String name = "devo-reminder-job-" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        List<WorkInfo> infos = WorkManagerImpl.getInstance(app).getWorkInfosForUniqueWork(name).get();
        // Exactly one work entry under today's unique name.
        assertEquals(1, infos.size());
        WorkInfo work = infos.get(0);
        assertTrue(work.getTags().contains("devo-reminder-job"));

        // Once every service start recorded so far has been drained, the next one read is the
        // worker's request.
        while (shadowOf(app).getNextStartedService() != null) {
            // drops what the app's start began
        }
        // Creates the worker by class name through the default factory, with the enqueued work's
        // id and tags, no input data, run attempt 0 and same-thread executors, so startWork has
        // sent its request by the time it returns.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app,
                DevoReminderNotificationWorker.class.getName(), new WorkerParameters(work.getId(), Data.EMPTY,
                        work.getTags(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, executor,
                        WorkerFactory.getDefaultWorkerFactory(), null, null));
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        // Robolectric records started services but does not run them, so the recorded intent is
        // handed to an APIService built here.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(APIService.class.getName(), request.getComponent().getClassName());
        // The work was started while online; only the network state seen while the request is
        // handled changes.
        if (!online) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // handleIntent processes the request on this thread; the reply reaches the worker once the
        // main looper is idled.
        Robolectric.buildIntentService(APIService.class, request).create().handleIntent();
        idle();
        // A one-second bound, so a future that is never completed fails the test with a
        // TimeoutException instead of hanging.
        return result.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void theAlarmFetchesTodaysDevotionalAndNotifies() throws Exception {
        assertEquals(ListenableWorker.Result.success(), runReminderWork(true));

        JsonArray readings = new JsonParser().parse(new InputStreamReader(getClass()
                .getResourceAsStream("/com/lorvato/server/devotionals.json"))).getAsJsonObject().getAsJsonArray("readings");
        // The expected reading is the one at index epoch day mod reading count in the server's
        // fixture; for example epoch day 100 with 30 readings gives index 10.
        JsonObject today = readings.get((int) (LocalDate.now().toEpochDay() % readings.size())).getAsJsonObject();
        // The notification is looked up under id 2, the id the worker must post it with.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals(today.get("verse").getAsString(), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(today.get("verseContent").getAsString(), notification.extras.getString(Notification.EXTRA_TEXT));

        // The fetched devotional is also kept as JSON in preferences, and its title must match the
        // fixture's.
        JsonObject stored = new JsonParser().parse(prefs.getString("pref_daily_devotional", "{}")).getAsJsonObject();
        assertEquals(today.get("title"), stored.get("title"));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DAY_OF_MONTH), prefs.getInt("pref_daily_devo_day", 0));
        // Calendar.MONTH counts from 0, so January is stored as 0; the -1 default keeps a missing
        // key from matching.
        assertEquals(now.get(Calendar.MONTH), prefs.getInt("pref_daily_devo_month", -1));
        assertEquals(now.get(Calendar.YEAR), prefs.getInt("pref_daily_devo_year", 0));
        // The default here is true, so an absent flag also fails the check.
        assertFalse(prefs.getBoolean("pref_daily_fetch_failed", true));
    }

    @Test
    public void aFailedFetchFailsTheWork() throws Exception {
        assertEquals(ListenableWorker.Result.failure(), runReminderWork(false));
        // On failure the flag is set and no devotional is stored.
        assertTrue(prefs.getBoolean("pref_daily_fetch_failed", false));
        assertNull(prefs.getString("pref_daily_devotional", null));
    }

    @Test
    public void tappingTheNotificationOpensTheDevotional() throws Exception {
        runReminderWork(true);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        // The intent saved inside the notification's PendingIntent, that is, what a tap would
        // start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DrawerActivity.class.getName(), tap.getComponent().getClassName());

        // Launching the drawer with that intent must make it start a VIEW intent for the
        // devotional's deep link.
        DrawerActivity drawer = launch(tap);
        Intent opened = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("sermonapp://read/devo/meditate", opened.getDataString());
    }

    @Test
    public void theAppStartSchedulesTheDailyRefreshWhichFlagsTheRefreshes() {
        // Nothing in this test sets the alarm: it must already be set by the application's start
        // under Robolectric, before the test body runs.
        ScheduledAlarm daily = alarm(AlarmDailyReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        // Compared as one string, as in assertReminderAt.
        assertEquals("23:59", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        // RTC_WAKEUP fires at wall-clock time and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        assertTrue(bootReceiverEnabled());

        // Firing the daily receiver must set all three refresh flags.
        new AlarmDailyReceiver().onReceive(app, new Intent(app, AlarmDailyReceiver.class));
        assertTrue(prefs.getBoolean("daily_fresh", false));
        assertTrue(prefs.getBoolean("video_refresh", false));
        assertTrue(prefs.getBoolean("product_refresh", false));
    }

    @Test
    public void aRebootSetsBothAlarmsAgain() {
        // Cancels the daily alarm and stores an enabled 6:00 reminder with no alarm, so only the
        // boot receiver can set either.
        alarms.cancel(alarm(AlarmDailyReceiver.class).operation);
        prefs.edit().putBoolean("reminder", true).putInt("reminder_hour", 6).putInt("reminder_minute", 0).apply();

        // The locked-boot broadcast must set no alarm at all.
        new DeviceBootReceiver().onReceive(app, new Intent("android.intent.action.LOCKED_BOOT_COMPLETED"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        // The ordinary boot broadcast re-arms both alarms from the stored preferences.
        new DeviceBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarm(AlarmDailyReceiver.class) != null);
        // Checked as "6:0", since minutes are not padded.
        assertReminderAt(6, 0);
    }

    @Test
    public void resumingAfterTheDailyRefreshTellsReactNativeOnce() {
        List<String> events = new ArrayList<>();
        DeviceEventManagerModule.RCTDeviceEventEmitter listener = (name, data) -> events.add(name);
        DeviceEventManagerModule.addListener(listener);
        try {
            // The flag marks that the daily refresh has run; the next resume must emit one
            // DevoNeedsRefresh and clear the flag.
            prefs.edit().putBoolean("daily_fresh", true).apply();
            // setup and then pause and resume give two resumes; a count of 1 shows that clearing
            // the flag keeps the second resume from emitting again.
            Robolectric.buildActivity(DrawerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().pause().resume();
            assertEquals(1, events.stream().filter("DevoNeedsRefresh"::equals).count());
            assertFalse(prefs.getBoolean("daily_fresh", true));
        } finally {
            DeviceEventManagerModule.removeListener(listener);
        }
    }
}
