package com.lorvato.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AppUtils;
import com.lorvato.helpers.NetworkInterceptor;
import com.lorvato.models.Track;
import com.lorvato.models.TrackStreamableURL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmQuery;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Started service that downloads audio tracks one at a time. metadataList, urlList and trackIdList
 * are parallel lists: the same index describes the same track in all three. Index 0 is the track
 * being downloaded, so every add and remove must touch all three lists together.
 */
public class DownloadService extends Service {

  // Download Listener
  public interface DownloadListener {
    /**
     * Called with the service's own trackIdList, not a copy.
     */
    void onTrackIdQueueChanged(List<String> trackIdList);

    /**
     * The second argument is a percentage from 0 to 100. contentLength is the byte length taken
     * from the response, or 0 before a response arrives.
     */
    void onTrackDownloadProgress(String trackId, double downloadedLength, double contentLength);
  }

  // Binder for client to bind to.
  private final IBinder binder = new LocalBinder();

  // Reference to local binder.
  public class LocalBinder extends Binder {
  }

  // List of metadata added to the download queue.
  private List<MediaMetadataCompat> metadataList;

  // List of streamable urls added to the download queue.
  private List<TrackStreamableURL> urlList;

  // List of trackIds being downloaded (or is in the download queue).
  private List<String> trackIdList;

  // Service's last download task.
  private DownloadTask downloadTask;

  // OkHttp client for downloading audio files.
  private OkHttpClient httpClient;

  // Logger utility
  private AppLogger logger;

  // Download listener.
  private DownloadListener listener;

  // Flag indicating service is downloading.
  private boolean downloading;

