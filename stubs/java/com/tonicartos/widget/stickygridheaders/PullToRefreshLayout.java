/*
 * Stand-in for PullToRefreshLayout of the changed StickyGridHeaders library the app uses: a
 * container whose first child can be pulled down to refresh and pulled up to load more, when the
 * child allows it (a Pullable says so itself; another view when it cannot scroll further that
 * way). A pull of at least TRIGGER_DP (the child follows the finger at half speed) starts the
 * refresh or load; the child stays moved until refreshFinish or loadmoreFinish.
 */
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
    protected static final int IDLE = 0;
    protected static final int REFRESHING = 1;
    protected static final int LOADING = 2;
    private static final int TRIGGER_DP = 60;

    protected int state = IDLE;
    private RefreshListener listener;
    private boolean pulling = false;
    private boolean pullDown;
    private float downY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void refreshFinish(int refreshResult) {
        finish(REFRESHING);
    }

    public void loadmoreFinish(int refreshResult) {
        finish(LOADING);
    }

    protected boolean canPull(boolean down) {
        View child = getChildAt(0);
        if (child instanceof Pullable) {
            return down ? ((Pullable) child).canPullDown() : ((Pullable) child).canPullUp();
        }
        return child != null && !child.canScrollVertically(down ? -1 : 1);
    }

    protected void onPulled(boolean down) {
        if (listener != null) {
            if (down) {
                listener.onRefresh(this);
            } else {
                listener.onLoadMore(this);
            }
        }
    }

    /**
     * Starts a refresh (down) or a load, as a pull that went far enough does.
     */
    protected void start(boolean down) {
        state = down ? REFRESHING : LOADING;
        move(down ? trigger() : -trigger());
        onPulled(down);
    }

    protected void finish(int from) {
        if (state == from) {
            state = IDLE;
            move(0);
        }
    }

    private float trigger() {
        return TRIGGER_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * How far the child follows a pull: half the finger's way, never past its resting place.
     */
    private float offset(MotionEvent ev) {
        float half = (ev.getY() - downY) / 2;
        return pullDown ? Math.max(0, half) : Math.min(0, half);
    }

    private void move(float offset) {
        View child = getChildAt(0);
        if (child != null) {
            child.setTranslationY(offset);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = ev.getY() - downY;
                if (!pulling && state == IDLE
                        && Math.abs(distance) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && canPull(distance > 0)) {
                    pulling = true;
                    pullDown = distance > 0;
                    // the child's own touch (a scroll or a click) ends here
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    move(offset(ev));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (Math.abs(offset(ev)) >= trigger()) {
                        start(pullDown);
                    } else {
                        move(0);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
