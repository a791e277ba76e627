package startup;

import android.app.Activity;

/** Stand-in for the maker's SDK start-up hook on the main screen: nothing to start without the SDK. */
public class AppInitializer {
    public static void initialize(Activity activity) {
    }
}
