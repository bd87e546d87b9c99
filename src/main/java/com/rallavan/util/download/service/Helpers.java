package com.rallavan.util.download.service;

import android.os.SystemClock;

import java.io.File;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the download service and the screens that show its progress.
 */
public class Helpers {

    public static final Random sRandom = new Random(SystemClock.uptimeMillis());

    private Helpers() {
    }

    /**
     * The file a download is written to until it is complete; the same name every time, so a
     * partial download can be resumed or removed.
     */
    public static File generateTempSaveFileName(File file) {
        return new File(file.getPath() + ".tmp");
    }

    /**
     * "1.2MB / 3.4MB"; an empty string while the total is unknown.
     */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal <= 0) {
            return "";
        }
        return String.format(Locale.getDefault(), "%.1fMB / %.1fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    /**
     * "h:mm:ss" from an hour on, else "m:ss".
     */
    public static String getTimeRemaining(long timeRemainingMillis) {
        long seconds = Math.max(0L, timeRemainingMillis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
