/*
 * Bottom sheet with three radio buttons for the theme mode, checked according to the mode passed
 * in. Each button's click unchecks the other two, so a single one stays checked. OK reports the
 * checked mode to ThemeModeListener only when it differs from the starting mode. Cancel and OK
 * both close the dialog.
 */
package cn.fenvaro.soundrecorder.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.DensityUtils;

import tools.audio.sound.voice.recorder.R;

// Theme modes: 1 follows the system, 2 is light, 3 is dark
public class ThemeModeDialog extends AlertDialog implements View.OnClickListener {
    private Context context;
    private RadioButton followSystemButton;
    private RadioButton lightButton;
    private RadioButton darkButton;
    private TextView cancelText;
    private TextView okText;
    /**
     * The starting mode is never updated, so every OK compares against the value the dialog was
     * opened with.
     */
    private int mode;
    private ThemeModeListener listener;

    public ThemeModeDialog(Context context, int mode, ThemeModeListener listener) {
        super(context);
        this.context = context;
        this.mode = mode;
        this.listener = listener;
    }

    private void initViews() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Full width with bottom gravity places the dialog along the screen's bottom edge.
            attributes.width = DensityUtils.getScreenWidth(context);
            window.setAttributes(attributes);
            window.setGravity(Gravity.BOTTOM);
        }

        applyMode();

        followSystemButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        darkButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    private void findViews() {
        followSystemButton = findViewById(R.id.mode_rb_follow_system);
        lightButton = findViewById(R.id.mode_rb_light);
        darkButton = findViewById(R.id.mode_rb_dark);
        cancelText = findViewById(R.id.tv_cancel);
        okText = findViewById(R.id.tv_ok);
    }

    private void applyMode() {
        // Each branch sets all three buttons explicitly; any mode other than 1 or 2, such as 0,
        // checks dark.
        if (mode == 1) {
            followSystemButton.setChecked(true);
            lightButton.setChecked(false);
            darkButton.setChecked(false);
        } else if (mode == 2) {
            followSystemButton.setChecked(false);
            lightButton.setChecked(true);
            darkButton.setChecked(false);
        } else {
            followSystemButton.setChecked(false);
            lightButton.setChecked(false);
            darkButton.setChecked(true);
        }
        followSystemButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        lightButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        darkButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            // Cancel closes without notifying the listener.
            dismiss();
        } else if (v.getId() == R.id.tv_ok) {
            // When neither of the first two is checked, the choice falls through to dark. Starting
            // at 3, confirming light calls onThemeModeSelected(2), while confirming dark again
            // calls nothing.
            if (followSystemButton.isChecked()) {
                if (mode != 1) {
                    listener.onThemeModeSelected(1);
                }
            } else if (lightButton.isChecked()) {
                if (mode != 2) {
                    listener.onThemeModeSelected(2);
                }
            } else {
                if (mode != 3) {
                    listener.onThemeModeSelected(3);
                }
            }
            dismiss();
        } else if (v.getId() == R.id.mode_rb_follow_system) {
            // These handlers run after the tapped radio button has checked itself, so clearing the
            // other two leaves exactly one selected.
            lightButton.setChecked(false);
            darkButton.setChecked(false);
        } else if (v.getId() == R.id.mode_rb_light) {
            followSystemButton.setChecked(false);
            darkButton.setChecked(false);
        } else if (v.getId() == R.id.mode_rb_dark) {
            followSystemButton.setChecked(false);
            lightButton.setChecked(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_theme_mode);
        findViews();
        initViews();
    }

    public interface ThemeModeListener {
        /**
         * Receives only 1, 2 or 3, and only on OK with a changed mode.
         */
        void onThemeModeSelected(int mode);
    }
}
