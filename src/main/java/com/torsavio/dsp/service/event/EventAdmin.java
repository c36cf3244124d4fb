package com.torsavio.dsp.service.event;

/**
 * Service through which bundles publish events.
 */
public interface EventAdmin {

	/**
	 * Publishes the given event.
	 * 
	 * @param e The event to publish.
	 */
	public void postEvent(Event e);

}
