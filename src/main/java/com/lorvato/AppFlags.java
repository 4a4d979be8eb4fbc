package com.lorvato;

/**
 * Build-wide switches.
 */
public final class AppFlags {
    /**
     * True on local (debug) builds: the daily refresh alarm then fires every ten minutes instead of
     * once a day at 23:59. Release builds leave it false.
     */
    public static boolean debugMode = false;

    private AppFlags() {
    }
}
