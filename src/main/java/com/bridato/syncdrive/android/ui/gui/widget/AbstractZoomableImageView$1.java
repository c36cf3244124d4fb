/*
 * Runnable that animates a fling as a scroll of totalX by totalY over duration milliseconds. It
 * reposts itself on the view's handler until that time has passed. Each run eases the offset with
 * easeOutCubic and scrolls only the change since the last frame, which is tracked in lastX and
 * lastY. On the final frame it nudges the image back inside the view bounds.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.graphics.RectF;

class AbstractZoomableImageView$1 implements Runnable {
	final AbstractZoomableImageView view;
	final float duration;
	final long startTime;

	final float totalX;
	final float totalY;
	float lastX;

	float lastY;

	AbstractZoomableImageView$1(final AbstractZoomableImageView view,
                                final float duration, final long startTime, final float totalX, final float totalY) {
		super();
		this.view = view;
		this.duration = duration;
		this.startTime = startTime;
		this.totalX = totalX;
		this.totalY = totalY;
		this.lastX = 0.0F;
		this.lastY = 0.0F;
	}

	@Override
	public void run() {
		float elapsed = Math.min(this.duration, System.currentTimeMillis() - this.startTime);
		float x = AbstractZoomableImageView.easeOutCubic(elapsed, 0.0F, this.totalX, this.duration);
		float y = AbstractZoomableImageView.easeOutCubic(elapsed, 0.0F, this.totalY, this.duration);
		this.view.scrollByInternal(x - this.lastX, y - this.lastY);
		this.lastX = x;
		this.lastY = y;
		if (elapsed < this.duration) {
			this.view.handler.post(this);
			return;
		}
		RectF deltaRect = this.view.getTranslationDelta(true, true);
		if ((deltaRect.left != 0.0F) || (deltaRect.top != 0.0F)) {
			this.view.scrollBy(deltaRect.left, deltaRect.top);
		}
	}
}
