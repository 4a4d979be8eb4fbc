/*
 * Runs ExoPlayer's download service for video stream downloads, taking its download manager from
 * the app's MainApplication. While downloads run, it keeps a foreground notification (id 3,
 * refreshed every 1000 ms) that names the active downloads and shows their average percentage, and
 * it forwards progress to UserLibraryBridge. Each completed or failed download is reported to the
 * bridge with the track id read from the JSON in its request data, and it gets its own
 * notification.
 */
package com.lorvato.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.ReactApplication;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.JsonElement;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.R;
import com.lorvato.bridges.UserLibraryBridge;

import java.util.List;

public class VideostreamDownloadService
    extends com.google.android.exoplayer2.offline.DownloadService {

  /**
   * Arguments are the foreground notification id, its update interval in milliseconds, the channel
   * id and the channel name resource; notificationHelper and buildNotificationBuilder use the same
   * channel id.
   */
  public VideostreamDownloadService() {
    super(
        3,
        1000L,
        "download_channel",
        R.string.exo_download_notification_channel_name);
  }

  /**
   * Builds the completed and failed notifications in onDownloadChanged.
   */
  private DownloadNotificationHelper notificationHelper;

  @Override
  public void onCreate() {
    // Made first, since super.onCreate() may already report downloads.
    notificationHelper = new DownloadNotificationHelper(this, "download_channel");
    super.onCreate();
  }

  @Override
  protected DownloadManager getDownloadManager() {
    // The cast throws if the application class is not MainApplication.
    return ((MainApplication) getApplication()).getDownloadManager();
  }

  @Override
  protected Notification getForegroundNotification(List<Download> downloads) {
    // Collects the names of downloads in STATE_DOWNLOADING, comma-separated, as the notification
    // text.
    StringBuilder stringBuilder = new StringBuilder();
    int progress = 0;
    for (Download download : downloads) {
      // Download in progress.
      if (download.state == Download.STATE_DOWNLOADING) {
        if (stringBuilder.length() != 0) {
          stringBuilder.append(", ");
        }
        // Each request's data is expected to carry a trackIdentifier string.
        String trackId = DataSpecReader.read(download.request.data)
            .get("trackIdentifier")
            .getAsString();
        // The notification names each running download by its file name, or its track id.
        JsonElement filename = DataSpecReader.read(download.request.data).get("filename");
        stringBuilder.append(filename == null || filename.isJsonNull() ? trackId : filename.getAsString());
        // Zero and unknown percentages are not sent to the bridge.
        if (download.getPercentDownloaded() > 0.0F) {
          UserLibraryBridge.downloadProgress(
              (ReactApplication) getApplication(), trackId, download.getPercentDownloaded());
        }
      }
      // Averaged over all downloads below; an unknown percentage (-1) counts as 0. The float is
      // truncated on each step: 0.9 adds 0.
      progress += Math.max(0, (int) download.getPercentDownloaded());
    }
    NotificationCompat.Builder builder = buildNotificationBuilder(stringBuilder.toString());
    // Ongoing, so the user cannot swipe it away while downloads run.
    builder.setOngoing(true);
    // Example: two downloads at 40.7% and 80.2% add up to 40 + 80 = 120, and 120 / 2 gives 60.
    // Queued downloads count toward the size and pull the average down. An empty list divides by 1
    // and shows 0.
    builder.setProgress(100, progress / Math.max(1, downloads.size()), false);
    return builder.build();
  }

  @Override
  protected PlatformScheduler getScheduler() {
    // Job id 1; below API 21 no scheduler is returned.
    return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, 1) : null;
  }

  @Override
  protected void onDownloadChanged(Download download) {
    DownloadRequest request = download.request;
    // Downloads being removed get no notification.
    if (download.state == Download.STATE_REMOVING) {
      return;
    }
    // Stays null for states other than completed and failed, and NotificationUtil.setNotification
    // with null cancels any notification under that id.
    Notification notification = null;
    // The offset keeps download notification ids clear of the foreground id 3. Downloads have no
    // int task id in 2.14, so the hash of the download id stands in.
    int offset = 4;
    // Download completed.
    if (download.state == Download.STATE_COMPLETED) {
      // Bytes downloaded and the request URI go to the bridge with the track id.
      String trackId = DataSpecReader.read(request.data).get("trackIdentifier").getAsString();
      UserLibraryBridge.downloadComplete((ReactApplication) getApplication(), trackId,
          download.getBytesDownloaded(), request.uri.toString());
      notification = notificationHelper.buildDownloadCompletedNotification(
          this,
          R.drawable.ic_offline_pin_white_24dp,
          PendingIntent.getActivity(
              this,
              1,
              new Intent(getApplicationContext(), DrawerActivity.class)
                  .setAction("com.lorvato.action.videostream_download_notification"),
              PendingIntent.FLAG_CANCEL_CURRENT),
          "");
    } else if (download.state == Download.STATE_FAILED) {
      // Download failed.
      Log.e("VideostreamDownloadServ", "onDownloadChanged: failure reason " + download.failureReason);
      String trackId = DataSpecReader.read(request.data).get("trackIdentifier").getAsString();
      UserLibraryBridge.downloadError((ReactApplication) getApplication(), trackId,
          "Download failed, reason " + download.failureReason);
      notification = notificationHelper.buildDownloadFailedNotification(this,
          R.drawable.ic_offline_pin_white_24dp,
          PendingIntent.getActivity(
              this,
              1,
              new Intent(getApplicationContext(), DrawerActivity.class)
                  .setAction("com.lorvato.action.videostream_download_notification"),
              PendingIntent.FLAG_CANCEL_CURRENT),
          "");
    }
    // Example: a download id hashing to 10 uses id 14. Each download keeps one id, so a later
    // state replaces its earlier notification.
    NotificationUtil.setNotification(this, request.id.hashCode() + offset, notification);
  }

  private NotificationCompat.Builder buildNotificationBuilder(String contentText) {
    PendingIntent contentPendingIntent = PendingIntent.getActivity(
        this,
        1,
        new Intent(getApplicationContext(), DrawerActivity.class)
            .setAction("com.lorvato.action.videostream_download_notification"),
        PendingIntent.FLAG_CANCEL_CURRENT);
    // Cancel opens DrawerActivity with its own action and request code 2 instead of reaching this
    // service.
    PendingIntent cancelPendingIntent = PendingIntent.getActivity(
        this,
        2,
        new Intent(getApplicationContext(), DrawerActivity.class)
            .setAction("ACTION_VIDEOSTREAM_DOWNLOAD_CANCEL"),
        PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_channel");
    builder.setContentIntent(contentPendingIntent);
    builder.setSmallIcon(android.R.drawable.stat_sys_download);
    builder.addAction(
        R.drawable.ic_close_black_24dp,
        getString(R.string.action_cancel),
        cancelPendingIntent);
    builder.setContentTitle(getString(R.string.download_notification_title));
    builder.setContentText(contentText);
    return builder;
  }
}
