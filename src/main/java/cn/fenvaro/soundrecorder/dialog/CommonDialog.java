/*
 * Shows a reusable, centered confirm dialog whose logo, title and cancel button can each be shown
 * or hidden. The caller supplies the title, description and OK label. onCreate inflates the layout
 * and binds the text views, then applies the flags and text. Either button notifies
 * CommonDialogListener first and then dismisses.
 */
package cn.fenvaro.soundrecorder.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.DensityUtils;

import tools.audio.sound.voice.recorder.R;

public class CommonDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private TextView titleView, describeView, okView, cancelView;
    private final CommonDialogListener listener;
    private String title, describe, okText;
    private boolean showLogo, showTitle, showCancel;

    public CommonDialog(Context context, boolean showLogo, boolean showTitle,
                        String title, String describe, String okText, boolean showCancel,
                        CommonDialogListener listener){
        super(context);
        this.context = context;
        this.showLogo = showLogo;
        this.showTitle = showTitle;
        this.title = title;
        this.describe = describe;
        this.okText = okText;
        this.showCancel = showCancel;
        this.listener = listener;
    }

    public interface CommonDialogListener {
        void onCancel();
        void onConfirm();
    }

    private void initViewsAndText() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // 86% of the screen width, truncated to int: 720 px gives 619 px.
            layoutParams.width = (int) (DensityUtils.getScreenWidth(context) * 0.86);
            window.setAttributes(layoutParams);
        }
        // The logo is only ever made visible here. With showLogo false it keeps the layout's own
        // visibility, and a missing logo view is skipped.
        if (showLogo) {
            ImageView logo = findViewById(R.id.dialog_common_iv_logo);
            if (logo != null) logo.setVisibility(View.VISIBLE);
        }
        // Hidden title and cancel views still get their text and click listener; only their
        // visibility changes.
        if (!showTitle) {
            titleView.setVisibility(View.GONE);
        }
        if (!showCancel) {
            cancelView.setVisibility(View.GONE);
        }
        titleView.setText(title);
        describeView.setText(describe);
        okView.setText(okText);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    private void findViews() {
        titleView = findViewById(R.id.dialog_common_tv_title);
        describeView = findViewById(R.id.dialog_common_tv_describe);
        cancelView = findViewById(R.id.dialog_common_tv_cancel);
        okView = findViewById(R.id.dialog_common_tv_ok);
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, while the dialog is still showing. Back closes the
        // dialog without either callback, because no cancel listener is set.
        if (v.getId() == R.id.dialog_common_tv_ok) {
            listener.onConfirm();
        } else if (v.getId() == R.id.dialog_common_tv_cancel){
            listener.onCancel();
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        findViews();
        initViewsAndText();
    }
}
