/*
 * Routes two action events to the inherited WSG operation runner: device-eligibility events run it
 * with argument 30 and device-notify events with argument 10, while any other event name is only
 * logged.
 */
package com.torsavio.android.handler.vzselect;

import com.torsavio.android.handler.AbstractWsgHandler;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class DeviceEligibilityCheckHandler extends AbstractWsgHandler {

    private static final String logTag;

    static {
        logTag = DeviceEligibilityCheckHandler.class.getSimpleName();
    }

    public DeviceEligibilityCheckHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceref) {
        log.debug(logTag, "The Event topic is %s", event.getName());

        // Event names are matched exactly and case-sensitively, so a differently cased topic falls
        // through both branches.
        if (event.getName().equals("sp/action/deviceEligibility")) {

            runWsgOperationForResult(event, 30);
            event.getParent().getPriority();

        } else if (event.getName().equals("sp/action/deviceNotify")) {

            runWsgOperationForResult(event, 10);
        }
    }
}
