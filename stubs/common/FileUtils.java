package common;

/**
 * Stand-in for an outside helper RecorderService calls when it stops its notification. Its purpose
 * is unknown (nothing else calls it), so it releases nothing.
 */
public class FileUtils {
    public static void release() {
    }
}
