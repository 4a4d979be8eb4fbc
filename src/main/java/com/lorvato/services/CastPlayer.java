/*
 * Adapts the receiver of a Cast session to ExoPlayer's Player interface, so player UI can drive
 * it. The constructor subscribes SessionListener, which swaps the RemoteMediaClient through
 * setClient; setClient moves statusCallback to the new client and runs updateState. Each status,
 * queue or metadata update reaches updateState, which maps the cast state onto playbackState and
 * playWhenReady and rebuilds a QueueTimeline from the queue. seekTo, setPlayWhenReady and
 * setPlaybackParameters send a command and change local state at once; the next receiver status
 * overwrites it. Listener events are queued, then delivered together by flushEvents on the main
 * looper.
 */
package com.lorvato.services;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

/**
 * An ExoPlayer Player over the RemoteMediaClient of the current cast session. It follows the
 * session manager to pick up the client, mirrors the receiver's state, queue and speed, and
 * forwards play, pause, seeks and speed to it. Without a session it reports STATE_IDLE, an empty
 * timeline and position 0. It has no audio, video or text output.
 */
public class CastPlayer extends BasePlayer {
    /**
     * Offered even without a session; BasePlayer's getAvailableCommands adds to these the commands
     * the current timeline and position allow.
     */
    private static final Commands PERMANENT_COMMANDS = new Commands.Builder().addAll(COMMAND_PLAY_PAUSE,
            COMMAND_PREPARE_STOP, COMMAND_SEEK_TO_DEFAULT_POSITION, COMMAND_SEEK_TO_MEDIA_ITEM,
            COMMAND_SET_SPEED_AND_PITCH, COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_MEDIA_ITEMS).build();
    /**
     * Remote playback with a volume range of 0 to 0, matching getDeviceVolume.
     */
    private static final DeviceInfo DEVICE_INFO = new DeviceInfo(DeviceInfo.PLAYBACK_TYPE_REMOTE, 0, 0);

    private final SessionManager sessionManager;
    /**
     * queueEvent only stores an event; the listeners hear it at the next flushEvents, which each
     * setter and updateState call last.
     */
    private final ListenerSet<EventListener> listeners;
    private final SessionListener sessionListener = new SessionListener();
    /**
     * Each callback rereads the whole status, so the order in which updates arrive does not change
     * the result.
     */
    private final RemoteMediaClient.Callback statusCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() { updateState(); }

        @Override
        public void onQueueStatusUpdated() { updateState(); }

