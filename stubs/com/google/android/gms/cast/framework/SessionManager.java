// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: it
// keeps the current session and tells listeners of it. startSession and resumeSession take the place of the user
// picking a device in the route chooser and of rejoining a device that kept casting after the app disconnected.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
  private final CastContext castContext;
  private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
  private CastSession currentSession;
  // Ended without stopping the cast: the device still plays it and the app may rejoin it.
  private CastSession leftSession;
  private int nextSessionId = 1;

  SessionManager(CastContext castContext) {
    this.castContext = castContext;
  }

  public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
    listeners.remove(listener);
  }

  public CastSession getCurrentCastSession() {
    return currentSession;
  }

  /** Connects to the device of that name; a current session ends first, stopping its cast. */
  public void startSession(String deviceName) {
    if (currentSession != null) endCurrentSession(true);
    CastSession session = new CastSession("session-" + nextSessionId++, deviceName);
    currentSession = session;
    castContext.setCastState(CastState.CONNECTING);
    for (SessionManagerListener<CastSession> l : copy()) l.onSessionStarting(session);
    session.setConnected(true);
    castContext.setCastState(CastState.CONNECTED);
    for (SessionManagerListener<CastSession> l : copy()) l.onSessionStarted(session, session.getSessionId());
  }

  /** Rejoins the session last ended without stopping its cast, with the device's media as it is. */
  public void resumeSession() {
    if (leftSession == null) throw new IllegalStateException("No session to resume");
    CastSession session = leftSession;
    leftSession = null;
    currentSession = session;
    castContext.setCastState(CastState.CONNECTING);
    for (SessionManagerListener<CastSession> l : copy()) l.onSessionResuming(session, session.getSessionId());
    session.setConnected(true);
    castContext.setCastState(CastState.CONNECTED);
    for (SessionManagerListener<CastSession> l : copy()) l.onSessionResumed(session, false);
  }

  /** stopCasting also stops the device's media; otherwise the session can be resumed. */
  public void endCurrentSession(boolean stopCasting) {
    CastSession session = currentSession;
    if (session == null) return;
    for (SessionManagerListener<CastSession> l : copy()) l.onSessionEnding(session);
    if (stopCasting) session.stopCasting();
    session.setConnected(false);
    currentSession = null;
    leftSession = stopCasting ? null : session;
    castContext.setCastState(CastState.NOT_CONNECTED);
    for (SessionManagerListener<CastSession> l : copy()) l.onSessionEnded(session, 0);
  }

  // Listeners may add or remove listeners while being told.
  private List<SessionManagerListener<CastSession>> copy() {
    return new ArrayList<>(listeners);
  }
}
