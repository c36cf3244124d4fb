/*
 * Handles only events named "sp/action/sendevents" by running WSG operation 29 and discarding its
 * result; other event names do nothing.
 */
package com.torsavio.android.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class SendUserEventHandler extends AbstractWsgHandler {


	private static final String logTag = SendUserEventHandler.class.getSimpleName();

	public SendUserEventHandler()
	{
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) {

        if(event.getName().equals("sp/action/sendevents"))
        {
                runWsgOperationForResult(event, 29);
            }


	}
}
