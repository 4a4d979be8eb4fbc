// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: the
// media control of a session, with the receiver device itself played in process: it keeps the loaded queue, plays
// it on the clock (SystemClock.elapsedRealtime), moves to the next item when one with a known duration ends, and
// tells its callbacks of every change, at once, on the calling thread. Every request succeeds at once.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.ResultTransform;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.TransformedResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * No method here checks its thread, while the library's RemoteMediaClient requires calls from the
 * main thread and throws IllegalStateException otherwise.
 */
public class RemoteMediaClient {
  private final List<Callback> callbacks = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable itemEnded = this::onItemEnded;
  private final List<MediaQueueItem> queue = new ArrayList<>();
  private int nextItemId = 1;
  private int currentIndex = -1;
  private int playerState = MediaStatus.PLAYER_STATE_IDLE;
  private int idleReason = MediaStatus.IDLE_REASON_NONE;
  private int repeatMode = MediaStatus.REPEAT_MODE_REPEAT_OFF;
  private double playbackRate = 1;
  // The position at positionTime (elapsedRealtime); it moves on from there while playing.
  private long position;
  private long positionTime;

  public RemoteMediaClient() {
  }

  public void registerCallback(Callback callback) {
    if (!callbacks.contains(callback)) callbacks.add(callback);
  }

  public void unregisterCallback(Callback callback) {
    callbacks.remove(callback);
  }

