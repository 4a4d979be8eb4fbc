package com.lorvato.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.ReactApplication;
import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadManager.TaskState;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationUtil;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.R;
import com.lorvato.bridges.UserLibraryBridge;

public class VideostreamDownloadService
    extends com.google.android.exoplayer2.offline.DownloadService {

  public VideostreamDownloadService() {
    // Foreground notification id 3, refreshed every 1000 ms, on channel "download_channel".
    super(
        3,
        1000L,
        "download_channel",
        R.string.exo_download_notification_channel_name);
  }

  @Override
  protected DownloadManager getDownloadManager() {
    // The manager comes from the application, so every instance of this service uses the same one.
    return ((MainApplication) getApplication()).getDownloadManager();
  }

  @Override
  protected Notification getForegroundNotification(TaskState[] downloadStates) {
    StringBuilder stringBuilder = new StringBuilder();
    int progress = 0;
    for (TaskState downloadState : downloadStates) {
      // State 1: download in progress.
      if (downloadState.c == 1) {
        if (stringBuilder.length() != 0) {
          stringBuilder.append(", ");
        }
        String trackId = DataSpecReader.read(downloadState.action.data)
            .a("trackIdentifier")
            .l();
        // Progress is sent to the bridge only once a download reports more than 0 percent.
        if (downloadState.downloadPercentage > 0.0F) {
          UserLibraryBridge.downloadProgress(
              (ReactApplication) getApplication(), trackId, downloadState.downloadPercentage);
        }
      }
      // This is a sum over all tasks, not an average. The float is truncated on each step: adding
      // 0.9 to 0 leaves 0.
      progress += downloadState.downloadPercentage;
    }
    NotificationCompat.Builder builder = buildNotificationBuilder(stringBuilder.toString());
    builder.c(true);
    builder.setProgress(100, progress, false);
    return builder.build();
  }

  @Override
  protected PlatformScheduler getScheduler() {
    // PlatformScheduler needs API 21 and uses job id 1. Below API 21 no scheduler is returned.
    return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
  }

  @Override
  protected void onTaskStateChanged(TaskState downloadState) {
    DownloadAction download = downloadState.action;
    // Removal actions get no notification.
    if (download.isRemoveAction) {
      return;
    }
    Notification notification = null;
    // The offset keeps task notification ids clear of the foreground id 3; a value of 0 gives id
    // 4.
    int offset = 4;
    // State 2: download completed.
    if (downloadState.c == 2) {
      DataSpecReader.read(download.data).a("trackIdentifier").l();
      notification = DownloadNotificationUtil.a(
          this,
          R.drawable.ic_offline_pin_white_24dp,
          "download_channel",
          PendingIntent.getActivity(
              this,
              1,
              new Intent(getApplicationContext(), DrawerActivity.class)
                  .setAction("com.lorvato.action.videostream_download_notification"),
              PendingIntent.FLAG_CANCEL_CURRENT),
          "");
    } else if (downloadState.c == 4) {
      // State 4: download failed.
      Log.e("VideostreamDownloadServ", "onTaskStateChanged: ", downloadState.error);
      DataSpecReader.read(downloadState.action.data).a("trackIdentifier").l();
      notification = DownloadNotificationUtil.b(this,
          R.drawable.ic_offline_pin_white_24dp,
          "download_channel",
          PendingIntent.getActivity(
              this,
              1,
              new Intent(getApplicationContext(), DrawerActivity.class)
                  .setAction("com.lorvato.action.videostream_download_notification"),
              PendingIntent.FLAG_CANCEL_CURRENT),
          "");
    }
    // For any other state the notification stays null, which clears any notification with that id.
    NotificationUtil.setNotification(this, downloadState.a + offset, notification);
  }

  private NotificationCompat.Builder buildNotificationBuilder(String contentText) {
    PendingIntent contentPendingIntent = PendingIntent.getActivity(
        this,
        1,
        new Intent(getApplicationContext(), DrawerActivity.class)
            .setAction("com.lorvato.action.videostream_download_notification"),
        PendingIntent.FLAG_CANCEL_CURRENT);
    // Request code 2 keeps this PendingIntent distinct from the content one (code 1), since both
    // target DrawerActivity.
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
    builder.setContentText((CharSequence) contentText);
    return builder;
  }
}
