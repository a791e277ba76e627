/*
 * Debounces clicks across the app through one static timestamp shared by every caller.
 */
package app.util;

public class ClickThrottle {

    private static long lastCallTime = 0;

    public static boolean isRapidClickWithin(long intervalMs) {
        long now = System.currentTimeMillis();
        // A rapid click returns true without moving the timestamp, so the window counts from the
        // last accepted click.
        if (lastCallTime > 0 && (now - lastCallTime) < intervalMs) {
            return true;
        }
        lastCallTime = now;
        return false;
    }

    public static boolean isRapidClick() {
        return isRapidClickWithin(300);
    }
}
