/*
 * Turns touch events into scroll-state callbacks. A move reports TOUCH_SCROLL, and lifting or
 * cancelling starts stopCheck. stopCheck polls scrollX every 50 ms and reports FLING while it
 * changes, then IDLE once two checks match. Scrolling not caused by touch, such as scrollTo, gives
 * no callbacks.
 */
package tai.mengzhu.circle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Reports the user's scrolling: TOUCH_SCROLL while a finger moves it, FLING after the finger
 * lifts while it still moves, IDLE once it stops.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
    public enum ScrollState {
        IDLE, TOUCH_SCROLL, FLING
    }

    public interface ScrollViewListener {
        void onScrollChanged(ScrollState scrollState, int scrollX);
    }

    private static final int CHECK_DELAY_MS = 50;
    private ScrollViewListener listener;
    /**
     * -1 differs from any scrollX the view holds in normal use, so the first check after lifting
     * reports FLING and keeps polling.
     */
    private int lastScrollX = -1;
    private final Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollX() == lastScrollX) {
                notifyState(ScrollState.IDLE);
            } else {
                lastScrollX = getScrollX();
                notifyState(ScrollState.FLING);
                postDelayed(this, CHECK_DELAY_MS);
            }
        }
    };

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A new touch stops the polling, so no FLING or IDLE report arrives while the
                // finger moves the view.
                removeCallbacks(stopCheck);
                notifyState(ScrollState.TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastScrollX = -1;
                removeCallbacks(stopCheck);
                // Posted rather than run directly, so the first check sees scrollX after the super
                // call below has started any fling.
                post(stopCheck);
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void notifyState(ScrollState state) {
        if (listener != null) {
            listener.onScrollChanged(state, getScrollX());
        }
    }
}
