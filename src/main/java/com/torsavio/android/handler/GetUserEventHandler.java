/*
 * Answers sp/action/getevents by running operation 31 and, if it returns something, placing the
 * result on the parent event as user_events.
 */
package com.torsavio.android.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class GetUserEventHandler extends AbstractWsgHandler {
    private static final String TAG = GetUserEventHandler.class.getSimpleName();

    public GetUserEventHandler () {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference reference) {
        if (event.getName().equals("sp/action/getevents")) {
            Object userEvents = runWsgOperationForResult(event, 31);
            // A null result and any other event name leave the parent event unchanged.
            if (userEvents != null){
                event.getParent().getProperties().put("user_events", userEvents);
            }
        }
    }
}
