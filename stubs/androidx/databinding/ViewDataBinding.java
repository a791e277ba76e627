// Stand-in for androidx.databinding.ViewDataBinding (databinding-runtime is not on Maven Central):
// only the members the project calls. The hand-written binding classes extend it.
package androidx.databinding;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {
    private final View root;
    private LifecycleOwner lifecycleOwner;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // The owner is only stored here; the library also uses it to observe the layout's
        // LiveData.
        this.lifecycleOwner = lifecycleOwner;
    }

    /** Binds a layout variable; layouts without variables take none. */
    public boolean setVariable(int variableId, Object value) {
        return false;
    }
}
