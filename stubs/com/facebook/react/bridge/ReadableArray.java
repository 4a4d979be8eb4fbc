// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): an array as it comes from or goes to JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  String getString(int index);

  ReadableMap getMap(int index);

  ArrayList<Object> toArrayList();
}
