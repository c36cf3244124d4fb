/*
 * Keeps registered services in a table from interface name to a vector of references, with each
 * vector kept sorted by ranking and then priority, and hands them out by interface, by name or as
 * one flat array. registerService rejects a name already in use, reuses the service of a matching
 * existing reference, inserts the new reference in order and notifies listeners. unregisterBundle
 * drops a bundle's references, notifying before each removal. The listeners vector holds pairs: a
 * bundle at each even index and its ServiceListener right after it.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceListener;
import com.torsavio.dsp.framework.ServiceReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ServiceRegistry implements BundleListener {

	private Vector				listeners;
	/**
	 * Shared zero-length result, returned when no vector exists for a requested interface.
	 */
	private static final ServiceReference[]	emptyReferences	= new ServiceReference[0];

	private Hashtable<String, Vector<ServiceReference>> servicesByClass;
	/**
	 * Starts at 0 and is incremented on each registration, so every reference gets a distinct id.
	 */
	private int				nextServiceId;
	/**
	 * Held while insertSorted and reorderService change a vector; the other methods read and
	 * change the table without it.
	 */
	protected final Object	lock				= new Object();

	public ServiceRegistry() {
		servicesByClass = new Hashtable<String, Vector<ServiceReference>>();
	}

	public final ServiceReference registerService(Bundle bundle, String clazz, Object service, Hashtable<String, Object> properties, int priority, String name) {
		// The vector is created on first use, and unregisterBundle never removes it, so an
		// interface can keep an empty vector.
		Vector<ServiceReference> vector = servicesByClass.get(clazz);
		if (vector == null) {
			vector = new Vector<ServiceReference>();
			servicesByClass.put(clazz, vector);
		}
		int pri = priority;

		// A non-null name must be unique across all interfaces; a clash throws
		// IllegalArgumentException before any reference is created.
		if (name != null) {
			ServiceReference[] rootRefs = getAllReferences();
			for (int i = rootRefs.length - 1; i >= 0; i--) {
				if (name.equals(rootRefs[i].getName()))
					throw new IllegalArgumentException("pid already in use by registered service: " + rootRefs[i].getInterfaceName() + " " + rootRefs[i].getService().getClass().getName());
			}
		}

		// If an existing reference matches this object and priority, the new reference holds that
		// reference's service instead of the argument.
		Object found = findService(service, pri);
		ServiceReferenceImpl impl = new ServiceReferenceImpl(priority, nextServiceId++, clazz, (found != null ? found : service), bundle,
				properties == null ? new Hashtable<String, Object>() : properties, this, name);
		insertSorted(vector, impl);
		// Status 1 marks a registration, but notifyListeners does not pass the status or the
		// reference on.
		notifyListeners(1, impl);
		return impl;
	}

	/**
	 * On event type 2, instantiates every registered service that has the
	 * property "service.init.on.start".
	 */
	@Override
	public void bundleEvent(int eventtype, Bundle bundle, Throwable error) {
		bundle.getState();
		if (eventtype == 2) {
			Enumeration<Vector<ServiceReference>> enumeration = servicesByClass.elements();
			while (enumeration.hasMoreElements()) {
				Vector<ServiceReference> vector = enumeration.nextElement();
				// Only a property equal to Boolean.TRUE qualifies; the string "true" does not.
				for (int i = vector.size() - 1; i >= 0; i--) {
					ServiceReferenceImpl ref = (ServiceReferenceImpl) vector.elementAt(i);
					if (Boolean.TRUE.equals(ref.getProperty("service.init.on.start"))) {
						ref.getService();
						continue;
					}
				}
			}
		}
	}

	/**
	 * Restores sort order for one reference by removing it and inserting it again; a reference not
	 * yet in the vector is simply added.
	 */
	protected final void reorderService(String interfaceName, ServiceReference serviceReference) {
		synchronized (lock) {
			Vector<ServiceReference> vector = (Vector) servicesByClass.get(interfaceName);
			if (vector != null) {
				vector.removeElement(serviceReference);
				insertSorted(vector, serviceReference);
			}
		}

	}

	/**
	 * Orders by higher ranking first; at equal ranking, lower priority value first; at full ties,
	 * the new reference goes after existing ones. Example: rankings [5, 3] and a new ranking of 4:
	 * index 1 is the first entry with a lower ranking, giving [5, 4, 3].
	 */
	private void insertSorted(Vector<ServiceReference> vector, ServiceReference reference) {
		synchronized (lock) {
			int index = -1;
			for (int i = 0; i < vector.size(); i++) {
				ServiceReference ref = vector.elementAt(i);
				if (ref.getRanking() < reference.getRanking() || (ref.getRanking() == reference.getRanking() && ref.getPriority() > reference.getPriority())) {
					index = i;
					break;
				}
			}
			if (index >= 0) {
				vector.insertElementAt(reference, index);
				return;
			} else {
				vector.addElement(reference);
			}
		}
	}

	public final void unregisterBundle(Bundle bundle) {
		Enumeration<String> enumeration = servicesByClass.keys();
		while (enumeration.hasMoreElements()) {
			String interfaceName = enumeration.nextElement();
			Vector<ServiceReference> vector = servicesByClass.get(interfaceName);
			// Walks backwards so that removing index i never shifts entries not yet visited.
			for (int i = vector.size() - 1; i >= 0; i--) {
				if (vector.elementAt(i).getBundle().equals(bundle)) {
					ServiceReference serviceReference = vector.elementAt(i);
					// Listeners are told with status 4 while the reference is still in the vector.
					notifyListeners(4, serviceReference);
					vector.removeElementAt(i);
				}
			}
		}

	}

	public final ServiceReference[] getServiceReferences(Bundle bundle, String serviceInterfaceName) {
		ServiceReference[] refs;
		// An empty name returns every reference across all interfaces; a null name throws
		// NullPointerException here.
		if (serviceInterfaceName.length() == 0)
			refs = getAllReferences();
		else {
			refs = emptyReferences;
			Vector vector = (Vector) servicesByClass.get(serviceInterfaceName);
			if (vector != null) {
				// Returns a fresh array, so callers changing it do not disturb the registry's
				// order.
				refs = new ServiceReference[vector.size()];
				vector.copyInto(refs);
			}
		}
		return refs;
	}

	/**
	 * Each interface's references stay in sorted order, but interfaces follow Hashtable key order,
	 * which is unspecified.
	 */
	private ServiceReference[] getAllReferences() {
		Vector complete = new Vector();
		ServiceReference[] refs;
		for (Enumeration e = servicesByClass.keys(); e.hasMoreElements();) {
			String interfaceName = (String) e.nextElement();
			Vector v = (Vector) servicesByClass.get(interfaceName);
			if (v != null) {
				for (int i = 0; i < v.size(); i++)
					complete.addElement(v.elementAt(i));

			}
		}

		refs = new ServiceReference[complete.size()];
		complete.copyInto(refs);
		return refs;
	}

	public final ServiceReference getServiceReference(String clazz) {
		Vector vector = servicesByClass.get(clazz);
		// Element 0 is the best entry by insertSorted's order; null when the interface is unknown
		// or its vector is empty.
		return vector == null || vector.size() <= 0 ? null : (ServiceReference) vector.elementAt(0);
	}

	public final ServiceReference findByPid(String pid) {
		if (pid != null) {
			// Returns the first reference whose name equals pid, scanning each vector from its
			// end; null for a null pid or no match.
			for (Enumeration e2 = servicesByClass.keys(); e2.hasMoreElements();) {
				Vector vector = (Vector) servicesByClass.get(e2.nextElement());
				if (vector != null) {
					for (int i = vector.size() - 1; i >= 0; i--) {
						ServiceReference reference = (ServiceReference) vector.elementAt(i);
						if (pid.equals(reference.getName()))
							return reference;
					}
				}
			}

		}
		return null;
	}

	/**
	 * Takes the bundle events of the given bundle's framework, so that services marked
	 * "service.init.on.start" are created once it has started.
	 */
	public final void addListener(Bundle bundle) {
		bundle.getBundleContext().addBundleListener(this);
	}

	public final void removeListener(Bundle bundle) {
		if (listeners != null) {
			// Steps back two at a time from the last pair; removing index i twice drops both the
			// bundle and its listener.
			for (int i = listeners.size() - 2; i >= 0; i -= 2) {
				if (bundle == listeners.elementAt(i + 0)) {
					listeners.removeElementAt(i);
					listeners.removeElementAt(i);
				}
			}

		}
	}

	private void notifyListeners(int status, ServiceReference serviceReference) {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i += 2) {
				ServiceListener sl = (ServiceListener) listeners.elementAt(i + 1);
				sl.onServiceChanged();
			}

		}
	}

	/**
	 * Returns the service of the first reference whose matches(service, priority) holds, scanning
	 * each vector from its end, or null if none matches.
	 */
	public final Object findService(Object service, int priority) {
		for (Enumeration e = servicesByClass.keys(); e.hasMoreElements();) {
			String interfaceName = (String) e.nextElement();
			Vector vector = (Vector) servicesByClass.get(interfaceName);
			if (vector != null) {
				for (int vi = vector.size() - 1; vi >= 0; vi--) {
					ServiceReferenceImpl ref = (ServiceReferenceImpl) vector.elementAt(vi);
					if (ref.matches(service, priority)) {
						return ref.getService();
					}
				}
			}

		}

		return null;
	}

}
