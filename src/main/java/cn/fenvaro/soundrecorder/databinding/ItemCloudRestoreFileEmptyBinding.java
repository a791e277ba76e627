/*
 * Wraps a row layout holding a single text view, empty_text, found once at bind time. bind throws
 * when that id is missing, so emptyText is never null.
 */
package cn.fenvaro.soundrecorder.databinding;

import static cn.fenvaro.soundrecorder.databinding.BindingViews.required;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import cn.fenvaro.soundrecorder.R;

/** Binding of layout item_cloud_restore_file_empty. */
public class ItemCloudRestoreFileEmptyBinding extends ViewDataBinding {
    public final TextView emptyText;

    private ItemCloudRestoreFileEmptyBinding(View root) {
        super(root);
        emptyText = required(root, R.id.empty_text);
    }

    public static ItemCloudRestoreFileEmptyBinding bind(View view) {
        return new ItemCloudRestoreFileEmptyBinding(view);
    }
}
