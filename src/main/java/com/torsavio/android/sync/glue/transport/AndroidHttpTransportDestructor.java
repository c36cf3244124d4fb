/*
 * Event handler that changes nothing: it only writes a verbose log line for events other than a
 * provisioning event whose parent has priority 0.
 */
package com.torsavio.android.sync.glue.transport;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class AndroidHttpTransportDestructor extends AbstractHandler {
    
    private static final String LOG_TAG = AndroidHttpTransportDestructor.class.getSimpleName();

    public AndroidHttpTransportDestructor() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event evt, ServiceReference sr) {
        // Short-circuit order matters: getParent is only called once the name has matched
        // "sp/action/prov".
        if ((!"sp/action/prov".equals(evt.getName())) ||
            (evt.getParent().getPriority() != 0)) {
            
            log.verbose(LOG_TAG, "not using destructor for LTE devices");
        }
    }
}
