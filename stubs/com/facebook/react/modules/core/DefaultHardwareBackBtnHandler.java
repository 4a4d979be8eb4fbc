// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): what runs when JS does not handle the back button.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
  void invokeDefaultOnBackPressed();
}
