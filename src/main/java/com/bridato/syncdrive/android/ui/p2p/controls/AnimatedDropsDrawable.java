/*
 * Draws a looping animation of a funnel bitmap between two drop-stream bitmaps, with circles and
 * ovals in one color that grow, shrink and slide from the left stream toward the right one. Each
 * draw call advances a frame counter that selects the phase, so drawing drives the clock: draw
 * ends by posting an InvalidateTask that calls invalidateSelf after frameDelay ms, which leads to
 * the next draw. Layout rectangles are computed once from the bounds on the first draw. The ovals
 * of both streams persist between frames because each frame derives the next oval from the current
 * one.
 */
package com.bridato.syncdrive.android.ui.p2p.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * This class implements the drawable that has a funnel with tiny drops flowing through it.
 * The three bitmaps passed are the two drop streams and the funnel bitmap.
 */
public class AnimatedDropsDrawable extends Drawable {
    private int frameDelay;
    /**
     * Incremented at the start of every draw; it runs from 1 to 57, and frame 57 resets it to 0 so
     * the next draw is frame 1 again.
     */
    private int frame;
    private int drawTop = -1;
    private int drawLeft = -1;
    /**
     * Set once the first draw has derived all rectangles from the bounds; later bounds changes are
     * not read.
     */
    private boolean layoutDone = false;
    private int color;
    /**
     * Frame at which a stream-A drop first crossed stream B's center; zero means not yet, and the
     * frame-57 reset does not clear it.
     */
    private int circleStartFrame = 0;
    /**
     * Radius in pixels of the single pulsing circle, carried from frame to frame; each phase adds
     * or subtracts density-scaled steps.
     */
    private float radius = 0f;
    private int dropCountA = 0; // stream A drop count
    private int dropCountB = 0; //stream B drop count
    private Bitmap bitmapA;
    private Bitmap bitmapB;
    private Bitmap bitmapC;
    private Paint fillPaint;
    /**
     * Step base in pixels from measureOffsets; stream A ovals move dropOffsetA/5 per frame and
     * stream B ovals dropOffsetB/7.
     */
    private int dropOffsetA;
    private int dropOffsetB;
    private Handler handler = new Handler(Looper.getMainLooper());
    private float density = 1f;

    private Runnable invalidateTask = new InvalidateTask(this);
    private Paint backgroundPaint;
    private Rect srcRect = new Rect();
    private Rect dropRectA = new Rect();
    /**
     * Kept across frames because a non-spawn frame moves and shrinks the previous oval rather than
     * building a new one.
     */
    private RectF ovalA = new RectF();
    private Rect dropRectB = new Rect();
    private RectF ovalB = new RectF();
    private Rect centerRect = new Rect();
    private Rect backgroundRect = new Rect();

