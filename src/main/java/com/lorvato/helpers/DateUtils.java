package com.lorvato.helpers;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates and sizes as the app shows and stores them.
 */
public final class DateUtils {
    private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};

    private DateUtils() {
    }

    /**
     * The start (00:00:00.000) of the given day in the default time zone. month is zero-based, as
     * Calendar.MONTH.
     */
    public static Calendar createCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /**
     * A byte count in binary units with one decimal: 512 gives "512 B", 1536 gives "1.5 KB",
     * 10485760 gives "10.0 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, SIZE_UNITS[unit]);
    }

    /**
     * The total length of the files under directory, subdirectories included; 0 when it is
     * missing. A plain file gives its own length.
     */
    public static long getDirectorySize(File directory) {
        if (directory == null || !directory.exists()) {
            return 0;
        }
        if (directory.isFile()) {
            return directory.length();
        }
        long size = 0;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirectorySize(child);
            }
        }
        return size;
    }
}
