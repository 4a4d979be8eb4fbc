/*
 * Hosts media playback in an Android service that clients both start with intents and bind to. An
 * intent with an action is a transport command such as pause, resume, seek, stop or tear down, and
 * returns early. An intent without an action carries the playlist, metadata and start position;
 * startPlayback then builds a local player through a playback source (types 0 and 1) or hands the
 * first item to the cast helper (types 2 and 3). The service listens to the local player and turns
 * its state changes into MediaSessionCompat states and events, PlayerBridge calls into the React
 * app, and a media-style notification rebuilt under one id. A BehaviorSubject of the playing flag
 * gates a once-a-second position push, and registered PlaybackListeners hear when the player
 * appears, pauses, resumes or switches to cast. onCreate must run before any start intent, since
 * the session, preferences and listener list are created there.
 */
package com.lorvato.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.facebook.react.ReactApplication;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.MediaQueueItem;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.R;
import com.lorvato.bridges.PlayerBridge;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AppUtils;
import com.lorvato.helpers.PlayableMedia;
import com.lorvato.models.CastMedia;
import com.lorvato.ui.RepeatButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself on the local player in startPlayback and unregisters in onDestroy; only the
 * state, track and error callbacks do any work.
 */
public class MediaService extends Service implements Player.EventListener {

    private static final String TAG = MediaService.class.getSimpleName();
    /**
     * The one id used by startForeground, by every notify and by cancel, so each rebuild replaces
     * the same notification rather than adding one.
     */
    public static final int DEFAULT_NOTIFICATION_ID = 1;

    /**
     * Created in preparePlaybackSource for local types only, released before the next
     * startPlayback and in onDestroy, and cleared by stopPlayback.
     */
    private PlaybackSource playbackSource;
    /**
     * Holds the most recent focus change passed to AudioFocusListener, whichever case it took.
     */
    private int audioFocusState;

    /**
     * Taken from the start intent; only element 0 is ever used, as the item to prepare, the file
     * to delete or the CastMedia to load.
     */
    private ArrayList<PlayableMedia> playlist;
    private String trackId;
    private boolean playWhenReady;
    /**
     * Milliseconds. Set from the intent, then overwritten by seekTo and by each
     * updatePlaybackPosition, so it tracks the last known local position.
     */
    private long startPosition;
    /**
     * Read from the intent. 2 and 3 route to the cast helper, and 1 and 3 are reported to
     * PlayerBridge as video.
     */
    private int playbackType;
    /**
     * Parsed from the saved preference on each start intent and applied to each new local player.
     */
    private float playbackSpeed;

    private Player player;
    private AppLogger logger;
    /**
     * Set on the first STATE_READY and cleared on a player error, so the next READY after an error
     * sends media_event_started again.
     */
    private boolean playbackStarted;
    /**
     * Set on STATE_BUFFERING so that a later READY takes the buffer_done branch, which clears it.
     */
    private boolean buffering;
    private CastSessionHelper castHelper;
    private CastPlayer castPlayer;
    private AudioManager audioManager;
    /**
     * Keeps registerReceiver and unregisterReceiver paired, since unregistering a receiver that
     * isn't registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;
    private NotificationManager notificationManager;
    /**
     * The last bitmap Picasso delivered; null until a load succeeds, and used as the large icon on
     * every notification rebuild.
     */
    private Bitmap albumArt = null;

    /**
     * Fallback notification texts when metadata has no description; title, artist and albumArtUri
     * are also filled from metadata on the cast path.
     */
    private String title;
    private String subtitle;
    private String artist;
    private String albumArtUri;

    /**
     * Starts false; onPlayerStateChanged pushes true or false on each state it maps, and
     * positionUpdates acts only while the latest value is true.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> playingSubject;
    // The once-a-second position refresh, disposed in onDestroy.
    private io.reactivex.disposables.Disposable positionUpdates;
    private SharedPreferences preferences;
    /**
     * Duplicate-free, since addListener skips listeners already present; iterated on cast pause
     * and resume, track changes, stop and cast switch.
     */
    private ArrayList<PlaybackListener> listeners;
    private MediaSessionCompat mediaSession;
    /**
     * Replaced by each start intent, then rebuilt by onTracksChanged with the player's duration
     * added.
     */
    private MediaMetadataCompat metadata;
    /**
     * Built once in onCreate and reused by setPlaybackState, so the actions set there stay fixed
     * while only state and position change.
     */
    private PlaybackStateCompat.Builder playbackStateBuilder;
    private MediaSessionCompat.Callback mediaSessionCallback;
    private androidx.media.app.NotificationCompat.MediaStyle mediaStyle;
    /**
     * The same instance is passed to requestAudioFocus and abandonAudioFocus; AudioManager matches
     * the abandon call by this listener.
     */
    private AudioFocusListener audioFocusListener = new AudioFocusListener();

