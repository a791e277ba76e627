/*
 * A horizontal scroll view that forwards raw scroll offsets and a coarse scroll state to one
 * listener. Each ACTION_MOVE reports TOUCH_SCROLL and cancels any pending check. Lifting the
 * finger posts scrollChecker, which keeps reposting itself while scrollX changes and reports IDLE
 * once it holds still. settledScrollX carries the last seen offset from one checker run to the
 * next.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {

    private Handler handler;
    private ScrollListener scrollListener;
    private Runnable scrollChecker;
    /**
     * The sentinel makes the first check after the first release differ from any ordinary offset,
     * so FLING is reported at least once.
     */
    private int settledScrollX = -9999999; // 在滑动停止的时候X坐标
    private ScrollState scrollState = ScrollState.IDLE;

    public MyHorizontalScrollView(Context context) {
        this(context, null);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // A Handler built without a Looper binds to the constructing thread's looper, so
        // scrollChecker runs on that thread.
        handler    = new Handler();
        scrollListener  = null;
        // Polls every 50 ms, a few frames apart, as a fling moves scrollX only when a frame is
        // drawn. IDLE is reported only when scrollX is unchanged since the previous check;
        // otherwise FLING is reported again.
        scrollChecker   = new Runnable() {
            @Override
            public void run() {
                if (getScrollX() == settledScrollX) {
                    scrollState = ScrollState.IDLE;
                    if(scrollListener != null) {
                        scrollListener.onScrollStateChanged(scrollState);
                    }
                    // Also drops any other queued copy of the checker, for example one posted by a
                    // later ACTION_UP.
                    handler.removeCallbacks(this);
                } else {
                    scrollState = ScrollState.FLING;
                    if(scrollListener != null) {
                        scrollListener.onScrollStateChanged(scrollState);
                    }
                    // Saved before the repost so the next run compares against this offset. For
                    // scrollX 120, then 180, then 180, the runs report FLING, FLING, IDLE.
                    settledScrollX = getScrollX();
                    handler.postDelayed(this, 50);
                }
            }
        };
    }

    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction is used rather than getActionMasked, so pointer down and up events carrying
        // index bits fall to default.
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // TOUCH_SCROLL is reported on every move event, not only the first.
                scrollState = ScrollState.TOUCH_SCROLL;
                if(scrollListener != null) {
                    scrollListener.onScrollStateChanged(scrollState);
                }
                // Stops the checker while a finger is down, so it cannot report IDLE or FLING
                // mid-drag.
                handler.removeCallbacks(scrollChecker);
                break;
            case MotionEvent.ACTION_UP:
                // The posted run executes after super handles this up event and starts any fling,
                // so the first check sees the fling already underway.
                handler.post(scrollChecker);
                break;
            default:break;
        }
        return super.onTouchEvent(ev);
    }

    public interface ScrollListener{
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollStateChanged(ScrollState scrollState);
    }

    public enum ScrollState{
        IDLE, TOUCH_SCROLL, FLING;
    }
}
