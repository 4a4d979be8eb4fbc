// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: told
// when CastContext's cast state changes.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
  void onCastStateChanged(int newState);
}
