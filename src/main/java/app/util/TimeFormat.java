package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

    /** For file names, e.g. 20240131_142501. */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** Elapsed ms as mm:ss, or hh:mm:ss from an hour. */
    public static String formatTime(long ms) {
        return TextFormatter.formatMinutesSeconds(ms);
    }

    public static String format(long ms) {
        return formatTime(ms);
    }
}
