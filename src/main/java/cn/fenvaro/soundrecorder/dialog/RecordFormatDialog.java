/*
 * Bottom sheet for choosing the recording format among three MIME-type strings: "audio/amr",
 * "audio/mp3" and "audio/3gpp". The radio button for currentFormat is checked at setup, and OK
 * reports a choice only when it differs from that starting value. Cancel, or OK with no change,
 * just closes.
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

public class RecordFormatDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private RadioButton amrButton;
    private RadioButton mp3Button;
    private RadioButton threeGppButton;
    private TextView okButton;
    private TextView cancelButton;
    private RecordFormatListener listener;
    /**
     * Expected to be one of the three MIME strings; anything else preselects the 3GPP button.
     */
    private String currentFormat;

    public RecordFormatDialog(@NonNull Context context, String currentFormat, RecordFormatListener listener) {
        super(context);
        this.context = context;
        this.currentFormat = currentFormat;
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
        checkCurrentFormat();
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void bindViews() {
        amrButton = findViewById(R.id.rb_amr);
        mp3Button = findViewById(R.id.rb_mp3);
        threeGppButton = findViewById(R.id.rb_3gpp);
        okButton = findViewById(R.id.tv_ok);
        cancelButton = findViewById(R.id.tv_cancel);
    }

    private void checkCurrentFormat() {
        // Exact string matches only; any other value, including "audio/3gpp", lands in the else
        // branch.
        if (currentFormat.equals("audio/amr")) {
            amrButton.setChecked(true);
        } else if (currentFormat.equals("audio/mp3")) {
            mp3Button.setChecked(true);
        } else {
            threeGppButton.setChecked(true);
        }
        // Keeps the button labels start-aligned in both left-to-right and right-to-left layouts.
        amrButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mp3Button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        threeGppButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            // Example: current "audio/3gpp" and MP3 checked → onFormatSelected("audio/mp3"); 3GPP
            // left checked → no callback. With an unknown current value, 3GPP is preselected and
            // OK reports "audio/3gpp".
            if (amrButton.isChecked() && !currentFormat.equals("audio/amr")) {
                listener.onFormatSelected("audio/amr");
            } else if (mp3Button.isChecked() && !currentFormat.equals("audio/mp3")) {
                listener.onFormatSelected("audio/mp3");
            } else if (threeGppButton.isChecked() && !currentFormat.equals("audio/3gpp")) {
                listener.onFormatSelected("audio/3gpp");
            }
        }
        // Every click path ends here, so the sheet closes whether or not a format was reported.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_record_format);
        bindViews();
        setupDialog();
    }

    public interface RecordFormatListener {
        void onFormatSelected(String format);
    }
}
