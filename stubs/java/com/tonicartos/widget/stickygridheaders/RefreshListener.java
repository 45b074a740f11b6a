/*
 * Stand-in for RefreshListener of the changed StickyGridHeaders library the app uses: what
 * PullToRefreshLayout calls when it is pulled down (refresh) or up (load more).
 */
package com.tonicartos.widget.stickygridheaders;

public abstract class RefreshListener {

    public abstract void onRefresh(PullToRefreshLayout pullToRefreshLayout);

    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
    }
}
