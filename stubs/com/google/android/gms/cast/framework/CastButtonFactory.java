// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: it
// gives a MediaRouteButton the route selector of the app's receiver.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
  private CastButtonFactory() {
  }

  /** Throws as CastContext.getSharedInstance does where Cast can't run. */
  public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    button.setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
  }
}
