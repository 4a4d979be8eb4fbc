package com.lorvato.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.lorvato.helpers.AppLogger;
import com.lorvato.models.Track;

import java.io.File;

import io.realm.Realm;

/**
 * Removes a downloaded track: execute(path, trackId) deletes the file (or folder) at path and
 * clears the stored track's localUrl, so the track plays from the network again. The result is
 * whether the file is gone.
 */
public class RemoveDownloadTask extends AsyncTask<String, Void, Boolean> {
    private final Context context;

    public RemoveDownloadTask(Activity activity) {
        this.context = activity == null ? null : activity.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String path = params[0];
        String trackId = params[1];

        boolean deleted = path == null || path.isEmpty() || delete(new File(path));

        Realm realm = Realm.getDefaultInstance();
        try {
            Track track = realm.where(Track.class).equalTo("identifier", trackId).findFirst();
            if (track != null) {
                realm.beginTransaction();
                track.setLocalUrl(null);
                realm.commitTransaction();
            }
        } finally {
            realm.close();
        }

        if (context != null) {
            AppLogger.getInstance(context).log(deleted ? "info" : "error", "RemoveDownloadTask",
                    "Download of track " + trackId + (deleted ? " removed" : " could not be deleted") + ": " + path);
        }
        return deleted;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
