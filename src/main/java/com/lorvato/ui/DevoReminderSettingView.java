/*
 * Shows a reminder switch and a time button backed by the default SharedPreferences. Turning the
 * switch on saves "reminder", reveals the button, logs an analytics event and schedules an alarm
 * through AlarmReminderReceiver, while turning it off cancels the alarm. A picked time is saved as
 * 24-hour values plus a 12-hour label, and then the alarm is rescheduled. initDependencies must
 * run before onFinishInflate, which reads the preferences; the code-only constructor calls
 * onFinishInflate itself and lays its children out on each frame.
 */
package com.lorvato.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.lorvato.R;
import com.lorvato.fragments.SettingsFragment;
import com.lorvato.helpers.AnalyticsHelper;
import com.lorvato.receiver.AlarmReminderReceiver;

import java.util.Calendar;
import java.util.Locale;

public class DevoReminderSettingView extends LinearLayout {

  SharedPreferences preferences;
  Switch reminderSwitch;
  Button openTimePickerButton;
  Activity activity;
  private AlarmReminderReceiver alarmReceiver;
  /** The per-frame layout of the single-argument constructor, run while the view is in a window. */
  private Choreographer.FrameCallback layoutCallback;

  /** A layout file's inflation calls onFinishInflate itself, and the parent lays this view out. */
  public DevoReminderSettingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The cast throws ClassCastException for a non-Activity context; showTimePicker needs the
    // Activity's fragment manager.
    activity = (Activity) context;
    initDependencies(context);
    inflateLayout(context);
  }

  public DevoReminderSettingView(Context context) {
    super(context);
    activity = (Activity) context;
    initDependencies(context);
    inflateLayout(context);
    // Inflating children into this view does not call its own onFinishInflate, so it is called
    // here to find the switch and button and attach their listeners.
    onFinishInflate();
    // Lay out the children manually on every frame
    Choreographer.getInstance()
        .postFrameCallback(
            layoutCallback = new Choreographer.FrameCallback() {
              @Override
              public void doFrame(long frameTimeNanos) {
                // Sizes each child to this view's measured size, then notifies global layout
                // listeners as a layout pass would.
                remeasureChildren();
                getViewTreeObserver().dispatchOnGlobalLayout();
                // The callback re-posts itself, so it keeps running on every frame while the view
                // is in a window; onAttachedToWindow starts it again.
                if (!isAttachedToWindow()) {
                  return;
                }
                Choreographer.getInstance().postFrameCallback(this);
              }
            });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Only the single-argument constructor sets layoutCallback. Removing it before posting keeps a
    // callback still queued from an earlier attach from running twice in one frame.
    if (layoutCallback != null) {
      Choreographer.getInstance().removeFrameCallback(layoutCallback);
      Choreographer.getInstance().postFrameCallback(layoutCallback);
    }
  }

  private void inflateLayout(Context context) {
    final LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.devo_reminder_setting_view, this);
  }

  /**
   * Gives every child exactly this view's measured width and height at the top-left corner; a 1080
   * by 200 measurement makes each child 1080 by 200 at (0, 0), and before the first measure both
   * are 0.
   */
  void remeasureChildren() {
    for (int i = 0; i < getChildCount(); i++) {
      View view = getChildAt(i);
      view.measure(
          MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    reminderSwitch = findViewById(R.id.switch_reminder);
    // A missing key reads as false, so with nothing saved the switch starts off and the time
    // button hidden.
    boolean isSwitchChecked = preferences.getBoolean("reminder", false);
    reminderSwitch.setChecked(isSwitchChecked);
    reminderSwitch.setOnCheckedChangeListener(
        (switchView, isChecked) -> {
          preferences.edit().putBoolean("reminder", isChecked).apply();
          setTimeButtonVisible(isChecked);
          if (isChecked) {
            // Analytics errors are caught and printed so they cannot stop the alarm below from
            // being scheduled.
            try {
              new AnalyticsHelper(getContext().getApplicationContext()).logReminderEnabled();
            } catch (Exception e) {
              e.printStackTrace();
            }
            alarmReceiver.scheduleReminder(getContext());
          } else {
            alarmReceiver.cancelReminder(getContext());
          }
        });
    openTimePickerButton = findViewById(R.id.btn_open_timepicker);
    openTimePickerButton.setOnClickListener(view -> showTimePicker());
    // Must follow the findViewById above, because setTimeButtonVisible dereferences
    // openTimePickerButton.
    setTimeButtonVisible(isSwitchChecked);
  }

  private void showTimePicker() {
    final SettingsFragment.TimePickerFragment timePicker =
        new SettingsFragment.TimePickerFragment();
    final Calendar calendar = Calendar.getInstance(Locale.getDefault());
    // With nothing saved, the picker opens at the current local hour and minute.
    int hour = preferences.getInt("reminder_hour", calendar.get(Calendar.HOUR_OF_DAY));
    int minute = preferences.getInt("reminder_minute", calendar.get(Calendar.MINUTE));
    timePicker.setTime(hour, minute);
    timePicker.show(activity.getFragmentManager(), "datePicker");
    timePicker.setListener(
        (view, hourOfDay, minuteOfHour) -> {
          String parsedTime = "";
          String meridianIndicator = "";
          String hourString = "";

          // Converts 0 to 23 into a 12-hour label: 0 gives 12 AM, 1 to 11 stay AM, 12 stays 12 PM,
          // and 13 to 23 drop 12 and become PM, so 18 gives 6 PM.
          if (hourOfDay > 12) {
            hourString = String.valueOf(hourOfDay - 12);
            meridianIndicator = "PM";
          } else if (hourOfDay == 0) {
            hourString = String.valueOf(12);
            meridianIndicator = "AM";

          } else if (hourOfDay == 12) {
            hourString = String.valueOf(hourOfDay);
            meridianIndicator = "PM";

          } else {
            hourString = String.valueOf(hourOfDay);
            meridianIndicator = "AM";
          }
          // Pads minutes below 10, so 18:05 becomes "6:05 PM".
          String minuteString = minuteOfHour < 10 ? "0" + minuteOfHour : String.valueOf(minuteOfHour);
          parsedTime =
              hourString + ":" + minuteString + " " + meridianIndicator;

          // The 24-hour values seed the picker next time; the label is stored separately under
          // "time_picker".
          preferences
              .edit()
              .putInt("reminder_hour", hourOfDay)
              .putInt("reminder_minute", minuteOfHour)
              .putString("time_picker", parsedTime)
              .apply();
          // Runs after the new values are saved; apply updates the in-memory preferences at once,
          // so later reads of them see the new time.
          alarmReceiver.scheduleReminder(getContext());
        });
  }

  private void initDependencies(Context context) {
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    this.alarmReceiver = new AlarmReminderReceiver();
  }

  private void setTimeButtonVisible(Boolean shouldShow) {
    if (shouldShow) {
      openTimePickerButton.setVisibility(LinearLayout.VISIBLE);
    } else {
      openTimePickerButton.setVisibility(LinearLayout.GONE);
    }
  }
}
