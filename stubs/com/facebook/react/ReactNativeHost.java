// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): holds one ReactInstanceManager built from getPackages().
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      reactInstanceManager = createReactInstanceManager();
    }
    return reactInstanceManager;
  }

  public boolean hasInstance() {
    return reactInstanceManager != null;
  }

  /** Destroys the instance manager and its context; the next getReactInstanceManager builds a new one. */
  public void clear() {
    if (reactInstanceManager != null) {
      reactInstanceManager.destroy();
      reactInstanceManager = null;
    }
  }

  protected ReactInstanceManager createReactInstanceManager() {
    return new ReactInstanceManager(application, getPackages());
  }

  protected final Application getApplication() {
    return application;
  }

  /** The JS entry file; there is no bundle here. */
  protected String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();
}
