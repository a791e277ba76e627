/*
 * Centered dialog for editing a filename prefix: it fills the field with initialName, opens the
 * soft keyboard shortly after setup, and on save passes the trimmed text to the listener. onCreate
 * binds the views before setupDialog, which depends on them. Save's initial enabled state comes
 * from whether initialName is empty, and the field, clear button and save button are then handed
 * to EditTextHelper. Either button closes the dialog.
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

import tools.audio.sound.voice.recorder.R;

import app.util.DensityUtils;
import app.util.EditTextHelper;

public class FilenamePrefixDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private EditText nameInput;
    private ImageView clearButton;
    private TextView cancelButton;
    private TextView saveButton;
    private final FilenamePrefixListener listener;
    /**
     * May be empty or null; it decides select-all on focus and whether Save starts enabled.
     */
    private final String initialName;

    public FilenamePrefixDialog(Context context, String initialName, FilenamePrefixListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.initialName = initialName;
    }

    private void setupDialog() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            int screenWidth = DensityUtils.getScreenWidth(context);
            // 86% of screen width, truncated by the cast: 1080 px → 928.8 → 928.
            params.width = (int) (screenWidth * 0.86);
            window.setAttributes(params);
        }
        // Let the dialog's input field take focus and receive the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Pan instead of resize, and start with the keyboard hidden; it is shown explicitly by the
        // delayed call below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Runs showKeyboard 100 ms later on the calling thread's looper, after onCreate has
        // returned.
        new Handler().postDelayed(this::showKeyboard, 100);
        // With existing text, select-all means the first keystroke replaces it; with none, Save
        // starts disabled at half opacity.
        if (!TextUtils.isEmpty(initialName)) {
            nameInput.setSelectAllOnFocus(true);
            saveButton.setEnabled(true);
            saveButton.setAlpha(1.0f);
        } else {
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.5f);
        }
        nameInput.setText(initialName);
        EditTextHelper.bindClearButtonAndSubmit(nameInput, clearButton, saveButton);
        // Outside taps do not close the dialog, but the back key still does.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    private void bindViews() {
        nameInput = findViewById(R.id.et_name);
        clearButton = findViewById(R.id.iv_clear_input);
        cancelButton = findViewById(R.id.tv_cancel);
        saveButton = findViewById(R.id.tv_save);
    }

    @Override
    public void onBackPressed() {
        // The base call cancels the dialog; dismiss is then called again on the same instance.
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_save) {
            // Trimmed before passing on, e.g. "  Meeting " → "Meeting"; it can be an empty string.
            String prefix = nameInput.getText().toString().trim();
            listener.onSave(view, prefix);
        }
        // Runs for Cancel too, so any button click closes the dialog.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_filename_prefix);
        bindViews();
        setupDialog();
    }

    private void showKeyboard() {
        EditTextHelper.focusAndShowKeyboard(nameInput, context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public interface FilenamePrefixListener {
        void onSave(View view, String prefix);
    }
}
