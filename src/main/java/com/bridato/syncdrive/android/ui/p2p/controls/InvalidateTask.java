/*
 * Runnable posted by AnimatedDropsDrawable after each draw; running it requests a redraw, which
 * produces the next animation frame.
 */
package com.bridato.syncdrive.android.ui.p2p.controls;

/**
 * Invalidates the drawable
 */
class InvalidateTask implements Runnable {

    final AnimatedDropsDrawable drawable;

    InvalidateTask(AnimatedDropsDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.invalidateSelf();
    }
}
