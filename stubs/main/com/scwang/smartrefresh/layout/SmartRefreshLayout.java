package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

/**
 * Small replacement written for this project, not the SmartRefreshLayout library: a layout around
 * one scrolling child. Dragging down while the child is at its top moves the child down by half
 * the drag; letting go 60dp or more down holds it there in the refreshing state and calls the
 * listener's onHeaderReleased, until finishRefresh moves it back. A shorter pull springs back.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private final int threshold;
    private final int touchSlop;
    private OnMultiPurposeListener listener;
    private RefreshState state = RefreshState.None;
    private float downY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnMultiPurposeListener(OnMultiPurposeListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return state == RefreshState.Refreshing;
    }

    public void finishRefresh() {
        state = RefreshState.None;
        getChildAt(0).setTranslationY(0);
    }

    /**
     * Starts a pull once the finger has gone down past the touch slop with the child at its top.
     */
    private boolean pulling(MotionEvent ev) {
        if (state == RefreshState.None && ev.getY() - downY > touchSlop && !getChildAt(0).canScrollVertically(-1)) {
            state = RefreshState.PullDownToRefresh;
        }
        return state == RefreshState.PullDownToRefresh;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && pulling(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View child = getChildAt(0);
        float offset = Math.max(0, ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pulling(ev)) {
                    child.setTranslationY(offset);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == RefreshState.PullDownToRefresh) {
                    boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= threshold;
                    state = release ? RefreshState.Refreshing : RefreshState.None;
                    child.setTranslationY(release ? threshold : 0);
                    if (release && listener != null) {
                        listener.onHeaderReleased(null, threshold, threshold);
                    }
                }
                break;
        }
        return true;
    }
}
