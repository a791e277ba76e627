/*
 * Ties an EditText to a clear button, and optionally a submit button, so their state follows
 * whether the trimmed text is empty. It also shows and hides the soft keyboard. Each bind method
 * sets the clear button's starting visibility once, then relies on a TextWatcher that runs after
 * every edit.
 */
package app.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextHelper {

    /**
     * The starting state tests the raw text while the watcher tests trimmed text. A field holding
     * only spaces therefore starts with a visible button that hides on the first edit. Each call
     * adds another watcher.
     */
    public static void bindClearButton(EditText editText, View clearButton) {
        if (TextUtils.isEmpty(editText.getText().toString())) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
        clearButton.setOnClickListener(v -> clearEditText(editText, v));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    clearButton.setVisibility(View.GONE);
                } else if (clearButton.getVisibility() == View.GONE) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Emptying the text fires the watcher, which hides the clear button; focus is then drawn back
     * to the field.
     */
    private static void clearEditText(EditText editText, View v) {
        editText.setText("");
        editText.requestFocusFromTouch();
    }

    /**
     * Also disables the submit button and sets its alpha to 0.5 while the trimmed text is empty.
     * The submit button's starting state is not set here, only on the first edit.
     */
    public static void bindClearButtonAndSubmit(EditText editText, View clearButton, TextView submitButton) {
        if (TextUtils.isEmpty(editText.getText().toString())) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
        clearButton.setOnClickListener(v -> clearEditTextOnTap(editText, v));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    // Checking isEnabled first keeps the enabled state and alpha changing
                    // together.
                    if (submitButton.isEnabled()) {
                        submitButton.setEnabled(false);
                        submitButton.setAlpha(0.5f);
                    }
                    clearButton.setVisibility(View.GONE);
                } else {
                    if (!submitButton.isEnabled()) {
                        submitButton.setEnabled(true);
                        submitButton.setAlpha(1.0f);
                    }
                    if (clearButton.getVisibility() == View.GONE) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private static void clearEditTextOnTap(EditText editText, View v) {
        editText.setText("");
        editText.requestFocusFromTouch();
    }

    /**
     * Same as bindClearButtonAndSubmit.
     */
    public static void watchInput(EditText editText, View clearButton, TextView submitButton) {
        bindClearButtonAndSubmit(editText, clearButton, submitButton);
    }

    public static void showKeyboard(EditText editText, Context context) {
        focusAndShowKeyboard(editText, context);
    }

    /**
     * Focus is requested at once, but the keyboard request is posted 200 ms later on the view's
     * queue, after the focus request has been handled.
     */
    public static void focusAndShowKeyboard(EditText editText, Context context) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.postDelayed(() -> showKeyboard(context, editText), 200L);
    }

    private static void showKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * Hides the soft keyboard for the window the view is attached to.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
