package com.torsavio.dsp.framework.impl;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

 /**
 * Simplified OSGi Framework implementation
 */
public class Framework implements SystemBundle {
	/**
	 * Identifies the special framework property where the list of bundle
	 * activator services can be found.
	 */
	private static final String PROPERTY_SYSTEM_BUNDLE_ACTIVATORS = "systembundle.activators";

	private BundleContext context;
	@SuppressWarnings("unused")
	private int state;
	@SuppressWarnings("unused")
	private Hashtable properties;
	private ServiceRegistry registry;
	private Vector bundles;
	private Vector activators;
	private Vector listeners;
	/**
	 * init must be called before any other method, since the registry and context are created
	 * there.
	 */
	public Framework() {
	}
	
	/**
	 * Initializes the framework with the given properties
	 * @param parameters
	 */
	@Override
	public final void init( Hashtable parameters ) {
		properties = parameters;
		if( parameters != null ) {
			activators = (Vector) parameters
					.get(PROPERTY_SYSTEM_BUNDLE_ACTIVATORS);
			// Without activators, start and stop loop over an empty list. With null parameters,
			// activators stays null, and start and stop would then throw.
			activators = (activators != null ? activators : new Vector());
		} else {
			properties = new Hashtable(1);
		}
		registry = new ServiceRegistry();
		context = new BundleContextImpl(this, this);
		// The framework is registered as a registry listener here and removed in stop.
		registry.addListener(this);
		bundles = new Vector();
		bundles.addElement(this);
	}
	
	/**
	 * The framework always reports state 0.
	 */
	@Override
	public final int getState() {
		return 0;
	}

	@Override
	public final void start() throws SyncplatformServiceException, IOException {
		// State 16 marks the framework as started, so a second start does nothing. If an
		// activator throws, state stays at 8 and no start event is fired.
		if (state != 16) {
			state = 8;
			for (int i = 0; i < activators.size(); i++) {
				((BundleActivator)activators.elementAt(i)).start(context);
			}
			state = 16;
			fireBundleEvent(2, this, null);
		}
	}

	@Override
	public final void stop() {
		// Activators are stopped in the same order they were started, not in reverse.
		state = 32;
		for (int i = 0; i < activators.size(); i++) {
			((BundleActivator)activators.elementAt(i)).stop(context);
		}
		registry.removeListener(this);
		registry.unregisterBundle(this);
		fireBundleEvent(4, this, null);
	}
	
	/** 
	 * Returns the interface to the framework used by the framework's
	 * internal bundle.
	 * 
	 *  @return the framework's internal context
	 */
	@Override
	public final BundleContext getBundleContext() {
		return context;
	}

	final void addBundleListener(BundleListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		if(!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	private void fireBundleEvent(final int type, final Bundle bundle, final Throwable error) {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((BundleListener)listeners.elementAt(i)).bundleEvent(type, bundle, null );
			}
		}
	}
	
	final ServiceRegistry getServiceRegistry() {
		return registry;
	}

	/**
	 * Sends the specified event with the event admin service
	 *
	 * @param bundle  - Bundle to call against
	 * @param event - event to be posted
	 */
	final void sendEvent(Bundle bundle, Event event) {
	   ServiceReference ref = registry.getServiceReference( EventAdmin.class.getName() );	   	   
	   if (ref == null) {
           throw new RuntimeException("EventAdmin service missing");
       } 
       ((EventAdmin) ref.getService()).postEvent(event);
	}

	/**
	 * Returns the property for the key from the SystemInfo services, else from
	 * the system properties; null if not found
	 *
	 * @param key
	 */
	
	final String getSystemProperty(String key) {
		
		// SystemInfo services are asked in registry order, and the first non-null answer wins. If
		// none answers, the JVM system property is used.
		ServiceReference[] refs = context.getServiceReferences(SystemInfo.class.getName());
		for (ServiceReference ref : refs) {
			SystemInfo info = (SystemInfo)ref.getService();
			String ret = null;
			if (info != null) {
				ret = info.getProperty(key);
			}
			if (ret != null) {
				return ret;
			}
		}
		return System.getProperty(key);		
	}
}
