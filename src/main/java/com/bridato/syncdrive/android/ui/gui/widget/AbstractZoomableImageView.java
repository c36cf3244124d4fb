package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;

/**
 * The image is drawn through baseMatrix, which fits it to the view, followed by supplementMatrix,
 * which holds user zoom and pan. Subclasses supply the gestures and react to onScaleChanged.
 */
public abstract class AbstractZoomableImageView extends ImageView {
    @Inject
    protected Log mLog;
	/**
	 * Bitmap being visualized
	 */
    protected Bitmap bitmap;

    /**
     * The matrix containing initial transformation
     */
    protected Matrix baseMatrix = new Matrix();

    /**
     * The matrix containing additional user-defined transformations
     */
    protected Matrix supplementMatrix = new Matrix();

    /**
     * Handler used to run the fling and zoom animations
     */
    protected Handler handler = new Handler();

    /**
     * Posted action to be taken when the layout has been calculated
     */
    protected Runnable postLayoutRunnable = null;

    /**
     * Maximum zoom level
     */
    protected float maxScale = 2f;

    /**
     * Reused matrix holding the combined display transformation
     */
    protected final Matrix displayMatrix = new Matrix();

    /**
     * Temporary to get matrix values
     */
    protected final float[] matrixValues = new float[9];

    /**
     * Stays -1 until the first layout. A bitmap set before then gives negative ratios in
     * setBitmap, so maxScale keeps its previous value.
     */
    protected int viewWidth = -1;

    protected int viewHeight = -1;

    protected RectF bitmapRect = new RectF();
    protected RectF viewRect = new RectF();

    protected boolean keepZoom = true;

    protected boolean fitCenter = false;

