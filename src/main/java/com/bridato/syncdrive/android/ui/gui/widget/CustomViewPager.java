/*
 * View pager whose swiping can be locked. While locked, it neither intercepts touches from its
 * children nor pages, but it still reports its own touch events as handled.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingLocked = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setPagingLocked(boolean locked) {
        this.pagingLocked = locked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true while locked consumes the event so that it goes no further, yet no paging
        // happens.
        return pagingLocked ? true : super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingLocked ? false : super.onInterceptTouchEvent(ev);
    }
}
