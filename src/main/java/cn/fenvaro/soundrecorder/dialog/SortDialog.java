/*
 * Bottom sheet for choosing a sort key (date, name, duration or file size) and an ascending or
 * descending order. onCreate inflates the layout and looks up the buttons. applyCurrentSort then
 * checks the buttons for the mode and order passed in, before the change listener is attached. The
 * order buttons' labels follow whichever key is checked. OK calls SortListener.onSortChanged only
 * when the key or the order differs from the starting values, and any click closes the dialog.
 */
package cn.fenvaro.soundrecorder.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.DensityUtils;

import tools.audio.sound.voice.recorder.R;

public class SortDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private RadioGroup sortModeGroup;
    private RadioButton dateButton;
    private RadioButton filenameButton;
    private RadioButton durationButton;
    private RadioButton fileSizeButton;
    private RadioButton ascendButton;
    private RadioButton descendButton;
    private TextView okText;
    private TextView cancelText;
    /**
     * The starting key; applyCurrentSort compares it with "date", "name" and "duration", and
     * onClick also compares it with "size".
     */
    private String sortMode;
    /**
     * The starting order, true for ascending; on OK it is compared with the order buttons to
     * detect a flip.
     */
    private boolean isAscend;
    private SortListener listener;

    public SortDialog(Context context, String sort, boolean order, SortListener listener) {
        super(context);
        this.context = context;
        sortMode = sort;
        isAscend = order;
        this.listener = listener;
    }

    private void initViews() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Full screen width with bottom gravity makes the dialog sit as a sheet along the
            // bottom edge.
            attributes.width = DensityUtils.getScreenWidth(context);
            window.setAttributes(attributes);
            window.setGravity(Gravity.BOTTOM);
        }

        // This runs before the listener below is set, so its setChecked calls do not trigger
        // onSortModeChanged, which is why it sets the order labels itself.
        applyCurrentSort();

        sortModeGroup.setOnCheckedChangeListener(this::onSortModeChanged);
        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    private void findViews() {
        sortModeGroup = findViewById(R.id.rg_sort_mode);
        dateButton = findViewById(R.id.rb_date);
        filenameButton = findViewById(R.id.rb_filename);
        durationButton = findViewById(R.id.rb_duration);
        fileSizeButton = findViewById(R.id.rb_file_size);
        ascendButton = findViewById(R.id.rb_ascend);
        descendButton = findViewById(R.id.rb_descend);
        okText = findViewById(R.id.tv_ok);
        cancelText = findViewById(R.id.tv_cancel);
    }

    private void onSortModeChanged(RadioGroup group, int checkedId) {
        // Looks the checked button up by id and compares references to pick the matching label
        // pair; an id matching none of the four leaves the labels unchanged.
        RadioButton rb = findViewById(checkedId);
        if (rb == dateButton) {
            ascendButton.setText(context.getString(R.string.date_ascend));
            descendButton.setText(context.getString(R.string.date_descend));
        } else if (rb == filenameButton) {
            ascendButton.setText(context.getString(R.string.filename_ascend));
            descendButton.setText(context.getString(R.string.filename_descend));
        } else if (rb == durationButton) {
            ascendButton.setText(context.getString(R.string.duration_ascend));
            descendButton.setText(context.getString(R.string.duration_descend));
        } else if (rb == fileSizeButton) {
            ascendButton.setText(context.getString(R.string.file_size_ascend));
            descendButton.setText(context.getString(R.string.file_size_descend));
        }
    }

    private void applyCurrentSort() {
        // Any mode other than "date", "name" or "duration" selects file size, so "size" lands in
        // the default branch.
        switch (sortMode) {
            case "date":
                dateButton.setChecked(true);
                ascendButton.setText(context.getString(R.string.date_ascend));
                descendButton.setText(context.getString(R.string.date_descend));
                break;
            case "name":
                filenameButton.setChecked(true);
                ascendButton.setText(context.getString(R.string.filename_ascend));
                descendButton.setText(context.getString(R.string.filename_descend));
                break;
            case "duration":
                durationButton.setChecked(true);
                ascendButton.setText(context.getString(R.string.duration_ascend));
                descendButton.setText(context.getString(R.string.duration_descend));
                break;
            default:
                fileSizeButton.setChecked(true);
                ascendButton.setText(context.getString(R.string.file_size_ascend));
                descendButton.setText(context.getString(R.string.file_size_descend));
                break;
        }
        if (isAscend) {
            ascendButton.setChecked(true);
        } else {
            descendButton.setChecked(true);
        }
        sortModeGroup.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        dateButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        filenameButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        durationButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        fileSizeButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        ascendButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        descendButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sort);

        findViews();
        initViews();
    }

    @Override
    public void onClick(View v) {
        // Each branch fires only if its key is checked and either the key differs from sortMode or
        // the order flipped. Starting from "date" ascending, confirming date with descend gives
        // false, false, true, so onSortChanged("date", false) runs. Confirming date ascending
        // again fires nothing.
        if (v.getId() == R.id.tv_ok) {
            // change sort mode
            if (dateButton.isChecked() && (!sortMode.equals("date") || (!isAscend && ascendButton.isChecked()) || (isAscend && descendButton.isChecked()))) {
                // The reported order is read from the ascend button alone, which relies on exactly
                // one order button being checked.
                listener.onSortChanged("date", ascendButton.isChecked());
            } else if (filenameButton.isChecked() && (!sortMode.equals("name") || (!isAscend && ascendButton.isChecked()) || (isAscend && descendButton.isChecked()))) {
                listener.onSortChanged("name", ascendButton.isChecked());
            } else if (durationButton.isChecked() && (!sortMode.equals("duration") || (!isAscend && ascendButton.isChecked()) || (isAscend && descendButton.isChecked()))) {
                listener.onSortChanged("duration", ascendButton.isChecked());
            } else if (fileSizeButton.isChecked() && (!sortMode.equals("size") || (!isAscend && ascendButton.isChecked()) || (isAscend && descendButton.isChecked()))) {
                listener.onSortChanged("size", ascendButton.isChecked());
            }
        }
        // Runs for every click this listener receives, OK or cancel, whether or not a change was
        // reported.
        dismiss();
    }

    public interface SortListener {
        void onSortChanged(String mode, boolean isAscend);
    }
}
