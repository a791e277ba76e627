/*
 * Bottom sheet for picking the recording quality as an integer code: 2 for the high button, 1 for
 * mid and 0 for low. Setup checks the button for currentQuality, and OK reports a code only when
 * the checked button's code differs from it.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import tools.audio.sound.voice.recorder.R;

import app.util.DensityUtils;

public class RecordQualityDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private RadioButton highButton;
    private RadioButton midButton;
    private RadioButton lowButton;
    private TextView okButton;
    private TextView cancelButton;
    private RecordQualityListener listener;
    /**
     * Codes 2, 1 and 0; any other value preselects the low button.
     */
    private int currentQuality;

    public RecordQualityDialog(@NonNull Context context, int currentQuality, RecordQualityListener listener) {
        super(context);
        this.context = context;
        this.currentQuality = currentQuality;
        this.listener = listener;
    }

    private void setupDialog() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = DensityUtils.getScreenWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM);
        }
        selectCurrentQuality();
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void bindViews() {
        highButton = findViewById(R.id.rb_high);
        midButton = findViewById(R.id.rb_mid);
        lowButton = findViewById(R.id.rb_low);
        okButton = findViewById(R.id.tv_ok);
        cancelButton = findViewById(R.id.tv_cancel);
    }

    private void selectCurrentQuality() {
        // Example: currentQuality 7 → low is checked, and OK without a change reports 0 because 0
        // ≠ 7.
        if (currentQuality == 2) {
            highButton.setChecked(true);
        } else if (currentQuality == 1) {
            midButton.setChecked(true);
        } else {
            lowButton.setChecked(true);
        }
        // Start alignment keeps the labels on the reading side in right-to-left layouts as well.
        highButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        midButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        lowButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            // Each branch pairs a button with its code; an unchanged choice falls through every
            // branch and only the dismiss below runs.
            if (highButton.isChecked() && (currentQuality != 2)) {
                listener.onQualitySelected(2);
            } else if (midButton.isChecked() && (currentQuality != 1)) {
                listener.onQualitySelected(1);
            } else if (lowButton.isChecked() && (currentQuality != 0)) {
                listener.onQualitySelected(0);
            }
        }
        // Reached for OK and Cancel alike, closing the sheet after any report.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_record_quality);
        bindViews();
        setupDialog();
    }

    public interface RecordQualityListener {
        void onQualitySelected(int quality);
    }
}
