package com.torsavio.android.am;

import com.torsavio.android.Session;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.am.AMManager;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Account management service.
 */
public class AmService implements Params, BundleActivator, EventHandler {

    // Events understood by account management service.
    public static final String REQUEST_EVENT = AmService.class.getName()+"/req"; //$NON-NLS-1$
    /**
     * Callers match events by full name, so the class-name prefix keeps these names distinct from
     * other services' events.
     */
    public static final String CANCEL_EVENT = AmService.class.getName()+"/cancel";  //$NON-NLS-1$
    public static final String RESPONSE_EVENT = AmService.class.getName()+"/resp"; //$NON-NLS-1$

    private BundleContext bundleContext;
    private Preferences preferences;
    // A collection of AmTask-s with AM operations currently executing, if any.
    private Vector<AmTask> tasks;

    @Override
    public void start(BundleContext context) {
        this.bundleContext = context;
        this.tasks = new Vector<AmTask>();
        // The preferences are read once here so that tasks created before any event still see
        // them; handleEvent re-reads them on every event.
        Session session = (Session)context.getService(Session.class.getName());
        this.preferences = session.getPreferences();
    }

    @Override
    public void stop(BundleContext context) {
    }

    protected final Preferences getPreferences() {
        return preferences;
    }
    
    @Override
    public void handleEvent(Event ev, ServiceReference ref) {
        // The session preferences are reloaded on every event, so a change applied between
        // requests takes effect on the next one.
        Session session = (Session)bundleContext.getService(Session.class.getName());
        preferences = session.getPreferences();
        
        if (REQUEST_EVENT.equals(ev.getName())) {
            //
            // Process request event.
            //
            Transport transport = (Transport) bundleContext.getService(Transport.class.getName());
            // Without a transport no task is created; the response carries result code 17 and
            // priority 3, the same priority reportFailure sets on failures.
            if (transport == null) {
                // if WSG Transport service requested, but not available,
                // report failure and exit.
                Hashtable<String, Object> failureProps = new Hashtable<String, Object>();
                failureProps.put("resultCode", Integer.valueOf(17)); //$NON-NLS-1$
                ev.setParent(new Event(RESPONSE_EVENT, null, failureProps, 3, ev.getAttachment()));
                return;
            }

            // Get our unique request Id.
            Object id = null;
            String session_id=null;
            if (ev.getProperties() != null) {
            	id = ev.getProperties().get("id"); //$NON-NLS-1$
                session_id= (String)ev.getProperties().get("amSessionID");
            }
           
            // With no caller id, a fresh Object makes the task's id unique, so a cancel carrying
            // an id can never match it and only a cancel without id reaches it.
            if (id == null) {
                id = new Object();
            }

            // Create AM connection info object.
            ConnectionInfo connection = new ConnectionInfo();
            // Establish HTTP header values.
            connection.setContentType(preferences.getString("conEnc", "text/plain")); //$NON-NLS-1$
            // The account endpoint is the stored sync URL with "/account" appended; when the key
            // is missing this yields the text "null/account".
            connection.setUrl(preferences.getString("sm_connection_url", null)+"/account"); //$NON-NLS-1$
            // Create AM manager.
            AMManager manager = new AMManager(transport, connection, session_id);

            // Defaults: 3 retries, 5 between retries and a timeout of 110, in whatever units
            // NetworkConnection.configure uses (seconds).
            int retryCount = preferences.getInt("network_retries_count_int", 3);
            int retryInterval = preferences.getInt("network_retry_delay_int", 5);
            int timeout = preferences.getInt("network_timeout_int", 110);
            
            manager.configure(retryCount, retryInterval, timeout);

            ev.getProperties();

            // The event type becomes the task's event data: an Integer for a single operation or a
            // Vector of Integers for a batch.
            Integer type = ev.getType();

            // Wrap AM functionality into task object.
            AmTask task = new AmTask(this, id, type, manager);
            // Add the task to the collection and start execution.
            tasks.addElement(task);
            // execute blocks until all transactions finish, so the task sits in the collection
            // only for this call, and a cancel can only reach it from another thread.
            Event rspEv = task.execute((com.torsavio.syncml.sdk.core.ProgressListener) ev.getAttachment());
            ev.setParent(rspEv);
            // Remove the task from the collection for execution has completed.
            tasks.removeElement(task);
            
//          when the account management function complete, update the synlmml url
            
            if (preferences != null && connection.getNextUrl() != null
					&& connection.isUrlChanged()) {
    			// A server-supplied URL is passed on as an applySettings event so the stored sync
    			// URL gets updated.
    			final String urlNext = connection.getNextUrl();
    			ProgressListener listener = (ProgressListener) ev
    					.getAttachment();

    			Hashtable<String, Object> settingsProps = new Hashtable<String, Object>();
    			settingsProps.put("sm_connection_url", urlNext);
    			settingsProps.put("updateURL", Boolean.TRUE);

    			Event apply = new Event("sp/action/applySettings",
    					null, settingsProps, listener);
    			bundleContext.sendEvent(apply);
    			apply.getParent();
            }
        }

        //
        // Process cancel request event.
        //

        // Get resource Id.
        Object id;
        // This runs for every event, request events included, but only cancel events cancel tasks;
        // after a request its task has already been removed, so the loop usually finds nothing. Ids
        // are compared with equals, and a cancel event without id cancels every task.
        id = ev.getProperty("id"); //$NON-NLS-1$
        synchronized (tasks) {
            // Iteration runs backwards under the Vector's own lock so that concurrent addElement
            // and removeElement calls, which lock the same monitor, cannot shift indexes mid-loop.
            for (int i = tasks.size()-1; i >= 0; --i) {
                AmTask task = tasks.elementAt(i);
                if (CANCEL_EVENT.equals(ev.getName()) && (id == null || id.equals(task.getId()))) {
                    task.cancel();
                }
            }
        }
    }
}
