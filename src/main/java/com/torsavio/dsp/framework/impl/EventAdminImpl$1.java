/*
 * Runnable that, when run, passes its event to the postEvent method of its EventAdminImpl.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.event.Event;

class EventAdminImpl$1
    implements Runnable
{

    Event event;
    EventAdminImpl eventAdmin;

    @Override
    public void run()
    {
        eventAdmin.postEvent(event);
    }
}
