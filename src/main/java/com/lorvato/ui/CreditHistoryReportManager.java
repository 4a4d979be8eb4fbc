package com.lorvato.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.lorvato.R;

/**
 * Registers under "CreditHistoryReport". A createViewInstance call returns the cached root while
 * its activity is the current one, so the JS instances of one activity share a single native view.
 */
@ReactModule(name = CreditHistoryReportManager.REACT_CLASS)
public class CreditHistoryReportManager extends SimpleViewManager<View> {

  public static final String REACT_CLASS = "CreditHistoryReport";
  RelativeLayout root;

  @Override
  protected View createViewInstance(ThemedReactContext reactContext) {
    // Inflated once per Activity, with no parent, from the current Activity rather than the React
    // context: its fragment can be inflated only once in an Activity.
    if (root == null || root.getContext() != reactContext.getCurrentActivity()) {
      root =
          (RelativeLayout)
              LayoutInflater.from(reactContext.getCurrentActivity())
                  .inflate(R.layout.credit_history_container, null);
    }
    // An instance mounted before, or one unmounted while its parent was dropped, may still hold it.
    if (root.getParent() != null) {
      ((ViewGroup) root.getParent()).removeView(root);
    }
    return root;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
