/*
 * Bottom action sheet for one recycle-bin item, offering Restore and Delete. Each tap is passed to
 * the matching RecycleBinItemMoreListener callback, and the dialog does no work of its own. Any
 * tap, including Cancel, closes the sheet.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import tools.audio.sound.voice.recorder.R;

import app.util.DensityUtils;

public class RecycleBinItemMoreDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private LinearLayout restoreLayout;
    private LinearLayout deleteLayout;
    private TextView cancelView;
    /**
     * Gets at most one callback per tap; Cancel triggers none.
     */
    private RecycleBinItemMoreListener listener;

    public RecycleBinItemMoreDialog(@NonNull Context context, RecycleBinItemMoreListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Needs the views from bindViews; the sheet spans the full screen width at the bottom.
     */
    private void setupDialog() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = DensityUtils.getScreenWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM);
        }
        restoreLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void bindViews() {
        restoreLayout = findViewById(R.id.ll_restore);
        deleteLayout = findViewById(R.id.ll_delete);
        cancelView = findViewById(R.id.tv_cancel);
    }

    @Override
    public void onClick(View v) {
        // tv_cancel matches neither branch, so it only reaches the dismiss.
        if (v.getId() == R.id.ll_restore) {
            listener.onRestore();
        } else if (v.getId() == R.id.ll_delete) {
            listener.onDelete();
        }
        // Closes after the callback, so the host's follow-up happens with the sheet already
        // closing.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recycle_bin_item_more);
        bindViews();
        setupDialog();
    }

    public interface RecycleBinItemMoreListener {
        void onDelete();

        void onRestore();
    }
}
