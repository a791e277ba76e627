package cn.fenvaro.soundrecorder.backup.ui.activity;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;

/** BackupsActivity's base; nothing is injected into it, so it only passes through. */
public abstract class Hilt_BackupsActivity<V extends ViewDataBinding, VM extends ViewModel> extends BaseBackupActivity<V, VM> {
  Hilt_BackupsActivity() {
    super();
  }
}
