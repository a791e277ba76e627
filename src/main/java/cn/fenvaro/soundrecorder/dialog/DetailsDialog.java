/*
 * Shows a read-only, full-width sheet at the bottom of the screen with an audio file's name,
 * duration, size, last-modified time and storage path. onCreate inflates the layout and binds the
 * views, then sets up the window, fills the fields from the AudioFile given to the constructor and
 * wires the OK button, which only dismisses. No listener is involved, so nothing is reported back
 * to the caller.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.fenvaro.soundrecorder.view.RollTextView;

import app.util.DensityUtils;
import app.util.TextFormatter;

import recorder.list.AudioFile;

import tools.audio.sound.voice.recorder.R;

public class DetailsDialog extends AlertDialog{

    private final Context context;
    private TextView titleView, durationView, fileSizeView, lastModifiedView;
    private RollTextView storagePathView;
    private TextView okView;

    private final AudioFile fileInfo;

    public DetailsDialog(Context context, AudioFile fileInfo) {
        super(context);
        this.context = context;
        this.fileInfo = fileInfo;
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = DensityUtils.getScreenWidth(context);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.BOTTOM);
        }
        bindDetails();
        okView.setOnClickListener(this::onOkClicked);
    }

    private void findViews() {
        titleView = findViewById(R.id.tv_title);
        durationView = findViewById(R.id.tv_duration);
        fileSizeView = findViewById(R.id.tv_file_size);
        lastModifiedView = findViewById(R.id.tv_last_modified);
        storagePathView = findViewById(R.id.tv_storage_path);
        okView = findViewById(R.id.tv_ok);
    }

    /**
     * Fields are read from fileInfo once, when the dialog is created. Duration, size and date go
     * through TextFormatter, while the name and path are shown as stored.
     */
    private void bindDetails() {
        titleView.setText(fileInfo.getName());
        durationView.setText(TextFormatter.formatMinutesSeconds(fileInfo.getDuration()));
        fileSizeView.setText(TextFormatter.formatFileSize(fileInfo.getSize()));
        lastModifiedView.setText(TextFormatter.formatDateTime(fileInfo.getDate()));
        // The path goes to the RollTextView field, not a plain TextView.
        storagePathView.setText(fileInfo.getPath());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_file_details);
        findViews();
        setupWindow();
    }

    private void onOkClicked(View v) {
        dismiss();
    }
}
