/*
 * Callback interface with a single no-argument notification method.
 */
package com.torsavio.dsp.framework;

public interface ServiceListener {

	public void onServiceChanged ();
}
