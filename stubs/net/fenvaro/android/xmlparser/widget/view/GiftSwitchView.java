package net.fenvaro.android.xmlparser.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Stand-in for the maker's SDK gift icon: a plain image, shown by AdsUtils2.showGiftSwitch when gifts exist. */
public class GiftSwitchView extends ImageView {

    public GiftSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        setOnClickListener(null);
        setVisibility(GONE);
    }
}
