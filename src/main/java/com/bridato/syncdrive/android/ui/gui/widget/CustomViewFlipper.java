/*
 * Adds overscroll edge glows to a view flipper. A caller feeds touch events to handleTouch, which
 * tracks one pointer's horizontal drag. When the listener reports no previous or next view,
 * handleTouch pulls the left or right glow by the drag distance as a fraction of the view width.
 * draw paints the glows over the children and keeps invalidating while either glow is still
 * animating. Neither method touches the glows until setViewListener supplies a listener, and
 * without one draw stops any glow that is running.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ViewFlipper;

public class CustomViewFlipper extends ViewFlipper {
    private EdgeEffectCompat leftEdgeEffect;
    private EdgeEffectCompat rightEdgeEffect;
    private CustomViewFlipper$ViewListener viewListener;
    /**
     * X position of the tracked pointer when the drag began or when the tracked pointer last
     * changed. It is not updated on move, so deltaX measures the whole drag so far.
     */
    private float lastMotionX;
    /**
     * Minimum horizontal travel, in pixels, before a drag pulls a glow, taken from the platform's
     * scaled paging slop.
     */
    private int touchSlop;
    /**
     * A value of -1 means no pointer is tracked. It is set on down and cleared when the drag ends.
     */
    private int activePointerId = -1;
    /**
     * True from a down event until the next up or cancel. Move events pull the glows only while
     * this is set.
     */
    private boolean isDragging;

    public CustomViewFlipper(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.setFocusable(true);
        this.leftEdgeEffect = new EdgeEffectCompat(context);
        this.rightEdgeEffect = new EdgeEffectCompat(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        // Needed so this container's draw runs at all, since the glows are painted there.
        this.setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the glows appear on top of them.
        super.draw(canvas);
        boolean alive = false;
        if(this.viewListener != null) {
            if(!this.leftEdgeEffect.isFinished()) {
                // glow along the left edge, drawn rotated
                int saveCount = canvas.save();
                // Height is the padded content height, used as the glow's width. Rotating 270
                // degrees and shifting makes the glow, which draws along its own top edge, run up
                // the left side.
                int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
                int width = this.getWidth();
                canvas.rotate(270.0F);
                canvas.translate((float)(-height + this.getPaddingTop()), 0.0F);
                this.leftEdgeEffect.setSize(height, width);
                // Each glow's draw returns true while it still animates, so OR-ing keeps alive set
                // if either edge needs another frame.
                alive |= this.leftEdgeEffect.draw(canvas) | false;
                canvas.restoreToCount(saveCount);
            }

            if(!this.rightEdgeEffect.isFinished()) {
                // glow along the right edge, drawn rotated
                int saveCount = canvas.save();
                int width = this.getWidth();
                int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
                // Rotating 90 degrees and shifting by the view width lays the glow along the right
                // edge.
                canvas.rotate(90.0F);
                canvas.translate((float)(-this.getPaddingTop()), (float)(-width));
                this.rightEdgeEffect.setSize(height, width);
                alive |= this.rightEdgeEffect.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        } else {
            // With no listener no glow is wanted, so any running glow is stopped.
            this.leftEdgeEffect.finish();
            this.rightEdgeEffect.finish();
        }

        if(alive) {
            // Asks for another frame so the glow animation keeps going.
            this.invalidate();
        }

    }

    /**
     * Passing null turns off the glow handling in both draw and handleTouch.
     */
    public final void setViewListener(CustomViewFlipper$ViewListener listener) {
        this.viewListener = listener;
    }

    /**
     * Tracks horizontal drags to show the edge glow when there is no previous
     * or next view. Always returns false.
     */
    public final boolean handleTouch(MotionEvent event) {
        // With no listener the event is ignored. Returning false in every case leaves the event
        // for other handlers to consume.
        if(this.viewListener != null) {
            int action = event.getAction();
            // Up and cancel go to the else branch below, which ends the drag and drops the tracked
            // pointer. The switch sees every other action.
            if(action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP) {
                boolean needsInvalidate;
                // Masking strips the pointer index bits, so down and up events for any additional
                // finger match their cases.
                switch(action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        this.isDragging = true;
                        this.lastMotionX = event.getX();
                        // The first pointer is tracked by id rather than index, because indices
                        // can shift as other fingers go down or up.
                        this.activePointerId = MotionEventCompat.getPointerId(event, 0);
                        needsInvalidate = false;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        this.activePointerId = -1;
                        if(this.isDragging) {
                            needsInvalidate = this.leftEdgeEffect.onRelease() | this.rightEdgeEffect.onRelease();
                            break;
                        }
                        needsInvalidate = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(this.isDragging) {
                            needsInvalidate = false;
                            try {
                                // If the tracked pointer cannot be found or its data is invalid,
                                // the exception is caught below and this move is skipped.
                                float deltaX = MotionEventCompat.getX(event, MotionEventCompat.findPointerIndex(event, this.activePointerId)) - this.lastMotionX;
                                // A rightward drag beyond the slop with no previous view pulls the
                                // left glow. For example, a width of 1000 and a deltaX of 250
                                // pulls by 0.25.
                                if(deltaX > this.touchSlop && this.viewListener != null && !this.viewListener.hasPrevious()) {
                                    needsInvalidate = this.leftEdgeEffect.onPull(Math.abs(deltaX / this.getWidth())) | false;
                                    break;
                                }

                                // A leftward drag beyond the slop with no next view pulls the
                                // right glow by the same fraction of the width.
                                if(deltaX < -this.touchSlop && this.viewListener != null && !this.viewListener.hasNext()) {
                                    needsInvalidate = this.rightEdgeEffect.onPull(Math.abs(deltaX / this.getWidth())) | false;
                                    break;
                                }
                            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                                break;
                            }
                        }
                        needsInvalidate = false;
                        break;
                    // The new finger becomes the tracked one, and its x becomes the new drag
                    // origin.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        needsInvalidate = false;
                        try {
                            int pointerIndex = MotionEventCompat.getActionIndex(event);
                            this.lastMotionX = MotionEventCompat.getX(event, pointerIndex);
                            this.activePointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                            // invalid pointer data, keep the current state
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        needsInvalidate = false;
                        try {
                            int pointerIndex = MotionEventCompat.getActionIndex(event);
                            // When the tracked finger lifts, tracking moves to index 1 if index 0
                            // went up, and otherwise to index 0.
                            if(MotionEventCompat.getPointerId(event, pointerIndex) == this.activePointerId) {
                                // the active pointer went up, switch to another one
                                int newPointerIndex = 1;
                                if(pointerIndex != 0) {
                                    newPointerIndex = 0;
                                }

                                this.lastMotionX = MotionEventCompat.getX(event, newPointerIndex);
                                this.activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                            }

                            // Reads the origin again from the tracked pointer. If tracking just
                            // moved, this gives the same value that was set above.
                            this.lastMotionX = MotionEventCompat.getX(event, MotionEventCompat.findPointerIndex(event, this.activePointerId));
                        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                            // invalid pointer data, keep the current state
                        }
                        break;
                    default:
                        needsInvalidate = false;
                        break;
                }

                if(needsInvalidate) {
                    this.invalidate();
                }
            } else {
                // The drag ends and the tracked pointer is forgotten.
                this.isDragging = false;
                this.activePointerId = -1;
            }

            return false;
        } else {
            return false;
        }
    }
}
