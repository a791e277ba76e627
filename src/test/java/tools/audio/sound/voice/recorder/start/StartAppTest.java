/*
 * Resolves the launcher activity through the package manager, lets it finish and start
 * MainActivity, then checks the two tabs, the pager and the drawer. Native graphics mode and a
 * fixed 360x640dp xhdpi screen let snapshot render real pixels into PNG files. bindRecorderService
 * is also used by MainDrawerTest so MainActivity's bind gets a binder.
 */
package tools.audio.sound.voice.recorder.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import tools.audio.sound.voice.recorder.R;

/** Starts the app from its launcher intent; writes a PNG of each screen under target/screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void launcherOpensMainActivityWithBothTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        bindRecorderService(context);
        // External storage is reported as mounted for the whole launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, so the test follows whichever
        // activity the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        snapshot(splash, "launch");

        // 3500 ms of looper time lets the launch screen's delayed work run; it must then be
        // finishing and have started MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built with the intent the launch screen sent, so any extras it set reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.record), tabText(tabs, 0));
        assertEquals(main.getString(R.string.files), tabText(tabs, 1));
        // The pager must have as many pages as there are tabs.
        assertEquals(2, main.getViewPager().getAdapter().getCount());
        snapshot(main, "main");

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(8388611, false);
        shadowOf(Looper.getMainLooper()).idle();
        // isShown is true only when the row and all its parents are visible, so this proves the
        // drawer is open.
        assertTrue(main.findViewById(R.id.setting_menu_layout).isShown());
        snapshot(main, "main_drawer");

        // The Files tab is selected and the drawer closed before the last snapshot.
        main.getViewPager().setCurrentItem(1);
        drawer.closeDrawer(8388611, false);
        shadowOf(Looper.getMainLooper()).idle();
        snapshot(main, "main_files");
    }

    /** Robolectric hands bindService no binder of its own: give it the real service's. */
    public static void bindRecorderService(Context context) {
        // A new service is created on each call, and its onBind binder is what bindService
        // receives for this component from then on.
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, RecorderService.class), service.onBind(new Intent(context, RecorderService.class)));
    }

    private static String tabText(TabLayout tabs, int index) {
        // Tab titles live in custom views, so the text is read from tv_tab_text rather than from
        // the tab itself.
        return ((TextView) tabs.getTabAt(index).getCustomView().findViewById(R.id.tv_tab_text)).getText().toString();
    }

    private static void snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window never laid out has width 0; then 720x1280 is used, which is 360x640 dp at
        // xhdpi's density of 2, and the root is measured and laid out exactly so draw has a size.
        int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates the folder on first use.
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
