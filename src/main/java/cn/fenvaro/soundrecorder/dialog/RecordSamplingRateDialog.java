/*
 * Bottom sheet that picks a sampling-rate setting as an integer code from 0 to 5. The codes map to
 * the buttons as follows: 5 to rate96Button, 4 to rate64Button, 3 to rate48Button, 2 to
 * rate44Button, 1 to rate32Button and 0 to rate22Button. Setup checks the button for currentRate,
 * and OK passes a code to the listener only when the checked button's code differs from
 * currentRate. Cancel, or OK with no change, only closes the sheet.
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

public class RecordSamplingRateDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private RadioButton rate96Button;
    private RadioButton rate64Button;
    private RadioButton rate48Button;
    private RadioButton rate44Button;
    private RadioButton rate32Button;
    private RadioButton rate22Button;
    private TextView okButton;
    private TextView cancelButton;
    private SamplingRateListener listener;
    /**
     * A code, not a rate in hertz; values outside 1–5, including negatives, preselect
     * rate22Button.
     */
    private int currentRate;

    public RecordSamplingRateDialog(@NonNull Context context, int currentRate, SamplingRateListener listener) {
        super(context);
        this.context = context;
        this.currentRate = currentRate;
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
        selectCurrentRate();
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void bindViews() {
        rate96Button = findViewById(R.id.rb_96khz);
        rate64Button = findViewById(R.id.rb_64khz);
        rate48Button = findViewById(R.id.rb_48khz);
        rate44Button = findViewById(R.id.rb_44khz);
        rate32Button = findViewById(R.id.rb_32khz);
        rate22Button = findViewById(R.id.rb_22khz);
        okButton = findViewById(R.id.tv_ok);
        cancelButton = findViewById(R.id.tv_cancel);
    }

    /**
     * Highest code first; the final else catches 0 and every value not handled above.
     */
    private void selectCurrentRate() {
        if (currentRate == 5) {
            rate96Button.setChecked(true);
        } else if (currentRate == 4) {
            rate64Button.setChecked(true);
        } else if (currentRate == 3) {
            rate48Button.setChecked(true);
        } else if (currentRate == 2) {
            rate44Button.setChecked(true);
        } else if (currentRate == 1) {
            rate32Button.setChecked(true);
        } else {
            rate22Button.setChecked(true);
        }
        // Start alignment for all six labels, so they follow the layout direction.
        rate96Button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        rate64Button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        rate48Button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        rate44Button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        rate32Button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        rate22Button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            // Example: currentRate 2 and rate48Button checked → the first two branches fail, the
            // third matches and reports 3. If rate44Button is still checked, every branch fails
            // and nothing is reported.
            if (rate96Button.isChecked() && currentRate != 5) {
                listener.onRateSelected(5);
            } else if (rate64Button.isChecked() && currentRate != 4) {
                listener.onRateSelected(4);
            } else if (rate48Button.isChecked() && currentRate != 3) {
                listener.onRateSelected(3);
            } else if (rate44Button.isChecked() && currentRate != 2) {
                listener.onRateSelected(2);
            } else if (rate32Button.isChecked() && currentRate != 1) {
                listener.onRateSelected(1);
            } else if (rate22Button.isChecked() && currentRate != 0) {
                listener.onRateSelected(0);
            }
        }
        // Closes for OK and Cancel alike.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sampling_rate);
        bindViews();
        setupDialog();
    }

    /**
     * Receives the code, never a rate value; the host maps it.
     */
    public interface SamplingRateListener {
        void onRateSelected(int rate);
    }
}
