// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): a plain FrameLayout that remembers which JS app it would run, with which props.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private ReactInstanceManager reactInstanceManager;
  private String jsModuleName;
  private Bundle appProperties;

  public ReactRootView(Context context) {
    super(context);
  }

  /** Creates the instance manager's ReactContext if it has none yet (synchronously here; RN does it in the background). */
  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    if (this.reactInstanceManager != null) {
      throw new IllegalStateException("This root view has already been attached to a catalyst instance manager");
    }
    if (moduleName == null) {
      // RN asserts a non-null module name when it runs the JS application.
      throw new IllegalStateException("ReactRootView: JS module name must not be null");
    }
    this.reactInstanceManager = reactInstanceManager;
    this.jsModuleName = moduleName;
    this.appProperties = initialProperties;
    if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
      reactInstanceManager.createReactContextInBackground();
    }
  }

  public void unmountReactApplication() {
    reactInstanceManager = null;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return reactInstanceManager;
  }

  public String getJSModuleName() {
    return jsModuleName;
  }

  public Bundle getAppProperties() {
    return appProperties;
  }

  public void setAppProperties(Bundle appProperties) {
    this.appProperties = appProperties;
  }
}
