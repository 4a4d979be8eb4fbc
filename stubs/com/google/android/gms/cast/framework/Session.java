// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: a
// session with a receiver device, connected or not.
package com.google.android.gms.cast.framework;

public abstract class Session {
  private final String sessionId;
  private boolean connected;

  Session(String sessionId) {
    this.sessionId = sessionId;
  }

  public final String getSessionId() {
    return sessionId;
  }

  public boolean isConnected() {
    return connected;
  }

  void setConnected(boolean connected) {
    this.connected = connected;
  }
}
