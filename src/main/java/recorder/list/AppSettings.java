package recorder.list;

public class AppSettings {
    private static AppSettings instance = null;

    private boolean enabled;

    /**
     * Created on first call without synchronization. enabled starts false.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private AppSettings() {
    }

    public boolean isEnabled() {
        return enabled;
    }


}
