/*
 * Asks for a file name and an optional category when a recording is saved. onCreate inflates the
 * layout, looks up the views, then sets up the window and wires the clicks. Tapping the category
 * row blocks touches on the dialog and opens CategoryPopupWindow below the row. The popup's
 * callbacks update noCategory and category, and its dismissal unblocks the dialog. Confirming
 * checks that no file with that name and extension exists, stores a CategoryFileEntry when a
 * category was chosen, and reports the name 200 ms after closing.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import entity.CategoryFileEntry;
import database.CategoryFileStore;
import app.util.AudioDurationReader;
import app.util.DensityUtils;
import app.util.EditTextHelper;

import tools.audio.sound.voice.recorder.R;

// 保存录音文件对话框
public class SaveRecordDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Dialog that asks for the name, and optionally a category, under which the recording is saved
     * with the given file extension. The result reaches the RenameListener only after the dialog
     * has closed.
     */
    private final Context context;
    private EditText filenameEdit;
    private ImageView clearImage;
    private RelativeLayout categoryLayout;
    private TextView categoryText;
    private ImageView foldImage;
    private TextView cancelText;
    private TextView okText;
    private String suggestedName;
    private String extension;
    /**
     * Stays true until a non-default category is picked or added; while it is true, saving writes
     * no CategoryFileEntry.
     */
    private boolean noCategory = true;
    /**
     * Starts null; it is passed to the popup as the checked category and saved as the entry's
     * category.
     */
    private String category;
    private final RenameListener listener;

    public SaveRecordDialog(Context context, String suggestedName, String extension, RenameListener listener) {
        super(context);
        this.context = context;
        this.suggestedName = suggestedName;
        this.extension = extension;
        this.listener = listener;
    }

    private void initViews() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();
            // The width is 86% of the screen width, truncated: a 1080 px wide screen gives (int)
            // 928.8 = 928 px.
            attributes.width = (int) (DensityUtils.getScreenWidth(context) * 0.86f);
            window.setAttributes(attributes);
        }
        // Clearing these flags lets the filename field take focus and bring up the soft keyboard
        // inside the dialog.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The soft input mode keeps the keyboard hidden at first; showKeyboard focuses the field
        // 100 ms after setup.
        new Handler().postDelayed(this::showKeyboard, 100);

        // This is set before the text, so the suggested name is fully selected once the field
        // gains focus and typing replaces it.
        filenameEdit.setSelectAllOnFocus(true);
        filenameEdit.setText(suggestedName);

        EditTextHelper.bindClearButtonAndSubmit(filenameEdit, clearImage, okText);
        // Outside taps do not close the dialog, but the back key does, and that path makes none of
        // the listener calls in onClick.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        categoryLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    private void findViews() {
        filenameEdit = findViewById(R.id.et_filename);
        clearImage = findViewById(R.id.iv_clear_filename);
        categoryLayout = findViewById(R.id.rl_category);
        categoryText = findViewById(R.id.tv_category);
        foldImage = findViewById(R.id.iv_category_fold);
        cancelText = findViewById(R.id.tv_cancel);
        okText = findViewById(R.id.tv_ok);
    }

    private void onPopupDismissed(Window window) {
        if (window != null) {
            // Restores the touch input that was removed when the popup opened.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            foldImage.setImageResource(R.drawable.pop_up_save_fold);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_category) {
            foldImage.setImageResource(R.drawable.pop_up_save_unfold);
            EditTextHelper.hideKeyboard(v);
            Window window = getWindow();
            if (window != null) {
                // the dialog ignores touches while the category popup is shown
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            // The current category, null before any choice, is passed so the popup can mark it.
            CategoryPopupWindow categoryPopupWindow = new CategoryPopupWindow(context, category,
                    new CategoryPopupWindow.CategoryListener() {

                        @Override
                        public void onCategorySelected(String selected, boolean isDefault) {
                            // A default pick sets noCategory, so saving writes no entry even
                            // though category still holds the selected name.
                            noCategory = isDefault;
                            category = selected;
                            if (isDefault) {
                                categoryText.setText(context.getString(R.string.category_none));
                            } else {
                                categoryText.setText(selected);
                            }
                            foldImage.setImageResource(R.drawable.pop_up_save_fold);
                        }

                        @Override
                        public void onAddResult(Boolean added, String added_category) {
                            foldImage.setImageResource(R.drawable.pop_up_save_fold);
                            if (added) {
                                noCategory = false;
                                category = added_category;
                                categoryText.setText(added_category);
                            }
                            // Runs on both cancel and confirm, re-showing this dialog, which
                            // onAddRequested dismissed; onCreate does not run again, so the typed
                            // name is kept.
                            SaveRecordDialog.this.show();
                        }

                        @Override
                        public void onAddRequested() {
                            dismiss();
                        }

                    });

            categoryPopupWindow.setWidth(categoryLayout.getWidth());
            categoryPopupWindow.showBelow(categoryLayout);
            // Every popup dismissal, whether by selection, by the add row or by an outside touch,
            // ends in onPopupDismissed.
            categoryPopupWindow.setOnDismissListener(() -> onPopupDismissed(window));

        } else if (v.getId() == R.id.tv_ok) {
            String filename = filenameEdit.getText().toString().trim();
            // An empty or whitespace-only name does nothing and leaves the dialog open.
            if (!TextUtils.isEmpty(filename)) {
                boolean exists = AudioDurationReader.fileExists(filename, extension);
                if (exists) {
                    // A name that already exists with this extension shows a toast and keeps the
                    // dialog open for another try.
                    Toast.makeText(context, context.getString(R.string.fail_to_rename), Toast.LENGTH_SHORT).show();
                } else {
                    dismiss();
                    if (!noCategory) {
                        String filePath = AudioDurationReader.buildFilePath(filename, extension, false);
                        CategoryFileEntry categoryFileEntry = new CategoryFileEntry();
                        categoryFileEntry.setCategory(category);
                        categoryFileEntry.setFilePath(filePath);
                        // The entry links the built file path to the chosen category and is
                        // written before the listener learns the name.
                        CategoryFileStore.getInstance(context).insert(categoryFileEntry);
                    }

                    // Both outcomes are reported 200 ms after dismiss, so the listener runs once
                    // the dialog is already closing.
                    new Handler().postDelayed(() -> notifySaved(filename), 200);
                }
            }
        } else if (v.getId() == R.id.tv_cancel) {
            dismiss();
            new Handler().postDelayed(this::notifyCancelled, 200);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_save_record_layout);

        findViews();
        initViews();
    }

    private void showKeyboard() {
        EditTextHelper.focusAndShowKeyboard(filenameEdit, context);
    }

    private void notifySaved(String filename) {
        listener.onConfirm(filename);
    }

    private void notifyCancelled() {
        listener.onCancel();
    }

    public interface RenameListener {
        void onCancel();

        void onConfirm(String filename);
    }
}
