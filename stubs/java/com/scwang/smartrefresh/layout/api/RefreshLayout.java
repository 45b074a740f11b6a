/*
 * Stand-in for SmartRefreshLayout 1.0.x RefreshLayout: the layout handed to its listener.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
