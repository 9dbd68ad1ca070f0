/*
 * TextView that turns vertical flicks into callbacks. Every touch event goes into one
 * VelocityTracker, and on release a vertical speed above 200 pixels per second in either direction
 * is reported. It consumes all touches so that it keeps receiving the rest of a gesture.
 */
package com.duanqu.aizhufu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.TextView;

public class TimeView extends TextView {
    private VelocityTracker velocityTracker = null;
    private SwipeListener swipeListener = null;

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 添加手势识别器
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // 手机被轻触或释放
        velocityTracker.addMovement(event);
        // 手机离开屏幕
        if (event.getAction() == MotionEvent.ACTION_UP) {
            velocityTracker.computeCurrentVelocity(1000);
            int vy = (int) velocityTracker.getYVelocity();
            // For example, vy 350 (downward) calls onSwipe(id, -1) and vy -300 gives 1; a speed of
            // 200 or less either way reports nothing.
            if (vy > 200 || vy < -200) {
                if (swipeListener != null) {
                    swipeListener.onSwipe(getId(), vy > 0 ? -1 : 1);
                }
            }
        }

        return true;
    }

    public final void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    public interface SwipeListener {
        void onSwipe(int id, int vy);
    }

}
