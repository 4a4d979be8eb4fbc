// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): a Context with the current activity, the native modules and the JS-module emitters.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReactContext extends ContextWrapper {
  private WeakReference<Activity> currentActivity;
  private List<NativeModule> nativeModules = new ArrayList<>();

  public ReactContext(Context base) {
    super(base);
  }

  /** Stand-in for initializeWithInstance(CatalystInstance): the modules that ReactInstanceManager built. */
  public void initializeWithModules(Collection<? extends NativeModule> modules) {
    nativeModules = new ArrayList<>(modules);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    for (NativeModule module : nativeModules) {
      if (nativeModuleInterface.isInstance(module)) {
        return nativeModuleInterface.cast(module);
      }
    }
    return null;
  }

  /** The JS side is absent: the two JS modules the app calls hand their events to the listeners registered on them. */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      return jsInterface.cast(DeviceEventManagerModule.DISPATCHER);
    }
    if (jsInterface == RCTEventEmitter.class) {
      return jsInterface.cast(RCTEventEmitter.DISPATCHER);
    }
    throw new IllegalArgumentException("No JS module " + jsInterface.getName() + " in the React Native stand-in");
  }

  public Activity getCurrentActivity() {
    return currentActivity == null ? null : currentActivity.get();
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  public void onHostDestroy() {
    currentActivity = null;
  }
}
