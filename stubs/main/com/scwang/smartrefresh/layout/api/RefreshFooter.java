package com.scwang.smartrefresh.layout.api;

/**
 * Small replacement written for this project, not the SmartRefreshLayout library: the footer handed to the
 * listener's footer callbacks, which this replacement never calls (it has no load-more).
 */
public interface RefreshFooter {
}
