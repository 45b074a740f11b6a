package com.hikvision.automobile.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.tonicartos.widget.stickygridheaders.Pullable;

/**
 * A ListView inside a PullToRefreshLayout: it can be pulled down at its top, and up at its bottom
 * while setCanPullUp allows it.
 */
public class PullableListView extends ListView implements Pullable {
    private boolean canPullUp = true;

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    @Override
    public boolean canPullDown() {
        return !canScrollVertically(-1);
    }

    @Override
    public boolean canPullUp() {
        return canPullUp && !canScrollVertically(1);
    }
}
