package com.lorvato.helpers;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to logcat and to a file in the app's files dir, so that the
 * diagnostics sent from the app (DiagnosticInfo.getLogs) can include it. When the file passes
 * MAX_SIZE it becomes the previous file and a new one starts, so at most two files are kept.
 */
public class AppLogger {
    private static final String LOG_FILE = "app.log";
    private static final String PREVIOUS_LOG_FILE = "app.log.1";
    private static final long MAX_SIZE = 256 * 1024;

    private static AppLogger instance;

    private final File logFile;
    private final File previousLogFile;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private AppLogger(Context context) {
        File dir = context.getFilesDir();
        logFile = new File(dir, LOG_FILE);
        previousLogFile = new File(dir, PREVIOUS_LOG_FILE);
    }

    /**
     * One logger per process, bound to the application context.
     */
    public static synchronized AppLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AppLogger(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * level is "error", "warn", "info" or "debug"; any other level is logged as info.
     */
    public synchronized void log(String level, String tag, String msg) {
        String text = String.valueOf(msg);
        if ("error".equals(level)) {
            Log.e(tag, text);
        } else if ("warn".equals(level)) {
            Log.w(tag, text);
        } else if ("debug".equals(level)) {
            Log.d(tag, text);
        } else {
            Log.i(tag, text);
        }

        if (logFile.length() > MAX_SIZE) {
            previousLogFile.delete();
            logFile.renameTo(previousLogFile);
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(dateFormat.format(new Date()) + " " + level + " " + tag + ": " + text + "\n");
        } catch (IOException e) {
            Log.e("AppLogger", "Could not write the log file", e);
        }
    }

    /**
     * The kept log lines, oldest first, or "" when nothing was logged yet.
     */
    public synchronized String getLogs() {
        StringBuilder logs = new StringBuilder();
        for (File file : new File[]{previousLogFile, logFile}) {
            if (!file.exists()) continue;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logs.append(line).append('\n');
                }
            } catch (IOException e) {
                Log.e("AppLogger", "Could not read the log file", e);
            }
        }
        return logs.toString();
    }
}
