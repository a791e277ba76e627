/*
 * Typed references to the selection dialog's select-all control, directory list, file list and
 * loading view, each resolved once at bind time. Any missing id makes bind throw.
 */
package cn.fenvaro.soundrecorder.databinding;

import static cn.fenvaro.soundrecorder.databinding.BindingViews.required;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.soundrecorder.R;

/** Binding of layout dialog_cloud_backup_audio_selected. */
public class DialogCloudBackupAudioSelectedBinding extends ViewDataBinding {
    public final View selectAllButton;
    public final RecyclerView directoryList;
    public final RecyclerView fileList;
    public final View loadingView;

    private DialogCloudBackupAudioSelectedBinding(View root) {
        super(root);
        selectAllButton = required(root, R.id.select_all_button);
        directoryList = required(root, R.id.directory_list);
        fileList = required(root, R.id.file_list);
        loadingView = required(root, R.id.loading_view);
    }

    /**
     * Every call repeats the lookups on the given root and returns a new binding.
     */
    public static DialogCloudBackupAudioSelectedBinding bind(View view) {
        return new DialogCloudBackupAudioSelectedBinding(view);
    }
}
