/*
 * Shows a one-time quick-start overlay over its content until the user taps it. A status value
 * kept in two places decides whether to show it: the injected PreferencesEndPoint and the NAB
 * shared preferences. When shown, the overlay is inflated, tracked in analytics and made tappable.
 * A tap removes the overlay and writes dismissed (1) to both stores. While it is showing,
 * orientation or configuration changes rebuild it, which re-reads the stored status.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;

import javax.inject.Inject;

public class QuickStartView extends FrameLayout implements View.OnClickListener, Constants {

	@Inject
	NabUiUtils mNabUiUtils;
	@Inject
	Analytics mClientAnalytics;
	@Inject
	PreferencesEndPoint mPep;

	@Inject
	Log mLog;

	/**
	 * Kept so a rebuilt overlay gets the mask visibility last passed to setOverlayVisibility.
	 */
	private int overlayVisibility = View.VISIBLE;
	/**
	 * Updated only when the overlay is inflated, so it holds the orientation the current overlay
	 * was built for.
	 */
	private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

	public QuickStartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((InjectedApplication) context.getApplicationContext()).inject(this);
		// Injection must run first because updateQuickStartView reads the injected stores.
		updateQuickStartView(context);

	}

	private void updateQuickStartView(Context context) {
		boolean showOverlay = false;
		boolean pepUnset = false;
		boolean pepDismissed = false;
		// 0 marks the end point as unset and 1 as dismissed. Any other value is neither and defers
		// fully to the NAB value.
		if (mPep.getInt("quick_start_view_status", 0) == 0) {
			pepUnset = true;
		} else if (mPep.getInt("quick_start_view_status", 0) == 1) {
			pepDismissed = true;
		}
		// A dismissal stored in the end point wins; otherwise the NAB preferences decide
		if (!pepDismissed) {
			// NAB 0 shows the overlay and NAB 1 hides it; any other NAB value shows it only if the
			// end point is unset. For example, end point 0 with NAB 5 shows it, while end point 5
			// with NAB 5 hides it.
			if (mNabUiUtils.getNabPreferences().getInt("quick_start_view_status", 0) == 0) {
				showOverlay = true;
			} else if (mNabUiUtils.getNabPreferences().getInt("quick_start_view_status", 0) == 1) {
				showOverlay = false;
			} else {
				showOverlay = pepUnset;
			}
		}
		if (showOverlay) {
			mClientAnalytics.trackState("QuickStartOverlayView");
			// Each build, including every rebuild, records the orientation and tracks the
			// analytics state again.
			lastOrientation = getOrientation();
			LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(R.layout.quick_start_overlay, null);
			v.findViewById(R.id.imageMask).setVisibility(overlayVisibility);
			v.setOnClickListener(this);
			addView(v);

		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// No child means the overlay was never shown or was dismissed, so there is nothing to
		// rebuild.
		if (getChildCount() == 0) {
			return;
		}
		// A rebuild inflates the layout again for the current orientation.
		if (lastOrientation != getOrientation()) {
			removeAllViews();
			updateQuickStartView(getContext());
		}

	}

	/**
	 * The stored value is reapplied on rebuilds; the immediate update happens only if an overlay
	 * is present.
	 */
	public final void setOverlayVisibility(int visibility) {
		View maskView = findViewById(R.id.imageMask);
		this.overlayVisibility = visibility;
		if (maskView != null)
			maskView.setVisibility(visibility);
	}

	private int getOrientation() {
		int orientation = Configuration.ORIENTATION_UNDEFINED;

		try {
			// If the configuration cannot be read, UNDEFINED is returned and logged.
			orientation = getResources().getConfiguration().orientation;
		} catch (IllegalStateException e) {
			mLog.errorWithThrowable("QuickStartView", "isInLandscapeOrientation()", e);
		}

		return orientation;
	}

	@Override
	public void onClick(View v) {
		// The listener is set only on the overlay root, so v is always the overlay.
		removeView(v);
		SharedPreferences.Editor editor = mNabUiUtils.getNabPreferences().edit();
		editor.putInt("quick_start_view_status", 1);
		editor.commit();
		// Both stores get 1, so the end point's dismissed check alone prevents any later rebuild
		// from showing it.
		mPep.putInt("quick_start_view_status", 1);

	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This runs on any configuration change while the overlay is showing.
		if (getChildCount() == 0) {
			return;
		}
		removeAllViews();
		updateQuickStartView(getContext());

	}

}
