/*
 * Sets the activity window's status bar colour and flips the decor view's light-status-bar flag,
 * which chooses between dark and light icons. The colour setters all go through setColor, so the
 * offset padding is applied the same way whichever one is called.
 */
package statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/** Status bar colour and icon tint. An offset view, when given, is pushed below the bar. */
public class StatusBarHelper {

    public static void setColor(Activity activity, int color, View offsetView) {
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        if (offsetView != null) {
            // The height comes from the framework's own dimen resource. When the lookup finds
            // nothing the id is 0, and the top padding falls back to 0.
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
            // Only the top padding is replaced. Left, right and bottom are read back so they keep
            // their values.
            offsetView.setPadding(offsetView.getPaddingLeft(), height, offsetView.getPaddingRight(), offsetView.getPaddingBottom());
        }
    }

    /** A black status bar of the given alpha (0 = fully transparent). */
    public static void setTranslucent(Activity activity, int alpha, View offsetView) {
        // Color.argb takes alpha from 0 to 255. For example, alpha 128 gives 0x80000000, a
        // half-transparent black.
        setColor(activity, Color.argb(alpha, 0, 0, 0), offsetView);
    }

    public static void setTransparent(Activity activity, int alpha, View offsetView) {
        setColor(activity, Color.TRANSPARENT, offsetView);
    }

    /** Dark icons, for a light bar. */
    public static void setLightMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // OR-ing keeps every other system UI flag that is already set; setDarkMode clears just
        // this one bit with AND NOT.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void setDarkMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
