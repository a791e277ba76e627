/*
 * Shows a centered confirmation for deleting one category, with its name filled into the title and
 * an optional description line. onCreate inflates the layout and binds the views, then sizes the
 * window, sets the text and wires both buttons. Each button calls DeleteCategoryListener and then
 * dismisses the dialog.
 */
package cn.fenvaro.soundrecorder.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.DensityUtils;

import tools.audio.sound.voice.recorder.R;

public class DeleteCategoryDialog extends AlertDialog implements View.OnClickListener {

    private final Context context;
    private TextView titleView, describeView, okView, cancelView;
    private final DeleteCategoryListener listener;
    private String categoryName;
    private final boolean showDescribe;

    public DeleteCategoryDialog(Context context, String categoryName, boolean showDescribe,
                                DeleteCategoryListener listener) {
        super(context);
        this.context = context;
        this.categoryName = categoryName;
        this.showDescribe = showDescribe;
        this.listener = listener;
    }

    private void initWindowAndText() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 86% of the screen width, truncated to int, the same as the other
            // centered dialogs.
            layoutParams.width = (int) (DensityUtils.getScreenWidth(context) * 0.86f);
            window.setAttributes(layoutParams);
        }
        // String.format fills categoryName into the format specifiers of the
        // confirm_delete_category string resource.
        titleView.setText(String.format(context.getString(R.string.confirm_delete_category), categoryName));
        // Sets the description's visibility from showDescribe, changing it only when it differs
        // from the current state.
        if (showDescribe) {
            if (describeView.getVisibility() == View.GONE) {
                describeView.setVisibility(View.VISIBLE);
            }
        } else {
            if (describeView.getVisibility() == View.VISIBLE) {
                describeView.setVisibility(View.GONE);
            }
        }
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    private void findViews() {
        titleView = findViewById(R.id.dialog_delete_category_tv_title);
        describeView = findViewById(R.id.dialog_delete_category_tv_des);
        cancelView = findViewById(R.id.dialog_delete_category_tv_cancel);
        okView = findViewById(R.id.dialog_delete_category_tv_ok);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The listener hears the choice before the dialog closes, so the host runs while the
        // dialog is still showing.
        if (id == R.id.dialog_delete_category_tv_cancel) {
            listener.onCancel();
            dismiss();
        } else if (id == R.id.dialog_delete_category_tv_ok) {
            listener.onConfirm();
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_category_layout);
        findViews();
        initWindowAndText();
    }

    public interface DeleteCategoryListener {
        void onCancel();
        void onConfirm();
    }
}
