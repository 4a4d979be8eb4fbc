// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: the
// app's class, named in the manifest, that gives CastContext its options.
package com.google.android.gms.cast.framework;

import android.content.Context;

public interface OptionsProvider {
  CastOptions getCastOptions(Context context);
}
