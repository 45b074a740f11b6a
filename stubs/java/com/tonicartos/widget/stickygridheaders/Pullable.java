/*
 * Stand-in for the pull interface of the changed StickyGridHeaders library the app uses: a view
 * that tells PullToRefreshLayout whether it may be pulled down or up now.
 */
package com.tonicartos.widget.stickygridheaders;

public interface Pullable {
    boolean canPullDown();

    boolean canPullUp();
}
