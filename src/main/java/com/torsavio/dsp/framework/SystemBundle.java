package com.torsavio.dsp.framework;

import java.util.Hashtable;

/**
 * Simplified OSGi Framework implementation
 *
 */
public interface SystemBundle extends Bundle {

	/**
	 * Initialize the framework with the given parameters
	 * 
	 * @param parameters
	 */
	public void init (Hashtable parameters);

}
