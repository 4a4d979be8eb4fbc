// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): the app's handle on its host.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
