// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): a module that JS reaches as NativeModules.<getName()>.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
