package com.torsavio.dsp.framework;

/**
 * A registered service that hands out its own instances: the framework calls getService each
 * time the service is looked up through its reference.
 */
public interface ServiceFactory {

	/**
	 * Returns the service object for one consumer.
	 */
	public Object getService();
}
