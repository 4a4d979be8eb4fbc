// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): JS's device event emitter; each emitted event goes to the registered listeners.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }

  private static final List<RCTDeviceEventEmitter> LISTENERS = new CopyOnWriteArrayList<>();

  /** What ReactContext.getJSModule(RCTDeviceEventEmitter.class) returns: hands (eventName, data) to every listener. */
  public static final RCTDeviceEventEmitter DISPATCHER = (eventName, data) -> {
    for (RCTDeviceEventEmitter listener : LISTENERS) {
      listener.emit(eventName, data);
    }
  };

  private DeviceEventManagerModule() {
  }

  /** Subscribes to every device event (stand-in for a JS DeviceEventEmitter subscription). */
  public static void addListener(RCTDeviceEventEmitter listener) {
    LISTENERS.add(listener);
  }

  public static void removeListener(RCTDeviceEventEmitter listener) {
    LISTENERS.remove(listener);
  }
}
