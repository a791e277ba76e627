/*
 * Wraps one description row's root and its single text view, found once at bind time. bind throws
 * if the row layout has no tv_description id.
 */
package cn.fenvaro.soundrecorder.databinding;

import static cn.fenvaro.soundrecorder.databinding.BindingViews.required;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import cn.fenvaro.soundrecorder.R;

/** Binding of layout item_backup_description. */
public class ItemBackupDescriptionBinding extends ViewDataBinding {
    public final TextView tvDescription;

    private ItemBackupDescriptionBinding(View root) {
        super(root);
        tvDescription = required(root, R.id.tv_description);
    }

    public static ItemBackupDescriptionBinding bind(View view) {
        return new ItemBackupDescriptionBinding(view);
    }
}
