package com.torsavio.dsp.framework;

/**
 * Callback for bundle lifecycle changes. Framework passes type 2 after start and 4 after stop.
 */
public interface BundleListener {

	/**
	 * Receive notification that a bundle has had a lifecycle change
	 */
	public void bundleEvent (
			int type,				// Type of change
			Bundle bundle,			// The impacted bundle
			Throwable error			// Throwable to indicateError anomalies
			);
}
