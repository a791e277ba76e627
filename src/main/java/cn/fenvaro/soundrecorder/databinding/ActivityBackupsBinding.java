/*
 * Holds typed references to the views of the backups screen and links variable id 1, a
 * CloudBackupViewModel, to the account-name text. Each view is looked up once, when bind is
 * called. If the layout lacks any listed id, construction throws, so every field is non-null
 * afterwards. setVariable must come after a lifecycle owner is set on the binding, because the
 * observer is tied to it.
 */
package cn.fenvaro.soundrecorder.databinding;

import static cn.fenvaro.soundrecorder.databinding.BindingViews.required;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import cn.fenvaro.soundrecorder.R;

import viewmodel.CloudBackupViewModel;

/** Binding of layout activity_backups; variable 1 is the view model, its account name shown. */
public class ActivityBackupsBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final View googleAccountLayout;
    public final TextView tvAccountName;
    public final View cloudAutoBackupLayout;
    public final CompoundButton cloudAutoBackupSwitch;
    public final View cloudBackupLayout;
    public final View cloudRestoreLayout;
    public final FrameLayout adBottomLayout;
    public final View adBottomEmptyLayout;
    public final ImageView ivVipIcon;

    private ActivityBackupsBinding(View root) {
        super(root);
        toolbar = required(root, R.id.toolbar);
        googleAccountLayout = required(root, R.id.google_account_layout);
        tvAccountName = required(root, R.id.tv_account_name);
        cloudAutoBackupLayout = required(root, R.id.cloud_auto_backup_layout);
        cloudAutoBackupSwitch = required(root, R.id.cloud_auto_backup_switch);
        cloudBackupLayout = required(root, R.id.cloud_backup_layout);
        cloudRestoreLayout = required(root, R.id.cloud_restore_layout);
        adBottomLayout = required(root, R.id.ad_bottom_layout);
        adBottomEmptyLayout = required(root, R.id.ad_bottom_empty_layout);
        ivVipIcon = required(root, R.id.iv_vip_icon);
    }

    /**
     * Each call wraps the given root in a new binding and repeats all the lookups.
     */
    public static ActivityBackupsBinding bind(View view) {
        return new ActivityBackupsBinding(view);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other id is left unhandled and reported as false. For id 1 the value must be a
        // CloudBackupViewModel, or the cast throws.
        if (variableId != 1) return false;
        ((CloudBackupViewModel) variable).accountName().observe(getLifecycleOwner(), name -> tvAccountName.setText(name));
        return true;
    }
}
