/*
 * Builds the dialog view from a fixed frame layout, inflates the subclass's layout into its
 * content slot, and wires title and button clicks to handler fields that the setters fill. Once
 * the view exists, onViewCreated calls initView, initData and initListener in that order, so
 * subclasses customise the frame there or later. The setters write straight to the views, so
 * calling them before onCreateView fails on the still-null fields.
 */
package com.fenvaro.tools.dialog;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import tools.audio.sound.voice.recorder.R;

/**
 * Dialog with a title, the subclass's content layout and negative/neutral/positive buttons. An
 * empty text hides a view; a button with no click handler dismisses the dialog.
 */
public abstract class BaseMenuDialogFragment extends DialogFragment {
    private View contentView;
    private TextView titleView, negativeView, neutralView, positiveView;
    private Runnable onTitleClick, onNegativeClick, onPositiveClick;

    protected abstract int getLayoutId();

    protected void initView() {}

    protected void initData() {}

    protected void initListener() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_base_menu, container, false);
        ViewGroup content = view.findViewById(R.id.base_menu_content);
        // Inflated without attaching and then added by hand, so contentView is the subclass's own
        // root rather than the content container.
        contentView = inflater.inflate(getLayoutId(), content, false);
        content.addView(contentView);
        titleView = view.findViewById(R.id.base_menu_title);
        negativeView = view.findViewById(R.id.base_menu_negative);
        neutralView = view.findViewById(R.id.base_menu_neutral);
        positiveView = view.findViewById(R.id.base_menu_positive);
        // A title click with no handler does nothing; unlike the buttons, the title never
        // dismisses.
        titleView.setOnClickListener(v -> {
            if (onTitleClick != null) onTitleClick.run();
        });
        negativeView.setOnClickListener(v -> click(onNegativeClick));
        // The neutral button always dismisses; only its text can be set.
        neutralView.setOnClickListener(v -> dismiss());
        positiveView.setOnClickListener(v -> click(onPositiveClick));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initData();
        initListener();
    }

    /** The window takes most of the screen's width, so wrapped rows and the buttons get room. */
    @Override
    public void onStart() {
        super.onStart();
        // Uses 90 % of the display width, multiplying before dividing because 9 / 10 alone is 0 in
        // integer math: 1080 px gives 972.
        requireDialog().getWindow().setLayout(getResources().getDisplayMetrics().widthPixels * 9 / 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A set handler runs instead of closing, so a handler that should close the dialog must call
     * dismiss itself.
     */
    private void click(Runnable handler) {
        if (handler != null) handler.run();
        else dismiss();
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null and empty text both hide the view with GONE, so it takes no room in the layout.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Null until onCreateView has run.
     */
    public View getContentView() {
        return contentView;
    }

    public void setTitle(String title) {
        setText(titleView, title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTitleTint(ColorStateList tint) {
        titleView.setBackgroundTintList(tint);
    }

    public void setOnTitleClick(Runnable listener) {
        onTitleClick = listener;
    }

    public void setPositiveButtonText(String text) {
        setText(positiveView, text);
    }

    public void setPositiveTextColor(int color) {
        positiveView.setTextColor(color);
    }

    public void setPositiveBackground(ColorStateList tint) {
        positiveView.setBackgroundTintList(tint);
    }

    public void setOnPositiveClick(Runnable listener) {
        onPositiveClick = listener;
    }

    public void setNegativeButtonText(String text) {
        setText(negativeView, text);
    }

    public void setNegativeTextColor(int color) {
        negativeView.setTextColor(color);
    }

    public void setNegativeBackground(ColorStateList tint) {
        negativeView.setBackgroundTintList(tint);
    }

    public void setOnNegativeClick(Runnable listener) {
        onNegativeClick = listener;
    }

    public void setNeutralButtonText(String text) {
        setText(neutralView, text);
    }
}
