package initializer;

import android.app.Application;

/** Stand-in for the maker's SDK installer: there is no SDK to install, so nothing is set up. */
public class SdkInitializer {
    public static void install(Application application) {
    }
}
