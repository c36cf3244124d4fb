/*
 * Runs one framework event topic as a remotely callable operation and turns the event's outcome
 * into an OperationResult. The constructor takes a partial wake lock and works out the account
 * name from the given properties, the session preferences or the device property. start() marks
 * the operation waiting and hands it to the executor under the account queue. The executor then
 * calls run(), which sends the topic event, and later taskStarted, taskExecuted or taskFailed.
 * These move fOperationState, notify registered observers, wake threads blocked in join() and
 * release the wake lock. cancel() changes the state and, while running, sends a cancel event.
 * RetryListener forwards sync engine state changes to the progress listener.
 */
package com.torsavio.android.sync.service.impl;

import android.content.Context;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.torsavio.android.AccountsSession;
import com.torsavio.android.Session;
import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.rpc.IOperation$Stub;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.core.ProgressListener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SyncOperation extends IOperation$Stub implements Params, ExecutorListener, Runnable
{
	
	private static final String LOG_TAG = SyncOperation.class.getSimpleName();

	protected Log log;

	private static final String KEY_RESULT_0 = "results_0";
	public static final String QUEUE_NAME = "rpcOperation";

	/**
	 * Copy of the caller's properties, sent as the topic event's properties; it may also gain the
	 * account name.
	 */
	private Hashtable<String, Object> fProps;
	private String fEventTopic;	
	// result codes: 0 completed, 1 runnable, 2 canceled, 3 failed
	private OperationResult fResult;
	/**
	 * Passed as the progress listener of both the topic event and the cancel event, so engine
	 * callbacks reach this operation.
	 */
	private RetryListener retryListener;
	private String accountName;
	
	private BundleContext fContext;

	// 0 not started, 1 waiting, 2 running, 3 cancelled, 4 finished
	private int fOperationState;	
	/**
	 * Name of the executor queue this operation is submitted to in start().
	 */
	private String fAccountQueue;
	/**
	 * Held from construction until releaseLock(); it is set to null on release, so a second
	 * release does nothing.
	 */
	private PowerManager.WakeLock fWakeLock;
	/**
	 * Created lazily by the first non-null observer; while it is null the fire methods skip
	 * broadcasting.
	 */
	private RemoteCallbackList<IOperationObserver> fCallbacks;
	private ISyncProgressListener fProgressListener;
	/**
	 * Result property keys with this prefix are copied into the result extras.
	 */
	public static final String EXTRAS_PREFIX = "failure.";
	private static final String ACCOUNT_NAME = "accountName";

	public SyncOperation(BundleContext context, String eventTopic, Map<String, Object> props, String accountQueue)
	{
		fContext = context;
		log = LogImpl.getInstance();
		// The wake lock is taken before anything else and is held until taskExecuted, taskFailed,
		// or a cancel outside the waiting and running states.
		acquireLock();
		// Copying means storing the account name later does not modify the caller's map.
		fProps = (props != null) ? new Hashtable<String, Object>(props) : new Hashtable<String, Object>();
		fEventTopic = eventTopic;
		fOperationState = 0;
		fResult = new OperationResult();
		// Code 1 marks the operation as runnable until run() replaces fResult.
		fResult.setCode(1);
		logSyncOperationProperties(fProps);

		try 
		{
			Preferences prefs = getSessionPreferences();
			String cloudMdn = prefs.getString("phoneNumber", null);
			boolean nullValue = cloudMdn == null || cloudMdn.equals("");
			// If no phone number is stored, fall back to the device_mdn framework property and
			// persist it. An empty but non-null property is stored too, which leaves an empty
			// account name that run() rejects with code 3, data 33.
			if (nullValue)
			{
				cloudMdn = readMdn();
				if (cloudMdn != null)
			    {
					prefs.putString("phoneNumber", cloudMdn);
					try
					{
						prefs.save();
						// The number is used for this operation even if saving fails, which is why
						// the catch also clears nullValue.
						nullValue = false;
					}
					catch (Exception e)
					{
						log.error(LOG_TAG,
								  "Exception while storing the Session Preferences  " + e.getMessage());
						nullValue = false;
					}
			    }
			}
			// An accountName supplied by the caller takes precedence over the phone number.
			if (!fProps.containsKey(ACCOUNT_NAME) && !nullValue)
			{
				fProps.put(ACCOUNT_NAME, cloudMdn);
			}		
		
			if (fProps.containsKey(ACCOUNT_NAME))
			{
				accountName = (String) fProps.get(ACCOUNT_NAME);
			}
			        	
			fAccountQueue = accountQueue;
			retryListener = new RetryListener();
			
		} 
		catch(Exception e)
		{
			// If an exception is thrown before fAccountQueue is assigned, both it and
			// retryListener stay null.
			log.errorWithException(LOG_TAG, "Exception while Constructing SyncOperation ", e);
		}
	}
	
	private Preferences getSessionPreferences() 
	{
		final String sessionServiceName = Session.class.getName();
		Session session = (Session)fContext.getService(sessionServiceName);
		return session.getPreferences();
	}

	@SuppressWarnings("rawtypes")
	private void logSyncOperationProperties(Hashtable<String, Object> propertyMap)
	{
		// Only the keys are logged, not their values.
		if (log.isEnabled() && propertyMap != null) 
		{
            try 
            {
	            Set<Map.Entry<String, Object>> entrySet = propertyMap.entrySet();
	            Iterator entries = entrySet.iterator();
	            while(entries.hasNext()) 
	            {
                    Map.Entry entry = (Map.Entry)entries.next();
                    if (entry!=null)
                    {
                    	log.info(LOG_TAG,"SyncOperation Proprties are: "+ entry.getKey());	
                    }
	            }
            }
            catch(Throwable e) {
    			e.printStackTrace();
    		}
	    }
	}

	@Override
	public OperationResult getResult() 
	{
		return fResult;
	}

	@Override
	public int getState()
	{
		return fOperationState;
	}

	@Override
	public synchronized OperationResult join()
	{
		// Blocks only while waiting, running or cancelled. An operation that was never started (0)
		// or is finished (4) returns its current result at once. The wait happens once, so an
		// interrupt returns whatever result is present.
		if (fOperationState != 4 && fOperationState != 0)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();						
			}
		}
		return getResult();
	}

	@Override
	public synchronized void cancel()
	{
		// For sync topics, the in-progress markers are cleared whatever the current state.
		if ("sp/action/sync".equals(fEventTopic)) {
			final Preferences preferences = getAccountSessionPreferences();
			preferences.putInt("smsEventInProgress", -1);
			preferences.putInt("syncTypeInProgress", -1);
		}
		if (fOperationState == 1) 
		{
			// In the waiting state only the flag changes; run() later sees state 3 and reports
			// code 2 without sending the topic event.
			log.info(LOG_TAG, "Cancelling operation in waiting state: Event Topic is %s", fEventTopic);
			fOperationState = 3;
		} 
		else if (fOperationState == 2) 
		{
			log.info(LOG_TAG, "Cancelling operation: Event Topic is %s", fEventTopic);
			// While running, the handler of the current event decides the outcome; the cancel
			// event only asks it to stop.
			fOperationState = 3;
			fContext.sendEvent(new Event("sp/action/cancel", 
									  null, 
									  null, 
									  retryListener));
		} 
		else 
		{
			log.info(LOG_TAG, "Cancel operation ignored. Operation is not in runnable state: Event Topic is %s", fEventTopic);
			// The operation is not queued here, for example never started or already finished, so
			// the wake lock is released directly.
			releaseLock();
		}
	}


	private Preferences getAccountSessionPreferences() 
	{
		final String sessionServiceName = AccountsSession.class.getName();
		AccountsSession session = (AccountsSession)fContext.getService(sessionServiceName);
		// Opens the per-account session for accountName, which may still be null if no name was
		// found.
		return session.openSession(fContext, accountName);
	}

	@Override
	public synchronized void start()
	{
		// WSG endpoint and provisioning topics set app.state to 2 before queueing; a failure later
		// sets it to 3.
		if("sp/action/wsg/updateEndpoints".equals(fEventTopic) || "sp/action/wsgProvision".equals(fEventTopic)) 
		{
			final String contextClassName = Context.class.getName();
			Context appContext = (Context)fContext.getService(contextClassName);
			ContentProviderUtils.createOrUpdateSetting(appContext.getContentResolver(), "app.state", 2);
		}
		// The state is set before execute() so that a cancel arriving before the task starts is
		// seen by run().
		fOperationState = 1;
		ExecutorService executorService = (ExecutorService)fContext.getService(ExecutorService.class.getName());
		// This object is passed both as the task and as its executor listener.
		executorService.execute(this, this, fAccountQueue);	
	}

	@Override
	public void run()
	{
		
		BundleContext fContext = this.fContext;
		
	    ServiceReference reference = fContext.getServiceReference(DeviceInformation.class.getName());
	    if (reference != null) {
	            DeviceInformation deviceInfo = (DeviceInformation) reference.getService();
	            final String sdkVersion= deviceInfo.getSoftwareVersion();
	            log.info(LOG_TAG, "SyncOperation sdkVersion: sdk version is %s", sdkVersion);
	    }
		// A fresh result replaces the constructor's code-1 result.
		fResult = new OperationResult();
		// An account name is required, except for the check-for-update topic.
		if((accountName != null && !accountName.equals("")) || "sp/action/checkForUpdate".equals(fEventTopic))
		{
			if (fOperationState == 3)
			{
				log.info(LOG_TAG, "Operation canceled without start: EventTopic is %s", fEventTopic);
				fResult.setCode(2);
			}
			else
			{
				log.info(LOG_TAG, "Starting operation: EventTopic is %s", fEventTopic);			
				Event event = new Event(fEventTopic, null, fProps, retryListener);
				fContext.sendEvent(event);
				// The outcome is read from the event's parent right after sendEvent returns:
				// priority 0 gives code 0, priority 3 gives code 3 with the "exception" property
				// logged, and any other priority gives code 2.
				Event result = event.getParent();
				if (result.getPriority() == 0)
				{
					fResult.setCode(0);
				}
				else if (3 == result.getPriority())
				{
					fResult.setCode(3);
					Exception e = (Exception)result.getProperty("exception");
					log.errorWithException(LOG_TAG, "Exception during SyncOperation: " + fEventTopic, e);
				}
				else
				{
					log.info(LOG_TAG, "Operation canceled: " + fEventTopic);
					fResult.setCode(2);				
				}
				Object data = result.getData();
				// When the result event carries no data, its resultCode property is used instead.
				fResult.setData(data == null ? result.getProperty("resultCode") : data);
				Hashtable<String, Object> extras = result.getProperties();
				if(extras != null)
				{
					Map<String, Object> eventProperties = new HashMap<String, Object>();
					// Every branch, including the last, stores the value under the entry's own
					// key, so the extras end up holding all of the result event's properties.
					for (Map.Entry<String, Object> entry : extras.entrySet())
					{
						if(entry.getKey().equals(KEY_RESULT_0))
						{
							eventProperties.put(KEY_RESULT_0, entry.getValue());
						}
						else if(entry.getKey().equals("RETRY_AFTER_TIME"))
						{
							eventProperties.put("RETRY_AFTER_TIME", entry.getValue());
						}
						else if (entry.getKey().toString().startsWith(EXTRAS_PREFIX))
						{
							eventProperties.put(entry.getKey().toString(), entry.getValue());
						}
						else if (entry.getKey().toString().equals(ACCOUNT_NAME))
						{
							eventProperties.put(ACCOUNT_NAME, entry.getValue());    						
						}
						else if (entry.getKey().toString().equals("MOBILE_DEVICE_NUMBER"))
						{
							eventProperties.put("MOBILE_DEVICE_NUMBER", entry.getValue());    						
						}
						else if (entry.getKey().toString().equals("NEW_PIN"))
						{
							eventProperties.put("NEW_PIN", entry.getValue());
						}
						else if (entry.getKey().toString().equals("dedupeResponse"))
						{
							eventProperties.put("dedupeResponse", entry.getValue());
						}
						else if (entry.getKey().toString().equals("prepareRollbackResponse"))
						{
							eventProperties.put("prepareRollbackResponse", entry.getValue());
						}
						else if (entry.getKey().toString().equals("applyRollbackResponse"))
						{
							eventProperties.put("applyRollbackResponse", entry.getValue());
						}
						else if (entry.getKey().toString().equals("needProvision"))
						{
							eventProperties.put("needProvision", entry.getValue());
						}
						else
						{
							eventProperties.put(entry.getKey().toString(), entry.getValue());
						}
					}		
					fResult.setExtras(eventProperties);
				}
			}
		}
		else
		{
			// No usable account name: the operation fails with code 3 and data 33 without sending
			// any event.
			fResult.setCode(3);
			fResult.setData(33);			
		}
	}

	@Override
	public synchronized void taskExecuted()
	{
		// For the WSG topics, app.state becomes 3 only when run() produced code 3.
		if(("sp/action/wsg/updateEndpoints".equals(fEventTopic) || "sp/action/wsgProvision".equals(fEventTopic)) && fResult.getCode() == 3) 
		{
			final String contextClassName = Context.class.getName();
			Context appContext = (Context)fContext.getService(contextClassName);
			ContentProviderUtils.createOrUpdateSetting(appContext.getContentResolver(), "app.state", 3);
		}
		// The state is set to finished before observers are notified and join() waiters wake, so
		// both see state 4; the wake lock is released last.
		fOperationState = 4;
		fireCompleted();
		notifyAll();		
		releaseLock();
	}

	@Override
	public synchronized void taskFailed(Exception e)
	{
		if(("sp/action/wsg/updateEndpoints".equals(fEventTopic) || "sp/action/wsgProvision".equals(fEventTopic))) 
		{
			final String contextClassName = Context.class.getName();
			Context appContext = (Context)fContext.getService(contextClassName);
			ContentProviderUtils.createOrUpdateSetting(appContext.getContentResolver(), "app.state", 3);
		}
		fOperationState = 4;
		// Any result from run() is discarded and replaced by code 3 with data 11.
		fResult = new OperationResult();
		fResult.setCode(3);
		fResult.setData(11);
		
		log.errorWithException(LOG_TAG, "taskFailed: " + fEventTopic, e);
		fireCompleted();
		notifyAll();
		releaseLock();			
	}

	@Override
	public void taskStarted()
	{
		fireCommunicating();
		// Only waiting moves to running. An operation cancelled while waiting stays at 3, so run()
		// still reports it as canceled.
		if (fOperationState == 1)
		{
			fOperationState = 2;
		}					
	}

	@Override
	public void setObserver(IOperationObserver observer)
	{
		// Null observers are ignored; each registration adds the observer to the remote callback
		// list.
		if (observer != null) 
		{
			if (fCallbacks == null)
			{
				fCallbacks = new RemoteCallbackList<IOperationObserver>();
			}
			fCallbacks.register(observer);
		}
	}

	/**
	 * The listener that is told of the sync engine's state changes while this operation runs.
	 */
	public void setProgressListener(ISyncProgressListener listener)
	{
		fProgressListener = listener;
	}

	private void fireCommunicating()
	{
        log.info(LOG_TAG,"firing COMMUNICATING event " + fEventTopic);
		// A running sync topic records syncTypeInProgress as 1 in the account preferences.
		if(fEventTopic != null && "sp/action/sync".equals(fEventTopic)) 
		{
			getAccountSessionPreferences().putInt("syncTypeInProgress", 1);
		}
		if (fCallbacks != null)
		{
			// The broadcast count is fixed by beginBroadcast. A RemoteException from one observer
			// is printed and the loop goes on, and finishBroadcast always runs.
			int N = fCallbacks.beginBroadcast();
			try
			{
		        for (int i = 0; i < N; i++)
		        {
		            try 
		            {
		                fCallbacks.getBroadcastItem(i).communicating(this);
		            }
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
		        }							
			}
			finally
			{
				fCallbacks.finishBroadcast();
			}			
		}
	}
	
	/**
	 * Uses the same broadcast pattern as fireCommunicating, passing the retry interval to each
	 * observer.
	 */
	final void fireRetryCommunicating(int retryInterval)
	{
		if(fCallbacks != null)
		{
			log.info(LOG_TAG,"firing RETRY COMMUNICATING event " + fEventTopic);
			int N = fCallbacks.beginBroadcast();
			try
			{
		        for (int i = 0; i < N; i++)
		        {
		            try 
		            {
		                fCallbacks.getBroadcastItem(i).retryCommunicating(this, retryInterval);
		            }
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
		        }							
			}
			finally
			{
				fCallbacks.finishBroadcast();
			}			
		}
	}

	public void fireCompleted()
	{
		log.info(LOG_TAG, "firing COMPLETED event fEventTopic %s ", fEventTopic);		    
        // Resets both in-progress markers that fireCommunicating and cancel use, opening the
        // account session once for each.
        if(fEventTopic != null && "sp/action/sync".equals(fEventTopic)) 
        {
        	final Preferences preferences = getAccountSessionPreferences();
        	preferences.putInt("smsEventInProgress" , -1);
        	getAccountSessionPreferences().putInt("syncTypeInProgress", -1);
        }
		if (fCallbacks != null)
		{
			int N = fCallbacks.beginBroadcast();
			try
			{
		        for (int i = 0; i < N; i++)
		        {
		            try
		            {
		                fCallbacks.getBroadcastItem(i).completed(this);
		            }
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
		        }
			}
			finally 
			{
				fCallbacks.finishBroadcast();
			}
		}		
	}

	private void acquireLock()
	{
		final String serviceName = Context.class.getName();
		Context context = (Context)fContext.getService(serviceName);
		PowerManager mPM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);    					
		// A partial wake lock keeps the CPU running while the screen may be off.
		fWakeLock = mPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syncOperationLock");
		fWakeLock.acquire();			
	}
	
	private String readMdn()
	{
        // Returns the property unchanged, so an empty string comes back as empty rather than null.
        String sdk_mdn = fContext.getProperty("device_mdn");
        boolean nullValue = sdk_mdn == null || sdk_mdn.equals("");
        if(nullValue)
        {
            log.info(LOG_TAG, "Cloud MDN is null");
        }
        return sdk_mdn;
	}
	
	private void releaseLock()
	{
		if (fWakeLock != null)
		{
			fWakeLock.release();
			fWakeLock = null;
		}
	}

	/**
	 * Of the engine callbacks, only onSyncEvent and setTotal do anything here.
	 */
	private class RetryListener implements ProgressListener
    {
    	private RetryListener()
    	{
    	}
    	
		@Override
		public final void checkCancelled()
		{
			
		}

		@Override
		public final void onError(String databaseName, String message, int state)
		{
			
		}

		@Override
		public final void onItemProgress(String databaseName, int inserts, int updates, int deletes, int clientAddFailed, int clientAlterFailed)
		{
			
		}

		@Override
		public final void onSyncEvent(String databaseName, String message, int state)
		{
			// Nothing is forwarded until setProgressListener has been called.
			if (fProgressListener != null)
			{
				try
				{
					fProgressListener.stateChanged(state);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void setPercent(int percent)
		{
			
		}

		@Override
		public final void setTotal(int total)
		{
			// The total is ignored; each call tells observers a retry is under way with interval
			// 1.
			fireRetryCommunicating(1);
		}
    }
}
