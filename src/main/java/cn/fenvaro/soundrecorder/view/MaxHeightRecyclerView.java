/*
 * A RecyclerView whose height can be capped from layout XML. The constructors that take an
 * AttributeSet read the cap into maxHeight. While that cap is positive, onMeasure swaps the
 * parent's height spec for an AT_MOST spec of that size. Without attributes, maxHeight stays 0 and
 * measuring is unchanged.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import fenvaro.tools.soundrecorder.R;

/**
 * RecyclerView with a maximum height.
 */
public class MaxHeightRecyclerView extends RecyclerView {
    private int maxHeight;


    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    private void readAttributes(Context ctx, AttributeSet attrs) {
        TypedArray array = ctx.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // Reads styleable index 0. The current maxHeight (0 on first read) is the fallback. A
        // match_parent or wrap_content value comes back negative, which fails the positive check
        // in onMeasure, so no cap applies.
        maxHeight = array.getLayoutDimension(0, maxHeight);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int heightMeasureSpec = heightSpec;

        if (maxHeight > 0) {
            // The parent's spec is dropped entirely. With maxHeight 300, a parent offering EXACTLY
            // 500 still yields at most 300, and shorter content keeps its own height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightMeasureSpec);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }
}
