/*
 * Stand-in for SmartRefreshLayout 1.0.x OnRefreshLoadmoreListener: called when the layout is
 * pulled down (refresh) or up (load more).
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshLoadmoreListener {
    void onRefresh(RefreshLayout refreshlayout);

    void onLoadmore(RefreshLayout refreshlayout);
}
