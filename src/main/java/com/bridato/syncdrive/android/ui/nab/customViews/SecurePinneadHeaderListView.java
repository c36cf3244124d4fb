package com.bridato.syncdrive.android.ui.nab.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.bridato.syncdrive.android.ui.nab.adapters.CloudContactsCursorAdapter.CloudContactsFragmentInterfaceListener;
import com.bridato.syncdrive.android.ui.pulltoRefresh.pinnedheader.PinnedHeaderListView;

/**
 * Pinned-header list of the contacts screens that survives its cursor changing under it: when
 * laying out or drawing the rows fails because the adapter's data moved on, the failure is caught
 * and the listener reloads the list instead of the screen crashing.
 */
public class SecurePinneadHeaderListView extends PinnedHeaderListView {

    private CloudContactsFragmentInterfaceListener listener;

    public SecurePinneadHeaderListView(Context context) {
        super(context);
    }

    public SecurePinneadHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecurePinneadHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(CloudContactsFragmentInterfaceListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the fast-scroll index, so that the next setFastScrollEnabled(true) builds it from the
     * adapter's current sections.
     */
    public void resetScroller() {
        setFastScrollEnabled(false);
    }

    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (IllegalStateException e) {
            reload();
        } catch (IndexOutOfBoundsException e) {
            reload();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            reload();
        } catch (IllegalStateException e) {
            reload();
        }
    }

    private void reload() {
        if (listener != null) {
            listener.restartLoader();
        }
    }
}
