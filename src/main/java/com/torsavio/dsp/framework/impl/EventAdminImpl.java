/*
 * Event admin activator that stores the bundle context on start. postEvent then delivers each
 * event synchronously to the registered EventHandler services selected by their properties.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;

public class EventAdminImpl implements BundleActivator, EventAdmin {

	private BundleContext context;

	@Override
	public void start(BundleContext context) {
		this.context = context;
	}

	@Override
	public void stop(BundleContext context) {
	}

	/**
	 * Delivers the event to every handler whose topics prefix-match the event name,
	 * skipping handlers that do not accept fail events when the event's parent
	 * has a non-zero priority.
	 */
	@Override
	public final void postEvent(Event event) {
	    // Handlers are looked up on every call, so ones registered after start are included.
	    ServiceReference[] refs = context.getServiceReferences(EventHandler.class.getName());
	    for (ServiceReference ref : refs) {
        // Only a property value equal to Boolean.TRUE opts in; a missing value or the string
        // "true" does not.
        boolean failsWanted = Boolean.TRUE.equals(ref.getProperty("event.handle.fail.events"));
        // An event with no parent, or whose parent has priority 0, is offered to every handler;
        // otherwise only opted-in handlers are checked.
        if (failsWanted || event.getParent() == null || event.getParent().getPriority() == 0) {
            
                 String topic = event.getName();
                 boolean match = false;
                 String[] topics = (String[]) ref.getProperty("event.topics");
                 if (topics != null) {
                     for (String t : topics) {
                         // Prefix match: topics {"sync/"} accept the event name "sync/done" but
                         // not "syn". A handler without event.topics never matches.
                         if (topic.startsWith(t)) {
                             match = true;
                             break;
                         }
                     }
                 }
                 if (match) {
                     ((EventHandler) ref.getService()).handleEvent(event, ref);
                 }
             }
         }
     
	}
}
