/*
 * Shows a centered delete confirmation that can offer an option to move files, and reports the
 * choice through DeleteListener. Clicks on the checkbox flip moveChecked and set the checkbox and
 * the warning line to match, keeping all three in step. onCreate inflates the layout and binds the
 * views, then applies the window size and the option setup.
 */
package cn.fenvaro.soundrecorder.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.DensityUtils;

import tools.audio.sound.voice.recorder.R;

/**
 * Delete confirmation with an optional move checkbox. onConfirm receives whether that option was
 * on.
 */
public class DeleteDialog extends AlertDialog implements View.OnClickListener {

    private final Context context;
    private LinearLayout moveLayout;
    private CheckBox moveCheckBox;
    private TextView warningView, cancelView, deleteView;
    private boolean showMoveOption;
    /**
     * Starts true. onConfirm reports this field, not the checkbox's own state.
     */
    private boolean moveChecked = true;
    private final DeleteListener listener;

    public DeleteDialog(Context context, boolean showMoveOption, DeleteListener listener) {
        super(context);
        this.context = context;
        this.showMoveOption = showMoveOption;
        this.listener = listener;
    }

    private void initWindowAndOptions() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 86% of the screen width, truncated to int: 1080 px gives 928 px.
            layoutParams.width = (int) (DensityUtils.getScreenWidth(context) * 0.86f);
            window.setAttributes(layoutParams);
        }
        // Without the move option, its row is removed, the warning is shown and the flag is forced
        // false, so onConfirm always gets false.
        if (!showMoveOption) {
            moveLayout.setVisibility(View.GONE);
            warningView.setVisibility(View.VISIBLE);
            moveChecked = false;
        }

        moveCheckBox.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
    }

    private void findViews() {
        moveLayout = findViewById(R.id.dialog_delete_ll_move);
        moveCheckBox = findViewById(R.id.dialog_delete_cb_move);
        warningView = findViewById(R.id.dialog_delete_tv_warning);
        cancelView = findViewById(R.id.dialog_delete_tv_cancel);
        deleteView = findViewById(R.id.dialog_delete_tv_delete);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The checkbox toggles itself on click, and setting it from moveChecked forces it to match
        // the flag whatever state the widget reached. Starting from true, one click unchecks it,
        // shows the warning and leaves the flag false; a second click restores all three.
        if (id == R.id.dialog_delete_cb_move) {
            // The warning is shown only while the move option is unchecked
            if (moveChecked) {
                moveCheckBox.setChecked(false);
                // The warning switches between VISIBLE and INVISIBLE rather than GONE, so its
                // space stays reserved and the dialog keeps its height while the box is toggled.
                if (warningView.getVisibility() == View.INVISIBLE) {
                    warningView.setVisibility(View.VISIBLE);
                }
            } else {
                moveCheckBox.setChecked(true);
                if (warningView.getVisibility() == View.VISIBLE) {
                    warningView.setVisibility(View.INVISIBLE);
                }
            }
            moveChecked = !moveChecked;
        } else if (id == R.id.dialog_delete_tv_cancel) {
            // Both buttons call the listener before dismissing, while the dialog is still showing.
            listener.onCancel();
            dismiss();
        } else if (id == R.id.dialog_delete_tv_delete) {
            listener.onConfirm(moveChecked);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_layout);
        findViews();
        initWindowAndOptions();
    }

    public interface DeleteListener {
        void onCancel();
        void onConfirm(boolean moveFiles);
    }
}
