/*
 * Runs video playback in picture-in-picture: it enters PiP on start, binds to MediaService for the
 * service's player, and shows that player once the service reports it ready. Each player event
 * rebuilds the PiP window's rewind, play/pause and forward buttons, so the toggle matches the
 * current play state. Leaving PiP sets returnToDrawer, which makes finish hand control back to
 * DrawerActivity. onStop unbinds, drops listeners and pauses playback if the window is still in
 * PiP. When playback ends, React is notified and a stop runs after 1.5 seconds unless a new player
 * becomes ready first.
 */
package com.lorvato;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactApplication;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.lorvato.bridges.PlayerBridge;
import com.lorvato.helpers.AppLogger;
import com.lorvato.services.CastPlayer;
import com.lorvato.services.MediaService;

import java.util.ArrayList;
import java.util.List;

public class VideoViewActivity extends AppCompatActivity implements Player.EventListener {
    private static final String TAG = VideoViewActivity.class.getSimpleName();

    private MediaService mediaService;
    private Player player;
    private PlayerView playerView;
    private AppLogger logger;

    /**
     * Set true on connect and false on disconnect.
     */
    private boolean isBound;
    /**
     * Set once PiP is left; finish then reopens DrawerActivity instead of only closing this
     * activity.
     */
    private boolean returnToDrawer = false;
    /**
     * Set when a stop is scheduled; onPlayerReady clears it, which cancels the pending stop.
     */
    private boolean stopPending = false;

    /**
     * Only detaches the view; the player stays with MediaService and keeps its state.
     */
    private void releasePlayer() {
        playerView.setPlayer(null);
    }

    /**
     * Builds the PiP parameters and applies them to the window. While finishing or destroyed, it
     * returns empty parameters without applying them.
     */
    private PictureInPictureParams updatePictureInPictureParams() {
        if (isFinishing() || isDestroyed()) {
            return new PictureInPictureParams.Builder().build();
        }

        // Play and pause go to MediaService as media key events, like hardware media buttons.
        PendingIntent pauseIntent =
                MediaService.createKeyEventIntent(
                        VideoViewActivity.this, KeyEvent.KEYCODE_MEDIA_PAUSE);

        Icon pauseIcon =
                Icon.createWithResource(
                        VideoViewActivity.this,
                        R.drawable.exo_icon_pause);

        PendingIntent playIntent =
                MediaService.createKeyEventIntent(
                        VideoViewActivity.this, KeyEvent.KEYCODE_MEDIA_PLAY);

        Icon playIcon =
                Icon.createWithResource(
                        VideoViewActivity.this,
                        R.drawable.exo_icon_play);

        RemoteAction playPauseRemoteAction;

        // With a player whose getPlayWhenReady() is false, the button offers play. In every other case, including
        // no player, it offers pause.
        if (player != null && !player.getPlayWhenReady()) {
            playPauseRemoteAction =
                    new RemoteAction(playIcon, "", "", playIntent);
        } else {
            playPauseRemoteAction =
                    new RemoteAction(pauseIcon, "", "", pauseIntent);
        }


        Icon rewindIcon =
                Icon.createWithResource(
                        VideoViewActivity.this,
                        R.drawable.ic_rw_30);

        // Rewind and forward use custom service actions. Both pending intents use request code 0,
        // but their actions differ, so each gets its own PendingIntent.
        Intent rewindIntent = new Intent(this, MediaService.class);
        rewindIntent.setAction("ACTION_MEDIASVC_REWIND");

        PendingIntent rewindPendingIntent = PendingIntent.getService(this, 0, rewindIntent, 0);

        RemoteAction rewindAction = new RemoteAction(rewindIcon, "", "", rewindPendingIntent);

        Icon forwardIcon =
                Icon.createWithResource(
                        VideoViewActivity.this,
                        R.drawable.ic_ff_30);

        Intent forwardIntent = new Intent(this, MediaService.class);
        forwardIntent.setAction("ACTION_MEDIASVC_FORWARD");

        PendingIntent forwardPendingIntent = PendingIntent.getService(this, 0, forwardIntent, 0);

        RemoteAction forwardAction = new RemoteAction(forwardIcon, "", "", forwardPendingIntent);

        // The list order sets the button order: rewind, play/pause, forward.
        List<RemoteAction> actions = new ArrayList<>();
        actions.add(rewindAction);
        actions.add(playPauseRemoteAction);
        actions.add(forwardAction);

        PictureInPictureParams.Builder pipParamsBuilder = new PictureInPictureParams.Builder();
        // The window ratio is fixed at 16:9 whatever the video's own size.
        pipParamsBuilder.setAspectRatio(new Rational(16, 9));
        pipParamsBuilder.setActions(actions);

        PictureInPictureParams pipParams = pipParamsBuilder.build();
        // Applying here updates an already open PiP window; onStart also passes the returned value
        // to enterPictureInPictureMode.
        setPictureInPictureParams(pipParams);
        return pipParams;
    }

