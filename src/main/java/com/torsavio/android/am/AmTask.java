package com.torsavio.android.am;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.AMManager;
import com.torsavio.syncml.sdk.am.AMTransaction;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wraps AM transactions for the AM service.
 */
public class AmTask implements InterruptRequestor {

    private static final String TAG = AmTask.class.getSimpleName();

    // Reference to the AM service.
    private AmService service;
    // Request ID of the event.
    private Object requestId;
    // Event data object identifying the nature of AM operation.
    private Object eventData;
    // AM manager used to execute the task.
    private AMManager manager;
    // Task cancellation flag.
    private boolean cancelled = false;
    
    // Log enable variable
    private boolean logEnabled = false;

    // Client information settings.
    private String deviceModel;
    private String softwareVersion;
    private String baseModel;
    // Platform name.
    private String platform;

    // Logger system. 
    protected Log log;
    
    public AmTask(
        AmService service, 
        Object requestId,
        Object eventData, 
        AMManager manager) 
    {
        this.service = service;
        this.requestId = requestId;
        this.eventData = eventData;
        this.manager = manager;
        // The manager polls isInterrupted on this task, so cancel() can stop a transaction already
        // in progress.
        this.manager.setInterruptRequestor(this);

        // Collect custom preferences for account opperations.
        Preferences preferences = this.service.getPreferences();
        // With no preferences the client fields stay null and logging stays off.
        if (preferences != null) {
            platform    = preferences.getString("platform", ""); //$NON-NLS-1$
            deviceModel  = preferences.getString("syncplatform_device_model", ""); //$NON-NLS-1$
            softwareVersion = preferences.getString("syncplatform_device_software_version", ""); //$NON-NLS-1$
            baseModel = preferences.getString("syncplatform_device_base_model", ""); //$NON-NLS-1$ 
            logEnabled = preferences.getBoolean("log_enabled", false);            
        }
        
        log = LogImpl.getInstance();
    }

    public final Event execute(ProgressListener progressListener) {
        // Result event.
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("id", requestId); //$NON-NLS-1$
        // The response starts at priority 0; reportFailure raises it to 3 and cancellation to 2,
        // so callers can tell outcomes apart by priority.
        Event ev = new Event(AmService.RESPONSE_EVENT, null, props, 0, progressListener);

        // iOp is declared outside the try so the catch blocks can report which operation failed;
        // for a single Integer it stays 0.
        int iOp = 0;
        try {
            // A collection specifying operations to perform.
            Vector<Integer> operations = null;

            if(eventData == null) {
                throw new SyncplatformServiceException(3,
                    "Incorrect event data. An Integer or Vector of integers expected, but received: null"); //$NON-NLS-1$
            }

            // Analyze event data to collect operations into a list.
            if (eventData instanceof Integer) {
                addTransaction((Integer)eventData);
                // If the operation was successful
                // record operation result into results.
                if (cancelled) {
                    // Both branches check the cancel flag between steps; the same check also runs
                    // through isInterrupted inside manager.execute.
                    throw new OperationCancelledException();
                }
                manager.execute(progressListener);
                // A single operation's result is stored as "results_0", the same key a one-element
                // Vector would produce.
                props.put("results_" + iOp, collectResult((Integer)eventData, manager.getTransaction(iOp))); //$NON-NLS-1$
                return ev;
            } else if (eventData instanceof Vector) {
                operations = (Vector<Integer>)eventData;
            } else {
                throw new SyncplatformServiceException(3,
                    "Incorrect event data. An Integer or Vector of integers expected,"  //$NON-NLS-1$
                    + " but received: " + eventData.getClass().getName()); //$NON-NLS-1$
            }

            // Build a list of transactions to execute.
            for(iOp = 0; iOp < operations.size(); iOp++) {
                if (cancelled) {
                    throw new OperationCancelledException();
                }
                // Transactions are queued in Vector order, so transaction i from the manager
                // matches operation i when results are collected.
                addTransaction(operations.elementAt(iOp));
            }

            // Finally execute collected transactions.
            manager.execute(progressListener);

            // Collect results for resulting event.
            for(iOp = 0; iOp < operations.size(); iOp++) {
                if (cancelled) {
                    throw new OperationCancelledException();
                }
                try {
                    props.put("results_" + iOp, //$NON-NLS-1$
                        collectResult(operations.elementAt(iOp), manager.getTransaction(iOp)));
                }  catch (SyncplatformServiceException e) {
                    // A result failure records the first failing index only; later operations
                    // still get their results collected.
                    if (!props.containsKey("incorrectOperationIndex")) { //$NON-NLS-1$
                        reportFailure(ev, iOp, e.getErrorCode(), e);
                    }
                }
            }
        
        } catch (SyncplatformServiceException e) {
            // Check whether an operation that caused the failure was already
            // identified before this exception was thrown.
            if (!props.containsKey("incorrectOperationIndex")) { //$NON-NLS-1$
                reportFailure(ev, iOp, e.getErrorCode(), e);
            }
        } catch (HttpException e) {
            // 403 and 503 are mapped to codes 31 and 8; any other HTTP status is reported as 11,
            // the code used for unexpected exceptions.
            if(e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                reportFailure(ev, iOp, 31, e);
            }else if(e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                reportFailure(ev, iOp, 8, e);
            }else {
                reportFailure(ev, iOp, 11, e);
            }
        } catch (TransportException e) {
            reportFailure(ev, iOp, 5, e);
        } catch (OperationCancelledException e) {
            // The task was cancelled.
            ev.setPriority(2);
        } catch (Exception e) {
            reportFailure(ev, iOp, 11, e);
        } finally {
            // The manager is dropped after one run, so each task can execute only once; a second
            // call would fail with a NullPointerException and be reported as code 11.
            manager = null;
        }

        return ev;
    }

