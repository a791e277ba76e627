package recorder.list;

public class AppSettings {
    private static AppSettings instance = null;

    private boolean showHidden;

    /**
     * Created on first call without synchronization. showHidden starts false.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private AppSettings() {
    }

    public boolean isShowHidden() {
        return showHidden;
    }


}
