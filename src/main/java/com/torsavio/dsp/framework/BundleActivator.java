package com.torsavio.dsp.framework;

import com.torsavio.android.exceptions.SyncplatformServiceException;

import java.io.IOException;

/**
 * Lifecycle hooks called by the framework with the bundle's context.
 */
public interface BundleActivator {
	
	/**
	 * The bundle activator starts
	 * @param context
	 * @throws SyncplatformServiceException 
	 * @throws IOException 
	 */
	public void start (BundleContext context) throws SyncplatformServiceException, IOException;

	/**
	 * Clean up on bundle stop
	 * @param context
	 */
	public void stop (BundleContext context);		

}
