package com.lorvato.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.lorvato.R;

/**
 * Registers under "CreditHistoryReport". Every createViewInstance call returns the one cached
 * root, so all JS instances share a single native view.
 */
@ReactModule(name = CreditHistoryReportManager.REACT_CLASS)
public class CreditHistoryReportManager extends SimpleViewManager<View> {

  public static final String REACT_CLASS = "CreditHistoryReport";
  RelativeLayout root;

  @Override
  protected View createViewInstance(ThemedReactContext reactContext) {
    // Inflated once, with no parent, from the current Activity rather than the React context.
    if (root == null) {
      root =
          (RelativeLayout)
              LayoutInflater.from(reactContext.getCurrentActivity())
                  .inflate(R.layout.credit_history_container, null);
    }
    return root;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
