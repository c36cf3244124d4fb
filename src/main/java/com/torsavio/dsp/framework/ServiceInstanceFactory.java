package com.torsavio.dsp.framework;

/**
 * Provide an instance of a service based on a context
 *
 */
public interface ServiceInstanceFactory {

	/**
	 * Returns a per-context instance. ServiceReference.getServiceInstance uses this when the
	 * service implements it.
	 */
	public Object getInstance (String context);
}
