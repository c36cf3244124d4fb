/*
 * Holds one service registration. The service starts as a class-name String and is resolved on the
 * first getService call, either from an instance the registry already has or by creating the class
 * through reflection and starting it if it is an activator. Resolution runs under the registry
 * lock. getService unwraps ServiceFactory results and getServiceInstance unwraps
 * ServiceInstanceFactory results. Changing the ranking asks the registry to reorder this
 * reference.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.dsp.framework.ServiceInstanceFactory;
import com.torsavio.dsp.framework.ServiceReference;

import java.util.Hashtable;

public class ServiceReferenceImpl implements ServiceReference {
	
	private final int serviceId;
	private final Bundle bundle;
	/**
	 * Holds a String class name until resolved, then the instance.
	 */
	private Object service;
	private final ServiceRegistry registry;
	private final int priority;
	private final String interfaceName;
	private final String name;
	private int ranking;
	private Hashtable<String,Object> properties;

	public ServiceReferenceImpl(int serviceId, int priority,
			String interfaceName, Object service, Bundle bundle,
			Hashtable<String, Object> hashtable,
			ServiceRegistry registry,
			String serviceName) {

		this.serviceId = serviceId;
		this.name = serviceName;
		this.priority = priority;
		this.interfaceName = interfaceName;
		this.bundle = bundle;
		this.service = service;
		this.properties = hashtable;
		this.registry = registry;
	}
	
	@Override
	public final Bundle getBundle() {
		return bundle;
	}
	
	@Override
	public final Object getProperty( String key ) {
		return properties.get( key );
	}
	
	@Override
	public final void setProperty( String key, Object value ) {
		properties.put( key, value );
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Object getService() {
		if (!isResolved()) {
			synchronized(registry.lock) {
				// The registry is asked first; the class is loaded and created only if it returns
				// null.
				final Object maybeService = registry.findService( service, serviceId );
				if( maybeService == null ) {
					Class<Object> clazz;
					try {
						clazz = (Class<Object>) Class.forName((String)service);
						// Needs a public no-argument constructor. An activator is started with the
						// registering bundle's context before it is stored.
						Object obj = clazz.newInstance();
						if (obj instanceof BundleActivator) {
							((BundleActivator)obj).start(bundle.getBundleContext());
						}
						service = obj;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					service = maybeService;
				}
			}
		}
		return service instanceof ServiceFactory ? ((ServiceFactory) service).getService() : service;
	}

	@Override
	public final Object getServiceInstance( String context ) {
		Object svc = getService(); 
		return (svc instanceof ServiceInstanceFactory)
			? ((ServiceInstanceFactory) svc).getInstance(
			context ) : svc;
	}				
	
	/**
	 * For a resolved reference, tells whether it holds the given service, or,
	 * under the same service id, a service of the same class (or class name).
	 *
	 * @param service
	 * @param serviceId
	 * @return true if the service matches this reference
	 */
	public final boolean matches( Object service, int serviceId ) {
		if( isResolved() ) {
			if( service == this.service )
				return true;
			// An id of -1 never matches by id. For example, a Foo instance with id 5 matches
			// ("Foo" class name, 5) but not ("Foo" class name, 6).
			if( -1 != this.serviceId && this.serviceId == serviceId ) 
			 	return ( service instanceof String )
						   ? this.service.getClass().getName().equals(service) 
							   : this.service.getClass().getName().equals(service.getClass().getName());
		}
		return false;
	}
	
	private boolean isResolved() {
		return !(service instanceof String);
	}
	
	@Override
	public final int getPriority() {
		return priority;
	}

	@Override
	public final String getInterfaceName() {
		return interfaceName;
	}

	@Override
	public final int getRanking() {
		return ranking;
	}

	@Override
	public final void setRanking(int ranking) {
		// The registry reorders only when the value actually changes.
		if (ranking != this.ranking) {
			this.ranking = ranking;
			registry.reorderService(interfaceName, this);
		}
	}

	@Override
	public final String getName() {
		return name; 
	}
}
