package cn.fenvaro.soundrecorder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import cn.fenvaro.soundrecorder.R;

import java.lang.ref.WeakReference;

/**
 * 加载弹窗
 */
public class DialogLoading extends AlertDialog {

    /**
     * Only one dialog exists at a time. A later call reuses it and ignores its new context and
     * message until dismiss() or onDetachedFromWindow() clears it.
     */
    private static DialogLoading instance;
    private Context context;
    String message;
    CardView rootView;
    TextView loadingText;
    ProgressBar progressBar;
    boolean cancelOnBack = false;

    /**
     * 构造弹窗
     *
     * @param context 上下文
     * @param message 消息文字
     */
    protected DialogLoading(Context context, String message) {
        super(context, R.style.Loading_Dialog);
        this.context = context;
        this.message = message;
    }

    /**
     * 监听返回键
     *
     * @param dialogInterface 弹窗接口
     * @param keyCode         按键
     * @param keyEvent        按键事件
     * @return true 则不会dismiss，反之，dismiss
     */
    private boolean handleBackKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Only an ACTION_DOWN of the back key is handled. Returning true consumes it and keeps the
        // dialog open while cancelOnBack is false.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        } else if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        } else {
            return !cancelOnBack;
        }
    }

    /**
     * 显示加载弹窗
     *
     * @param weakReference      显示所需上下文的弱引用
     * @param message            显示文本
     * @param cancelOnBack       是否点返回取消
     * @param cancelOnTouchDialog 是否点击弹窗外取消
     * @return 返回单例弹窗
     */
    public static DialogLoading showLoading(WeakReference weakReference, String message, boolean cancelOnBack, boolean cancelOnTouchDialog) {
        try {
            if (instance == null) {
                // If this constructor or show() throws, the exception is printed and the returned
                // instance may be null.
                instance = new DialogLoading((Context) weakReference.get(), message);
            }
            instance.show();
            // These flags are applied on every call after show(), so a reused dialog takes the
            // latest values.
            instance.setCanceledOnTouchOutside(cancelOnTouchDialog);
            instance.setCancelable(cancelOnBack);
            instance.cancelOnBack = cancelOnBack;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * 关闭弹窗
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the single instance lets the next showLoading() build a new dialog with the new
        // context and message.
        instance = null;
    }

    /**
     * The window is also detached when the activity finishes or is recreated with the dialog still
     * showing. The single instance is cleared then too, so it does not hold that activity and the
     * next showLoading() builds a dialog on the new one.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * 设置加载文字
     *
     * @param text 文字
     */
    public void setLoadingText(String text) {
        // loadingText stays null until onCreate() runs. Text set before then is dropped, and
        // onCreate() applies the constructor message instead.
        if (loadingText != null) loadingText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        if (null != getWindow()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            Display display = getWindow().getWindowManager().getDefaultDisplay();
            android.view.WindowManager.LayoutParams layout = getWindow().getAttributes();
            // The dialog is 60% of the display width. For example, a 1080 px wide display gives
            // 648 px.
            layout.width = (int) (display.getWidth() * 0.6f);
            getWindow().setAttributes(layout);
        }
        rootView = findViewById(R.id.loading_cv_root);
        loadingText = findViewById(R.id.tv_loading_text);
        progressBar = findViewById(R.id.progress_circular);
        // This runs after the views are found, because setLoadingText() ignores a null view.
        setLoadingText(message);
        setOnKeyListener((dialogInterface, keyCode, keyEvent) -> handleBackKey(dialogInterface, keyCode, keyEvent));
    }

}
