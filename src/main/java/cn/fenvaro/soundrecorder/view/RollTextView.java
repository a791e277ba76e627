/*
 * Forces one-line text that ellipsizes as an endlessly repeating marquee (limit -1). The view
 * reports itself as always focused, because TextView runs a marquee only for a focused or selected
 * view.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Single-line text that scrolls (marquee) when it does not fit.
 */
public class RollTextView extends AppCompatTextView {
    public RollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
