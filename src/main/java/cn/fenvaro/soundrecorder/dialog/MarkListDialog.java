/*
 * Bottom sheet listing the marks of one recording through MarkListAdapter and relaying the
 * adapter's events to the host. When every mark is deleted, the host is told and the sheet closes.
 * While the adapter is in editing mode the sheet is hidden, and it is shown again when editing
 * ends. Other data changes become onMarksChanged. The close icon and Cancel both just dismiss.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.MarkListAdapter;

import cn.fenvaro.soundrecorder.view.MaxHeightRecyclerView;

import java.util.List;

import entity.MarkEntity;
import entity.RecordEntity;

import tools.audio.sound.voice.recorder.R;

import app.util.DensityUtils;

public class MarkListDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private MaxHeightRecyclerView markList;
    private ImageView closeButton;
    private TextView cancelView;
    /**
     * Only handed on to the adapter; the dialog itself does not read it.
     */
    private RecordEntity record;
    /**
     * Shared with the adapter, which may delete from it.
     */
    private final List<MarkEntity> marks;
    private final MarkListListener listener;

    public MarkListDialog(@NonNull Context context, RecordEntity record, List<MarkEntity> marks, MarkListListener listener) {
        super(context);
        this.context = context;
        this.record = record;
        this.marks = marks;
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
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setupList();
        closeButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void bindViews() {
        closeButton = findViewById(R.id.iv_close);
        markList = findViewById(R.id.rv_mark_list);
        cancelView = findViewById(R.id.tv_cancel);
    }

    /**
     * Builds a vertical list with a fresh adapter; the adapter object is kept only by the
     * RecyclerView.
     */
    private void setupList() {
        markList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        MarkListAdapter adapter = new MarkListAdapter(context, record, marks, new MarkListAdapter.Listener() {
            @Override
            public void onAllMarksDeleted() {
                // The host is notified before the sheet closes, since there is nothing left to
                // list.
                listener.onAllMarksDeleted();
                dismiss();
            }

            @Override
            public void onEditingChanged(boolean isEditing) {
                // Hides this same instance while editing and calls show on it again afterwards,
                // instead of creating a new dialog.
                if (isEditing) {
                    dismiss();
                } else {
                    show();
                }
            }

            @Override
            public void onDataChanged() {
                // Passed straight through without closing the sheet.
                listener.onMarksChanged();
            }
        });
        markList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_mark_list);
        bindViews();
        setupDialog();
    }

    @Override
    public void onClick(View view) {
        // Close icon and Cancel share this handler; neither notifies the listener.
        dismiss();
    }

    public interface MarkListListener {
        void onAllMarksDeleted();

        void onMarksChanged();
    }
}
