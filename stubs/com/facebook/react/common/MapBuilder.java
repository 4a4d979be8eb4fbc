// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): map helpers.
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
  public static <K, V> HashMap<K, V> newHashMap() {
    return new HashMap<>();
  }

  public static <K, V> Map<K, V> of(K k1, V v1) {
    Map<K, V> map = newHashMap();
    map.put(k1, v1);
    return map;
  }
}
