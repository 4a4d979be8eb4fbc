// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: a
// session with one in-process receiver device, whose media the RemoteMediaClient controls.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.reflect.Constructor;
import java.util.List;

public class CastSession extends Session {
  private final CastDevice castDevice;
  private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

  CastSession(String sessionId, String friendlyName) {
    super(sessionId);
    castDevice = device(sessionId, friendlyName);
  }

  public CastDevice getCastDevice() {
    return castDevice;
  }

  /** Null while the session is not connected. */
  public RemoteMediaClient getRemoteMediaClient() {
    return isConnected() ? remoteMediaClient : null;
  }

  /** The receiver stops its media when the sender stops casting. */
  void stopCasting() {
    remoteMediaClient.stop();
  }

  // Play services build CastDevice from what discovery finds; its constructor is not public.
  private static CastDevice device(String id, String friendlyName) {
    try {
      Constructor<CastDevice> constructor = CastDevice.class.getDeclaredConstructor(String.class, String.class,
          String.class, String.class, String.class, int.class, List.class, int.class, int.class, String.class,
          String.class, int.class, String.class, byte[].class, String.class);
      constructor.setAccessible(true);
      return constructor.newInstance(id, "127.0.0.1", friendlyName, "Stand-in receiver", "1", 8009, null,
          CastDevice.CAPABILITY_AUDIO_OUT | CastDevice.CAPABILITY_VIDEO_OUT, 0, null, null, 0, null, null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
