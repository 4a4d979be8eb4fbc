package com.lorvato.ui;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = MediaPlayerModule.MODULE_NAME)
public class MediaPlayerModule extends ReactContextBaseJavaModule {

  public static final String MODULE_NAME = "MediaPlayer";

  public MediaPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * @return the name of this module. This will be the name used to {@code require()} this module
   *     from javascript.
   */
  @Override
  public String getName() {
    return MODULE_NAME;
  }
}
