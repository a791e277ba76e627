/*
 * Provides small static formatters for search keywords, timestamps, file sizes and durations. A
 * new SimpleDateFormat is built on each call.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TextFormatter {

    /**
     * Strips only spaces from both ends, not tabs or newlines, then lower-cases with the default
     * locale. Null gives an empty string.
     */
    public static String normalizeKeyword(String str) {
        if (str == null) {
            return "";
        }
        String trim = StringUtils.strip(str,  " ");
        if (trim == null) {
            return "";
        }
        return trim.toLowerCase();
    }

    public static String formatDateTime(long timestamp) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(timestamp));
    }

    public static String formatFileSize(long size) {
        // Uses decimal units and truncates: 999999 bytes gives 999KB, 1000000 gives 1MB, and
        // 2500000 gives 2MB.
        int kb = (int) (size / 1000);
        if (kb < 1000) {
            return kb + "KB";
        }
        return (kb / 1000) + "MB";
    }

    public static String formatMinutesSeconds(long duration) {
        try {
            // 3725000 ms is 3725 s, which is 62 min and 1 h, giving "01:02:05". Under an hour the
            // hours field is dropped, so 65000 gives "01:05".
            int secs = (int) (duration / 1000);
            int mins = secs / 60;
            int hours = mins / 60;
            int remainingSecs = secs % 60;
            int remainingMins = mins % 60;
            if (hours > 0) {
                return String.format("%02d:%02d:%02d", hours, remainingMins, remainingSecs);
            }
            return String.format("%02d:%02d", remainingMins, remainingSecs);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return "00:00";
        }
    }

    /**
     * Always shows three fields, so 65000 gives "00:01:05".
     */
    public static String formatHoursMinutesSeconds(long duration) {
        try {
            int secs = (int) (duration / 1000);
            int mins = secs / 60;
            int hours = mins / 60;
            int remainingSecs = secs % 60;
            int remainingMins = mins % 60;
            return String.format("%02d:%02d:%02d", hours, remainingMins, remainingSecs);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return "00:00:00";
        }
    }
}
