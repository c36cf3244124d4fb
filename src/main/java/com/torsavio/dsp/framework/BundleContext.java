package com.torsavio.dsp.framework;

import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

/**
 * SimpleBundleContext for easy bundle/osgi patterns
 *
 */
public interface BundleContext {
	
	/*
	 * The framework has a set of properties used for framework configuration.
	 * A bundle can read a framework property by specifying its key.
	 */
	public String getProperty(String key);
	
	/**
	 * Registers the service under the given name, with the default ranking.
	 * 
	 * @param service. The service instance to be registered.
	 * @param serviceName. The name of the service for service lookup.
	 * @return the service reference object provided by the framework.
	 */
	public ServiceReference registerService (String name, Object service);

	/**
	 * Registers the service under the given name, with the given priority.
	 * 
	 * @param service. The service instance to be registered.
	 * @param serviceName. The name of the service for service lookup.
	 * @param properties
	 * @param priority.
	 * @return the service reference object provided by the framework.
	 */
	public ServiceReference registerServiceWithRanking (String name, Object service, Hashtable<String, Object> properties, int ranking);

	/**
	 * Registers the service under a custom name and given priority.
	 * 
	 * @param service. The service instance to be registered.
	 * @param serviceName. The name of the class type or object type to use when looking up this object.
	 * @param properties
	 * @param priority.
	 * @param PID The persistent identifier of the service or null if the
	 *            persistent identifier is not needed.
	 * @return the service reference object provided by the framework.
	 */
	public ServiceReference registerServiceNamed (String serviceName, Object service, Hashtable<String, Object> properties, int ranking, String PID);

	/**
	 * Get the service object with the highest priority registered for the given services
	 * 
	 * @param serviceName
	 * @return the registered service with the highest priority or null if not registered.
	 */
	public Object getService (String serviceName);
	
	/**
	 * If several services register with the same name, return a reference
	 * to the one with the highest priority (ranking), or null if none are
	 * there.
	 *  
	 * @param serviceName
	 * @return a reference to the highest ranking service with the given name.
	 */
	public ServiceReference getServiceReference (String serviceName 	// Name of service  
			);

	/**
	 * If several services register with the same name, return an array of
	 * references to all of them.
	 *  
	 * @param serviceName
	 * @return an array of references to services that have registered
	 * for the given name.
	 */
	public ServiceReference[] getServiceReferences (String serviceName	// Name of the service
			);

	/**
	 * Listeners are kept once each. An instance that is already registered is not added again.
	 */
	public void addBundleListener (BundleListener listener);
	/**
	 * Delivered through the registered EventAdmin service. This fails if that service is absent.
	 */
	public void sendEvent(Event event);

	/**
	 * Looks a reference up by its persistent identifier rather than by name.
	 */
	public ServiceReference getSingleServiceReference(String serviceClassName);
}
