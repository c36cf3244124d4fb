package com.torsavio.dsp.service.event;

import com.torsavio.dsp.framework.ServiceReference;

/**
 * Service that receives the events whose name matches one of the topics in its registration's
 * "event.topics" property.
 */
public interface EventHandler {

	/**
	 * Called by the EventAdmin for each matching event; a handler answers by setting the event's
	 * parent.
	 *
	 * @param event the event
	 * @param reference the handler's own service reference
	 */
	public void handleEvent(Event event, ServiceReference reference);
}
