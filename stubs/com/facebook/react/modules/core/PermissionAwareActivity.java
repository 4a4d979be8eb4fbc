// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): an activity that can ask permissions for JS.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
  void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