    public AbstractZoomableImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        ((InjectedApplication) ctx.getApplicationContext()).inject(this);
        initialize();
    }

    /**
     * Default setup done from the constructor
     */
    protected void initialize() {
        // CENTER is used until a bitmap is set; setBitmap switches to MATRIX when matrices apply.
        setScaleType(ScaleType.CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // super.onTouchEvent can throw IllegalArgumentException. The error is logged and the event
        // is reported as unhandled.
        try {
            ret = super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            mLog.warningWithThrowable(
                    "AbstractZoomableImageView",
                    "onTouchEvent, e: %s", e);
        }
        return ret;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = (right - left);
        viewHeight = (bottom - top);

        // The field is cleared before running, so the runnable runs once, and one it registers
        // during run is kept for the next layout.
        final Runnable r = this.postLayoutRunnable;
        if (r != null) {
            this.postLayoutRunnable = null;
            r.run();
        }

        if (bitmap != null) {
            if (!fitCenter) {
                // scale the bitmap to fit inside the view and center it
                float layoutWidth = getWidth();
                float layoutHeight = getHeight();
                float bitmapWidth = bitmap.getWidth();
                float bitmapHeight = bitmap.getHeight();
                baseMatrix.reset();
                // Uniform fit by the smaller ratio, then centering. E.g. a 1000x500 bitmap in a
                // 500x500 view gives scale 0.5, a 500x250 image and offsets (0, 125).
                float scale = Math.min(layoutWidth / bitmapWidth, layoutHeight / bitmapHeight);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((layoutWidth - bitmapWidth * scale) / 2f,
                        (layoutHeight - bitmapHeight * scale) / 2f);
            } else {
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                int layoutWidth = getWidth();
                int layoutHeight = getHeight();
                bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);

                // A bitmap smaller than the view is only centered, never enlarged. E.g. 200x100 in
                // 400x300 maps to (100, 100, 300, 200).
                if (bitmapWidth <= layoutWidth && bitmapHeight <= layoutHeight) {
                    int leftOffset = (layoutWidth - bitmapWidth) / 2;
                    int topOffset = (layoutHeight - bitmapHeight) / 2;
                    viewRect.set(leftOffset, topOffset, bitmapWidth
                            + leftOffset, bitmapHeight + topOffset);
                } else {
                    // A larger bitmap is shrunk by the smaller ratio. Sizes are truncated to int,
                    // so offsets can be off by one pixel.
                    double dw = layoutWidth / (double) bitmapWidth;
                    double dh = layoutHeight / (double) bitmapHeight;

                    double scaleFactor = Math.min(dw, dh);

                    int leftOffset = (layoutWidth - (int) (bitmapWidth * scaleFactor)) / 2;
                    int topOffset = (layoutHeight - (int) (bitmapHeight * scaleFactor)) / 2;
                    viewRect.set(leftOffset, topOffset,
                            (int) (bitmapWidth * scaleFactor) + leftOffset,
                            (int) (bitmapHeight * scaleFactor) + topOffset);
                }

                baseMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);
            }
            // supplementMatrix is not reset here, so user zoom and pan survive a relayout.
            setImageMatrix(getDisplayMatrix());
        }

    }

    /**
     * Returns the max scale available in this ZoomableImageView.
     *
     * @return the max scale
     */
    public final float getMaxScale() {
        return maxScale;
    }

    /**
     * Sets the given bitmap to be visualized
     *
     * @param bitmap
     *            the bitmap to set
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false, false);
    }

    /**
     * maxScale becomes three times the larger bitmap-to-view ratio and never drops below its
     * current value. E.g. 3000x2000 in a 1000x1000 view gives max(3, 2) * 3 = 9. A null bitmap
     * resets it to 2.
     */
    public final void setBitmap(Bitmap bitmap, boolean keepZoom, boolean fitCenter) {
        this.keepZoom = keepZoom;
        this.fitCenter = fitCenter;
        super.setImageBitmap(bitmap);

        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }

        this.bitmap = bitmap;
        
        float scale;
        if (this.bitmap != null) {
            scale = Math.max(this.bitmap.getWidth()
                    / (float) viewWidth, this.bitmap.getHeight()
                    / (float) viewHeight) * 3f;
            if (scale < maxScale) {
                scale = maxScale;
            }
        } else {
            scale = 2f;
        }
        maxScale = scale;
        
        // Zoom is reset and matrices applied unless fitCenter is set without keepZoom. In that
        // case the view stays in CENTER and both matrices are ignored.
        if (!this.fitCenter || this.keepZoom) {
            supplementMatrix.reset();
            setImageMatrix(getDisplayMatrix());
            setScaleType(ScaleType.MATRIX);
        } else {
            setScaleType(ScaleType.CENTER);
        }
    }

    /**
     * Gets the Display Matrix
     *
     * @return The Display Matrix
     */
    private Matrix getDisplayMatrix() {
        // base is applied first and supplement after, so user pan and zoom act in view
        // coordinates. The same instance is returned on every call, so callers must not keep it
        // across calls.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(supplementMatrix);
        return displayMatrix;
    }

    /**
     * Gets the Display Rectangle
     *
     * @return the Display Rectangle
     */
    private RectF getDisplayRect() {
        // Returns null when no bitmap is set.
        RectF rect = null;

        if (null != bitmap) {
            Matrix m = getDisplayMatrix();
            rect = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
            m.mapRect(rect);
        }

        return rect;
    }

    /**
     * Gets the Scale factor
     *
     * @return the Scale factor in this moment
     */
    public final float getScale() {
        // Returns only the x scale of supplementMatrix: 1 means the base fit, independent of
        // baseMatrix. This assumes no rotation or skew.
        supplementMatrix.getValues(matrixValues);
        return matrixValues[0];
    }

    protected abstract void onScaleChanged(float scale);

    /**
     * Snap the bitmap to bounds
     *
     * @param x
     *            unused, both axes are always snapped
     * @param y
     *            unused, both axes are always snapped
     */
    private void snapToBounds(boolean x, boolean y) {
        if (null != bitmap) {
            RectF deltaRect = getTranslationDelta(true, true);

            if (deltaRect.left != 0 || deltaRect.top != 0) {
                translateBy(deltaRect.left, deltaRect.top);
            }
        }
    }

    /**
     * Only left (x shift) and top (y shift) are meaningful; right and bottom are 0. An axis
     * smaller than the view is centered, otherwise a gap at either edge is closed. E.g. height 300
     * in a 500 view with top 50 gives deltaY = 100 - 50 = 50. Without a bitmap the result is all
     * zero.
     */
    protected final RectF getTranslationDelta(boolean x, boolean y) {
        RectF rect = null;

        if (null == bitmap) {
            rect = new RectF(0f, 0f, 0f, 0f);
        } else {
            RectF displayRect = getDisplayRect();

            float deltaX = 0f, deltaY = 0f;

            float height = displayRect.height();
            float width = displayRect.width();

            if (y) {
                int viewHeight = getHeight();

                if (height < viewHeight) {
                    deltaY = ((viewHeight - height) / 2) - displayRect.top;
                } else if (displayRect.top > 0) {
                    deltaY = -displayRect.top;
                } else if (displayRect.bottom < viewHeight) {
                    deltaY = getHeight() - displayRect.bottom;
                }
            }

            if (x) {
                int viewWidth = getWidth();

                if (width < viewWidth) {
                    deltaX = ((viewWidth - width) / 2) - displayRect.left;
                } else if (displayRect.left > 0) {
                    deltaX = -displayRect.left;
                } else if (displayRect.right < viewWidth) {
                    deltaX = viewWidth - displayRect.right;
                }
            }

            rect = new RectF(deltaX, deltaY, 0, 0);
        }

        return rect;
    }

    /**
     * Translate the bitmap by the Translation Deltas
     *
     * @param deltaX
     *            the Translation Delta X
     * @param deltaY
     *            the Translation Delta Y
     */
    private void translateBy(float deltaX, float deltaY) {
        supplementMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getDisplayMatrix());
    }

    /**
     * Animates the zoom back to scale 1 around the view center; the arguments
     * are unused
     *
     */
    public final void zoomIn(float x, float y) {
        // Animates over 50 ms back to supplement scale 1, which is the base fit.
        animateZoom(1, getWidth() / 2f, getHeight() / 2f, 50f);
    }

    /**
     * Zoom to the desired scale by the desired point
     *
     * @param scale
     *            the scale to set th bitmap
     * @param focalX
     *            the x value of zooming point
     * @param focalY
     *            the y value of zooming point
     */
    protected final void zoomTo(float scale, float focalX, float focalY) {
        // Only the upper bound is clamped; there is no minimum scale here.
        if (scale > maxScale) {
            scale = maxScale;
        }

        // The relative factor is applied about the focal point. E.g. current 2 and target 3 give
        // 1.5.
        float deltaScale = scale / getScale();

        supplementMatrix.postScale(deltaScale, deltaScale, focalX, focalY);
        setImageMatrix(getDisplayMatrix());
        // Listeners see the new scale before the image is snapped back into bounds.
        onScaleChanged(getScale());
        snapToBounds(true, true);
    }

    /**
     * Scroll of the desired values for the axis
     *
     * @param distanceX
     *            the distance to scroll in x
     * @param distanceY
     *            the distance to scroll in y
     */
    public final void scrollBy(float distanceX, float distanceY) {
        scrollByInternal(distanceX, distanceY);
    }

    /**
     * The actual method that perform the scrolling of the desired values for
     * the axis
     *
     * @param distanceX
     *            the distance to scroll in x
     * @param distanceY
     *            the distance to scroll in y
     */
    protected final void scrollByInternal(float distanceX, float distanceY) {
        // Without a bitmap, rect is null and the distances are applied unclamped.
        RectF rect = getDisplayRect();
        RectF deltaRect = new RectF(distanceX, distanceY, 0, 0);

        // clamp the deltas only when the display rect is available
        if ((rect != null) && (deltaRect != null)) {
            float viewWidth = getWidth();
            float viewHeight = getHeight();

            if (rect.top >= 0f && rect.bottom <= viewHeight) {
                // the bitmap fits vertically, so don't scroll vertically
                deltaRect.top = 0f;
            }

            if (rect.left >= 0f && rect.right <= viewWidth) {
                // the bitmap fits horizontally, so don't scroll horizontally
                deltaRect.left = 0f;
            }

            // These clamps stop an edge of a larger image from being dragged inside the view.
            // Deltas are truncated to whole pixels.
            if (rect.top + deltaRect.top >= 0 && rect.bottom > viewHeight) {
                deltaRect.top = (int) (0f - rect.top);
            }

            if (rect.bottom + deltaRect.top <= (viewHeight - 0f)
                    && rect.top < 0) {
                deltaRect.top = (int) ((viewHeight - 0f) - rect.bottom);
            }

            if (rect.left + deltaRect.left >= 0) {
                deltaRect.left = (int) (0f - rect.left);
            }

            if (rect.right + deltaRect.left <= (viewWidth - 0f)) {
                deltaRect.left = (int) ((viewWidth - 0f) - rect.right);
            }
        }

        translateBy(deltaRect.left, deltaRect.top);
        // The snap re-centers any axis on which the image is smaller than the view.
        snapToBounds(true, true);
    }

    /**
     * Easing interpolation (cubic out)
     *
     * @param time
     *            the elapsed time
     * @param start
     *            the start value
     * @param end
     *            the change of the value over the whole duration
     * @param duration
     *            the total duration
     * @return the eased value
     */
    public static float easeOutCubic(float time, float start, float end,
            float duration) {
        // Computes start + end * ((t/d - 1)^3 + 1). It gives start at t = 0 and start + end at t =
        // d. Halfway, (-0.5)^3 + 1 = 0.875 of end. The time parameter is reassigned in place.
        return end
                * ((time = time / duration - 1) * time * time + 1)
                + start;
    }

    /**
     * Trigger the fling action of the desired values for the axis
     *
     * @param velocityX
     *            the velocity in x
     * @param velocityY
     *            the velocity in y
     */
    protected final void startFling(float velocityX, float velocityY,
            float scale) {
        // The velocities are used as total distances covered over 300 ms. The first step runs
        // later on the handler's looper, not inside this call.
        final long startTime = System.currentTimeMillis();
        final float duration = 300;

        handler.post(new AbstractZoomableImageView$1(this, duration, startTime, velocityX, velocityY));
    }

    /**
     * Trigger the zoom action of the desired values for the axis
     *
     * @param targetScale
     *            the final scale value
     * @param focalX
     *            the zooming x value
     * @param focalY
     *            the zooming y value
     * @param durationMs
     *            the duration of the animation
     */
    protected final void animateZoom(final float targetScale,
            final float focalX, final float focalY, final float durationMs) {
        final long startTime = System.currentTimeMillis();
        // The rate is per millisecond, which makes the zoom linear. E.g. going from 3 to 1 over 50
        // ms gives -0.04 per ms.
        final float deltaScale = (targetScale - getScale()) / durationMs;
        final float startScale = getScale();

        handler.post(new AbstractZoomableImageView$2(this, durationMs, startTime, startScale, deltaScale, focalX, focalY));
    }
}
