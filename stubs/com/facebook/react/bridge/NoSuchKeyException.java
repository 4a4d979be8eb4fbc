// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): thrown for a missing (or, where a value is required, null) key.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String msg) {
    super(msg);
  }
}