    private void reportFailure(Event ev, int iOp, int code, Exception e) {
        ev.setPriority(3);
        
        if(logEnabled){
            log.debug(TAG, "AM transaction failure %s,errorCode=%d ,Exception=%s", iOp, code, e);
        }
        // The properties table is the same one execute filled, so results collected before the
        // failure stay alongside the failure entries.
        ev.getProperties().put("incorrectOperationIndex", iOp); //$NON-NLS-1$
        ev.getProperties().put("exception", e); //$NON-NLS-1$
        ev.getProperties().put("resultCode", Integer.valueOf(code)); //$NON-NLS-1$
    }

    /**
     * Map operation onto AM transaction and adds it to the list.  
     * @param operation Operation type. 
     * @throws SyncplatformServiceException Incorrect operation type.
     */ 
    private void addTransaction(Integer operation) throws SyncplatformServiceException {
        if(logEnabled){
            log.debug(TAG, "Adding AM transaction %d", operation);
            }
        // A null operation adds nothing and throws nothing, which later leaves the transaction
        // indexes out of line with the operation indexes.
        if(operation != null) {
            try {
                switch(operation.intValue()) {
                // account provisioning
                case 1:
                    AMTransaction transaction = AMTransaction.create(
                        deviceModel,
                        softwareVersion,
                        baseModel);
                    // For signup transaction set platform if known.
                    if(transaction != null) {
                        transaction.setPlatform(platform);
                        manager.addTransaction(transaction);
                    }
                    break;
                default:
                    throw new SyncplatformServiceException(
                        3, 
                        "Unknown AM transaction type: " + operation); //$NON-NLS-1$
                }
            } catch (ClassCastException e) {
                throw new SyncplatformServiceException(
                    3,
                    e.getMessage());
            }
        }
    }
    
    /**
     * To collect common operation results.
     * Allows to have 1 common place when result code is interpreted and
     * exception is created.
     * @param operation Operation that is under service.
     * @param t AM transaction in question. Must have been executed
     * at the time this method is called.
     * @throws SyncplatformServiceException If the operation failed.
     */
    private Hashtable<String, Serializable> collectResult(Integer operation, AMTransaction t) throws SyncplatformServiceException {
        int status = t.getResult();
        if(logEnabled){
            log.debug(TAG, "AM transaction completed type = %d ,result= %d", operation, status);
        }
        Hashtable<String, Serializable> result = new Hashtable<String, Serializable>();
        // Result 0 means success; only operation 1 contributes fields, and any other operation
        // returns an empty table.
        if(status == 0) {
            switch(operation.intValue()) {
            case 1:
                result.put("status", t.getStatus()); //$NON-NLS-1$
                String updUrl = t.getUrl();
                if (updUrl != null) {
                    result.put("updUrl", updUrl); //$NON-NLS-1$
                }
                break;
            }
        } else {
            int code;
            // Nonzero results map as 1 to 24 and 2 to 22; any other value maps to 11, the same
            // code used for unexpected exceptions.
            switch(status) {
            case 1:
                code = 24;
                break;
            case 2:
                code = 22;
                break;
            default:
                code = 11;
            }
            throw new SyncplatformServiceException(code,
                "AM transaction failed with the result code: " + status); //$NON-NLS-1$
        }
        return result;
    }

    // Requests cancellation of the task.
    public final void cancel() {
        // The flag is written by the canceling thread and read by the executing thread without
        // synchronization.
        cancelled = true;
    }

    public final Object getId() {
        return this.requestId;
    }

    // Tells the AM manager whether the task was cancelled.
    @Override
    public final boolean isInterrupted() {
        return cancelled;
    }

}
