/*
 * Bottom action sheet for a single list item that offers seven actions: change voice, rename,
 * details, set ringtone, category, share and delete. Each row is bound in bindViews, wired in
 * setupDialog and mapped in onClick to the matching ItemMoreListener callback. The dialog performs
 * none of the actions itself; it only reports which row was tapped. Every tap, including Cancel,
 * closes the sheet, so the host must open any follow-up screen from inside its callback.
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

public class ItemMoreDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private LinearLayout changeVoiceLayout;
    private LinearLayout renameLayout;
    private LinearLayout detailLayout;
    private LinearLayout setRingtoneLayout;
    private LinearLayout categoryLayout;
    private LinearLayout shareLayout;
    private LinearLayout deleteLayout;
    private TextView cancelView;
    /**
     * Receives exactly one callback per tapped action row; Cancel triggers none.
     */
    private ItemMoreListener listener;

    public ItemMoreDialog(@NonNull Context context, ItemMoreListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Full screen width at the bottom with a transparent window background; it needs the views
     * from bindViews.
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

        // All eight clickable views share this dialog's onClick, which tells them apart by view
        // id.
        changeVoiceLayout.setOnClickListener(this);
        renameLayout.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        setRingtoneLayout.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void bindViews() {
        changeVoiceLayout = findViewById(R.id.ll_change_voice);
        renameLayout = findViewById(R.id.ll_rename);
        detailLayout = findViewById(R.id.ll_detail);
        setRingtoneLayout = findViewById(R.id.ll_set_ringtone);
        categoryLayout = findViewById(R.id.ll_category);
        shareLayout = findViewById(R.id.ll_share);
        deleteLayout = findViewById(R.id.ll_delete);
        cancelView = findViewById(R.id.tv_cancel);
    }

    @Override
    public void onClick(View v) {
        // The chain has no branch for tv_cancel, so Cancel falls through to the dismiss below.
        if (v.getId() == R.id.ll_change_voice) {
            listener.onChangeVoice();
        } else if (v.getId() == R.id.ll_rename) {
            listener.onRename();
        } else if (v.getId() == R.id.ll_detail) {
            listener.onDetail();
        } else if (v.getId() == R.id.ll_set_ringtone) {
            listener.onSetRingtone();
        } else if (v.getId() == R.id.ll_category) {
            listener.onCategory();
        } else if (v.getId() == R.id.ll_share) {
            listener.onShare();
        } else if (v.getId() == R.id.ll_delete) {
            listener.onDelete();
        }
        // Always dismisses after the callback, so the sheet is closed before any follow-up work by
        // the host finishes.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_item_more);
        bindViews();
        setupDialog();
    }

    /**
     * The order of methods here differs from the row order; callers implement all seven.
     */
    public interface ItemMoreListener {
        void onDelete();

        void onSetRingtone();

        void onCategory();

        void onChangeVoice();

        void onShare();

        void onRename();

        void onDetail();
    }
}
