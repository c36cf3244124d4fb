package com.torsavio.dsp.framework;

import com.torsavio.android.exceptions.SyncplatformServiceException;

import java.io.IOException;

/**
 * Simplified Bundle for easy bundle/osgi patterns
 *
 */
public interface Bundle {

	/**
	 * Returns the context for this Bundle.
	 * 
	 * @return the bundle context
	 */
	public BundleContext getBundleContext();

	/**
	 * 
	 * @return the state of this bundle
	 */
	public int getState();

	/**
	 * Start the bundle
	 * 
	 * @throws IOException 
	 */
	public void start() throws SyncplatformServiceException, IOException;
	
	/**
	 * Stop the bundle
	 */
	public void stop();
}
