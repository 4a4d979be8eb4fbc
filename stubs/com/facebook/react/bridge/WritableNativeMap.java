// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): the map over a plain LinkedHashMap; numbers are kept as Double, as JS numbers are.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  @Override public void putNull(String key) { values.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, (double) value); }
  @Override public void putString(String key, String value) { values.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public boolean isNull(String name) { return value(name) == null; }
  @Override public boolean getBoolean(String name) { return (Boolean) required(name); }
  @Override public double getDouble(String name) { return (Double) required(name); }
  @Override public int getInt(String name) { return ((Double) required(name)).intValue(); }
  @Override public String getString(String name) { return (String) value(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) value(name); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) value(name); }

  /** Nested maps and arrays become HashMap and ArrayList. */
  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> result = new HashMap<>();
    values.forEach((k, v) -> result.put(k, plain(v)));
    return result;
  }

  // As RN's native maps: a missing key throws; a null value throws only where a primitive is read.
  private Object value(String name) {
    if (!values.containsKey(name)) throw new NoSuchKeyException(name);
    return values.get(name);
  }

  private Object required(String name) {
    Object v = value(name);
    if (v == null) throw new NoSuchKeyException(name);
    return v;
  }

  static Object plain(Object v) {
    if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
    if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
    return v;
  }

  @Override public String toString() { return values.toString(); }
}
