// Stand-in for androidx.databinding.DataBindingUtil (databinding-runtime is not on Maven Central):
// setContentView only. The binding class is found as data binding names it: layout
// activity_backups -> <binding package>.ActivityBackupsBinding, built by its static bind(View).
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final String BINDING_PACKAGE = "cn.fenvaro.soundrecorder.databinding.";

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder name = new StringBuilder(BINDING_PACKAGE);
        for (String part : activity.getResources().getResourceEntryName(layoutId).split("_")) {
            if (!part.isEmpty()) name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            // The library finds bindings through its generated mapper; here only that class name
            // in BINDING_PACKAGE works, and a miss throws.
            return (T) Class.forName(name.append("Binding").toString()).getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding for layout " + layoutId, e);
        }
    }
}
