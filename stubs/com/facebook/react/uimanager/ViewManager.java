// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): makes the native views that JS lays out.
package com.facebook.react.uimanager;

import android.view.View;
import java.util.Map;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Direct events the views send, name -> {registrationName}; none by default. */
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}
