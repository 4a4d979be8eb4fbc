// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): the array over a plain ArrayList; numbers are kept as Double, as JS numbers are.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
  private final ArrayList<Object> values = new ArrayList<>();

  @Override public void pushNull() { values.add(null); }
  @Override public void pushBoolean(boolean value) { values.add(value); }
  @Override public void pushDouble(double value) { values.add(value); }
  @Override public void pushInt(int value) { values.add((double) value); }
  @Override public void pushString(String value) { values.add(value); }
  @Override public void pushArray(ReadableArray array) { values.add(array); }
  @Override public void pushMap(ReadableMap map) { values.add(map); }

  @Override public int size() { return values.size(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

  /** Nested maps and arrays become HashMap and ArrayList. */
  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object v : values) result.add(WritableNativeMap.plain(v));
    return result;
  }

  @Override public String toString() { return values.toString(); }
}
