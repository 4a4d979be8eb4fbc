/*
 * Forwards JavaScript calls from a WebView to a listener; both bridge methods pass their arguments
 * through unchanged and do nothing while no listener is set.
 */
package com.lorvato.ui;

import android.webkit.JavascriptInterface;

public class JsInterface {
  public interface JsActionListener {
    void onScreenView(String screenName);

    void onTestimonyOpened(String testimonyId, String timestamp, String title);
  }

  private JsActionListener mActionListener;

  public void setOnActionListener(JsActionListener actionListener) {
    mActionListener = actionListener;
  }

  @JavascriptInterface
  public void logScreenView(final String screenName) {
    // Read once into a local, because bridge calls arrive on a WebView background thread and the
    // field may change between the check and the call.
    JsActionListener listener = mActionListener;
    if (listener != null) {
      listener.onScreenView(screenName);
    }
  }

  @JavascriptInterface
  public void openTestimony(String testimonyId, String timestamp, String title) {
    JsActionListener listener = mActionListener;
    if (listener != null) {
      listener.onTestimonyOpened(testimonyId, timestamp, title);
    }
  }
}