    @Override
    public void finish() {
        // finishAndRemoveTask closes this task, and CLEAR_TOP brings an existing DrawerActivity to
        // the front, dropping activities above it.
        if (returnToDrawer) {
            logger.log("info", TAG, "Pip finish. Going back to DrawerActivity");
            finishAndRemoveTask();
            Intent intent = new Intent(this, DrawerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            logger.log("info", TAG, "Pip finish. Finishing activity");
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_view);

        playerView = findViewById(R.id.player_view_pip);

        logger = AppLogger.getInstance(this);

        logger.log("info", TAG, "Entering PiP");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (TextUtils.isEmpty(intent.getAction())) {
            return;
        } else if (intent.getAction().equals("ACTION_LEAVE_PIP")) {
            return;
        }

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);

        ((MainApplication) getApplication()).setInPictureInPicture(isInPip);

        // Leaving PiP, by expanding or closing the window, detaches and hides the player so video
        // no longer shows here.
        if (!isInPip) {
            returnToDrawer = true;

            playerView.setPlayer(null);
            playerView.setVisibility(View.GONE);
        } else {
            playerView.setVisibility(View.VISIBLE);
        }

        logger.log("info", TAG, "PiP mode changed. Is PiP: " + isInPip);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumed outside PiP means the window was expanded. The activity detaches the player and
        // finishes, and finish reopens DrawerActivity once returnToDrawer is set.
        if (!isInPictureInPictureMode()) {
            releasePlayer();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // PiP is entered on every start. Before the service connects player is null, so the first
        // parameters show the pause button.
        enterPictureInPictureMode(updatePictureInPictureParams());

        Intent intent = new Intent(this, MediaService.class);
        // BIND_AUTO_CREATE starts MediaService if needed; onStop undoes this bind.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stopping outside PiP tells React that PiP is over.
        if (!isInPictureInPictureMode()) {
            PlayerBridge.pictureInPictureStopped((ReactApplication) getApplicationContext());
        }

        unbindService(serviceConnection);

        if (player != null) {
            player.removeListener(this);

            // Stopped while still in PiP, for example when the window is closed, playback is
            // paused rather than left running.
            if (isInPictureInPictureMode()) {
                logger.log("info", TAG, "Pausing playback from PiP");
                player.setPlayWhenReady(false);
            }
        }

        if (mediaService != null) {
            mediaService.removeListener(playbackListener);
        }
        ((MainApplication) getApplication()).setInPictureInPicture(false);
    }

    public void scheduleStopPlayback() {
        stopPending = true;
        // Stop after 1.5 seconds unless a new player became ready in the meantime
        new Handler().postDelayed(() -> {
            if (!stopPending) {
                return;
            }

            logger.log("info", TAG, "Stopping playback from PiP and finishing activity");
            playerView.setPlayer(null);

            Intent intent = new Intent(this, MediaService.class);
            intent.setAction("ACTION_MEDIASVC_STOP_PLAYBACK");

            // Stopping goes through a service intent; Util.startForegroundService picks
            // startForegroundService or startService by API level.
            Util.startForegroundService(this, intent);

            finish();
        }, 1500);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            isBound = true;
            // The cast relies on MediaService running in the same process and returning its
            // LocalBinder.
            MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            mediaService = binder.getService();

            // The service may have no player yet; the PiP buttons are refreshed in either case.
            // The view gets the player only in onPlayerReady.
            player = mediaService.getPlayer();
            updatePictureInPictureParams();

            if (player != null) {
                player.addListener(VideoViewActivity.this);
            }

            // Lets the service report later players through onPlayerReady, including one replacing
            // the current player.
            mediaService.addListener(playbackListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;

            if (player != null) {
                player.removeListener(VideoViewActivity.this);
            }
        }
    };

    private MediaService.PlaybackListener playbackListener = new MediaService.PlaybackListener() {
        @Override
        public void onPlayerReady(Player p, CastPlayer observableCastPlayer) {
            // Moves this listener off a replaced player so stale events stop refreshing the
            // buttons.
            if (player != null && player != p) {
                player.removeListener(VideoViewActivity.this);
            }
            player = p;
            if (player != null) {
                // The only place the view is given a player to render.
                playerView.setPlayer(player);
                player.addListener(VideoViewActivity.this);
                updatePictureInPictureParams();
                // A new ready player cancels any stop still pending from the end of the previous
                // one.
                stopPending = false;
            }
        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onSwitchToCast(Player p, CastPlayer observableCastPlayer) {

        }

        @Override
        public void onResumed() {

        }
    };

    /**
     * Seek, timeline, track and loading changes all rebuild the PiP buttons.
     */
    @Override
    public void onSeekProcessed() {
        updatePictureInPictureParams();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        updatePictureInPictureParams();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        updatePictureInPictureParams();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        updatePictureInPictureParams();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Refreshing here makes the toggle follow playWhenReady, e.g. after pause the button
        // offers play.
        updatePictureInPictureParams();
        // At the end React is notified and the stop is scheduled.
        if (playbackState == Player.STATE_ENDED) {
            // Ending playback notifies React and leaves the stop to scheduleStopPlayback's delay.
            PlayerBridge.playerDidPlayToEndTime((ReactApplication) getApplicationContext());
            stopPending = true;
            scheduleStopPlayback();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }
}
