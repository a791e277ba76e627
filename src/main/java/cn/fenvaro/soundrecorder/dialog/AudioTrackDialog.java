/*
 * Shows a full-width dialog anchored to the bottom of the screen, with mono and stereo radio
 * buttons preselected from the current track type. A different choice is reported through
 * AudioTrackListener. onCreate inflates the layout and binds the views before initWindow, which
 * needs the buttons already found. Track types are coded as 1 for mono and 2 for stereo.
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

public class AudioTrackDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    /**
     * The current track type as passed in; onClick compares the checked button against it to
     * decide whether to report anything.
     */
    private int trackType;
    private RadioButton monoButton, stereoButton;
    private TextView okView, cancelView;
    private AudioTrackListener listener;

    public AudioTrackDialog(Context context, int trackType, AudioTrackListener listener) {
        super(context);
        this.context = context;
        this.trackType = trackType;
        this.listener = listener;
    }

    private void initWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = DensityUtils.getScreenWidth(context);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.BOTTOM);
        }
        updateSelection();
        okView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void findViews() {
        monoButton = findViewById(R.id.rb_mono);
        stereoButton = findViewById(R.id.rb_stereo);
        okView = findViewById(R.id.tv_ok);
        cancelView = findViewById(R.id.tv_cancel);
    }

    private void updateSelection() {
        // 1 = mono, anything else = stereo
        if (trackType == 1) {
            monoButton.setChecked(true);
        } else {
            stereoButton.setChecked(true);
        }
        monoButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        stereoButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            // Only a change is reported: with trackType 1 and mono still checked, nothing is sent.
            // A trackType other than 1 or 2 preselects stereo, so pressing OK then reports 2 even
            // if the user changed nothing.
            if (monoButton.isChecked() && trackType != 1) {
                listener.onTrackSelected(1);
            } else if (stereoButton.isChecked() && trackType != 2) {
                listener.onTrackSelected(2);
            }
        }
        // Both OK and cancel close the dialog, and cancel never calls the listener.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_audio_track);
        findViews();
        initWindow();
    }

    public interface AudioTrackListener {
        void onTrackSelected(int trackType);
    }
}
