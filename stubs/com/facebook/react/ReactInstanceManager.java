// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): keeps the host lifecycle and one ReactContext whose modules come from the packages.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
  private final Context context;
  private final List<ReactPackage> packages;
  private ReactApplicationContext currentReactContext;
  private List<ViewManager> viewManagers;
  private Activity currentActivity;
  private DefaultHardwareBackBtnHandler defaultBackButtonImpl;
  private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;

  public ReactInstanceManager(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = new ArrayList<>(packages);
  }

  public boolean hasStartedCreatingInitialContext() {
    return currentReactContext != null;
  }

  /** Builds the context with every package's native modules and view managers (synchronously here). */
  public void createReactContextInBackground() {
    if (currentReactContext != null) throw new IllegalStateException("React context already created");
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        if (modules.put(module.getName(), module) != null) {
          throw new IllegalStateException("Native module " + module.getName() + " registered twice");
        }
      }
    }
    reactContext.initializeWithModules(modules.values());
    currentReactContext = reactContext;
    getOrCreateViewManagers(reactContext);
    if (lifecycleState == LifecycleState.RESUMED) reactContext.onHostResume(currentActivity);
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public List<ViewManager> getOrCreateViewManagers(ReactApplicationContext reactContext) {
    if (viewManagers == null) {
      viewManagers = new ArrayList<>();
      for (ReactPackage reactPackage : packages) viewManagers.addAll(reactPackage.createViewManagers(reactContext));
    }
    return viewManagers;
  }

  public LifecycleState getLifecycleState() {
    return lifecycleState;
  }

  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
    this.defaultBackButtonImpl = defaultBackButtonImpl;
    currentActivity = activity;
    lifecycleState = LifecycleState.RESUMED;
    if (currentReactContext != null) currentReactContext.onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    if (currentActivity != null && activity != currentActivity) {
      throw new IllegalStateException("Pausing an activity that is not the current activity, this is incorrect!");
    }
    defaultBackButtonImpl = null;
    // Unlike RN, which sets BEFORE_RESUME on any pause, pausing from BEFORE_CREATE leaves the
    // state unchanged here, and the ReactContext gets no pause call because this stub's context
    // has no onHostPause.
    if (lifecycleState == LifecycleState.RESUMED) lifecycleState = LifecycleState.BEFORE_RESUME;
  }

  public void onHostDestroy(Activity activity) {
    if (activity != currentActivity) return;
    lifecycleState = LifecycleState.BEFORE_CREATE;
    if (currentReactContext != null) currentReactContext.onHostDestroy();
    currentActivity = null;
  }

  /** Emits "hardwareBackPress"; no JS BackHandler can claim it, so RN's default (invokeDefaultOnBackPressed) follows. */
  public void onBackPressed() {
    if (currentReactContext != null) {
      currentReactContext.getJSModule(RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
    }
    if (defaultBackButtonImpl != null) defaultBackButtonImpl.invokeDefaultOnBackPressed();
  }

  /** A VIEW intent with data reaches JS as the Linking event "url" {url}. */
  public void onNewIntent(Intent intent) {
    if (currentReactContext == null || intent.getData() == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    WritableMap map = new WritableNativeMap();
    map.putString("url", intent.getData().toString());
    // Unlike RN, which also passes the intent to the context's activity event listeners, only this
    // "url" event goes out here.
    currentReactContext.getJSModule(RCTDeviceEventEmitter.class).emit("url", map);
  }

  /** The dev menu needs a dev server and JS; without developer support RN does nothing either. */
  public void showDevOptionsDialog() {
  }

  public void destroy() {
    if (currentReactContext != null) currentReactContext.onHostDestroy();
    currentReactContext = null;
    viewManagers = null;
    currentActivity = null;
    defaultBackButtonImpl = null;
    lifecycleState = LifecycleState.BEFORE_CREATE;
  }
}
