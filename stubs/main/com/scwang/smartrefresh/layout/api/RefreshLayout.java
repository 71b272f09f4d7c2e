package com.scwang.smartrefresh.layout.api;

/**
 * Small replacement written for this project, not the SmartRefreshLayout library: the layout handed to the
 * listener's callbacks, implemented by SmartRefreshLayout.
 */
public interface RefreshLayout {
}
