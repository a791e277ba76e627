/*
 * Shows a centered single-field dialog for entering or editing a name, with caller-supplied title,
 * initial text and hint, and reports the result through EditNameListener. onCreate inflates the
 * same layout as AddCategoryDialog and binds the views, then configures the window, keyboard and
 * buttons. Unlike AddCategoryDialog, it passes the trimmed text on without a duplicate check. It
 * also calls the listener at once, before the dialog closes.
 */
package cn.fenvaro.soundrecorder.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.DensityUtils;
import app.util.EditTextHelper;

import tools.audio.sound.voice.recorder.R;

public class EditNameDialog extends AlertDialog implements View.OnClickListener {

    private final Context context;
    private TextView titleView, okView, cancelView;
    private EditText inputView;
    private ImageView clearView;
    private final String title, initialText;
    private final String hint;
    private final EditNameListener listener;

    public interface EditNameListener {
        void onConfirm(String inputText);
        void onCancel();
    }

    public EditNameDialog(Context context, String title, String initialText, String hint, EditNameListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.initialText = initialText;
        this.hint = hint;
        this.listener = listener;
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 86% of the screen width, truncated to int: 720 px gives 619 px.
            layoutParams.width = (int) (DensityUtils.getScreenWidth(context) * 0.86f);
            window.setAttributes(layoutParams);
        }
        // Let the dialog's EditText take focus and receive the soft keyboard
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Keeps the keyboard from opening on its own and pans the window rather than resizing it.
        // The delayed showKeyboard call opens the keyboard explicitly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Posted 100 ms ahead on the current thread's looper, so the keyboard request runs after
        // onCreate has returned.
        new Handler().postDelayed(this::showKeyboard, 100);
        // A non-empty initial text starts with OK enabled and all text selected on focus, so
        // typing replaces it. Empty initial text starts with OK disabled and at half opacity.
        if (!TextUtils.isEmpty(initialText)) {
            inputView.setSelectAllOnFocus(true);
            okView.setEnabled(true);
            okView.setAlpha(1f);
        } else {
            okView.setEnabled(false);
            okView.setAlpha(0.5f);
        }
        inputView.setText(initialText);
        titleView.setText(title);
        inputView.setHint(hint);
        EditTextHelper.watchInput(inputView, clearView, okView);

        // Back still closes the dialog, but no cancel listener is set, so Back dismisses without
        // calling onCancel. Only the cancel button calls onCancel.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    private void findViews() {
        titleView = findViewById(R.id.dialog_edit_name_tv_title);
        inputView = findViewById(R.id.et_input);
        clearView = findViewById(R.id.iv_clear_input);
        cancelView = findViewById(R.id.dialog_edit_name_tv_cancel);
        okView = findViewById(R.id.dialog_edit_name_tv_ok);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_edit_name_tv_ok) {
            // This method does not check for empty text; whether OK can be pressed with an empty
            // field depends only on okView's enabled state.
            String enteredName = inputView.getText().toString().trim();
            listener.onConfirm(enteredName);
        } else if (v.getId() == R.id.dialog_edit_name_tv_cancel) {
            listener.onCancel();
        }
        // Runs after either button, once the listener has returned.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_name_layout);
        findViews();
        setupWindow();
    }

    private void showKeyboard() {
        EditTextHelper.showKeyboard(inputView, context);
    }
}
