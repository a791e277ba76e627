/*
 * Finds a view by id under a layout root for the binding classes. When the layout lacks it, it
 * throws with the id's resource name.
 */
package cn.fenvaro.soundrecorder.databinding;

import android.view.View;

final class BindingViews {
    /** The view of a binding field; a layout without it cannot be bound. */
    static <T extends View> T required(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
