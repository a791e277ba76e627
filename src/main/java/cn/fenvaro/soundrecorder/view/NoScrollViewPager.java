/*
 * A ViewPager whose swiping can be switched off. While noScroll is true, both touch hooks return
 * false without passing the event to ViewPager. The one-argument setCurrentItem always jumps
 * without animation.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {

    private boolean noScroll=false;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        // ViewPager's own one-argument form animates. This override forces a jump instead; the
        // two-argument form still respects the caller's choice.
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public NoScrollViewPager(Context context) {
        super(context);
    }

    /**
     *禁止和允许滑动
     */
    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        //禁止则返回false，不拦截
        try {
            // Short-circuit: with noScroll true, super is never called and nothing is intercepted,
            // so child views still receive the touches. Any exception thrown by super is printed
            // and treated as not intercepting.
            return !noScroll&&super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * 如果noScroll是true，就禁用滑动。
     * 反之继续处理事件。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {
            // Returning false leaves the event unconsumed, so it passes back to the parent.
            return !noScroll&&super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