    /**
     * @param bitmapA bitmap for stream A
     * @param bitmapB bitmap for stream B
     * @param bitmapC bitmap for funnel
     * @param frameDelay delay in msec between frames
     * @param color color of the rain drop
     * @param density screen density
     */
    public AnimatedDropsDrawable(Bitmap bitmapA, Bitmap bitmapB, Bitmap bitmapC,
            int frameDelay, int color, float density) {
        this.bitmapA = bitmapA;
        this.bitmapB = bitmapB;
        this.bitmapC = bitmapC;
        this.frameDelay = frameDelay;
        this.color = color;
        this.density = density;

        fillPaint = new Paint();
        fillPaint.setColor(this.color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setDither(true);
        fillPaint.setAntiAlias(true);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        // Runs once here, so both stream bitmaps must be readable with getPixel at construction.
        measureOffsets();
    }

    @Override
    public void draw(Canvas canvas) {
        if(!layoutDone) {
            copyBounds(centerRect);

            // Centers the funnel using only the bounds' width and height, e.g. 300 px wide bounds
            // and a 100 px funnel give drawLeft 100.
            drawLeft = (centerRect.right - centerRect.left) / 2 - bitmapC.getWidth() / 2;
            drawTop =(centerRect.bottom - centerRect.top) / 2 - bitmapC.getHeight() / 2;

            centerRect.top = drawTop;
            centerRect.left = drawLeft;
            centerRect.right = centerRect.left + bitmapC.getWidth();
            centerRect.bottom = centerRect.top + bitmapC.getHeight();

            // Background spans the funnel plus 12.2 dp each side; at density 2 with drawLeft 100
            // and a 100 px funnel, left is (int) 75.6 = 75 and right (int) 224.4 = 224.
            backgroundRect.set((int) (drawLeft - 12.2 * density), drawTop, (int) (centerRect.right + (12.2 * density)), centerRect.bottom);

            copyBounds(dropRectA);
            // Stream A is vertically centered in the bounds and placed directly left of the
            // funnel.
            dropRectA.top += (Math.abs(dropRectA.height()) -  (Math.abs(bitmapA.getHeight()))) / 2;
            dropRectA.left = drawLeft - Math.abs(bitmapA.getWidth());
            dropRectA.right = dropRectA.left + Math.abs(bitmapA.getWidth());
            dropRectA.bottom = dropRectA.top + Math.abs(bitmapA.getHeight());

            copyBounds(dropRectB);
            dropRectB.top += (Math.abs(dropRectB.height()) -  (Math.abs(bitmapB.getHeight()))) / 2;
            // Stream B starts where the funnel ends, so the three rectangles line up left to right
            // without gaps.
            dropRectB.left = drawLeft + Math.abs(bitmapC.getWidth());
            dropRectB.right = dropRectB.left + Math.abs(bitmapB.getWidth());
            dropRectB.bottom = dropRectB.top + Math.abs(bitmapB.getHeight());

            layoutDone = true;
        }
        frame++;
        // At density 2: frames 1-8 grow the circle at A by 3.4 px to 27.2, frame 9 takes it to
        // 23.8, frames 10-18 shrink it by 1.4 to about 11.2, frames 30-48 grow it by 0.96 to about
        // 29.4 at B, and frames 49-56 shrink it by 3.4 to about 2.2.
        if (frame <= 8) {// drop grow phase
            radius += 1.7 * density;
            canvas.drawCircle(dropRectA.centerX(),
                    dropRectA.centerY(), radius, fillPaint);
        } else if (frame == 9) { //disappear in closing phase
            radius -= 1.7 * density;
            canvas.drawCircle(dropRectA.centerX(),
                    dropRectA.centerY(), radius, fillPaint);
        } else if (frame <= 26) {
            // The threshold is raw pixels while the step is density-scaled, so shrinking stops at
            // the first value at or below 12 px.
            if (radius > 12) {
                radius -= 0.7 * density;
            }
            // Stream A spawns a drop on frames 10, 14, 18, 22 and 26, since (frame - 10) % 4 == 0
            // there.
            drawDropA(canvas, 10, 4, (int) (16.5 * density), 0.95f, 0.9f);
            canvas.drawCircle(dropRectA.centerX(),
                    dropRectA.centerY(), radius, fillPaint);
            if (frame >= 22) {
                //draw stream b
                drawDropB(canvas, 22, 5, (int) (9.5 * density), 0.95f, 0.9f);
            }
        } else if (frame <= 42) {
            //draw stream b
            if (frame <= 30) {
                // Frames 27-30 keep moving stream A with a smaller endRadius; only frame 30
                // spawns, as (30 - 10) % 4 == 0.
                drawDropA(canvas, 10, 4, (int) (9.5 * density), 0.95f, 0.9f);
            }
            // Stream B spawns on frames 22, 27, 32, 37 and 42, since (frame - 22) % 5 == 0 there.
            drawDropB(canvas, 22, 5, (int) (9.5 * density), 0.95f, 0.9f);
            if (frame >= 30) {
                radius += 0.48 * density;
            }
            canvas.drawCircle(dropRectB.centerX(),
                    dropRectB.centerY(), radius, fillPaint);
        } else if (frame <= 48) { //rising phase
            radius += 0.48 * density;
            canvas.drawCircle(dropRectB.centerX(),
                    dropRectB.centerY(), radius, fillPaint);
        } else if (frame <= 56) { //closing phase
            radius -= 1.7 * density;
            canvas.drawCircle(dropRectB.centerX(),
                    dropRectB.centerY(), radius, fillPaint);
        } else if (frame == 57) { //re-initialize
            // Frame 57 draws no circle; it only clears counters, radius and ovals.
            dropCountA = dropCountB = 0;
            radius = 0f;
            frame = 0;
            ovalA.top = 0;
            ovalA.left = 0;
            ovalA.bottom = 0;
            ovalA.right = 0;
            ovalB.top = 0;
            ovalB.left = 0;
            ovalB.bottom = 0;
            ovalB.right = 0;
        }
        // srcRect is reused for all three bitmaps; top and left stay 0 and only right and bottom
        // change to each bitmap's size.
        srcRect.top = srcRect.left = 0;
        srcRect.right = bitmapC.getWidth();
        srcRect.bottom = bitmapC.getHeight();

        // Draw the white background first, then the funnel and both drop bitmaps
        canvas.drawRect(backgroundRect, backgroundPaint);
        // These draws come after this frame's circles and ovals, so the background and bitmaps
        // cover them wherever they overlap.
        canvas.drawBitmap(bitmapC, srcRect, centerRect, null);

        srcRect.right = bitmapA.getWidth();
        srcRect.bottom = bitmapA.getHeight();
        canvas.drawBitmap(bitmapA, srcRect, dropRectA, null);

        srcRect.right = bitmapB.getWidth();
        srcRect.bottom = bitmapB.getHeight();
        canvas.drawBitmap(bitmapB, srcRect, dropRectB, null);
        // Scheduling the next invalidate from inside draw keeps the loop going; if draw stops
        // being called, no further frame is posted.
        handler.postDelayed(invalidateTask, frameDelay);
    }

    /**
     * Advances stream A one frame: a spawn frame places a new oval at dropRectA's center, any
     * other frame slides and shrinks the current one, then it is drawn or, once past B's center,
     * replaced by a circle at B.
     */
    private void drawDropA(Canvas canvas, int startFrame, int interval, int endRadius,
            float widthScale, float heightScale) {
        int radius;
        if ((frame - startFrame) % interval == 0) {
            int dropCount = dropCountA;
            // Each new drop is 10% of endRadius smaller: with endRadius 33 the radii are 33, 29,
            // 26 after int truncation; at most six spawns per cycle keep fr at 0.5 or more.
            float fr = 1f - (((float) dropCount) / 10f);
            radius = (int) (((float) endRadius) * fr);
            dropCountA++;
            ovalA.left = dropRectA.centerX() - radius;
            ovalA.right = ovalA.left + 2 * radius;
            ovalA.top = dropRectA.centerY() - ((float) radius *0.9f);
            ovalA.bottom = ovalA.top + ((float) 2 * (float) radius * 0.9f);
        } else {
            // Halving then scaling by 0.9 around the center keeps 90% of the previous height each
            // frame, while width is multiplied by widthScale.
            float height = Math.abs(ovalA.height()) / 2;
            float width = Math.abs(ovalA.width());
            ovalA.left += (float) dropOffsetA / 5.0;
            ovalA.top = dropRectA.centerY() - (height * 0.9f);
            ovalA.right = ovalA.left + (width * widthScale);
            ovalA.bottom = ovalA.top + ((float) 2 * height * 0.9f);
        }
        if (ovalA.centerX() < dropRectB.centerX()) {
            // dropCountA was already incremented on a spawn frame, so a drop is never drawn on the
            // frame it spawns; it first appears one frame later.
            if (!(dropCountA > 0 && (frame - startFrame) % interval == 0)) {
                canvas.drawOval(ovalA, fillPaint);
            }
        } else {
            if (circleStartFrame == 0) {
                circleStartFrame = frame;
            }
            int endRadiusA = 28;
            // Radius depends on the frame of the first crossing, e.g. frame 20 gives (28 - 20) *
            // 1.3 = 10.4 px.
            canvas.drawCircle(dropRectB.centerX(),
                    dropRectB.centerY(), (endRadiusA - circleStartFrame) * 1.3f, fillPaint);
        }
    }

    private void drawDropB(Canvas canvas, int startFrame, int interval, int endRadius,
            float widthScale, float heightScale) {
        int radius;
        if ((frame - startFrame) % interval == 0) {
            // Each new stream-B drop is 5% of endRadius larger: with endRadius 19 the radii are
            // 19, 19, 20, 21 after int truncation.
            float fr = 1f + (((float) dropCountB) / 20f);
            radius = (int) (((float) endRadius) * fr);
            dropCountB++;
            // Starts half an offset left of B's center and moves right by dropOffsetB/7 per frame.
            ovalB.left = dropRectB.centerX() - (dropOffsetB / 2) - radius;
            ovalB.right = ovalB.left + 2 * radius;
            ovalB.top = dropRectB.centerY() - ((float) radius*0.9f);
            ovalB.bottom = ovalB.top + ((float)2 * (float)radius*0.9f);

        } else {
            float height = Math.abs(ovalB.height()) / 2;
            float width = Math.abs(ovalB.width());
            ovalB.left += (float) dropOffsetB / 7.0;
            ovalB.top = dropRectB.centerY() - (height*0.9f);
            ovalB.right = ovalB.left + (width * widthScale);
            ovalB.bottom = ovalB.top + ((float)2 * height * 0.9f);
        }
        // Drawn only until its center passes B's center; it stays hidden until the next spawn
        // places it again.
        if (ovalB.centerX() <= dropRectB.centerX()) {
            canvas.drawOval(ovalB, fillPaint);
        }
    }

    /**
     * Scans the middle row of each stream bitmap rightward from its center, counting transparent
     * or pure-white pixels until another color, then doubles the count, e.g. 6 clear pixels give
     * 12.
     */
    private void measureOffsets() {
        int firstPoint = bitmapA.getWidth()/2;
        int firstPointY = bitmapA.getHeight()/2;
        int dropColor;
        // Precondition: a pixel neither transparent nor white must lie right of center on that
        // row, otherwise getPixel goes past the bitmap's width and throws
        // IllegalArgumentException.
        while(true) {
            dropColor = bitmapA.getPixel(firstPoint, firstPointY);
            if (dropColor == Color.TRANSPARENT || dropColor == Color.WHITE) {
                firstPoint++;
                dropOffsetA++;
            } else {
                break;
            }
        }
        dropOffsetA *= 2;

        firstPoint = bitmapB.getWidth()/2;
        firstPointY = bitmapB.getHeight()/2;
        while(true) {
            dropColor = bitmapB.getPixel(firstPoint, firstPointY);
            if (dropColor == Color.TRANSPARENT || dropColor == Color.WHITE) {
                firstPoint++;
                dropOffsetB++;
            } else {
                break;
            }
        }
        dropOffsetB *= 2;

        // Both streams then use the larger offset, so their step sizes derive from the same value.
        if(dropOffsetB > dropOffsetA) {
            dropOffsetA = dropOffsetB;
        } else {
            dropOffsetB = dropOffsetA;
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
