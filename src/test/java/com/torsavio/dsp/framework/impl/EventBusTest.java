/*
 * Boots a Framework with an EventAdminImpl and a few AbstractHandler steps registered as
 * EventHandler services, sends one event and checks which steps ran and what answer the event
 * carries afterwards. setUp registers the Context, Session and EventAdmin services and places the
 * event admin in the activators vector passed to init as systembundle.activators. Each handler()
 * call appends to that same vector, and each test registers all its handlers before calling
 * start(). The shared calls list records step names in the order the bus ran them.
 */
package com.torsavio.dsp.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.torsavio.android.Session;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The event bus the engine runs on: handlers chosen by topic prefix in registration order, the
 * answer a handler leaves on the event, and which later handlers see a failed event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBusTest {

    /**
     * Every Step appends its name here as it runs, and the tests compare toString() of the list
     * against the expected order.
     */
    private final List<String> calls = new ArrayList<String>();
    private Framework framework;
    private BundleContext context;
    private Vector<Object> activators;

    /** Records its call; fails with code 7 when asked to. */
    private class Step extends AbstractHandler {
        private final String name;
        private final boolean fail;

        /**
         * The name passed to super, name followed by /complete, is what
         * event.getParent().getName() later returns, as the first test checks with
         * second/complete.
         */
        Step(String name, boolean fail) {
            super(name + "/complete");
            this.name = name;
            this.fail = fail;
        }

        @Override
        protected void handleEventInternal(Event event, ServiceReference ref) throws SyncplatformServiceException {
            calls.add(name);
            if (fail) {
                // Code 7 is what the second test reads back as the resultCode property on the
                // event's parent.
                throw new SyncplatformServiceException(7);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        framework = new Framework();
        activators = new Vector<Object>();
        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        // init receives the same vector object that handler() appends to later, so by the time
        // start() runs it holds the event admin and every handler.
        parameters.put("systembundle.activators", activators);
        framework.init(parameters);
        context = framework.getBundleContext();
        context.registerService(Context.class.getName(), RuntimeEnvironment.getApplication());
        context.registerService(Session.class.getName(), new Session());
        EventAdminImpl eventAdmin = new EventAdminImpl();
        context.registerService(EventAdmin.class.getName(), eventAdmin);
        activators.add(eventAdmin);
    }

    /**
     * Registers the handler for the given topics; failEvents sets event.handle.fail.events, which
     * the second test shows lets a handler still run after an earlier one has failed.
     */
    private void handler(EventHandler handler, boolean failEvents, String... topics) {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("event.topics", topics);
        if (failEvents) {
            properties.put("event.handle.fail.events", Boolean.TRUE);
        }
        // Every handler gets the same ranking, -1, and the first test shows they then run in
        // registration order.
        context.registerServiceWithRanking(EventHandler.class.getName(), handler, properties, -1);
        activators.add(handler);
    }

    @Test
    public void handlersRunInOrderAndTheLastAnswerNamesTheEvent() throws Exception {
        handler(new Step("first", false), false, "sp/action/sync");
        handler(new Step("other", false), false, "sp/action/reset");
        // The prefix sp/action/ matches sp/action/sync, so second runs, while other's topic
        // sp/action/reset does not match and is skipped.
        handler(new Step("second", false), false, "sp/action/");
        start();

        Event event = new Event("sp/action/sync", null, new Hashtable<String, Object>(), null);
        context.sendEvent(event);

        assertEquals("[first, second]", calls.toString());
        // After a run with no failure the parent answer has priority 0, and its name is that of
        // the last handler that ran.
        assertEquals(0, event.getParent().getPriority());
        assertEquals("second/complete", event.getParent().getName());
    }

    @Test
    public void aFailureIsAnsweredAndOnlyFailAwareHandlersFollow() throws Exception {
        handler(new Step("sync", true), false, "sp/action/sync");
        handler(new Step("stats", false), false, "sp/action/sync");
        handler(new Step("retry", false), true, "sp/action/sync");
        start();

        Event event = new Event("sp/action/sync", null, new Hashtable<String, Object>(), null);
        context.sendEvent(event);

        // stats is skipped because sync failed before it and stats lacks the fail-events flag;
        // retry has the flag and still runs.
        assertEquals("[sync, retry]", calls.toString());
        // After the failure the parent answer has priority 3 and carries both the thrown exception
        // and its code, 7.
        assertEquals(3, event.getParent().getPriority());
        assertEquals(7, event.getParent().getProperty("resultCode"));
        assertTrue(event.getParent().getProperty("exception") instanceof SyncplatformServiceException);
    }

    private void start() throws Exception {
        framework.start();
    }
}