    /**
     * Set by ACTION_MEDIASVC_SET_REPEAT from the serializable "repeat_mode" extra; it is null if
     * that extra is absent.
     */
    private RepeatButton.RepeatMode repeatButtonMode = RepeatButton.RepeatMode.STATE_REPEAT_OFF;

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    /**
     * Returns the same binder on every bind; clients call getService on it to reach the public
     * methods.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    public class LocalBinder extends Binder {
        public MediaService getService() {
            // Return this instance of MediaService so clients can call public methods
            return MediaService.this;
        }
    }

    /**
     * Builds the session, notification style, position ticker, listener list and cast helper that
     * every later start intent and player callback relies on.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        playbackStateBuilder = new PlaybackStateCompat.Builder();

        //Change PlaybackState depending on state of media as action to perform
        playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_STOP);
        // Initial state before any player exists: STATE_NONE at position 0, speed 1.0.
        playbackStateBuilder.setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f);

        mediaSessionCallback = new SessionCallback();
        mediaSession = new MediaSessionCompat(this, TAG);
        // Active from creation; deactivated on a null start intent, on stop, on teardown and on a
        // player error, and reactivated on an audio focus gain.
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.getSessionToken();
        //Set the starting playbackState for the session
        mediaSession.setPlaybackState(playbackStateBuilder.build());

        // Extend the Notification builder by MediaStyle which is the standard notification layout for audio and video
        mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

        // Set the array of notification buttons that are shown when expanded. Pass the array of indexes for the buttons to be shown
        mediaStyle.setShowActionsInCompactView(new int[]{0});
        // Link the style to the session. with the mediaSession.getSessionToken to the style.
        mediaStyle.setMediaSession(mediaSession.getSessionToken());

        // Needed before the first start intent, which reads the saved playback speed from these
        // preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Starting at false lets combineLatest emit from the first tick without waiting for a
        // state change, with the ticks then filtered out.
        playingSubject = io.reactivex.subjects.BehaviorSubject.createDefault(false);
        // Refresh the playback position every second while playing
        positionUpdates = io.reactivex.Observable.combineLatest(
                io.reactivex.Observable.interval(1, TimeUnit.SECONDS),
                playingSubject.distinctUntilChanged(),
                (tick, playing) -> playing).filter(playing -> playing).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map(playing -> {
                    // combineLatest pairs each tick with the latest playing value, filter drops
                    // ticks while it is false, and observeOn runs this on the main thread. For
                    // example, with true pushed at 0 s, positions are pushed at about 1 s, 2 s and
                    // so on, until false is pushed. The map returns its input so subscribe has a
                    // value to consume.
                    updatePlaybackPosition();
                    return playing;
                    }).subscribe();
        listeners = new ArrayList<PlaybackListener>();
        logger = AppLogger.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Created once here and used by preparePlaybackSource to load cast items and by
        // getCastQueueItem.
        castHelper = new CastSessionHelper(this);

        // Registers the noisy-audio receiver once, so playback pauses when audio output becomes
        // noisy; onDestroy unregisters it and clears the flag.
        if(!receiverRegistered) {
            registerReceiver(noisyReceiver, noisyIntentFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Looks up the NotificationManager lazily, creates the channels on API 26 and later, and
     * enters the foreground. Other methods call notificationManager.notify, so this must run
     * first; it runs on every non-null start intent.
     */
    private void startDefaultForeground() {
        Log.d(TAG, "buildDefaultServiceNotification: ");
        if(notificationManager == null) {
            notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // Channels are required to post notifications from API 26; creating one whose id already
        // exists doesn't replace it, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Create general media notification channel
            NotificationChannel channel = new NotificationChannel("jp_audio_player",
                    "Media playback", NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setDescription("Media playback Controls");
            notificationManager.createNotificationChannel(channel);


            //Create background service id
            NotificationChannel notificationChannel = new NotificationChannel(
                    "bg_services",
                  "Background Services", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Uses whatever albumArt is loaded; on the first start it is usually null and the
        // notification has no large icon until loadAlbumArt reposts it.
        startForeground(DEFAULT_NOTIFICATION_ID, buildNotification(
                albumArt
        ));
    }

    /**
     * A null intent means a restart after a START_STICKY kill: the session is deactivated and the
     * foreground notification removed. Any other intent enters the foreground first. Intents with
     * an action return inside the action block, so only action-less intents reach the extras and
     * startPlayback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        if(intent == null) {
            Log.d(TAG, "onStartCommand: no intent");
            mediaSession.setActive(false);
            stopForeground(true);
            return Service.START_STICKY;
        } else {
            // Runs for action intents too, so each command posts the foreground notification again
            // before it is handled.
            startDefaultForeground();
        }

        // Each action is tested in turn with equals; handlers without their own return fall
        // through tests that can't match and end at the final START_STICKY.
        if(intent.getAction() != null) {
            if(intent.getAction().equals(
                    "ACTION_MEDIASVC_START_SERVICE")) {
                Log.d(TAG, "onStartCommand: ACTION_MEDIASVC_START_SERVICE");
                return Service.START_STICKY;
            }

            if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_BUTTON)) {
                Log.d(TAG, "onStartCommand: ACTION_MEDIA_BUTTON");
                // Pulls the KeyEvent out of the intent and dispatches it to SessionCallback, so
                // the notification's play and pause buttons reach onPlay and onPause.
                MediaButtonReceiver.handleIntent(mediaSession, intent);
            }

            if(intent.getAction().equals(
                    "ACTION_MEDIASVC_STOP_PLAYBACK")) {
                Log.d(TAG, "onStartCommand: ACTION_MEDIASVC_STOP_PLAYBACK");
                // START_NOT_STICKY, because stopPlayback has already called stopSelf and the
                // service shouldn't be recreated.
                stopPlayback();
                return Service.START_NOT_STICKY;
            }

            if (intent.getAction().equals(
                    "ACTION_MEDIASVC_STOP_SERVICE")) {
                Log.d(TAG, "onStartCommand: ACTION_MEDIASVC_STOP_PLAYBACK");
                // teardownService releases both players and stops the service without touching
                // files, the bridge or listeners.
                teardownService();
                return Service.START_NOT_STICKY;
            }

            // Jumps back 30 s, clamped at 0: from 95,000 ms to 65,000 ms, but from 12,000 ms to 0.
            if(intent.getAction().equals("ACTION_MEDIASVC_REWIND")) {
                if(player != null) {
                    player.seekTo(player.getCurrentWindowIndex(),
                            Math.max(0, player.getCurrentPosition() - 30000));
                }
            }

            // Jumps forward 30 s with no upper clamp, so 95,000 ms becomes 125,000 ms whatever the
            // duration.
            if(intent.getAction().equals("ACTION_MEDIASVC_FORWARD")) {
                if(player != null) {
                    player.seekTo(player.getCurrentWindowIndex(),
                            player.getCurrentPosition() + 30000);
                }
            }

            // The extra is in seconds and is converted to ms: 90 becomes 90,000. Ignored when
            // there is no player or no extra.
            if(intent.getAction().equals("ACTION_MEDIASVC_SCRUB_TO_TIME")
                    && player != null
                    && intent.hasExtra("EXTRA_MEDIASVC_SCRUB_TO_TIME")) {
                long seekTime = intent.getLongExtra(
                        "EXTRA_MEDIASVC_SCRUB_TO_TIME", 0);
                player.seekTo(player.getCurrentWindowIndex(), seekTime * 1000);
            }

            if(intent.getAction().equals(
                    "ACTION_MEDIASVC_PAUSE_PLAYBACK")) {
                Log.d(TAG, "onStartCommand: ACTION_MEDIASVC_PAUSE_PLAYBACK");
                // pausePlayback and resumePlayback act on the local player if any, and also tell
                // listeners when the playback type is a cast type.
                pausePlayback();
            }

            if(intent.getAction().equals(
                    "ACTION_MEDIASVC_RESUME_PLAYBACK")) {
                Log.d(TAG, "onStartCommand: ACTION_MEDIASVC_RESUME_PLAYBACK");
                resumePlayback();
            }

            if(intent.getAction().equals("ACTION_MEDIASVC_SET_REPEAT")) {
                // With no player the repeat mode is not stored and the intent returns at once.
                if(player == null) {
                    return START_STICKY;
                }
                Log.d(TAG, "onStartCommand: ACTION_MEDIASVC_SET_REPEAT");
                repeatButtonMode = (RepeatButton.RepeatMode) intent
                        .getSerializableExtra("repeat_mode");
            }

            // Only logged here; the notification's play button sends this action to
            // DrawerActivity, not to this service.
            if(intent.getAction().equals(
                    "ACTION_MEDIASVC_START_LAST_SERMON")) {
                Log.d(TAG, "onStartCommand: ACTION_MEDIASVC_START_LAST_SERMON");
            }

            if(intent.getAction().equals(
                    "ACTION_MEDIASVC_SET_RESUME_POS")) {
                // seekTo also sets playWhenReady true and forwards the position to the cast
                // player.
                seekTo(intent.getLongExtra("MEDIASVC_START_POSITION",0));
            }

            return Service.START_STICKY;
        }

        /******** Get information from intent extras for playback ********/
        playbackType = intent.getIntExtra(
                "MEDIASVC_PLAYBACK_TYPE", 0);
        // These extras replace the previous playback state on each action-less start intent.
        // Missing extras give type 0, start position 0 and playWhenReady false, and leave
        // metadata, playlist and trackId null.
        metadata = intent.getParcelableExtra("metadata");
        playlist = intent.getParcelableArrayListExtra("playlist");
        trackId = intent.getStringExtra("MEDIASVC_TRACK_ID");
        startPosition = intent.getLongExtra(
                "MEDIASVC_START_POSITION", 0);
        playWhenReady = intent.getBooleanExtra(
                "MEDIASVC_PLAY_WHEN_READY", false);

        // Falls back to "1.0x" when no speed has been saved; AppUtils.parsePlaybackSpeed turns the
        // string into the float given to the player.
        String savedPlaybackSpeed = preferences
                .getString("pref_playback_speed", "1.0x");
        playbackSpeed = AppUtils.parsePlaybackSpeed(savedPlaybackSpeed);

        /******** Start playback ********/
        startPlayback();

        return Service.START_STICKY;
    }

    /**
     * Pushes the current position to the bridge when the last client unbinds; the default result,
     * false, means onRebind won't be called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        updatePlaybackPosition();
        return super.onUnbind(intent);
    }

    /**
     * Pushes the final position while the player still exists, then stops the ticker, releases the
     * session, detaches from the player, releases the source, gives up audio focus and unregisters
     * the receiver.
     */
    @Override
    public void onDestroy() {
        updatePlaybackPosition();
        // Without this the interval would keep calling updatePlaybackPosition after the service is
        // gone.
        if (positionUpdates != null) positionUpdates.dispose();
        if (mediaSession != null) {
            mediaSession.setCallback(null);
            mediaSession.release();
        }

        if(player != null) {
            // Detaching first keeps further player callbacks from reaching this destroyed service.
            player.removeListener(this);
        }
        if (playbackSource != null) playbackSource.release();
        player = null;

        if(audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        if(receiverRegistered) {
            unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(logger != null) {
            logger.log("info", TAG,"Low memory. onLowMemory called.");
        }
    }

    //inner class for audioFocusListener
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        /**
         * A gain reactivates the session but doesn't resume playback; every kind of loss, ducking
         * included, pauses the player instead of lowering its volume.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if(mediaSession != null) {
                        mediaSession.setActive(true);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if(player != null) player.setPlayWhenReady(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if(player != null) player.setPlayWhenReady(false);
                    break;
                default:
                    break;
            }
            audioFocusState = focusChange;
        }
    }

    private android.content.IntentFilter noisyIntentFilter =
            new android.content.IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private NoisyReceiver noisyReceiver = new NoisyReceiver();

    /**
     * Pauses the local player on ACTION_AUDIO_BECOMING_NOISY, whatever the playback type; nothing
     * happens when there is no player.
     */
    private class NoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(AudioManager.ACTION_AUDIO_BECOMING_NOISY
                    .equals(intent.getAction()) && player != null) {
                player.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Uses the music stream with a full-gain request; only AUDIOFOCUS_REQUEST_GRANTED counts. A
     * false result stops startPlayback from loading anything and keeps onPlay from resuming.
     */
    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(
                audioFocusListener,
                //use music stream
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Handles transport controls and media-button events from the session. Each acts on the local
     * player only, and skip next and skip previous only log.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onSeekTo(long position) {
            // Position is in ms, passed through unchanged.
            if(player != null) player.seekTo(position);
        }

        /**
         * Pauses, reports STATE_PAUSED at the current position, then reposts the notification,
         * which now shows play because getPlayWhenReady is false.
         */
        @Override
        public void onPause() {
            if(player != null) {
                player.setPlayWhenReady(false);
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                notificationManager.notify(DEFAULT_NOTIFICATION_ID,
                        buildNotification(albumArt));
            }
        }

        /**
         * Needs both a player and granted audio focus; the reposted notification then shows pause.
         */
        @Override
        public void onPlay() {
            if(player != null && requestAudioFocus()) {
                player.setPlayWhenReady(true);
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                notificationManager.notify(DEFAULT_NOTIFICATION_ID,
                        buildNotification(albumArt));
            }
        }

        @Override
        public void onSkipToNext() {
            Log.d(TAG, "onSkipToNext: ");
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "onSkipToPrevious: ");
        }
    }

    public int getPlaybackType() {
        return playbackType;
    }

    /**
     * The playback type (see getPlaybackType) under the name MediaPlayerView uses.
     */
    public int getPlaybackState() {
        return playbackType;
    }

    /**
     * Null before the first local startPlayback, on the cast path, and after stop, teardown or
     * onDestroy.
     */
    public Player getPlayer() {
        return player;
    }

    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    /**
     * Returns the stored list itself, as received from the start intent.
     */
    public ArrayList<PlayableMedia> getPlaylist() {
        return playlist;
    }

    /**
     * Position comes from the local player, or 0 without one, and the reported speed is 1.0
     * whatever playbackSpeed is. The int cast holds positions up to Integer.MAX_VALUE ms, about
     * 24.8 days.
     */
    private void setPlaybackState(int state) {
        int currentPlayerPosition = player != null ? (int)player.getCurrentPosition() : 0;
        playbackStateBuilder.setState(state, currentPlayerPosition, 1.0f);
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    /**
     * Starts playing from the new position as well as seeking. startPosition and playWhenReady are
     * stored even without a player, so getStartPosition reports the requested position.
     */
    private void seekTo(long position) {
        if(player != null) {
            player.seekTo(position);
            player.setPlayWhenReady(true);
        }
        startPosition = position;
        playWhenReady = true;
        if (castPlayer != null) castPlayer.seekTo(position);
    }

    // Playback types 2 and 3 are cast audio and cast video
    private boolean isCasting() {
        if(playbackType == 2
                || playbackType == 3) {
            return true;
        }
        return false;
    }

    /**
     * Listeners hear onPaused only for playback types 2 and 3; for local types only the player is
     * paused.
     */
    private void pausePlayback() {
        if(player != null) player.setPlayWhenReady(false);
        if(isCasting()) {
            for (PlaybackListener listener : listeners) {
                listener.onPaused();
            }
        }
    }

    private void resumePlayback() {
        if(player != null) player.setPlayWhenReady(true);
        if(isCasting()) {
            for (PlaybackListener listener : listeners) {
                listener.onResumed();
            }
        }
    }
    
    /**
     * Releases the local player and deletes the first playlist file only if a local player
     * existed, then releases the cast player. It then tells the bridge the item is unloaded,
     * deactivates the session, drops the foreground and stops the service. Finally it passes the
     * now-null player references to every listener.
     */
    private void stopPlayback() {
        if(player != null) {
            player.setPlayWhenReady(false);
            player.release();
            player = null;
            deleteLocalFile();
        }

        if(castPlayer != null) {
            castPlayer.setPlayWhenReady(false);
            castPlayer.release();
            castPlayer = null;
        }

        PlayerBridge.playerDidUnloadCurrentItem((ReactApplication) getApplication());
        mediaSession.setActive(false);
        stopForeground(true);
        stopSelf();
        Log.d(TAG, "onStartCommand: stopping foreground service");
        playbackSource = null;
        for (PlaybackListener listener : listeners) {
            listener.onPlayerReady(player, castPlayer);
        }
    }

    /**
     * Stops playback as ACTION_MEDIASVC_STOP_PLAYBACK does, for bound clients.
     */
    public void stop() {
        stopPlayback();
    }

    /**
     * Releases both players and stops the service like stopPlayback, but keeps playbackSource,
     * deletes no file, and notifies neither the bridge nor listeners.
     */
    private void teardownService() {

        if(player != null) {
            player.setPlayWhenReady(false);
            player.release();
            player = null;
        }

        if(castPlayer != null) {
            castPlayer.setPlayWhenReady(false);
            castPlayer.release();
            castPlayer = null;
        }

        mediaSession.setActive(false);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Called by the ticker, onUnbind, onDestroy, STATE_IDLE and pauses; it does nothing without a
     * player. Positions go to the bridge in whole seconds: 125,700 ms becomes 125. The duration is
     * cast to int before dividing, so it must fit in an int in ms.
     */
    public void updatePlaybackPosition() {
        if(player == null) return;
        startPosition = player.getCurrentPosition();


        int position = (int) (startPosition / 1000);
        int duration = (int) player.getDuration() / 1000;
        PlayerBridge.updatePlayerTimes((ReactApplication)getApplication(),
                duration, position);
    }

    /**
     * Does nothing when the playlist is null or empty or the first item has no endpoint; otherwise
     * the whole URI string becomes the File path given to FileCacheHelper.deleteFile.
     */
    private void deleteLocalFile() {
        if (playlist != null && playlist.size() > 0) {
            Uri uri = playlist.get(0).getEndpoint();
            if (uri != null) {
                File file = new File(uri.toString());
                FileCacheHelper.deleteFile(file, this);
            }
        }
    }

    /**
     * A success stores the bitmap and reposts the notification if the manager exists yet; a
     * failure leaves the previous albumArt in place. A null argument reads the URI from metadata;
     * only the parameter is reassigned, not the field.
     */
    private void loadAlbumArt(String albumArtUri) {
        com.squareup.picasso.Target target = new com.squareup.picasso.Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                albumArt = bitmap;
                Log.d(TAG, "onBitmapLoaded: notificationManager is null:" +
                        (notificationManager == null ? "YES" : "NO"));
                if(notificationManager != null) {
                    notificationManager.notify(DEFAULT_NOTIFICATION_ID,
                            buildNotification(bitmap));
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Caps the pixel ratio at 1, so a density of 2.75 gives 1 and 0.75 gives 0.75.
        float imageQualityAdjustment =
                Math.min(1, getResources().getDisplayMetrics().density);
        if(albumArtUri == null) {
            albumArtUri =
                    metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        }
        // Locale.US keeps a dot as the decimal mark, and %f prints six decimals, for example
        // "?dpr=1.000000&w=100.000000&h=100.000000".
        String uri = albumArtUri + String.format(Locale.US, "?dpr=%f&w=%f&h=%f",
                imageQualityAdjustment,
                100d,
                100d);
        com.squareup.picasso.Picasso.get().load(uri)
                .into(target);
    }

    /**
     * This and the other empty Player.EventListener overrides take no action.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    /**
     * Maps each player state to session state, PlayerBridge rate and
     * playingSubject. The notification is rebuilt after every call, including unknown states.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // One empty bundle is reused for every session event this call sends.
        Bundle bundle = new Bundle();

        switch (playbackState) {
            case Player.STATE_IDLE:
                // In the idle state the position is pushed only when playWhenReady is set.
                if (playWhenReady) {
                    playingSubject.onNext(false);
                    updatePlaybackPosition();
                }
                break;
            case Player.STATE_BUFFERING:
                // Marks the buffering so the next READY goes to the buffer_done branch and reports
                // playing or paused from playWhenReady.
                buffering = true;
                mediaSession.sendSessionEvent("media_event_buffer", bundle);
                setPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                playingSubject.onNext(false);
                break;
            case Player.STATE_READY:
                // Branches are taken in order. If playback starts with playWhenReady true,
                // BUFFERING sets buffering, but the first READY takes the started branch and
                // leaves it set. A later READY after a pause then takes buffer_done and reports
                // PAUSED. The started branch reports PLAYING and rate 1 even when playWhenReady is
                // false.
                if(!playbackStarted) {
                    playbackStarted = true;
                    mediaSession.sendSessionEvent("media_event_started", bundle);
                    //Tell the player bridge that playback has started
                    PlayerBridge.setPlayerRate((ReactApplication) getApplication(), 1);
                    setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    playingSubject.onNext(true);
                } else if(buffering) {
                    buffering = false;
                    mediaSession.sendSessionEvent("media_event_buffer_done", bundle);
                    setPlaybackState(playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
                    playingSubject.onNext(playWhenReady);
                } else if(!playWhenReady && player != null) {
                    updatePlaybackPosition();
                    //Tell the player bridge to pause playback
                    PlayerBridge.setPlayerRate((ReactApplication) getApplication(), 0);
                    setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    playingSubject.onNext(false);
                } else if(playWhenReady) {
                    //Tell the player bridge to resume playback
                    PlayerBridge.setPlayerRate((ReactApplication) getApplication(), 1);
                    setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    playingSubject.onNext(true);
                }
                break;
            case Player.STATE_ENDED:
                // Tells the bridge the item ended, deletes the first playlist file and cancels the
                // notification, before the common notify below runs.
                handlePlaybackEnded();
                playingSubject.onNext(false);
                break;
            default:
                break;
        }

        notificationManager.notify(DEFAULT_NOTIFICATION_ID,
                buildNotification(albumArt));

    }

    private void handlePlaybackEnded() {
        PlayerBridge.playerDidPlayToEndTime((ReactApplication) getApplication());

        deleteLocalFile();

        notificationManager.cancel(DEFAULT_NOTIFICATION_ID);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    /**
     * Gives listeners the current players, then copies the metadata with the player's duration
     * added; ExoPlayer reports C.TIME_UNSET while the duration is unknown. The session gets the
     * new metadata and the notification is reposted.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

        for (PlaybackListener listener : listeners) {
            listener.onPlayerReady(player, castPlayer);
        }
        MediaMetadataCompat.Builder metadataBuilder =
                new MediaMetadataCompat.Builder(metadata);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                player.getDuration());
        metadata = metadataBuilder.build();
        mediaSession.setMetadata(metadata);
        notificationManager.notify(DEFAULT_NOTIFICATION_ID,
                buildNotification(
                        albumArt));
    }

    @Override
    public void onTimelineChanged(com.google.android.exoplayer2.Timeline timeline, int reason) {

    }

    /**
     * Drops the foreground and clears playbackStarted without releasing the player. Every branch
     * logs; DRM session errors also ask the bridge to redownload the license for trackId. Source,
     * unexpected and other errors unload the item in the bridge, while renderer errors don't. The
     * error event carries the localized message, then the session is deactivated.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        stopForeground(true);
        playbackStarted = false;
        logger.log("error", TAG,"ExoMediaPlayer error: " + error.getMessage());

        String errorString = getString(R.string.dialog_stream_error_message);

        switch (error.type) {
            case ExoPlaybackException.TYPE_RENDERER:
                String rendererErrorMessage = error.getRendererException().getMessage();
                logger.log("error", TAG,"MediaService TYPE_RENDERER: " + rendererErrorMessage);

                Throwable rendererError = error.getRendererException();
                if(rendererError instanceof DrmSession.DrmSessionException) {
                    logger.log("error", TAG,
                            "Attempting to redownload license data. Product identifier: "
                            + title + ", track identifier: " + trackId);
                    PlayerBridge.drmErrorTriggerLicenseRedownload((ReactApplication) getApplication(), trackId);
                }

                // The cause's full stack trace is logged as a separate entry.
                if(error.getRendererException().getCause() != null) {
                    String cause = com.google.common.base.Throwables
                            .getStackTraceAsString(error.getRendererException().getCause());
                    logger.log("error", TAG, cause);
                }
                break;
            case ExoPlaybackException.TYPE_SOURCE:
                String sourceErrorMessage = error.getSourceException().getMessage();
                logger.log("error", TAG,"MediaService TYPE_SOURCE: " + sourceErrorMessage);
                if(error.getSourceException().getCause() != null) {
                    String cause = com.google.common.base.Throwables
                            .getStackTraceAsString(error.getSourceException().getCause());
                    logger.log("error", TAG, cause);
                }
                PlayerBridge.playerDidUnloadCurrentItem((ReactApplication) getApplication());
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                String unexpectedErrorMessage = error.getUnexpectedException().getMessage();
                logger.log("error", TAG,"MediaService TYPE_UNEXPECTED: " +
                        unexpectedErrorMessage);
                if(error.getUnexpectedException().getCause() != null) {
                    String cause = com.google.common.base.Throwables
                            .getStackTraceAsString(error.getUnexpectedException().getCause());
                    logger.log("error", TAG, cause);
                }
                PlayerBridge.playerDidUnloadCurrentItem((ReactApplication) getApplication());
                break;
            default:
                String message = error.getMessage() != null
                        ? error.getMessage() : "";
                logger.log("error", TAG,"MediaService: " + message);
                PlayerBridge.playerDidUnloadCurrentItem((ReactApplication) getApplication());
                break;
        }

        Bundle bundle = new Bundle();
        // Concatenation with "" turns a null string into "null".
        bundle.putString("errorMessage", "" + errorString);
        mediaSession.sendSessionEvent("media_event_error", bundle);
        mediaSession.setActive(false);
    }

    // Playback types: 0 audio, 1 video, 2 cast audio, 3 cast video
    private PlaybackSource preparePlaybackSource() {
        String type;
        // Local types build a new ExoPlaybackSource on each call. Cast types create no source, so
        // playbackSource keeps its previous value. Instead the first playlist item must be a
        // CastMedia, and its codes, startPosition, "audio" or "video", and the metadata texts go
        // to castHelper.load.
        if (playbackType == 0
                || playbackType == 1) {
            playbackSource = new ExoPlaybackSource(this);
        } else if (playbackType == 2
                || playbackType == 3) {
            CastMedia castMedia = (CastMedia) playlist.get(0);
            type = playbackType == 2
                    ? "audio" : "video";
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            albumArtUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            castHelper.load(castMedia.getSkuCode(), castMedia.getTrackNumber(), startPosition,
                    type, title, artist, albumArtUri);
        }

        // Types 1 and 3 are reported to the bridge as video, types 0 and 2 as audio.
        if (playbackType == 1
                || playbackType == 3) {
            PlayerBridge.updateCurrentTrackType((ReactApplication) getApplication(), true);
        } else {
            PlayerBridge.updateCurrentTrackType((ReactApplication) getApplication(), false);
        }
        return playbackSource;
    }

    private void startPlayback() {

        // Releases the previous source and player before building new ones; a player left without
        // a source is not released here.
        if (playbackSource != null) {
            playbackSource.release();
            if (player != null) player.release();
        }

        logger.log("info", TAG,
                "Command to play " + trackId);


        //Request audio focus for playback
        if (requestAudioFocus()) {
            Log.d(TAG, "onStartCommand: got audio focus");
            // Passing null makes loadAlbumArt read the art URI from the new metadata.
            loadAlbumArt(null);
            preparePlaybackSource();

            if (playbackType == 0
                    || playbackType == 1) {
                //Sermon gets prepared in this method
                if (playlist != null && playlist.size() > 0) {
                    playbackSource.prepare(playlist.get(0), startPosition, playbackType);
                }
                player = playbackSource.createPlayer();
                player.setPlaybackParameters(new com.google.android.exoplayer2.PlaybackParameters(playbackSpeed));
                player.setPlayWhenReady(playWhenReady);

                // Listeners get this player later, in onTracksChanged, or at once from
                // addListener.
                player.addListener(this);
            } else if ((playbackType == 2
                    || playbackType == 3)
                    && ((FeatureFlags)getApplicationContext()).isEnabled(MainApplication.FEATURE_CAST_PLAYBACK))
            {
                logger.log("info", TAG, "Switch to cast from MediaService");
                for (PlaybackListener listener : listeners) {
                    listener.onSwitchToCast(player, castPlayer);
                }
            }
            // Reported for the local path and for both cast outcomes, whether or not the feature
            // was enabled.
            PlayerBridge.playerDidLoadNewPlayerItem((ReactApplication) getApplicationContext());
        } else {
            Log.d(TAG, "onStartCommand: no audio focus");
        }
    }

    @Override
    public void onSeekProcessed() {

    }

    public String getTrackId() {
        return trackId;
    }

    /** Where local playback is, in ms: the start position, then the player's as it plays. */
    public long getStartPosition() {
        return startPosition;
    }

    /**
     * Ignores null and never adds a listener twice, but reports onPlayerReady at once whenever a
     * local player exists, even for one already registered.
     */
    public void addListener(PlaybackListener listener) {
        if (listener == null) return;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (player != null) {
            listener.onPlayerReady(player, castPlayer);
        }
    }

    public void removeListener(PlaybackListener listener) {
        if (listener == null) return;
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns whatever the cast helper holds, or null before onCreate has created it.
     */
    public MediaQueueItem getCastQueueItem() {
        if(castHelper == null) return null;
        return castHelper.getQueueItem();
    }

    /**
     * onPlayerReady comes from addListener, onTracksChanged and stopPlayback (with null players).
     * onPaused and onResumed come only while casting, and onSwitchToCast comes from
     * startPlayback's cast path.
     */
    public interface PlaybackListener {
        void onPlayerReady(Player player, CastPlayer castPlayer);
        void onPaused();
        void onResumed();
        void onSwitchToCast(Player player, CastPlayer castPlayer);
    }

    /**
     * Rebuilt on every state change, track change, session play or pause, and art load. Its
     * buttons route back through media-button broadcasts or service intents handled in
     * onStartCommand.
     */
    private Notification buildNotification(Bitmap albumArtImage) {

        Intent openPlayerViewIntent =
                new Intent(getApplicationContext(), DrawerActivity.class)
                        .setAction("com.example.app.action.media_notification");
        PendingIntent openPlayerActivityPendingIntent =
                PendingIntent.getActivity(this, 2, openPlayerViewIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        int notificationIcon = R.drawable.ic_queue_music_white_24dp;
        PendingIntent playPendingIntent;
        // With no player, play opens DrawerActivity with ACTION_MEDIASVC_START_LAST_SERMON;
        // otherwise it sends a media-button broadcast that ends in SessionCallback.onPlay.
        if(player == null) {
            Intent openDrawerActivityIntent =
                    new Intent(getApplicationContext(), DrawerActivity.class)
                            .setAction("ACTION_MEDIASVC_START_LAST_SERMON");
            playPendingIntent =
                    PendingIntent.getActivity(this, 2, openDrawerActivityIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

        } else {
            playPendingIntent = createKeyEventIntent(this, KeyEvent.KEYCODE_MEDIA_PLAY);
        }

        PendingIntent pausePendingIntent =
                createKeyEventIntent(this, KeyEvent.KEYCODE_MEDIA_PAUSE);

        Intent stopIntent = new Intent(this, MediaService.class);
        stopIntent.setAction("ACTION_MEDIASVC_STOP_PLAYBACK");
        // These service intents share request code 0 but differ by action, so each keeps its own
        // PendingIntent.
        PendingIntent stopAction = PendingIntent.getService(this, 0, stopIntent,0);

        Intent rewindIntent = new Intent(this, MediaService.class);
        rewindIntent.setAction("ACTION_MEDIASVC_REWIND");
        PendingIntent rewindAction = PendingIntent.getService(this, 0,
                rewindIntent,0);

        Intent forwardIntent = new Intent(this, MediaService.class);
        forwardIntent.setAction("ACTION_MEDIASVC_FORWARD");
        PendingIntent forwardAction = PendingIntent.getService(this, 0,
                forwardIntent,0);

        // Fields give fallback texts; metadata, when present, overrides them and also overwrites
        // the artist and albumArtUri fields.
        String title = this.title;
        String subtext = this.subtitle;

        if(metadata != null && metadata.getDescription() != null) {
            title = (String) metadata.getDescription()
                    .getTitle();
            subtext = (String) metadata.getDescription()
                    .getSubtitle();
            artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            albumArtUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        }

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this,
                "jp_audio_player");
        builder.setContentIntent(openPlayerActivityPendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(notificationIcon)
                .setContentTitle(title)
                .setContentText(subtext)
                .setOnlyAlertOnce(true)
                .setWhen(0L);

        if(albumArtImage != null){
            builder.setLargeIcon(albumArtImage);
        }

        // Rewind and forward appear only with a player, making the actions [rewind, play or pause,
        // forward]; without a player there is only play.
        if(player != null)
            builder.addAction(R.drawable.ic_rw_30,
                "Rewind", rewindAction);

        // Pause is shown only when a player exists and will play when ready; otherwise play is shown.
        if(playPendingIntent != null && player != null && player.getPlayWhenReady()) {
            builder.addAction(R.drawable.exo_notification_pause,
                    getString(R.string.label_pause),
                    pausePendingIntent);
        } else {
            builder.addAction(R.drawable.exo_notification_play,
                    getString(R.string.label_play),
                    playPendingIntent);
        }

        if(player != null)
            builder.addAction(R.drawable.ic_ff_30,
                "Forward", forwardAction);

        // Three actions give compact indices 0, 1, 2, and one action gives 0. Stop is added after
        // this check, as index 3 or 1, so it never shows in compact view.
        if(builder.mActions.size() == 3) {
            mediaStyle.setShowActionsInCompactView(new int[]{0,1,2});
        } else {
            mediaStyle.setShowActionsInCompactView(new int[]{0});
        }

        if(player == null) {
            builder.setStyle(mediaStyle);
        } else {
            builder.setStyle(mediaStyle);
        }

        // Added last so it doesn't shift the compact-view indices chosen above.
        builder.addAction(R.drawable.ic_close_white,
                getString(R.string.exo_controls_stop_description),
                stopAction);

        return builder.build();
    }

    /**
     * Broadcasts ACTION_MEDIA_BUTTON to this package only, carrying a key-down event. The key code
     * doubles as request code, because PendingIntent identity ignores extras, so play and pause
     * intents would otherwise collapse into one.
     */
    public static PendingIntent createKeyEventIntent(Context context,
                                                     int keyCode) {
        Intent intent = new Intent(android.content.Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getBroadcast(context, keyCode, intent, 0);
    }

    @Override
    public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {

    }
}
