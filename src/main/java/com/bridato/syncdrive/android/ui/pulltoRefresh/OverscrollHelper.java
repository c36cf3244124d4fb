package com.bridato.syncdrive.android.ui.pulltoRefresh;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.bridato.syncdrive.android.ui.pulltoRefresh.PullToRefreshBase.Mode;

/**
 * Minor Helper class for PullToRefresh to handle over-scroll when enabled and
 * running on a device that supports it.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
final class OverscrollHelper {

	/**
	 * Same as a range of length zero, so any positive sum counts as past the end.
	 */
	static void handleOverscroll(PullToRefreshBase<?> view, int newScrollValue, int oldScrollValue, boolean scrollToTopWhenOverScrolling) {
		handleOverscrollRange(view, newScrollValue, oldScrollValue, 0, scrollToTopWhenOverScrolling);
	}
	static void handleOverscrollRange(PullToRefreshBase<?> view, int newScrollValue, int oldScrollValue, int maxDistance, boolean scrollToTopWhenOverScrolling) {
		if (view.isReadyForPull()) {
			final Mode mode = view.getMode();

			// Check Mode is enabled, and that we're currently allowed to over-scroll
			if (mode != Mode.DISABLED && !scrollToTopWhenOverScrolling && newScrollValue != 0) {
				// The sum of both scroll values is compared with the range 0 to maxDistance.
				final int scrollValue = newScrollValue + oldScrollValue;

				if (scrollValue < 0) {
					// This means that the Pull-to-Refresh View is being 'over-scrolled'
					// so we need to move it's Scroll Y position
					if (mode.canPullDown()) {
						// Below 0 the header moves by the overshoot: scrollY 0 and scrollValue -30
						// give a header scroll of -30.
						view.setHeaderScroll((int) (1.0F * (view.getScrollY() + scrollValue)));
					}
				} else if (scrollValue > maxDistance) {
					// This means that the Pull-to-Refresh View is being 'over-scrolled'
					// so we need to move it's Scroll Y position
					if (mode.canPullUp()) {
						// Past maxDistance only the excess is applied: scrollValue 130 with
						// maxDistance 100 adds 30.
						view.setHeaderScroll((int) (1.0F * (view.getScrollY() + scrollValue - maxDistance)));
					}
				} else if (Math.abs(scrollValue) <= 0 || Math.abs(scrollValue - maxDistance) <= 0) {
					// The scroll value rests at either end of the range, so
					// smoothScroll the view back to Position Zero
					view.smoothScrollTo(0);
				}
			}
		}
	}

	/**
	 * Every mode except OVER_SCROLL_NEVER allows over-scroll.
	 */
	static boolean isOverScrollAllowed(View view) {
		return view.getOverScrollMode() != View.OVER_SCROLL_NEVER;
	}
}
