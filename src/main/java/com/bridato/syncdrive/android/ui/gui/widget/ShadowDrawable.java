/*
 * Draws a content drawable framed by four edge bitmaps, optionally fitted to the content's aspect
 * ratio. On each draw it first checks that the content can be drawn. It then works out a target
 * box: the bounds, or a centred box with the content's proportions. Each edge bitmap that is still
 * reachable is stretched into an inset band of that box. Last, the content is drawn inside the box
 * shrunk by the insets. With mirroring on and bitmap-backed content, a centred vertical slice of
 * the bitmap matching the box's proportions is drawn instead.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.thumbnails.RecyclingBitmapDrawable;

import java.lang.ref.WeakReference;

public class ShadowDrawable extends Drawable {
	
	private Drawable content;
	/**
	 * Held weakly, so a bitmap may be collected while this drawable lives; draw skips any band
	 * whose bitmap is gone.
	 */
	private WeakReference<Bitmap> cornerTopLeft;
	private WeakReference<Bitmap> cornerTopRight;
	private WeakReference<Bitmap> cornerBottomLeft;
	private WeakReference<Bitmap> cornerBottomRight;
	private int leftInset;
	private int rightInset;
	private int topInset;
	private int bottomInset;
	
	private boolean keepAspectRatio = false;
	private boolean mirrored = false;
	
	/**
	 * Reused on every draw. destRect is the source rectangle passed to drawBitmap and shadowRect
	 * is the destination.
	 */
	private Rect destRect = new Rect();
	private Rect shadowRect = new Rect();
	
	/**
	 * Insets are pixel thicknesses of the bands, and the content is drawn inside the box reduced
	 * by the same insets.
	 */
	public ShadowDrawable(Drawable content,
			Bitmap topLeft, Bitmap topRight, 
			Bitmap bottomLeft, Bitmap bottomRight,
			int leftInset, int rightInset, 
			int topInset, int bottomInset, boolean keepAspectRatio) {
		
		this.content = content;
		
		if (this.content instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable)this.content).setRetained(true);
		}
		
		this.cornerTopLeft = new WeakReference<Bitmap>(topLeft);
		this.cornerTopRight = new WeakReference<Bitmap>(topRight);
		this.cornerBottomLeft = new WeakReference<Bitmap>(bottomLeft);
		this.cornerBottomRight = new WeakReference<Bitmap>(bottomRight);
		this.leftInset = leftInset;
		this.rightInset = rightInset;
		this.topInset = topInset;
		this.bottomInset = bottomInset;
		this.keepAspectRatio = keepAspectRatio;
	}

	@Override
	public void draw(Canvas canvas) {
		
		
		boolean contentOk = true;
		
		// Null content or a recycled bitmap draws nothing, not even the bands. A BitmapDrawable
		// with no bitmap still counts as drawable.
		if (content == null) {
			contentOk = false;
		} else if (content instanceof RecyclingBitmapDrawable) {
			contentOk = ((RecyclingBitmapDrawable)content).hasValidBitmap();
		} else if (content instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable)content;
			if (bd.getBitmap() != null) {
				contentOk = !bd.getBitmap().isRecycled();
			}
		}
		
		if (contentOk) {
			// The band steps set only right and bottom, and the mirror step moves top, so the
			// source origin is reset on every draw.
			destRect.top = 0;
			destRect.left = 0;
			
			int w, h;
			int boundsLeft = 0, boundsRight = 0, boundsTop = 0, boundsBottom = 0;
			
			// Example: bounds 0,0,200,100 with 50 by 50 content give ratio 2 against 1, so the box
			// width becomes 50*100/50 = 100, centred from 50 to 150 at full height. A narrower
			// target keeps full width and centres a reduced height instead. With no intrinsic size
			// the box stays zero and the bounds are used.
			if (keepAspectRatio && (w = content.getIntrinsicWidth()) > 0 && (h = content.getIntrinsicHeight()) > 0) {
	
				copyBounds(shadowRect);
				
				if (Math.abs((float)shadowRect.width()/(float)shadowRect.height()) > (float)w/(float)h) {
					
					boundsLeft=shadowRect.left+((shadowRect.right-shadowRect.left-Math.abs(w*shadowRect.height())/ h) /2);
					boundsRight = boundsLeft+Math.abs((w*shadowRect.height())/h);
					boundsTop=shadowRect.top;
					boundsBottom=shadowRect.bottom;
				} else {
					
					boundsLeft = shadowRect.left;
					boundsRight = shadowRect.right;
					
					boundsTop=shadowRect.top+((shadowRect.bottom-shadowRect.top-Math.abs(h*shadowRect.width())/w)/2);
					boundsBottom=boundsTop+Math.abs((h*shadowRect.width())/w);
				}
			}

			// The top-left bitmap fills the left band: leftInset wide, between the top and bottom
			// insets.
			if (cornerTopLeft.get() != null) {
				setBoundsOrDefault(shadowRect, boundsLeft, boundsTop, boundsRight, boundsBottom);
				
				destRect.right = cornerTopLeft.get().getWidth();
				destRect.bottom = cornerTopLeft.get().getHeight();
				
				shadowRect.top += topInset;
				shadowRect.right = shadowRect.left + leftInset;
				shadowRect.bottom -= bottomInset;
				
				canvas.drawBitmap(cornerTopLeft.get(), destRect, shadowRect, null);
			}
			
			// The top-right bitmap fills the right band: rightInset wide, between the top and
			// bottom insets.
			if (cornerTopRight.get() != null) {
				setBoundsOrDefault(shadowRect, boundsLeft, boundsTop, boundsRight, boundsBottom);
				
				destRect.right = cornerTopRight.get().getWidth();
				destRect.bottom = cornerTopRight.get().getHeight();
				
				shadowRect.left = shadowRect.right - rightInset;
				shadowRect.top += topInset;
				shadowRect.bottom -= bottomInset;
				
				canvas.drawBitmap(cornerTopRight.get(), destRect, shadowRect, null);
			}
			
			// The bottom-left bitmap fills the top band: topInset tall, between the left and right
			// insets.
			if (cornerBottomLeft.get() != null) {
				setBoundsOrDefault(shadowRect, boundsLeft, boundsTop, boundsRight, boundsBottom);
				
				destRect.right = cornerBottomLeft.get().getWidth();
				destRect.bottom = cornerBottomLeft.get().getHeight();
				
				shadowRect.left += leftInset;
				shadowRect.right -= rightInset;
				shadowRect.bottom = shadowRect.top + topInset;
				
				canvas.drawBitmap(cornerBottomLeft.get(), destRect, shadowRect, null);
			}
			
			// The bottom-right bitmap fills the bottom band: bottomInset tall, between the left
			// and right insets.
			if (cornerBottomRight.get() != null) {
				setBoundsOrDefault(shadowRect, boundsLeft, boundsTop, boundsRight, boundsBottom);
				
				destRect.right = cornerBottomRight.get().getWidth();
				destRect.bottom = cornerBottomRight.get().getHeight();
				
				shadowRect.left += leftInset;
				shadowRect.right -= rightInset;
				shadowRect.top = shadowRect.bottom - bottomInset;
				
				canvas.drawBitmap(cornerBottomRight.get(), destRect, shadowRect, null);
			}
			
			// Restores the full box, since each band step narrowed shadowRect.
			setBoundsOrDefault(shadowRect, boundsLeft, boundsTop, boundsRight, boundsBottom);
			

			if (mirrored && content instanceof BitmapDrawable && ((BitmapDrawable)content).getBitmap() != null) {
				Bitmap srcBmp = ((BitmapDrawable)content).getBitmap();
				
				// Example: a 200 by 100 box gives aspect 0.5, so a 400 by 600 bitmap yields
				// subHeight 200 and yFrom 200, and rows 200 to 400 are drawn.
				double aspect = Math.abs((double)shadowRect.height()/(double)shadowRect.width());
				final int srcWidth = srcBmp.getWidth();
				final int srcHeight = srcBmp.getHeight();
				final int subHeight = (int)(aspect*srcWidth);
				final int yFrom = (srcHeight - subHeight)>>1;
				
				destRect.top = yFrom;
				destRect.left = 0;
				destRect.right = srcWidth;
				destRect.bottom = yFrom+subHeight;
				
				shadowRect.left = shadowRect.left + leftInset;
				shadowRect.top = shadowRect.top + topInset;
				shadowRect.right = shadowRect.right - rightInset;
				shadowRect.bottom = shadowRect.bottom - bottomInset;
				
				canvas.drawBitmap(srcBmp, destRect, shadowRect, null);
			} else {
			
				// The content's bounds are overwritten on every draw.
				content.setBounds(shadowRect.left + leftInset,
						shadowRect.top + topInset,
						shadowRect.right - rightInset,
						shadowRect.bottom - bottomInset);
				
				content.draw(canvas);
			}
		}
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		
	}
	
	/**
	 * Turns mirroring on whatever the argument; nothing here turns it off.
	 */
	public final void enableMirror(boolean enable) {
		mirrored = true;
	}

	/**
	 * The computed box is used only when its right and bottom are positive. Otherwise the
	 * drawable's own bounds are used, which always happens when aspect fitting is off.
	 */
	private void setBoundsOrDefault(Rect rect, int left, int top, int right, int bottom) {
		if (right > 0 && bottom > 0) {
			rect.set(left, top, right, bottom);
		} else {
			copyBounds(rect);
		}
	}
}
