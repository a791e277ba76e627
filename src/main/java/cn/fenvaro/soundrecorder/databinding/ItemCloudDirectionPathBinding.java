/*
 * Wraps one path row, exposing its text and the container around it as fields found once at bind
 * time. bind throws when either id is absent from the row.
 */
package cn.fenvaro.soundrecorder.databinding;

import static cn.fenvaro.soundrecorder.databinding.BindingViews.required;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import cn.fenvaro.soundrecorder.R;

/** Binding of layout item_cloud_direction_path. */
public class ItemCloudDirectionPathBinding extends ViewDataBinding {
    public final TextView pathText;
    public final View pathContainer;

    private ItemCloudDirectionPathBinding(View root) {
        super(root);
        pathText = required(root, R.id.path_text);
        pathContainer = required(root, R.id.path_container);
    }

    public static ItemCloudDirectionPathBinding bind(View view) {
        return new ItemCloudDirectionPathBinding(view);
    }
}
