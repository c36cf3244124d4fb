/*
 * Runnable that zooms linearly from startScale around the focal point, adding deltaScale for each
 * elapsed millisecond, and reposts itself on the view's handler until durationMs has passed.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

class AbstractZoomableImageView$2 implements Runnable {
	final AbstractZoomableImageView view;
	final float deltaScale;
	final float durationMs;
	final float focalX;
	final float focalY;
	final long startTime;
	final float startScale;

	AbstractZoomableImageView$2(final AbstractZoomableImageView view,
                                final float durationMs, final long startTime, final float startScale,
                                final float deltaScale, final float focalX, final float focalY) {
		super();
		this.view = view;
		this.durationMs = durationMs;
		this.startTime = startTime;
		this.startScale = startScale;
		this.deltaScale = deltaScale;
		this.focalX = focalX;
		this.focalY = focalY;
	}

	@Override
	public void run() {
		// Capping elapsed at durationMs makes the last frame land exactly on the target. For
		// example, with start 1, target 2 and 50 ms, deltaScale is 0.02 and 1 + 0.02 * 50 = 2.
		float elapsed = Math.min(this.durationMs, System.currentTimeMillis() - this.startTime);
		this.view.zoomTo(this.startScale + this.deltaScale * elapsed, this.focalX, this.focalY);
		if (elapsed < this.durationMs) {
			this.view.handler.post(this);
		}
	}
}
