package com.ixlerel.dev28802.app918679;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormat {

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        String text = twoDigits(seconds % 60);
        if (hours > 0) {
            return hours + ":" + twoDigits(minutes) + ":" + text;
        }
        return minutes + ":" + text;
    }

    private static String twoDigits(int value) {
        return (value < 10) ? "0" + value : String.valueOf(value);
    }
}
