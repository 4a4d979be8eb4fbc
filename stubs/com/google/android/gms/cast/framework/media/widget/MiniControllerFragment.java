// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: the
// mini controller: a strip with the title and artist of what the current session's device has loaded and a
// play/pause toggle, hidden while there is no session or nothing loaded. It follows the sessions of the app's
// CastContext from onCreateView to onDestroyView.
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class MiniControllerFragment extends Fragment {
  private SessionManager sessionManager;
  private RemoteMediaClient client;
  private LinearLayout root;
  private TextView titleView;
  private TextView subtitleView;
  private ImageButton toggle;

  private final RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {
    @Override
    public void onStatusUpdated() {
      update();
    }
  };

  private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
    @Override public void onSessionStarted(CastSession session, String sessionId) { follow(session); }
    @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { follow(session); }
    @Override public void onSessionEnded(CastSession session, int error) { follow(null); }
    @Override public void onSessionSuspended(CastSession session, int reason) { follow(null); }
    @Override public void onSessionStarting(CastSession session) {}
    @Override public void onSessionStartFailed(CastSession session, int error) {}
    @Override public void onSessionEnding(CastSession session) {}
    @Override public void onSessionResuming(CastSession session, String sessionId) {}
    @Override public void onSessionResumeFailed(CastSession session, int error) {}
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The strip is built in code from two texts and one button. The library's mini controller is
    // inflated with styleable attributes, also shows the item's image and a progress bar, and can
    // open an expanded controller when tapped.
    root = new LinearLayout(inflater.getContext());
    LinearLayout texts = new LinearLayout(inflater.getContext());
    texts.setOrientation(LinearLayout.VERTICAL);
    titleView = new TextView(inflater.getContext());
    subtitleView = new TextView(inflater.getContext());
    texts.addView(titleView);
    texts.addView(subtitleView);
    root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    toggle = new ImageButton(inflater.getContext());
    toggle.setOnClickListener(v -> {
      if (client == null) return;
      if (client.isPlaying()) client.pause(); else client.play();
    });
    root.addView(toggle);
    sessionManager = CastContext.getSharedInstance(inflater.getContext()).getSessionManager();
    sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    follow(sessionManager.getCurrentCastSession());
    return root;
  }

  @Override
  public void onDestroyView() {
    sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
    follow(null);
    super.onDestroyView();
  }

  private void follow(CastSession session) {
    if (client != null) client.unregisterCallback(callback);
    client = session == null ? null : session.getRemoteMediaClient();
    if (client != null) client.registerCallback(callback);
    update();
  }

  private void update() {
    MediaInfo media = client == null ? null : client.getMediaInfo();
    root.setVisibility(media == null ? View.GONE : View.VISIBLE);
    MediaMetadata metadata = media == null ? null : media.getMetadata();
    titleView.setText(metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE));
    subtitleView.setText(metadata == null ? null : metadata.getString(MediaMetadata.KEY_ARTIST));
    boolean playing = client != null && client.isPlaying();
    toggle.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    toggle.setContentDescription(playing ? "Pause" : "Play");
  }
}
