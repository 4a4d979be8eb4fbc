// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: the
// app's Cast entry point, one per application, made from the options of the OptionsProvider that the manifest names.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
  static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
  private static CastContext sharedInstance;

  private final Context appContext;
  private final CastOptions castOptions;
  private final SessionManager sessionManager = new SessionManager(this);
  private final List<CastStateListener> castStateListeners = new ArrayList<>();
  /**
   * Starts at NOT_CONNECTED, and only SessionManager changes it. With no device discovery here it
   * never becomes NO_DEVICES_AVAILABLE, which the library's CastContext reports while no Cast
   * device is found.
   */
  private int castState = CastState.NOT_CONNECTED;

  private CastContext(Context appContext, CastOptions castOptions) {
    this.appContext = appContext;
    this.castOptions = castOptions;
  }

  /** Throws IllegalStateException when the manifest names no usable OptionsProvider. */
  public static synchronized CastContext getSharedInstance(Context context) {
    Context app = context.getApplicationContext();
    if (sharedInstance == null || sharedInstance.appContext != app) {
      sharedInstance = new CastContext(app, optionsProvider(app).getCastOptions(app));
    }
    return sharedInstance;
  }

  private static OptionsProvider optionsProvider(Context app) {
    try {
      ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
          PackageManager.GET_META_DATA);
      String name = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_KEY);
      if (name == null) {
        throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be"
            + " provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_KEY + ".");
      }
      return (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
    } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
      throw new IllegalStateException("Failed to initialize CastContext.", e);
    }
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  public CastOptions getCastOptions() {
    return castOptions;
  }

  /** Routes that can run the app's receiver application. */
  public MediaRouteSelector getMergedSelector() {
    return new MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId()))
        .build();
  }

  public int getCastState() {
    return castState;
  }

  public void addCastStateListener(CastStateListener listener) {
    if (!castStateListeners.contains(listener)) castStateListeners.add(listener);
  }

  public void removeCastStateListener(CastStateListener listener) {
    castStateListeners.remove(listener);
  }

  void setCastState(int state) {
    if (state == castState) return;
    castState = state;
    for (CastStateListener listener : new ArrayList<>(castStateListeners)) listener.onCastStateChanged(state);
  }
}
