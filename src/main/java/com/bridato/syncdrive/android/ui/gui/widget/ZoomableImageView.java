/*
 * Adds pinch, double-tap, drag and fling zooming to an image view by feeding touch events to a
 * scale detector and a gesture detector, whose listeners call back into the view's zoom and scroll
 * methods. onTouch always gives the scale detector the event first, and passes it to the gesture
 * detector only while no pinch is running. When a finger lifts below scale 1, onTouch zooms back
 * to 1. currentScale is shared state: the listeners write it during gestures, and onScaleChanged
 * copies other scale changes into it whenever no pinch is in progress.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image View supporting pinch zoom on touch screen
 *
 */
@SuppressWarnings("unused")
public class ZoomableImageView extends AbstractZoomableImageView {

    protected static class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        final ZoomableImageView owner;

        ScaleListener(ZoomableImageView owner){
            this.owner = owner;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Scales relative to the last stored scale, then clamps the result to between 0.9 and
            // getMaxScale(); for example, currentScale 2 with factor 0.3 gives 0.6, which is
            // raised to 0.9.
            float targetScale = owner.currentScale*detector.getScaleFactor();
            targetScale = Math.min(owner.getMaxScale(), Math.max(targetScale, 0.9f));
            owner.zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
            // Stored here directly because onScaleChanged skips updates while this pinch is in
            // progress.
            owner.currentScale = Math.min(owner.getMaxScale(), Math.max(targetScale, 0.9f));
            owner.mLog.debug("ZoomableImageView", "onScale(), targetScale: %f, mCurrentScaleFactor: %f, detector.getScaleFactor(): %f", targetScale, owner.currentScale, detector.getScaleFactor());
            owner.zoomMode = 1;
            owner.invalidate();
            return true;
        }
    }

    protected static class GestureListener extends GestureDetector.SimpleOnGestureListener {

        final ZoomableImageView owner;

        GestureListener(ZoomableImageView owner){
            this.owner = owner;
        }

        @Override
        public boolean onDoubleTap (MotionEvent e){
            // Double tap toggles: any zoom above 1 resets to 1, otherwise it jumps to the maximum,
            // centred on the tap point.
            if (owner.getScale() > 1f) {
                owner.currentScale = 1f;
            } else {
                owner.currentScale = owner.getMaxScale();
            }
            owner.animateZoom(owner.currentScale, e.getX(), e.getY(), 200f);
            owner.invalidate();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            if (e1 != null && e2 != null) {
                if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) { return false; }
                if (owner.scaleDetector.isInProgress()) { return false; }
                // Dragging is ignored while two fingers or a pinch are active, and at exactly
                // scale 1.
                if (owner.getScale() == 1f) { return false; }
                // GestureDetector reports distance as previous minus current position, so negating
                // it moves the image along with the finger.
                owner.scrollBy(-distanceX, -distanceY);
                owner.invalidate();
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
            return false;
        }

        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){

            if (e1 != null && e2 != null) {
                if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) { return false; }
                if (owner.scaleDetector.isInProgress()) { return false; }

                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // Only a fling faster than 800 on either axis moves the image, by half the
                // finger's travel; a swipe from x 100 to x 400 gives 150.
                if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
                    owner.startFling(diffX / 2, diffY / 2, 300);
                    owner.invalidate();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            return false;
        }
    }

    protected ScaleGestureDetector scaleDetector;
    protected GestureDetector gestureDetector;
    protected ScaleListener scaleListener;
    protected GestureListener gestureListener;
    protected float currentScale;
    protected int zoomMode;

    @SuppressWarnings({ "UnusedDeclaration" })
    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void initialize(){
        super.initialize();
        // Both detectors are built once here, and currentScale starts at 1.
        gestureListener = new GestureListener(this);
        scaleListener = new ScaleListener(this);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
        currentScale = 1f;
        zoomMode = 1;
    }

    public final boolean onTouch(MotionEvent event){
        // Without keepZoom the event is left unconsumed and no gesture handling runs.
        if (!keepZoom) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Masking strips the pointer index bits so the action compares cleanly with ACTION_UP; a
        // release below scale 1 zooms back to 1.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                if (getScale() < 1f) {
                    zoomIn(1f, 50f);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected final void onScaleChanged(float scale){
        // During a pinch ScaleListener owns currentScale, so only changes made outside a pinch are
        // copied in.
        if (!scaleDetector.isInProgress()) {
            currentScale = scale;
        }
    }
}