  /** The device takes copies of the items, numbered by itself, and plays from startIndex at playPosition. */
  public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode,
                                                     long playPosition, JSONObject customData) {
    queue.clear();
    for (MediaQueueItem item : items) {
      try {
        MediaQueueItem copy = new MediaQueueItem(item.toJson());
        copy.setItemId(nextItemId++);
        queue.add(copy);
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }
    // The repeat mode is only stored and reported in getMediaStatus. onItemEnded never loops the
    // queue or repeats an item, unlike a receiver that follows REPEAT_MODE_REPEAT_ALL or
    // REPEAT_MODE_REPEAT_SINGLE.
    this.repeatMode = repeatMode;
    currentIndex = startIndex;
    start(playPosition, queue.get(startIndex).getAutoplay());
    notifyQueue();
    return done();
  }

  public PendingResult<MediaChannelResult> queueJumpToItem(int itemId, long playPosition, JSONObject customData) {
    for (int i = 0; i < queue.size(); i++) {
      if (queue.get(i).getItemId() == itemId) {
        currentIndex = i;
        start(playPosition, true);
        notifyQueue();
      }
    }
    return done();
  }

  public PendingResult<MediaChannelResult> play() {
    if (playerState == MediaStatus.PLAYER_STATE_PAUSED) setPlaying(true);
    return done();
  }

  public PendingResult<MediaChannelResult> pause() {
    if (playerState == MediaStatus.PLAYER_STATE_PLAYING) setPlaying(false);
    return done();
  }

  public PendingResult<MediaChannelResult> stop() {
    if (hasMedia()) {
      position = getApproximateStreamPosition();
      playerState = MediaStatus.PLAYER_STATE_IDLE;
      idleReason = MediaStatus.IDLE_REASON_CANCELED;
      handler.removeCallbacks(itemEnded);
      notifyStatus();
    }
    return done();
  }

  public PendingResult<MediaChannelResult> seek(long position) {
    if (hasMedia()) {
      this.position = position;
      positionTime = SystemClock.elapsedRealtime();
      scheduleEnd();
      notifyStatus();
    }
    return done();
  }

  /**
   * Any rate is taken here, even zero or below, and such a rate leaves no item end scheduled. The
   * library rejects rates outside its supported range with IllegalArgumentException.
   */
  public PendingResult<MediaChannelResult> setPlaybackRate(double playbackRate) {
    position = getApproximateStreamPosition();
    positionTime = SystemClock.elapsedRealtime();
    this.playbackRate = playbackRate;
    scheduleEnd();
    notifyStatus();
    return done();
  }

  public long getApproximateStreamPosition() {
    long now = position;
    if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
      now += (long) ((SystemClock.elapsedRealtime() - positionTime) * playbackRate);
    }
    long duration = getStreamDuration();
    return duration > 0 ? Math.min(now, duration) : now;
  }

  /** The current item's duration as its MediaInfo gives it, or -1 when unknown. */
  public long getStreamDuration() {
    MediaInfo media = getMediaInfo();
    return media == null || media.getStreamDuration() <= 0 ? -1 : media.getStreamDuration();
  }

  public MediaInfo getMediaInfo() {
    return currentIndex < 0 ? null : queue.get(currentIndex).getMedia();
  }


  public boolean isPlaying() {
    return playerState == MediaStatus.PLAYER_STATE_PLAYING;
  }


  /** Null until something has been loaded. */
  public MediaStatus getMediaStatus() {
    if (currentIndex < 0) return null;
    MediaStatus status = new MediaStatus(null, 0, 0, 0, 0, 0, 0, 0, 0, false, null, 0, 0, null, 0, null, false,
        null, null, null, null);
    status.setMediaInfo(getMediaInfo());
    status.setPlayerState(playerState);
    status.setIdleReason(idleReason);
    status.setPlaybackRate(playbackRate);
    status.setStreamPosition(getApproximateStreamPosition());
    status.setCurrentItemId(queue.get(currentIndex).getItemId());
    status.setQueueItems(new ArrayList<>(queue));
    status.setQueueRepeatMode(repeatMode);
    return status;
  }

  private boolean hasMedia() {
    return currentIndex >= 0 && playerState != MediaStatus.PLAYER_STATE_IDLE;
  }

  private void start(long playPosition, boolean play) {
    position = Math.max(0, playPosition);
    positionTime = SystemClock.elapsedRealtime();
    playerState = play ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
    idleReason = MediaStatus.IDLE_REASON_NONE;
    scheduleEnd();
  }

  private void setPlaying(boolean playing) {
    position = getApproximateStreamPosition();
    positionTime = SystemClock.elapsedRealtime();
    playerState = playing ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
    scheduleEnd();
    notifyStatus();
  }

  private void scheduleEnd() {
    handler.removeCallbacks(itemEnded);
    long duration = getStreamDuration();
    if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration > 0 && playbackRate > 0) {
      handler.postDelayed(itemEnded, (long) Math.max(0, (duration - position) / playbackRate));
    }
  }

  // The next item plays, or the device goes idle at the end of the queue.
  private void onItemEnded() {
    if (currentIndex + 1 < queue.size()) {
      currentIndex++;
      start(0, true);
      notifyQueue();
    } else {
      position = getStreamDuration();
      playerState = MediaStatus.PLAYER_STATE_IDLE;
      idleReason = MediaStatus.IDLE_REASON_FINISHED;
      notifyStatus();
    }
  }

  private void notifyQueue() {
    for (Callback callback : new ArrayList<>(callbacks)) {
      callback.onQueueStatusUpdated();
      callback.onMetadataUpdated();
    }
    notifyStatus();
  }

  private void notifyStatus() {
    for (Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated();
  }

  private static PendingResult<MediaChannelResult> done() {
    return new DoneResult<>(() -> Status.RESULT_SUCCESS);
  }

  /** What the receiver answers to a request. */
  public interface MediaChannelResult extends Result {
  }

  public abstract static class Callback {
    public void onStatusUpdated() {
    }

    public void onMetadataUpdated() {
    }

    public void onQueueStatusUpdated() {
    }
  }

  /** A request's result, there at once: callbacks and transforms run when they are given. */
  private static final class DoneResult<R extends Result> extends PendingResult<R> {
    private final R result;

    DoneResult(R result) {
      this.result = result;
    }

    /**
     * await returns at once on any thread, while the library's pending results throw
     * IllegalStateException when awaited on the main thread.
     */
    @Override public R await() { return result; }
    @Override public R await(long time, TimeUnit unit) { return result; }
    @Override public void cancel() {}
    @Override public boolean isCanceled() { return false; }
    @Override public void setResultCallback(ResultCallback<? super R> callback) { callback.onResult(result); }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
      callback.onResult(result);
    }

    @Override
    public <S extends Result> TransformedResult<S> then(ResultTransform<? super R, ? extends S> transform) {
      PendingResult<? extends S> next = transform.onSuccess(result);
      S nextResult = next == null ? null : next.await();
      return new TransformedResult<S>() {
        @Override
        public <T extends Result> TransformedResult<T> then(ResultTransform<? super S, ? extends T> transform) {
          return nextResult == null ? null : new DoneResult<S>(nextResult).then(transform);
        }

        @Override
        public void andFinally(ResultCallbacks<? super S> callbacks) {
          if (nextResult != null) callbacks.onResult(nextResult);
        }
      };
    }
  }
}
