/*
 * Ties one bundle to the Framework: every call is forwarded to the Framework or its
 * ServiceRegistry. The bundle is passed along where the registry or the event path needs the
 * caller. Each registerService variant funnels into registerServiceNamed.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class BundleContextImpl implements BundleContext {

	private Bundle bundle;
	private Framework framework;

	public BundleContextImpl(Bundle bundle, Framework framework) {
		this.bundle = bundle;
		this.framework = framework;
	}

	@Override
	public final String getProperty(String key) {
		// The Framework checks registered SystemInfo services first and falls back to Java system
		// properties.
		return framework.getSystemProperty(key);
	}

	@Override
	public final ServiceReference getSingleServiceReference(String name) {
		// Uses the registry's PID lookup instead of the lookup by service name.
		return framework.getServiceRegistry().findByPid(name);
	}

	@Override
	public final ServiceReference getServiceReference(String name) {
		return framework.getServiceRegistry().getServiceReference(name);
	}

	@Override
	public final ServiceReference[] getServiceReferences(String name) {
		// This context's bundle is passed along with the name.
		return framework.getServiceRegistry().getServiceReferences(bundle,
				name);
	}

	@Override
	public final Object getService(String name) {
		ServiceReference ref = getServiceReference(name);
		// Returns null when nothing is registered under the name.
		return ref != null ? ref.getService() : null;
	}

	@Override
	public final ServiceReference registerServiceWithRanking(String name, Object service, 
			Hashtable<String, Object> properties, int ranking) {
		return registerServiceNamed(name, service, properties, ranking, null);
	}
	
	@Override
	public final ServiceReference registerServiceNamed(String name, Object service, 
			Hashtable<String, Object> properties, int ranking, String pid) {

		return framework.getServiceRegistry().registerService(bundle, name,
				service, properties, ranking, pid);
	}

	@Override
	public final ServiceReference registerService(String name, Object service) {
		// Default registration uses no properties, ranking -1 and no PID.
		return registerServiceNamed(name, service, null, -1, null);
	}

	@Override
	public final void addBundleListener(BundleListener listener) {
		framework.addBundleListener(listener);
	}

	@Override
	public final void sendEvent(Event event) {
		// Posted through the registered EventAdmin; Framework throws a RuntimeException if none is
		// registered.
		framework.sendEvent(bundle, event);
	}

}
