package net.fenvaro.android.xmlparser.utils;

import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/** Stand-in for the maker's SDK banner helper: empties the banner container when its screen is destroyed. */
public class AdsUtils {

    public static void observeLifecycle(Lifecycle lifecycle, FrameLayout container) {
        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                container.removeAllViews();
            }
        });
    }
}
