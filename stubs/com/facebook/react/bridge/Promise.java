// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): the JS promise handed to a @ReactMethod.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
