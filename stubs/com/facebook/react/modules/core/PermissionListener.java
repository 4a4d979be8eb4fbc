// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): receives the result of a permission request.
package com.facebook.react.modules.core;

public interface PermissionListener {
  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
