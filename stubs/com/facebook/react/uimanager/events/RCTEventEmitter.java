// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): JS's view event receiver; each event goes to the registered listeners.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface RCTEventEmitter extends JavaScriptModule {
  void receiveEvent(int targetTag, String eventName, WritableMap event);

  /** What ReactContext.getJSModule(RCTEventEmitter.class) returns: hands (viewId, eventName, event) to every listener. */
  RCTEventEmitter DISPATCHER = (targetTag, eventName, event) -> {
    for (RCTEventEmitter listener : Listeners.LIST) {
      listener.receiveEvent(targetTag, eventName, event);
    }
  };

  static void addListener(RCTEventEmitter listener) {
    Listeners.LIST.add(listener);
  }

  static void removeListener(RCTEventEmitter listener) {
    Listeners.LIST.remove(listener);
  }
}

final class Listeners {
  static final List<RCTEventEmitter> LIST = new CopyOnWriteArrayList<>();
}
