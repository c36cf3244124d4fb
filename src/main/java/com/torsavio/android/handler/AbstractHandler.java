/*
 * A base for event handlers in a bundle framework. start must run first: it stores the bundle
 * context, the session preferences, the log and the Android context that the other methods rely
 * on. handleEvent hands the work to the subclass's handleEventInternal and turns any exception
 * into a failure result. Afterwards the request event always ends up with a parent result event
 * named after the response topic. The account-preference helpers open an account session on each
 * call and keep it in one shared field, so they are synchronized.
 */
package com.torsavio.android.handler;

import android.content.Context;

import com.torsavio.android.AccountsSession;
import com.torsavio.android.Session;
import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.database.DatabaseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public abstract class AbstractHandler implements BundleActivator, EventHandler
{
    private static final String LOG_TAG = AbstractHandler.class.getSimpleName();
    public Log log;
    protected BundleContext fContext;
    protected Preferences fPreferences;
    /**
     * Overwritten by every account helper. storePreferences saves whatever this field holds, so
     * the open and the save must happen under the same lock.
     */
    private Preferences fAccountPreferences;
    /**
     * Name given to the result event in handleEvent's finally block.
     */
    private String fResponseTopic;
    public Context androidContext;

    public AbstractHandler(final String responseTopic)
    {
        fResponseTopic = responseTopic;
    }

    @Override
    public void start(final BundleContext aContext)
    {
        // Must be set before getSessionPreferences, which looks up the Session service through it.
        fContext = aContext;

        fPreferences = getSessionPreferences();
        log = LogImpl.getInstance();
        // The cast assumes the service registered under the Context class name is an Android
        // Context.
        androidContext = (Context)aContext.getService(Context.class.getName());
    }

    @Override
    public void stop(final BundleContext aContext)
    {
    }

    @Override
    public void handleEvent(final Event event, final ServiceReference ref)
    {
        try
        {
            // If ref.getService() returns null, the NullPointerException that follows is caught
            // below and reported as code 11 before handleEventInternal runs.
            log.debug(LOG_TAG, "AbstractHandler: handleEvent %s ,ref.getService %s", event.getName(), ref.getService().getClass().getName());
            // Catch order matters: the specific types come before Exception. A
            // SyncplatformServiceException keeps its own code; DatabaseException maps to 10,
            // ClassCastException to 3 and any other Exception to 11. An Error is not caught,
            // though the finally block still runs.
            handleEventInternal(event, ref);
        }
        catch (SyncplatformServiceException e) {
            handleException(event, e.getErrorCode(), e);
        }
        catch (DatabaseException e)
        {
            // handle exception
            handleException(event, 10, e);
        }
        catch (ClassCastException cce)
        {
            handleException(event, 3, cce);
        }
        catch (Exception e)
        {
            // handle exceptions and errors
            handleException(event, 11, e);
        }
        finally
        {
            // On success with no parent attached, a fresh result event carrying the request's
            // attachment is created. Otherwise the parent set by handleException or by an
            // operation helper is renamed to the response topic.
            if (event.getParent() == null)
            {
                Event resultEvent = new Event(fResponseTopic, null, null, 0, event.getAttachment());
                event.setParent(resultEvent);
            }
            else
            {
                Event resultEvent = event.getParent();
                resultEvent.setName(fResponseTopic);
            }
        }
    }

    protected abstract void handleEventInternal(final Event event, final ServiceReference ref) throws SyncplatformServiceException, DatabaseException, IOException;

    /**
     * Reuses the request's existing parent as the result event when there is one. Priority 3 marks
     * failure, while isTheEventSuccessFull treats priority 0 as success.
     */
    protected void handleException(final Event aRequestEvent, final int aErrorCode, final Exception exception)
    {
        Event aResultEvent;
        if (aRequestEvent.getParent() != null)
        {
            aResultEvent = aRequestEvent.getParent();
        }
        else
        {
            aResultEvent = new Event();
        }

        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        // Example: a SyncplatformServiceException with code 2 and properties P yields result
        // properties P plus "exception" and "resultCode"=2.
        if (exception instanceof SyncplatformServiceException && ((SyncplatformServiceException) exception).getExceptionProperties() != null) {
            properties = ((SyncplatformServiceException) exception).getExceptionProperties();
        }
        log.error(LOG_TAG, "handleException error code=%s ,exception %s", aErrorCode, exception);
        aResultEvent.setPriority(3);
        // Hashtable rejects null values, so a null exception is left out rather than causing a
        // NullPointerException.
        if(exception != null) {
            properties.put("exception", exception);
        }
        properties.put("resultCode", aErrorCode);
        aResultEvent.setProperties(properties);
        aRequestEvent.setParent(aResultEvent);
    }

    /**
     * If no Session service is registered, start fails with a NullPointerException here.
     */
    private Preferences getSessionPreferences()
    {
        Session session = (Session) fContext.getService(Session.class.getName());
        return session.getPreferences();
    }

    /**
     * Returns "" when the key is absent.
     */
    protected synchronized String readFromAccountsPrefs(String aPreferenceKeyName, String accountName)
    {
        AccountsSession session = (AccountsSession)fContext.getService(AccountsSession.class.getName());
        fAccountPreferences = session.openSession(fContext, accountName);
        return fAccountPreferences.getString(aPreferenceKeyName, "");
    }

    protected synchronized int readIntFromAccountsPrefs(String aPreferenceKeyName, int aDefValue, String accountName)
    {
        AccountsSession session = (AccountsSession)fContext.getService(AccountsSession.class.getName());
        fAccountPreferences = session.openSession(fContext, accountName);
        return fAccountPreferences.getInt(aPreferenceKeyName, aDefValue);
    }

    protected synchronized long readLongFromAccountsPrefs(String aPreferenceKeyName, long aDefValue, String accountName)
    {
        AccountsSession session = (AccountsSession)fContext.getService(AccountsSession.class.getName());
        fAccountPreferences = session.openSession(fContext, accountName);
        return fAccountPreferences.getLong(aPreferenceKeyName, aDefValue);
    }

    /**
     * Returns true even if the save fails, because storePreferences only prints the IOException.
     */
    protected synchronized boolean writeIntoAccountsPrefs(String aPreferenceKeyName, String aPreferenceValue, String accountName)
    {
        AccountsSession session = (AccountsSession)fContext.getService(AccountsSession.class.getName());
        fAccountPreferences = session.openSession(fContext, accountName);
        fAccountPreferences.putString(aPreferenceKeyName, aPreferenceValue);
        storePreferences();
        return true;
    }

    /**
     * All entries are written before a single save; an empty map still triggers a save.
     */
    protected synchronized boolean writeIntoAccountPrefs(HashMap<String, String> prefs, String accountName)
    {
        AccountsSession session = (AccountsSession)fContext.getService(AccountsSession.class.getName());
        fAccountPreferences = session.openSession(fContext, accountName);
        for(Map.Entry<String,String> entry : prefs.entrySet()) {
            fAccountPreferences.putString(entry.getKey(), entry.getValue());
        }
        storePreferences();
        return true;
    }

    protected synchronized boolean writeIntoAccountsPrefs(String aPreferenceKeyName, int aPreferenceValue, String accountName)
    {
        AccountsSession session = (AccountsSession)fContext.getService(AccountsSession.class.getName());
        fAccountPreferences = session.openSession(fContext, accountName);
        fAccountPreferences.putInt(aPreferenceKeyName, aPreferenceValue);
        return true;
    }

    protected synchronized boolean writeIntoAccountsPrefs(String aPreferenceKeyName, Object aData, int aDataType, String accountName)
    {
        AccountsSession session = (AccountsSession)fContext.getService(AccountsSession.class.getName());
        fAccountPreferences = session.openSession(fContext, accountName);
        fAccountPreferences.put(aPreferenceKeyName, aData, aDataType);
        storePreferences();
        return true;
    }

    /**
     * Returns the current shared instance. Later helper calls reassign the field, but the
     * reference already handed to the caller stays as it was.
     */
    protected synchronized Preferences getAccountPreferences(String accountName) {
        AccountsSession session = (AccountsSession)fContext.getService(AccountsSession.class.getName());
        fAccountPreferences = session.openSession(fContext, accountName);
        return fAccountPreferences;
    }

    /**
     * Not synchronized itself; it is only called from synchronized helpers, which keeps
     * fAccountPreferences stable during save.
     */
    private void storePreferences()
    {
        try
        {
            fAccountPreferences.save();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    protected synchronized void removeFromAccountPeferences(String prefName, String accountName) {
        AccountsSession session = (AccountsSession)fContext.getService(AccountsSession.class.getName());
        fAccountPreferences = session.openSession(fContext, accountName);
        fAccountPreferences.remove(prefName);
    }

    /**
     * False when the key has never been set.
     */
    public boolean isTheAppStateProvisioned()
    {
        return fPreferences.getBoolean("phProvisionState", false);
    }
}
