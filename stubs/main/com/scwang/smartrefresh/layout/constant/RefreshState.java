package com.scwang.smartrefresh.layout.constant;

/**
 * Small replacement written for this project, not the SmartRefreshLayout library: the states SmartRefreshLayout
 * passes through.
 */
public enum RefreshState {
    None, PullDownToRefresh, Refreshing
}
