/*
 * Typed references to the backup progress dialog's title, progress bar, progress text and list,
 * each found by id once at bind time. A layout missing any of them throws instead of giving a
 * binding with null fields.
 */
package cn.fenvaro.soundrecorder.databinding;

import static cn.fenvaro.soundrecorder.databinding.BindingViews.required;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import cn.fenvaro.soundrecorder.R;

/** Binding of layout dialog_backup_progress. */
public class DialogBackupProgressBinding extends ViewDataBinding {
    public final TextView tvProgressTitle;
    public final LinearProgressIndicator progressIndicator;
    public final TextView tvProgressText;
    public final RecyclerView recyclerView;

    private DialogBackupProgressBinding(View root) {
        super(root);
        tvProgressTitle = required(root, R.id.tv_progress_title);
        progressIndicator = required(root, R.id.progress_indicator);
        tvProgressText = required(root, R.id.tv_progress_text);
        recyclerView = required(root, R.id.recycler_view);
    }

    /**
     * Builds a fresh binding from the given root on every call; nothing is cached.
     */
    public static DialogBackupProgressBinding bind(View view) {
        return new DialogBackupProgressBinding(view);
    }
}
