/*
 * Builds the settings screen from a preferences resource and wires each entry to an action. The
 * reminder switch and the time picker drive AlarmReminderReceiver. The reload entry asks for
 * confirmation, then wipes stored sermons and tracks and loads the library again. Other entries
 * show version and storage usage or open credits history and licenses. The shared
 * SharedPreferences handle is written by the reminder handlers before they schedule. onCreate does
 * all setup, and finishes the activity and stops early when no account of the app's type exists.
 */
package com.lorvato.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.R;
import com.lorvato.helpers.AnalyticsHelper;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.DateUtils;
import com.lorvato.helpers.AppUtils;
import com.lorvato.models.Sermon;
import com.lorvato.models.Track;
import com.lorvato.receiver.AlarmReminderReceiver;
import com.lorvato.services.AccountHelper;
import com.lorvato.services.DataSpecReader;
import com.lorvato.tasks.LibraryLoadTask;
import com.lorvato.ui.ProgressDialog2;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {

    // Shows the current value of a preference as its summary
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        // For a ListPreference the new value is mapped to its display entry, and a value not in
        // the list (index -1) clears the summary; any other preference shows the raw string, and
        // returning true lets the new value be stored.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue = value.toString();

            if ( preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };
    /**
     * Default SharedPreferences, set in onCreate and used by the reminder and time picker
     * handlers.
     */
    private SharedPreferences prefs;
    private AccountManager accountManager;
    /**
     * Created only after an account is found; schedules or cancels the reminder.
     */
    private AlarmReminderReceiver alarmReceiver;
    private Preference reminderPref;
    private Preference timePickerPref;
    private AnalyticsHelper analytics;
    private AppLogger logger;

    /**
     * Measures the app's files directory on a pool thread and shows the formatted size in the
     * "storage_usage" title, showing a calculating title meanwhile; returns at once when the
     * fragment has no context.
     */
    private void updateStorageUsage() {
        if (getContext() == null) {
            return;
        }
        final Preference storagePref = findPreference("storage_usage");
        new AsyncTask<Void, Void, Void>() {
            String storageUsage;
            @Override
            protected Void doInBackground(Void... voids) {
                // Checked again because the fragment may detach before the task runs; storageUsage
                // then stays null.
                if (getContext() != null) {
                    storageUsage = DateUtils.formatSize(DateUtils.getDirectorySize(getContext().getFilesDir()));
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                storagePref.setTitle(getString(R.string.pref_title_calculating));
            }

            @Override
            protected void onPostExecute(Void o) {
                // Skips the update once the fragment is detached, because getString needs an
                // attached fragment.
                if (isAdded()) {
                    storagePref.setTitle(String.format(getString(R.string.pref_title_downloaded),
                            storageUsage));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Opens the picker at the saved reminder time, or at the current hour and minute when none is
     * saved; the chosen time is formatted for a 12-hour clock, saved with its summary, and the
     * reminder is rescheduled.
     */
    private void showTimePicker() {
        TimePickerFragment fragment = new TimePickerFragment();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        fragment.setTime(prefs.getInt("reminder_hour", calendar.get(Calendar.HOUR_OF_DAY)),
                prefs.getInt("reminder_minute", calendar.get(Calendar.MINUTE)));
        fragment.show(getActivity().getFragmentManager(), "datePicker");
        fragment.setListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Converts the 24-hour value: 13 gives "1" PM, 0 gives "12" AM, 12 stays "12" PM,
                // and 1 to 11 keep their number with AM.
                String amPm = "PM";
                String summary = "";
                if (hourOfDay > 12) {
                    summary = String.valueOf(hourOfDay - 12);
                } else if (hourOfDay == 0) {
                    summary = String.valueOf(12);
                    amPm = "AM";
                } else if (hourOfDay == 12) {
                    summary = String.valueOf(hourOfDay);
                } else {
                    summary = String.valueOf(hourOfDay);
                    amPm = "AM";
                }
                // Pads minutes below 10, so 13:05 becomes "1:05 PM".
                String min = "" + minute;
                if (minute < 10) {
                    min = "0" + minute;
                }
                summary += (":" + min + " " + amPm);
                timePickerPref.setSummary(summary);
                // The summary is stored under "time_picker" so bindSummary shows it when the
                // screen opens again; all three values are applied before scheduleReminder runs.
                prefs.edit().putInt("reminder_hour", hourOfDay)
                        .putInt("reminder_minute", minute).putString("time_picker", summary).apply();

                alarmReceiver.scheduleReminder(getContext());
            }
        });
    }

    /**
     * Removes every locally stored sermon and track and reloads the library for the current user,
     * showing progress in a dialog.
     */
    private void reloadLibrary() {
        logger.log("info", "SettingsFragment", "Reload library start");

        // The reader is reset and the tables and the in-memory library cache are emptied before
        // the load starts, so the load begins from an empty store.
        DataSpecReader.reset();
        Realm realm = Realm.getDefaultInstance();
        // Both deletes run in one transaction, so they commit together; the instance is closed
        // right after.
        realm.beginTransaction();
        realm.delete(Sermon.class);
        realm.delete(Track.class);
        realm.commitTransaction();
        realm.close();
        MainApplication stApp = (MainApplication) getContext().getApplicationContext();
        stApp.getLibraryCache().clear();
        String userId = AccountHelper.getUserId(getActivity());
        final LibraryLoadTask task = LibraryLoadTask.LibraryLoadTaskFactory.create(userId);
        final ProgressDialog2 progressDialog = new ProgressDialog2(getActivity());
        // Subscribing shows the dialog, each emitted value updates it, and termination by
        // completion or error dismisses it and logs the end; errors are only logged.
        task.load()
        .doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                Log.d("kotlin","on subscribe");
                progressDialog.show();
            }
        })
        .doAfterTerminate(new Action() {
            @Override
            public void run() throws Exception {
                progressDialog.dismiss();
                if (logger != null) {
                    logger.log("info", "SettingsFragment", "Reload library end");
                }
            }
        })
        .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean stored) throws Exception {
                // The emitted Boolean is ignored; the bar is driven by the task's total and
                // progress counters and leaves indeterminate mode at the first value.
                Log.d("kotlin","onTaskRun total: " + task.getTotal() + " progress: " + task.getProgress());
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(task.getTotal());
                progressDialog.setProgress(task.getProgress());
            }
        }, error -> Log.e("SettingsFragment", "Reload library failed", error));
    }

    /**
     * The cast requires this screen to be hosted by a DrawerActivity, whose navigator opens the
     * credits history.
     */
    private void openCreditsHistory() {
        ((DrawerActivity) getActivity()).getNavigator().navigateTo("creditshistory", null);
    }

    /**
     * Opens the licenses list with this app's title for it.
     */
    private void openLicenses() {
        Intent intent = new Intent(getActivity(), OssLicensesMenuActivity.class);
        intent.putExtra("title", getString(R.string.pref_title_licenses));
        startActivity(intent);
    }

    /**
     * Only the positive button starts reloadLibrary; Cancel just closes the dialog.
     */
    private void confirmReload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_reload_library_title);
        builder.setMessage(R.string.dialog_reload_library_message);
        builder.setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reloadLibrary();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks the screen on each resume, not only on creation.
        analytics.trackScreen("Settings");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // These four are set before the account check, so onResume can still use analytics after
        // the early exit below.
        analytics = new AnalyticsHelper(getActivity());
        logger = AppLogger.getInstance(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        accountManager = AccountManager.get(getActivity());
        Account[] accounts  = accountManager.getAccountsByType(getString(R.string.app_account_type));
        // With no account of the app's type the activity is finished and the rest of setup is
        // skipped, leaving the preference fields unset.
        if (accounts.length < 1) {
            getActivity().finish();
            return;
        }
        alarmReceiver = new AlarmReminderReceiver();
        // Preferences must be inflated before findPreference can return the entries used below.
        addPreferencesFromResource(R.xml.preferences);
        reminderPref = findPreference("reminder");

        reminderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                // Saved before scheduling: scheduleReminder reads "reminder" from the preferences.
                prefs.edit().putBoolean("reminder", isChecked).apply();

                if (isChecked) {
                    alarmReceiver.scheduleReminder(getContext());
                } else {
                    alarmReceiver.cancelReminder(getContext());
                }
                return true;
            }
        });

        timePickerPref = findPreference("time_picker");
        // The click listeners here return false so the preference's default click handling still
        // runs after the action.
        timePickerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTimePicker();
                return false;
            }
        });
        // Shows the saved reminder time as summary and keeps it updated on later changes.
        bindSummary(timePickerPref);
        updateStorageUsage();

        Preference versionPref = findPreference("version");
        String version = AppUtils.getVersionName(getContext());
        int versionCode = AppUtils.getVersionCode(getContext());
        // A version name of 1.2 with code 12 gives "1.2 (12)".
        String versionInfo = version + " (" + versionCode + ")";
        versionPref.setTitle(String.format(getString(R.string.pref_version), versionInfo));

        Preference reloadLibraryPref = findPreference("reload_library");
        reloadLibraryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                confirmReload();
                return false;
            }
        });

        Preference creditsHistory = findPreference("credits_purchase_history");
        creditsHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openCreditsHistory();
                return false;
            }
        });

        Preference licenses = findPreference("open_source_licenses");
        licenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openLicenses();
                return false;
            }
        });

        ListPreference appTheme = (ListPreference) findPreference("app_theme");
        // Applies the chosen theme at once; returning true stores the new value.
        appTheme.setOnPreferenceChangeListener((pref, newValue) -> {
            AccountHelper.applyTheme(getActivity(), newValue.toString());
            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the activity title, then makes the layout's toolbar the action bar with an up
        // button.
        getActivity().setTitle(R.string.title_activity_settings);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // use the layout's toolbar as action bar with an up button
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Remove list dividers on pre-Lollipop devices
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            ListView listView = getListView();
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }
    }

    /**
     * The stored value is read as a string with "" as default, so an unset key gives an empty
     * summary.
     */
    private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes
        preference.setOnPreferenceChangeListener(summaryListener);

        // Manually call this to display initial value
        summaryListener.onPreferenceChange(preference,
            PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    /**
     * Dialog fragment that shows a 12-hour TimePickerDialog at the time given by setTime, or at
     * the current time if setTime was never called, and reports the choice to the listener set by
     * setListener.
     */
    public static class TimePickerFragment extends DialogFragment {
        private int hour;
        private int minute;
        private boolean hasTime;
        private TimePickerDialog.OnTimeSetListener listener;

        public void setTime(int hour, int minute) {
            this.hasTime = true;
            this.hour = hour;
            this.minute = minute;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (this.hasTime) {
                // The false argument selects 12-hour mode rather than 24-hour.
                return new TimePickerDialog(getActivity(), listener, hour, minute, false);
            }
            final Calendar calendar = Calendar.getInstance(Locale.getDefault());
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            return new TimePickerDialog(getActivity(), listener, hour, minute, false);
        }

        /**
         * onCreateDialog passes whichever listener is stored when the dialog is built.
         */
        public void setListener(TimePickerDialog.OnTimeSetListener timeSetListener) {
            listener = timeSetListener;
        }
    }
}
