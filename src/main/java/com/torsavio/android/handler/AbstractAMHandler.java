/*
 * A handler base for work done by the AM service. Cancel events are forwarded to AmService as its
 * cancel event. Other events go through AbstractHandler's error handling. runAmOperationForResult
 * sends a request event and reads the result that the receiver has attached as its parent by the
 * time sendEvent returns.
 */
package com.torsavio.android.handler;

import com.torsavio.android.am.AmService;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public abstract class AbstractAMHandler extends AbstractHandler implements Params
{
    public AbstractAMHandler(String responseTopic)
    {
        super(responseTopic);
    }

    @Override
    public void handleEvent(final Event event, final ServiceReference ref)
    {
        // Cancel requests skip super.handleEvent, so no result event is attached and no error
        // mapping happens.
        if ("sp/action/cancel".equals(event.getName()))
        {
            fContext.sendEvent(new Event(AmService.CANCEL_EVENT, null, null, event.getAttachment()));
        }
        else
        {
            super.handleEvent(event, ref);
        }
    }

    /**
     * The request event goes out with the given operation as its type.
     */
    protected final Hashtable runAmOperationForResult(final Event aRequestEvent, final int operation)
    {
        Event amEvent = new Event(AmService.REQUEST_EVENT, operation, aRequestEvent.getProperties(), aRequestEvent.getAttachment());
        fContext.sendEvent(amEvent);
        // Hands the AM result event to the request, so that the base handleEvent renames it to the
        // response topic instead of creating a new one.
        aRequestEvent.setParent(amEvent.getParent());
        // If no parent was set during sendEvent, this throws NullPointerException, which
        // handleEvent reports as code 11.
        return (Hashtable) amEvent.getParent().getProperty("results_0");
    }
}