  // Services's Notification manager and builder.
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Instantiate lists.
    metadataList = new ArrayList<>();
    urlList = new ArrayList<>();
    trackIdList = new ArrayList<>();
    logger = AppLogger.getInstance(this);
    // Instantiate OkHttpClient with network interceptor.
    httpClient = new OkHttpClient.Builder().addNetworkInterceptor(new NetworkInterceptor(this)).build();
    // Initialize Notification Manager
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels are only available from Android O.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The id "jp_download" must match the channel id passed to every NotificationCompat.Builder
      // below. Low importance shows progress without sound.
      NotificationChannel channel = new NotificationChannel(
          "jp_download",
          "Download Notifications",
          NotificationManager.IMPORTANCE_LOW
      );
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    logger.log("warn", "DownloadService", "Service destroyed");
    super.onDestroy();
  }

  // Overide onStartCommand to handle incoming Intent.
  // Service will always try to restart when swiped away from Recent Apps.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is null when the system restarts this sticky service. Nothing is queued then.
    if (intent != null) {
      // Cancel operation intent.
      if (intent.getBooleanExtra("cancel", false)) {
        cancelTrack(intent.getStringExtra("trackId"));
      }
      // Download operation intent.
      else {
        MediaMetadataCompat metadata = intent.getParcelableExtra("metadata");
        String trackId = intent.getStringExtra("trackId");
        TrackStreamableURL streamableURL = intent.getParcelableExtra("url");
        // Return immediately and not download if Track is already in the download list.
        if (trackIdList.contains(trackId)) {
          return START_STICKY;
        }
        // Add the track to Download Service.
        metadataList.add(metadata);
        // All three lists are appended together so their indexes stay aligned.
        trackIdList.add(trackId);
        urlList.add(streamableURL);
        // Notify listener.
        if (listener != null) {
          listener.onTrackIdQueueChanged(trackIdList);
        }
        logger.log(
            "info",
            "DownloadService",
            "Add Track " + trackId + " into queue"
        );
        // Starts downloading the track if no download process is running.
        startNextDownload();
      }
    }
    return START_STICKY;
  }

  @Override
  public void onTrimMemory(int level) {
    logger.log("warn", "DownloadService", "Device memory low. Trim level: " + level);
    // Only TRIM_MEMORY_BACKGROUND stops the service; other levels are only logged. Cancelling
    // index 0 reaches the running task through cancelTrack.
    if (level == TRIM_MEMORY_BACKGROUND) {
      showToast("Download process cannot continue due to low memory. Try again later.");
      // Remove first incomplete downloading track from task list.
      if (trackIdList != null && trackIdList.size() > 0) {
        cancelTrack(trackIdList.get(0));
      }
      stopSelf();
    }
  }

  // This method will create download-in-progress notification for
  // the current download task.
  private void showProgressNotification(MediaMetadataCompat metadata) {

    // The queue must not be empty, because the cancel intent reads trackIdList.get(0). Request
    // codes 1 and 2 keep the two PendingIntents separate. FLAG_UPDATE_CURRENT replaces the trackId
    // extra each time a new download starts.
    PendingIntent contentPendingIntent = PendingIntent.getActivity(
        this,
        1,
        new Intent(getApplicationContext(), DrawerActivity.class)
            .setAction("com.lorvato.action.download_notification"),
        PendingIntent.FLAG_CANCEL_CURRENT);

    PendingIntent cancelPendingIntent = PendingIntent.getService(
        this,
        2,
        new Intent(getApplicationContext(), DownloadService.class)
            .putExtra("cancel", true)
            .putExtra("trackId", trackIdList.get(0)),
        PendingIntent.FLAG_UPDATE_CURRENT);

    // Build the notification.
    notificationBuilder = new NotificationCompat.Builder(this, "jp_download");
    notificationBuilder
        .setContentIntent(contentPendingIntent)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .addAction(
            R.drawable.ic_close_black_24dp,
            getString(R.string.action_cancel),
            cancelPendingIntent)
        .setContentTitle(getString(R.string.download_notification_title))
        .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        .setAutoCancel(true);
  }

  // This method will return a download-error-notification that can be shown when
  // download of a track fails.
  private Notification buildErrorNotification(MediaMetadataCompat metadata) {
    PendingIntent contentPendingIntent =
        PendingIntent.getActivity(
            this,
            1,
            new Intent(getApplicationContext(), DrawerActivity.class)
                .setAction("com.lorvato.action.download_notification"),
            PendingIntent.FLAG_CANCEL_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "jp_download");
    builder.setContentIntent(contentPendingIntent)
        .setSmallIcon(R.drawable.ic_error_white_24dp)
        .setContentTitle(getString(R.string.download_error_notification_title))
        .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        .setAutoCancel(true);

    return builder.build();
  }

  // This method will return a download-done-notification that
  // can be shown when the download of a track is completed.
  private Notification buildDoneNotification(MediaMetadataCompat metadata) {
    PendingIntent contentPendingIntent =
        PendingIntent.getActivity(
            this,
            1,
            new Intent(getApplicationContext(), DrawerActivity.class)
                .setAction("com.lorvato.action.download_notification"),
            PendingIntent.FLAG_CANCEL_CURRENT) ;

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "jp_download");
    builder.setContentIntent(contentPendingIntent)
        .setSmallIcon(R.drawable.ic_offline_pin_white_24dp)
        .setContentTitle(getString(R.string.download_done_notification_title))
        .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        .setAutoCancel(true);

    return builder.build();
  }

  private void startNextDownload() {
    // With the queue done the service stops (the stopSelf() calls below are never reached).
    if (urlList.size() == 0 && !downloading) {
      stopSelf();
    }
    // Nothing to start if the queue is empty or a task is already running. A running task calls
    // this again when it finishes.
    if (urlList.size() == 0 || downloading) {
      return;
    }
    showProgressNotification(metadataList.get(0));
    notificationBuilder.setProgress(100, 0, false);
    Notification notification = notificationBuilder.build();
    // Id 3 is shared with the progress updates in DownloadTask, so those updates replace this
    // notification instead of adding new ones.
    startForeground(3, notification);
    downloadTask = new DownloadTask();
    // Set here too: the task sets it only once its thread runs, and a track queued before then
    // would start a second task.
    downloading = true;
    downloadTask.execute();
    logger.log(
        "info",
        "DownloadService",
        "Start downloading Track " + trackIdList.get(0)
    );
  }

  // Download files in a background thread.
  private class DownloadTask extends AsyncTask<Void, Double, Boolean> {
    // The last progress this task reported.
    private double lastReportedProgress = 0.0;
    private File file;
    // Content length of the current response.
    private double contentLength = 0.0;

    /**
     * Always downloads queue index 0. Returns true only if the whole body was read and written
     * without an IOException. Length and SHA-1 are checked later in onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {

      // Set downloading flag to on.
      downloading = true;
      TrackStreamableURL streamableURL = urlList.get(0);
      String encodedURL = streamableURL.url;
      // The file is named after the last URL path segment, so two URLs ending in the same segment
      // write to the same file in getFilesDir().
      String filename = Uri.parse(encodedURL).getLastPathSegment();
      // Create an OKHttp request.
      Request request = new Request.Builder()
          .url(encodedURL)
          .get()
          .build();
      // The response is closed on every path, also when the output file can't be opened.
      try (Response response = httpClient.newCall(request).execute()) {
        if (response.isSuccessful()) {
          // Get the content length of the response.
          contentLength = response.body().contentLength();
          AppUtils.prepareDownload();
          // Report zero progress upon download start.
          publishProgress(0.0);
          InputStream inputStream = response.body().byteStream();
          // Create new file for download.
          file = new File(getFilesDir(), filename);
          FileOutputStream fos = new FileOutputStream(file);
          // Fraction of the content downloaded so far.
          double downloadedFraction = 0.0;
          int bytesRead = 0;
          // Reads in 1024-byte chunks. read returns -1 at the end of the stream, which ends the
          // loop.
          byte[] data = new byte[1024];
          boolean result;
          try {
            while ((bytesRead = inputStream.read(data)) > 0) {
              fos.write(data, 0, bytesRead);
              // Example: for a 2,048,000-byte file, each full 1024-byte chunk adds 0.0005, which
              // is 0.05 percent.
              downloadedFraction += bytesRead / contentLength;
              double progress = 100.0 * downloadedFraction;
              // Only report progress if the difference of current and last reported progress
              // is more than 5.0.
              if (progress - lastReportedProgress > 5.0) {
                // With a threshold of 5, there are at most about 20 notify() and publishProgress
                // calls per download.
                lastReportedProgress = progress;
                notificationBuilder.setProgress(100, (int) progress, false);
                notificationManager.notify(
                    3,
                    notificationBuilder.build()
                );
                // publishProgress hands the value to onProgressUpdate on the main thread.
                publishProgress(progress);
              }
            }
            result = true;
          } catch (FileNotFoundException e) {
            logger.log("error", "DownloadService", "File system error: " + e.getMessage());
            result = false;
          } catch (IOException e) {
            logger.log("error", "DownloadService", "File system error: " + e.getMessage());
            result = false;
          } finally {
            // This runs on success and on failure. A close error is logged but does not change
            // result.
            try {
              inputStream.close();
              fos.close();
            } catch (IOException e) {
              logger.log(
                  "error",
                  "DownloadService",
                  "Fail to close file stream: " + e.getMessage()
              );
            }
          }
          return result;
        }
      } catch (IOException e) {
        logger.log("error", "DownloadService", "Fail to download file: " + e.getMessage());
        return false;
      }
      // Reached only when the HTTP response is not successful.
      return false;
    }

    @Override
    protected void onCancelled() {
      // After cancel(true) this runs instead of onPostExecute. It must do the same dequeue work:
      // drop index 0 from all three lists, then start the next track. No done or error
      // notification is shown.
      downloading = false;
      stopForeground(true);
      if (urlList.size() > 0) {
        trackIdList.remove(0);
        urlList.remove(0);
        metadataList.remove(0);
        // Notify listener
        if (listener != null) {
          listener.onTrackIdQueueChanged(trackIdList);
        }
        // Download next track if exist in the queue.
        startNextDownload();
      } else {
        stopSelf();
      }
    }

    @Override
    protected void onProgressUpdate(Double... values) {
      if (listener != null) {
        // Index 0 is still the downloading track here. It is removed only in onPostExecute or
        // onCancelled.
        listener.onTrackDownloadProgress(trackIdList.get(0), values[0], contentLength);
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // The flag must be cleared before startNextDownload below, or the next task would not start.
      downloading = false;
      stopForeground(true);
      // Notify last progress, which is 100%.
      if (listener != null) {
        // Reports 100 whether or not the download succeeded.
        listener.onTrackDownloadProgress(trackIdList.get(0), 100.0, contentLength);
      }
      TrackStreamableURL streamableURL = urlList.get(0);
      // Validate downloaded file against content length and sha1.
      if (result
          && file.length() == streamableURL.content_length
          && AppUtils.sha1(file).equals(streamableURL.sha1)) {
        // Make the downloaded track available offline
        markTrackDownloaded(trackIdList.get(0), file.getPath());
        // Notify user download is successful.
        notificationManager.notify(
            4,
            buildDoneNotification(metadataList.get(0)));
      } else {
        // Notify user download is fail.
        notificationManager.notify(
            5,
            buildErrorNotification(metadataList.get(0)));
      }

      // Download next track if exist in the queue.
      if (urlList.size() > 0) {
        // Removal comes after the result notification, which still reads metadataList.get(0).
        trackIdList.remove(0);
        urlList.remove(0);
        metadataList.remove(0);
        // Notify listener
        if (listener != null) {
          listener.onTrackIdQueueChanged(trackIdList);
        }
        startNextDownload();
      } else {
        stopSelf();
      }
    }
  }

  // Method that will kill the download task for the specified trackId.
  private void cancelTrack(String trackId) {
    // Find the trackId inside the queue.
    int index = trackIdList.indexOf(trackId);
    // Just simply remove the Track if the index is more than 0,
    // meaning the track is not yet downloaded.
    if (index > 0) {
      // Index 0 is the running download and is not removed here; onCancelled removes it.
      trackIdList.remove(index);
      urlList.remove(index);
      metadataList.remove(index);
      logger.log(
          "info",
          "DownloadService",
          "Remove Tack " + trackId + " from queue"
      );
      // Notify listener.
      if (listener != null) {
        listener.onTrackIdQueueChanged(trackIdList);
      }
      return;
    }
    // Otherwise cancel the running download task.
    if (index == 0 && downloading) {
      // cancel(true) interrupts the worker thread. Queue cleanup then happens in onCancelled on
      // the main thread.
      downloadTask.cancel(true);
    }
    logger.log("info", "DownloadService", "Cancel download of current track");
  }

  // Method that will show a toast.
  private void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  private void markTrackDownloaded(String trackId, String localPath) {
    Realm realm = Realm.getDefaultInstance();
    RealmQuery<Track> query = realm.where(Track.class);
    query.equalTo("identifier", trackId);
    Track track = query.findFirst();
    // If no Track matches, nothing is written to the database.
    if (track == null) {
      realm.close();
      return;
    }
    realm.beginTransaction();
    track.setLocalUrl(localPath);
    realm.commitTransaction();
    realm.close();
    logger.log("info", "DownloadService", "Track " + trackId + " saved to database");
  }

}