        @Override
        public void onMetadataUpdated() { updateState(); }
    };

    /**
     * Null while no session is connected; each command to the receiver checks it first.
     */
    private RemoteMediaClient client;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private Timeline timeline = Timeline.EMPTY;
    /**
     * Index in timeline of the receiver's current item; seekTo sets it before the receiver
     * confirms.
     */
    private int windowIndex;
    // Where the last seek went, until the receiver reports its next status.
    private long pendingSeekPositionMs = C.TIME_UNSET;

    public CastPlayer(CastContext castContext) {
        // After each flush this builds onEvents from the flags of the events just delivered.
        listeners = new ListenerSet<>(Looper.getMainLooper(), Clock.DEFAULT,
                (listener, flags) -> listener.onEvents(this, new Events(flags)));
        sessionManager = castContext.getSessionManager();
        // The listener is added before the current session is read, so a session already running
        // is picked up here and later ones through SessionListener.
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        CastSession session = sessionManager.getCurrentCastSession();
        setClient(session == null ? null : session.getRemoteMediaClient());
    }

    /**
     * Loads the item as a queue of one on the receiver and starts it at the position. Returns null
     * when there is no cast session.
     */
    public PendingResult<RemoteMediaClient.MediaChannelResult> loadItem(MediaQueueItem item, long positionMs) {
        if (client == null) return null;
        // Replaces the receiver's queue: start index 0, repeat off, no custom data.
        return client.queueLoad(new MediaQueueItem[]{item}, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, positionMs, null);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (client != null) {
            // Sent without waiting for the receiver's answer.
            if (playWhenReady) client.play(); else client.pause();
        }
        // The local state changes at once with reason USER_REQUEST and playbackState unchanged;
        // the receiver's next status confirms or overrides it with reason REMOTE.
        setState(playWhenReady, playbackState, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        listeners.flushEvents();
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // A seek to the default position (TIME_UNSET) becomes a seek to 0.
        long position = positionMs == C.TIME_UNSET ? 0 : positionMs;
        boolean sameWindow = windowIndex == this.windowIndex;
        // Without a session, or to a window index past the timeline, the seek is dropped with no
        // event.
        if (client == null || (!sameWindow && windowIndex >= timeline.getWindowCount())) return;
        // Taken before windowIndex and the pending position change, so the discontinuity reports
        // from and to: at window 0, 30000 ms, seekTo(1, 5000) gives old (0, 30000) and new (1,
        // 5000).
        PositionInfo oldPosition = positionInfo();
        if (sameWindow) client.seek(position);
        else client.queueJumpToItem((Integer) timeline.getUidOfPeriod(windowIndex), position, null);
        this.windowIndex = windowIndex;
        // Until the next status, getCurrentPosition answers with this target instead of the
        // receiver's older position.
        pendingSeekPositionMs = position;
        PositionInfo newPosition = positionInfo();
        // Both the one-argument and the position-info forms are called, so listeners of either
        // form hear the seek.
        listeners.queueEvent(EVENT_POSITION_DISCONTINUITY, listener -> {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            listener.onPositionDiscontinuity(oldPosition, newPosition, DISCONTINUITY_REASON_SEEK);
        });
        // INDEX_UNSET raises no event flag, so onEvents does not count it.
        listeners.queueEvent(C.INDEX_UNSET, EventListener::onSeekProcessed);
        listeners.flushEvents();
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        // Only the speed is sent; the pitch stays local.
        if (client != null) client.setPlaybackRate(playbackParameters.speed);
        // updateState later replaces this with the receiver's rate when that rate is above 0.
        setPlaybackParametersInternal(playbackParameters);
        listeners.flushEvents();
    }

    @Override
    public void stop(boolean reset) {
        // reset is not used; the state moves only when the receiver reports a new status.
        if (client != null) client.stop();
    }

    /** Stops following the cast sessions; the player is not used afterwards. */
    @Override
    public void release() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        // Unregistering first keeps the dropped client from calling updateState on the released
        // player.
        if (client != null) client.unregisterCallback(statusCallback);
        client = null;
        listeners.release();
    }

    @Override
    public long getCurrentPosition() {
        // A seek not yet confirmed by a status wins over the receiver's position.
        if (pendingSeekPositionMs != C.TIME_UNSET) return pendingSeekPositionMs;
        // The client extrapolates this from its last status.
        return client == null ? 0 : client.getApproximateStreamPosition();
    }

    @Override
    public long getDuration() {
        long duration = client == null ? 0 : client.getStreamDuration();
        // A duration of 0 or less, or no session, reads as unknown.
        return duration > 0 ? duration : C.TIME_UNSET;
    }

    @Override public int getPlaybackState() { return playbackState; }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public PlaybackParameters getPlaybackParameters() { return playbackParameters; }
    @Override public Timeline getCurrentTimeline() { return timeline; }
    @Override public int getCurrentWindowIndex() { return windowIndex; }
    /**
     * Windows and periods are one to one in QueueTimeline, so one index serves both.
     */
    @Override public int getCurrentPeriodIndex() { return windowIndex; }
    /**
     * Nothing is buffered on this device, so buffered positions equal the current position.
     */
    @Override public long getBufferedPosition() { return getCurrentPosition(); }
    @Override public long getTotalBufferedDuration() { return 0; }
    @Override public long getContentPosition() { return getCurrentPosition(); }
    @Override public long getContentBufferedPosition() { return getBufferedPosition(); }
    @Override public Commands getAvailableCommands() { return getAvailableCommands(PERMANENT_COMMANDS); }
    @Override public Looper getApplicationLooper() { return Looper.getMainLooper(); }
    @Override public void addListener(EventListener listener) { listeners.add(listener); }
    /**
     * Listener objects go into the same set as EventListener ones, as the language requires
     * Listener to be an EventListener for this to compile.
     */
    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(EventListener listener) { listeners.remove(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    // The receiver prepares what loadItem hands it; there is no error, repeat, shuffle, loading, ads,
    // tracks, audio, video or text here, and the device volume stays with the cast session.
    @Override public void prepare() {}
    @Override public void setRepeatMode(int repeatMode) {}
    @Override public int getRepeatMode() { return REPEAT_MODE_OFF; }
    @Override public int getPlaybackSuppressionReason() { return PLAYBACK_SUPPRESSION_REASON_NONE; }
    @Override public ExoPlaybackException getPlayerError() { return null; }
    @Override public void setShuffleModeEnabled(boolean enabled) {}
    @Override public boolean getShuffleModeEnabled() { return false; }
    @Override public boolean isLoading() { return false; }
    @Override public boolean isPlayingAd() { return false; }
    @Override public int getCurrentAdGroupIndex() { return C.INDEX_UNSET; }
    @Override public int getCurrentAdIndexInAdGroup() { return C.INDEX_UNSET; }
    @Override public TrackGroupArray getCurrentTrackGroups() { return TrackGroupArray.EMPTY; }
    @Override public TrackSelectionArray getCurrentTrackSelections() { return new TrackSelectionArray(); }
    @Override public List<Metadata> getCurrentStaticMetadata() { return Collections.emptyList(); }
    @Override public MediaMetadata getMediaMetadata() { return MediaMetadata.EMPTY; }
    @Override public AudioAttributes getAudioAttributes() { return AudioAttributes.DEFAULT; }
    @Override public void setVolume(float volume) {}
    @Override public float getVolume() { return 1; }
    @Override public VideoSize getVideoSize() { return VideoSize.UNKNOWN; }
    @Override public List<Cue> getCurrentCues() { return Collections.emptyList(); }
    @Override public void clearVideoSurface() {}
    @Override public void clearVideoSurface(Surface surface) {}
    @Override public void setVideoSurface(Surface surface) {}
    @Override public void setVideoSurfaceHolder(SurfaceHolder holder) {}
    @Override public void clearVideoSurfaceHolder(SurfaceHolder holder) {}
    @Override public void setVideoSurfaceView(SurfaceView view) {}
    @Override public void clearVideoSurfaceView(SurfaceView view) {}
    @Override public void setVideoTextureView(TextureView view) {}
    @Override public void clearVideoTextureView(TextureView view) {}
    /**
     * Tells player UI that playback happens on a remote device.
     */
    @Override public DeviceInfo getDeviceInfo() { return DEVICE_INFO; }
    @Override public int getDeviceVolume() { return 0; }
    @Override public boolean isDeviceMuted() { return false; }
    @Override public void setDeviceVolume(int volume) {}
    @Override public void increaseDeviceVolume() {}
    @Override public void decreaseDeviceVolume() {}
    @Override public void setDeviceMuted(boolean muted) {}

    // The queue is only set through loadItem: MediaItems are not converted to cast items.
    @Override public void setMediaItems(List<MediaItem> items, boolean resetPosition) {}
    @Override public void setMediaItems(List<MediaItem> items, int windowIndex, long positionMs) {}
    @Override public void addMediaItems(int index, List<MediaItem> items) {}
    @Override public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {}
    @Override public void removeMediaItems(int fromIndex, int toIndex) {}

    private void setClient(RemoteMediaClient newClient) {
        // Same client, null to null included, does nothing, so repeated resume events never
        // register the callback twice.
        if (client == newClient) return;
        if (client != null) client.unregisterCallback(statusCallback);
        client = newClient;
        if (client != null) client.registerCallback(statusCallback);
        // Also runs for a null client, which resets the state to idle with an empty timeline.
        updateState();
    }

    /** Reads the receiver's status (none without a client) and tells the listeners what changed. */
    private void updateState() {
        MediaStatus status = client == null ? null : client.getMediaStatus();
        // Any status clears a pending seek; from here the receiver's position is reported.
        pendingSeekPositionMs = C.TIME_UNSET;
        // Without a status the UNKNOWN state falls through to STATE_IDLE.
        int castState = status == null ? MediaStatus.PLAYER_STATE_UNKNOWN : status.getPlayerState();
        int state = STATE_IDLE;
        boolean newPlayWhenReady = playWhenReady;
        if (castState == MediaStatus.PLAYER_STATE_PLAYING || castState == MediaStatus.PLAYER_STATE_PAUSED) {
            state = STATE_READY;
        } else if (castState == MediaStatus.PLAYER_STATE_BUFFERING || castState == MediaStatus.PLAYER_STATE_LOADING) {
            state = STATE_BUFFERING;
        } else if (castState == MediaStatus.PLAYER_STATE_IDLE
                && status.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
            state = STATE_ENDED;
        }
        // Paused clears playWhenReady, playing, buffering and loading set it, and idle or ended
        // keep the previous value.
        if (castState == MediaStatus.PLAYER_STATE_PAUSED) newPlayWhenReady = false;
        else if (state == STATE_READY || state == STATE_BUFFERING) newPlayWhenReady = true;

        Timeline newTimeline = buildTimeline(status);
        // An item id not in the queue gives INDEX_UNSET (-1), which max turns into 0.
        windowIndex = status == null ? 0 : Math.max(0, newTimeline.getIndexOfPeriod(status.getCurrentItemId()));
        // Timeline equality compares windows and periods, so the event fires only when the queue
        // or a duration changes.
        if (!newTimeline.equals(timeline)) {
            timeline = newTimeline;
            listeners.queueEvent(EVENT_TIMELINE_CHANGED, listener -> {
                listener.onTimelineChanged(newTimeline, null, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
                listener.onTimelineChanged(newTimeline, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
            });
        }
        // REMOTE, since this change comes from the receiver.
        setState(newPlayWhenReady, state, PLAY_WHEN_READY_CHANGE_REASON_REMOTE);
        // A rate of 0 or less leaves the last speed in place.
        if (status != null && status.getPlaybackRate() > 0) {
            setPlaybackParametersInternal(new PlaybackParameters((float) status.getPlaybackRate()));
        }
        listeners.flushEvents();
    }

    private void setState(boolean newPlayWhenReady, int newState, int reason) {
        // An unchanged pair queues nothing, so repeated identical statuses stay silent.
        if (newPlayWhenReady == playWhenReady && newState == playbackState) return;
        // isPlaying is read before and after the update: going from READY paused to READY playing
        // gives false then true, so onIsPlayingChanged(true) is queued.
        boolean wasPlaying = isPlaying();
        boolean stateChanged = newState != playbackState;
        boolean playWhenReadyChanged = newPlayWhenReady != playWhenReady;
        playWhenReady = newPlayWhenReady;
        playbackState = newState;
        boolean playing = isPlaying();
        // The older combined callback is queued on every change, with no event flag.
        listeners.queueEvent(C.INDEX_UNSET, listener -> listener.onPlayerStateChanged(newPlayWhenReady, newState));
        if (stateChanged) {
            listeners.queueEvent(EVENT_PLAYBACK_STATE_CHANGED, listener -> listener.onPlaybackStateChanged(newState));
        }
        if (playWhenReadyChanged) {
            listeners.queueEvent(EVENT_PLAY_WHEN_READY_CHANGED,
                    listener -> listener.onPlayWhenReadyChanged(newPlayWhenReady, reason));
        }
        if (playing != wasPlaying) {
            listeners.queueEvent(EVENT_IS_PLAYING_CHANGED, listener -> listener.onIsPlayingChanged(playing));
        }
    }

    private void setPlaybackParametersInternal(PlaybackParameters newParameters) {
        // Equal parameters queue no event.
        if (newParameters.equals(playbackParameters)) return;
        playbackParameters = newParameters;
        listeners.queueEvent(EVENT_PLAYBACK_PARAMETERS_CHANGED,
                listener -> listener.onPlaybackParametersChanged(newParameters));
    }

    private PositionInfo positionInfo() {
        // An empty timeline gives null uids.
        Object uid = timeline.isEmpty() ? null : timeline.getUidOfPeriod(windowIndex);
        long position = getCurrentPosition();
        // No ads here, so both ad indexes are unset and the content position equals the position.
        return new PositionInfo(uid, windowIndex, uid, windowIndex, position, position, C.INDEX_UNSET, C.INDEX_UNSET);
    }

    /** One window per queue item; the current item has the client's duration, the others their own. */
    private Timeline buildTimeline(MediaStatus status) {
        List<MediaQueueItem> items = status == null ? null : status.getQueueItems();
        if (items == null || items.isEmpty()) return Timeline.EMPTY;
        int[] ids = new int[items.size()];
        long[] durationsUs = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getItemId();
            MediaInfo media = items.get(i).getMedia();
            // The current item takes the client's duration of the loaded stream, the others their
            // MediaInfo's; client is not null here, since status came from it.
            long durationMs = ids[i] == status.getCurrentItemId() ? client.getStreamDuration()
                    : media == null ? 0 : media.getStreamDuration();
            // A duration of 0 or less becomes TIME_UNSET; 90000 ms becomes 90000000 us.
            durationsUs[i] = durationMs > 0 ? C.msToUs(durationMs) : C.TIME_UNSET;
        }
        return new QueueTimeline(ids, durationsUs);
    }

    /** Windows and periods are one to one; the uid of both is the cast item id. */
    private static final class QueueTimeline extends Timeline {
        private final int[] ids;
        private final long[] durationsUs;

        QueueTimeline(int[] ids, long[] durationsUs) {
            this.ids = ids;
            this.durationsUs = durationsUs;
        }

        @Override public int getWindowCount() { return ids.length; }
        @Override public int getPeriodCount() { return ids.length; }
        /**
         * The int id is boxed to an Integer, which is why seekTo casts it and getIndexOfPeriod
         * compares with Integer.valueOf.
         */
        @Override public Object getUidOfPeriod(int index) { return ids[index]; }

        @Override
        public Window getWindow(int index, Window window, long defaultPositionProjectionUs) {
            // The media id is the cast item id as text.
            MediaItem mediaItem = new MediaItem.Builder().setMediaId(String.valueOf(ids[index])).build();
            // No manifest or live times, seekable only with a known duration, not dynamic, default
            // position 0, and the window spans period index to index.
            return window.set(ids[index], mediaItem, null, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET,
                    durationsUs[index] != C.TIME_UNSET, false, null, 0, durationsUs[index], index, index, 0);
        }

        @Override
        public Period getPeriod(int index, Period period, boolean setIds) {
            // The period's id and uid are both the item id, it belongs to window index, and it
            // starts at 0 in that window.
            return period.set(ids[index], ids[index], index, durationsUs[index], 0);
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            // A uid that is not an equal Integer matches nothing and gives INDEX_UNSET.
            for (int i = 0; i < ids.length; i++) if (Integer.valueOf(ids[i]).equals(uid)) return i;
            return C.INDEX_UNSET;
        }
    }

    private final class SessionListener implements SessionManagerListener<CastSession> {
        /**
         * A started or resumed session brings its client; its status then drives the state.
         */
        @Override public void onSessionStarted(CastSession session, String id) { setClient(session.getRemoteMediaClient()); }
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { setClient(session.getRemoteMediaClient()); }
        /**
         * An ended or suspended session drops the client, which resets the player to idle.
         */
        @Override public void onSessionEnded(CastSession session, int error) { setClient(null); }
        @Override public void onSessionSuspended(CastSession session, int reason) { setClient(null); }
        /**
         * Transitional events are ignored; the client changes only once a session is usable or
         * gone.
         */
        @Override public void onSessionStarting(CastSession session) {}
        @Override public void onSessionStartFailed(CastSession session, int error) {}
        @Override public void onSessionEnding(CastSession session) {}
        @Override public void onSessionResuming(CastSession session, String id) {}
        @Override public void onSessionResumeFailed(CastSession session, int error) {}
    }
}
