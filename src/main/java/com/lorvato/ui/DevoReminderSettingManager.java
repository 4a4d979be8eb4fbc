package com.lorvato.ui;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Registers under "DevoReminderSetting". The last created view is returned again only while no
 * parent holds it and its activity is the current one.
 */
@ReactModule(name = DevoReminderSettingManager.REACT_CLASS)
public class DevoReminderSettingManager extends SimpleViewManager<DevoReminderSettingView> {

  public static final String REACT_CLASS = "DevoReminderSetting";
  DevoReminderSettingView rootView;

  @Override
  protected DevoReminderSettingView createViewInstance(ThemedReactContext reactContext) {
    if (rootView == null
        || rootView.getParent() != null
        || rootView.getContext() != reactContext.getCurrentActivity()) {
      // Passes the current Activity, which the view casts to Activity when it is built.
      rootView =
          new DevoReminderSettingView(
              reactContext.getCurrentActivity());
    }
    return rootView;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
