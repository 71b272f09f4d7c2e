package com.scwang.smartrefresh.layout.api;

/**
 * Small replacement written for this project, not the SmartRefreshLayout library: the header handed to the
 * listener's header callbacks. This replacement draws no header view and hands null.
 */
public interface RefreshHeader {
}
