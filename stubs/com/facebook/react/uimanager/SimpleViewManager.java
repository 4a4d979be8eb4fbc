// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): a view manager for views without children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
