/*
 * Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh), which no registry serves in
 * this form: the pull container of the StickyGridHeaders stand-in, where pulling down calls
 * onRefresh and pulling up onLoadmore, each only while enabled; finishRefresh / finishLoadmore
 * end them. autoRefresh starts a refresh as a pull would.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;
import com.tonicartos.widget.stickygridheaders.PullToRefreshLayout;

public class SmartRefreshLayout extends PullToRefreshLayout implements RefreshLayout {
    private OnRefreshLoadmoreListener listener;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loading more when the list is scrolled to its end: this layout loads more only when pulled.
     */
    public void setEnableAutoLoadmore(boolean enable) {
    }

    public void setOnRefreshLoadmoreListener(OnRefreshLoadmoreListener listener) {
        this.listener = listener;
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    public void autoRefresh() {
        if (enableRefresh && state == IDLE) {
            start(true);
        }
    }

    public void finishRefresh(boolean success) {
        finish(REFRESHING);
    }

    public void finishLoadmore(boolean success) {
        finish(LOADING);
    }

    @Override
    protected boolean canPull(boolean down) {
        return (down ? enableRefresh : enableLoadmore) && super.canPull(down);
    }

    @Override
    protected void onPulled(boolean down) {
        if (listener != null) {
            if (down) {
                listener.onRefresh(this);
            } else {
                listener.onLoadmore(this);
            }
        }
    }
}
