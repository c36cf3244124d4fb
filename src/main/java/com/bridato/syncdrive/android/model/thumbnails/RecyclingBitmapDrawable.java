/*
 * BitmapDrawable that counts how many users hold, display or retain its bitmap, and gives the
 * bitmap back to a BitmapRecyclar when the counts allow. Each setter changes its counter under the
 * instance lock and then calls tryRecycle; setRetained calls it only once retainCount is zero or
 * below. Static counters record how often a retained drawable was never shown, for debug logging.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bridato.syncdrive.android.model.util.Log;

public class RecyclingBitmapDrawable extends BitmapDrawable {

	/**
	 * Shared by all drawables; their only use is the debug ratio logged on every 50th undisplayed
	 * release.
	 */
	private static int mUIDisplayCount = 0;
	private static int mTotalDisplayCount = 0;
	private final Log log;
	private BitmapRecyclar recycler;
	private int activeUseCount = 0;
	private int holdCount = 0;
	private int retainCount = 0;
	private boolean usedByDisplay = false;
	private boolean recycled = false;

	public RecyclingBitmapDrawable(Log log, Resources res, Bitmap bitmap,
			BitmapRecyclar bitmapRecycler) {
		super(res, bitmap);
		this.log = log;
		recycler = bitmapRecycler;

	}

	/**
	 * true adds a display use and marks the drawable as shown for good; false removes one use.
	 */
	public final void markInUse(boolean previous) {
		synchronized (this) {
			if (previous) {
				activeUseCount++;
				usedByDisplay = true;
			} else {
				activeUseCount--;
			}
		}
		tryRecycle();
	}

	public final void setRetained(boolean previous) {
		synchronized (this) {
			if (previous) {
				retainCount++;
				mTotalDisplayCount++;
			} else {
				retainCount--;
			}
		}
		if (retainCount <= 0) {
			tryRecycle();
		}
	}

	public final void setHeld(boolean previous) {
		synchronized (this) {
			if (previous) {
				holdCount++;
			} else {
				holdCount--;
			}
		}
		tryRecycle();
	}

	/**
	 * Hands the bitmap back to the recycler once it is no longer held or in
	 * use, unless it is still retained without having been displayed.
	 */
	private synchronized void tryRecycle() {
		if (holdCount <= 0 && activeUseCount <= 0 && hasValidBitmap()) {
			// Reduces to never displayed and still retained; such a bitmap is counted and kept
			// rather than pooled.
			if (!usedByDisplay && (usedByDisplay || retainCount > 0)) {

				mUIDisplayCount++;

				if ((mUIDisplayCount % 50) == 0)
					log.debug("RecyclingBitmapDrawable",
							"UI{O: %d, T: %d, rate: %s}", mUIDisplayCount,
							mTotalDisplayCount, (double) (mUIDisplayCount)
									/ mTotalDisplayCount);

			} else if (recycler != null) {
				// Marks the drawable as recycled before its bitmap goes back to the pool.
				recycled = true;
				recycler.returnToPool(getBitmap());
			}

		}
	}

	public synchronized final boolean isRecycled() {
		return recycled;
	}

	public synchronized final boolean hasValidBitmap() {
		Bitmap bmap = getBitmap();
		return !(bmap == null || bmap.isRecycled());
	}

}
