/*
 * Wraps one file row: icon, name, check box and the enclosing card, each looked up once when bind
 * runs. A row layout without any of these ids makes bind throw rather than return partial fields.
 */
package cn.fenvaro.soundrecorder.databinding;

import static cn.fenvaro.soundrecorder.databinding.BindingViews.required;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

import cn.fenvaro.soundrecorder.R;

/** Binding of layout item_cloud_restore_file. */
public class ItemCloudRestoreFileBinding extends ViewDataBinding {
    public final ImageView iconView;
    public final TextView nameText;
    public final CheckBox checkBox;
    public final CardView cardView;

    private ItemCloudRestoreFileBinding(View root) {
        super(root);
        iconView = required(root, R.id.icon_view);
        nameText = required(root, R.id.name_text);
        checkBox = required(root, R.id.check_box);
        cardView = required(root, R.id.card_view);
    }

    /**
     * Creates a new binding per call, so binding the same root twice repeats the lookups.
     */
    public static ItemCloudRestoreFileBinding bind(View view) {
        return new ItemCloudRestoreFileBinding(view);
    }
}
