package cn.fenvaro.soundrecorder.backup.ui.activity;

import android.content.Context;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public abstract class Hilt_BackupsActivity<V extends ViewDataBinding, VM extends ViewModel> extends BaseBackupActivity<V, VM> implements r9.b_2 {
  private volatile p9.a_2 componentManager;

  private final Object componentLock = new Object();

  private boolean injected = false;

  Hilt_BackupsActivity() {
    super();
    // Registered in the constructor so that inject() runs as soon as a context becomes available.
    registerContextListener();
  }

  // Injects the activity as soon as a context is available
  private void registerContextListener() {
    addOnContextAvailableListener(new b.b_2() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  // Returns the generated component of this activity
  @Override
  public final Object e() {
    return getComponentManager().e();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return o9.a_2.a(this, super.getDefaultViewModelProviderFactory());
  }

  public final p9.a_2 getComponentManager() {
    // Double-checked locking on componentLock. Together with the volatile field, this creates
    // exactly one manager per activity.
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected p9.a_2 createComponentManager() {
    return new p9.a_2(this);
  }

  protected void inject() {
    // The flag limits injection to one run, even if the listener fires again.
    if (!injected) {
      injected = true;
      ((ActivityInjector) e()).injectActivity((BackupsActivity) r9.d_2.a(this));
    }
  }
}
