/*
 * Edit box for a recording name that commits on focus loss or on Enter. It remembers the text when
 * focus arrives. On leaving, it trims the text and passes a non-empty result to the
 * NameChangeListener, or restores the remembered name if nothing is left, then hides the soft
 * keyboard. Without a listener, losing focus changes nothing.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 录音名字编辑框
 */
public class RecordNameEditText extends AppCompatEditText {

    private Context context;
    /**
     * Text captured when focus arrives and restored when the edit trims to empty; it stays null
     * until the first focus.
     */
    private String lastName;
    private NameChangeListener nameChangeListener;
    private InputMethodManager inputMethodManager;

    public RecordNameEditText(Context context) {
        this(context, null);
    }

    public RecordNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        nameChangeListener = null;
    }

    public RecordNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        nameChangeListener = null;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only losing focus commits, and only with a listener set; " Memo " is shown and reported
        // as "Memo".
        if (!focused && nameChangeListener != null) {
            String name = getText().toString().trim();
            if (!TextUtils.isEmpty(name)) {
                setText(name);
                nameChangeListener.onNameChanged(name);
            } else {
                setText(lastName);
            }
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        } else if (focused) {
            lastName = getText().toString();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter commits the same way as focus loss and consumes the key; without a listener the
        // key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && nameChangeListener != null) {
            String name = getText().toString().trim();
            if (!TextUtils.isEmpty(name)) {
                setText(name);
                nameChangeListener.onNameChanged(name);
            } else {
                setText(lastName);
            }
            // clearFocus runs onFocusChanged, which would repeat the commit, so the listener is
            // held back while focus goes.
            NameChangeListener listener = nameChangeListener;
            nameChangeListener = null;
            clearFocus();
            nameChangeListener = listener;
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 设置重命名监听
     *
     * @param listener NameChangeListener
     */
    public void setNameChangeListener(NameChangeListener listener) {
        this.nameChangeListener = listener;
    }

    public interface NameChangeListener {
        void onNameChanged(String name);
    }

}
