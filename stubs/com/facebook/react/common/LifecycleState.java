// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): the host lifecycle states.
package com.facebook.react.common;

public enum LifecycleState {
  BEFORE_CREATE,
  BEFORE_RESUME,
  RESUMED
}
