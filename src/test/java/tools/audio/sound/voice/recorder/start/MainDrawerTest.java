/*
 * Opens MainActivity with a RecorderService binder available and exercises the navigation drawer.
 * Each row click must close the drawer and start the expected screen, request code or dialog; back
 * presses are handled in a fixed order; repeated pause and resume must not add drawer listeners;
 * and the chosen theme must outlast LaunchActivity. settle lets drawer animations finish by
 * running the looper and drawing the window.
 */
package tools.audio.sound.voice.recorder.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;

import cn.fenvaro.soundrecorder.activity.CategoryActivity;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.activity.RecycleBinActivity;
import cn.fenvaro.soundrecorder.activity.SettingActivity;
import cn.fenvaro.soundrecorder.app.LaunchActivity;

import net.fenvaro.android.xmlparser.feedback.FeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import tools.audio.sound.voice.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DrawerLayout drawer;

    @Before
    public void setUp() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // MainActivity binds to RecorderService, and the binder must be registered before the
        // activity is built.
        StartAppTest.bindRecorderService(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs work posted during setup, such as the bind callback, before views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        drawer = main.findViewById(R.id.drawer_layout);
    }

    @After
    public void tearDown() {
        // The exit test finishes the activity; teardown only tears down one not yet destroyed.
        if (!main.isDestroyed()) controller.pause().stop().destroy();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    /** The drawer slides in computeScroll, which runs when the window is drawn. */
    private void settle() {
        // Three rounds of 300 ms looper time, each followed by a draw, give the close animation
        // both clock time and computeScroll calls to reach its end.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        }
    }

    private Intent clickRow(int id) {
        // Opened without animation so the row can be clicked at once; every row must leave the
        // drawer closed.
        drawer.openDrawer(8388611, false);
        main.findViewById(id).performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(8388611));
        // Null for rows that start for a result or show a dialog; callers read those separately.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        assertEquals(SettingActivity.class.getName(), clickRow(R.id.setting_menu_layout).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), clickRow(R.id.feedback_menu_layout).getComponent().getClassName());
        // The share row wraps an ACTION_SEND intent in a chooser.
        Intent chooser = clickRow(R.id.share_menu_layout);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        clickRow(R.id.recycle_bin_menu_layout);
        ShadowActivity.IntentForResult bin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecycleBinActivity.class.getName(), bin.intent.getComponent().getClassName());
        // The recycle bin is started for result with code 562 and categories with 567.
        assertEquals(562, bin.requestCode);
        clickRow(R.id.category_menu_layout);
        ShadowActivity.IntentForResult category = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CategoryActivity.class.getName(), category.intent.getComponent().getClassName());
        assertEquals(567, category.requestCode);

        // Starting on tab 1 makes the recorder row's switch back to tab 0 visible.
        main.getViewPager().setCurrentItem(1);
        clickRow(R.id.recorder_menu_layout);
        assertEquals(0, main.getViewPager().getCurrentItem());
        clickRow(R.id.rate_menu_layout);
        // The rate row shows a dialog rather than starting an activity.
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backClosesDrawerThenSearchThenAsksToExit() {
        // Back presses are consumed in order: first the open drawer, then search mode, then an
        // exit prompt.
        drawer.openDrawer(8388611, false);
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(8388611));

        main.setSearchMode(true, false, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_ll_search).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_ll_search).getVisibility());

        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((androidx.appcompat.app.AlertDialog) exit).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void resumesLeaveTheDrawerWithTheSameListeners() throws Exception {
        // DrawerLayout has no public count of its listeners.
        Field listeners = DrawerLayout.class.getDeclaredField("mListeners");
        // The private list is read by reflection because DrawerLayout exposes no count.
        listeners.setAccessible(true);
        int before = ((List<?>) listeners.get(drawer)).size();
        for (int i = 0; i < 3; i++) {
            // Each pause and resume must remove whatever listener it adds, so the count is the
            // same after three cycles.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before, ((List<?>) listeners.get(drawer)).size());
    }

    @Test
    public void lightThemeIsAppliedAndKeptByTheLauncher() {
        clickRow(R.id.ll_theme);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mode_rb_light).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer's theme row stores 2 and applies night mode NO at once.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("theme", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // Reset to YES, then only creating LaunchActivity must bring back NO from the stored
        // preference.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        Robolectric.buildActivity(LaunchActivity.class).create();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
