/*
 * Shows a centered dialog for entering a new category name, pre-filled from initialName, and
 * reports the result through AddCategoryListener. onCreate inflates the layout, findViews binds
 * the widgets and setupViews configures the window, keyboard and buttons, so findViews must run
 * before setupViews. A confirm goes through only when the trimmed name is non-empty and no stored
 * category already uses it. Both listener calls are posted 200 ms after the dialog is dismissed.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import database.CategoryStore;

import entity.CategoryEntity;

import java.util.List;

import app.util.DensityUtils;
import app.util.EditTextHelper;

import tools.audio.sound.voice.recorder.R;

public class AddCategoryDialog extends AlertDialog implements View.OnClickListener {

    private final Context context;
    private TextView titleView, okView, cancelView;
    private EditText inputView;
    private ImageView clearView;
    private final String title, initialName;
    private final AddCategoryListener listener;

    public interface AddCategoryListener {
        void onConfirm(String categoryName);
        void onCancel();
    }

    public AddCategoryDialog(Context context, String title, String initialName, AddCategoryListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.initialName = initialName;
        this.listener = listener;
    }
    /**
     * Compares the name case-sensitively against every category that CategoryStore returns, so
     * "Work" does not clash with a stored "work". The caller passes trimmed input, while stored
     * names are compared as they are.
     */
    private boolean isNameTaken(String name) {
        List<CategoryEntity> allCategories = CategoryStore.getInstance(context).getAllCategories();
        for (CategoryEntity category : allCategories) {
            if (category.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
    private void setupViews() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 86% of the screen width, truncated to int: a 1080 px wide screen gives
            // 928 px.
            layoutParams.width = (int) (DensityUtils.getScreenWidth(context) * 0.86f);
            window.setAttributes(layoutParams);
        }
        // Let the dialog's EditText take focus and receive the soft keyboard
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Keeps the keyboard from opening on its own and pans the window instead of resizing it.
        // showKeyboard below opens the keyboard explicitly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The keyboard request is posted 100 ms ahead on the current thread's looper, so it runs
        // after onCreate has returned rather than during setup.
        new Handler().postDelayed(this::showKeyboard, 100);
        // With a non-empty initial name, OK starts enabled and the whole text is selected on
        // focus, so typing replaces it. Otherwise OK starts disabled and dimmed to half opacity.
        if (!TextUtils.isEmpty(initialName)) {
            inputView.setSelectAllOnFocus(true);
            okView.setEnabled(true);
            okView.setAlpha(1f);
        } else {
            okView.setEnabled(false);
            okView.setAlpha(0.5f);
        }

        inputView.setText(initialName);
        titleView.setText(title);
        EditTextHelper.watchInput(inputView, clearView, okView);

        // Back cancels like the cancel button, so the host hears onCancel either way.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        // Only Back can trigger cancel, because touches outside are ignored. onCancel then reaches
        // the host 200 ms later, with the same delay as the cancel button.
        setOnCancelListener(d -> new Handler().postDelayed(this::cancelName, 200));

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
        // An empty trimmed input does nothing and leaves the dialog open. A taken name shows a
        // toast and also keeps the dialog open, so the user can edit it.
        if (v.getId() == R.id.dialog_edit_name_tv_ok) {
            String enteredName = inputView.getText().toString().trim();
            if (!TextUtils.isEmpty(enteredName)) {
                if (isNameTaken(enteredName)) {
                    Toast.makeText(context, context.getString(R.string.category_name_repeat), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dismisses first and posts the confirm 200 ms later, with the trimmed name
                // captured in the lambda.
                dismiss();
                new Handler().postDelayed(() -> confirmName(enteredName), 200);
            }
        } else if (v.getId() == R.id.dialog_edit_name_tv_cancel) {
            // The cancel button calls dismiss, not cancel, so the OnCancelListener does not fire
            // and onCancel is delivered once, from here.
            dismiss();
            new Handler().postDelayed(this::cancelName, 200);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_name_layout);
        findViews();
        setupViews();
    }

    private void showKeyboard() {
        EditTextHelper.showKeyboard(inputView, context);
    }

    private void confirmName(String name) {
        listener.onConfirm(name);
    }

    private void cancelName() {
        listener.onCancel();
    }
}
