package com.torsavio.android.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

/**
 * This class handles the init event by forwarding a session manager load
 * event
 */
public class InitHandler extends AbstractHandler {

	public InitHandler() {
		super("sp/action/init/complete");
	}

	@Override
	public void handleEventInternal(Event event,
			ServiceReference reference) {

		// Only forwards a load request; session manager loading happens in whatever handles
		// "sp/action/sessionManagement/load".
		if ("sp/action/init".equals(event.getName())) {
			// Create a new event and forward to session manager load handler
			Event smEvent = new Event(
					"sp/action/sessionManagement/load", null, null, event.getAttachment());
			fContext.sendEvent(smEvent);
		}

	}

}
