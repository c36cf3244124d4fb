/*
 * Implements an ImageButton that reports repeat steps while it is held. A long click records the
 * press time, resets the count and posts the repeater. The repeater reports steps 0, 1, 2 and so
 * on every 400 ms while pressed. On release, pending steps are cancelled and a final step with
 * count -1 is sent.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class RepeatingImageButton extends ImageButton implements
					View.OnLongClickListener {

    /**
     * Zero means no hold is in progress; ACTION_UP uses it to decide whether to send the release
     * step.
     */
    private long lastPressTime;
    private int repeatCount;
    private RepeatingImageButton$RepeatListener listener;

    // Called by the repeat runnable to report one repeat step.
    static void fireRepeat(RepeatingImageButton button, boolean reset) {
        button.notifyRepeat(false);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
        setOnLongClickListener(this);
    }
    
    public final void setRepeatListener(RepeatingImageButton$RepeatListener listener) {
        this.listener = listener;
    }

    private void notifyRepeat(boolean reset) {
        if (listener != null) {
            long now = SystemClock.elapsedRealtime();
            // The count advances only when a listener is set. The first step reports 0 and later
            // steps report 1, 2 and so on.
            int count = reset ? -1 : repeatCount++;
            listener.onRepeat(this, now - lastPressTime, count);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The repeater must be removed before the release step, or a pending step could arrive
        // after -1.
        if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            removeCallbacks(repeater);
            if (lastPressTime != 0) {
                notifyRepeat(true);
                lastPressTime = 0;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click, so the platform does not also perform a click
        // when the finger lifts.
        lastPressTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    private final Runnable repeater = new RepeatingImageButton$1(this);

}
