/*
 * Stand-in for the maker's ad dispatcher (ad.Dispatcher) as the cutter screen calls it:
 * no gift icon or banner is loaded or shown, and the screen goes on without them.
 */
package ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import androidx.lifecycle.LifecycleOwner;

public class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();
    private final AdController controller = new AdController();

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public AdController getAdController() {
        return controller;
    }

    public static class AdController {
        public void addGiftView(Activity activity, View view) {
        }

        public void showBanner(LifecycleOwner owner, Activity activity, ViewGroup container) {
        }

        public void removeGiftView(View view) {
        }

        public void destroyBanner(LifecycleOwner owner, Activity activity, ViewGroup container) {
        }
    }
}
