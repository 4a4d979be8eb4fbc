package com.lorvato.services;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Removes the temporary copies the app keeps of media it plays.
 */
public final class FileCacheHelper {
    private static final String TAG = FileCacheHelper.class.getSimpleName();

    private FileCacheHelper() {
    }

    /**
     * Deletes the file only if it lies in the app's internal or external cache directory. Anything
     * else, such as a track downloaded to the files directory or a stream URL, is left alone.
     *
     * @return whether a file was deleted
     */
    public static boolean deleteFile(File file, Context context) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            String path = file.getCanonicalPath();
            for (File cacheDir : new File[]{context.getCacheDir(), context.getExternalCacheDir()}) {
                if (cacheDir != null && path.startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                    return file.delete();
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot resolve " + file, e);
        }
        return false;
    }
}
