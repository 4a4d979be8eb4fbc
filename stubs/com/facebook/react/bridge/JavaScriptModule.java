// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): marker for interfaces that JS implements.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
