/*
 * An Android service that creates one SyncManagerImpl when it starts, returns that same object to
 * every bound client, and stops it on destroy. Each started intent becomes an event: the string
 * extra under "action" is the topic, and every other non-null extra becomes a property passed to
 * processEvent. Failures in create, start and destroy are logged instead of thrown, so a failed
 * construction leaves the binder null.
 */
package com.torsavio.android.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;

import java.util.Hashtable;
import java.util.Set;

public class SyncService extends Service
{
	private static final String LOG_TAG = SyncService.class.getSimpleName();

	protected Log log;

	/**
	 * Assigned once in onCreate and null if the constructor threw. In that case onBind returns
	 * null, and a start intent with a topic makes processEvent throw, which onStart logs.
	 */
	private SyncManagerImpl fBinder;

	public SyncService()
	{
		super();
	}


	/** (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		log = LogImpl.getInstance();
		log.verbose(LOG_TAG, "onCreate() invoked");
		try
		{
			fBinder = new SyncManagerImpl(this);
		}
		catch (Exception e)
		{
			log.errorWithException( LOG_TAG, "Error when constructing the SyncService", e);
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		try
		{
			log.verbose(LOG_TAG, "onStart() invoked");
			this.handleNotification(intent);
		}
		catch (Exception e)
		{
			log.errorWithException( LOG_TAG, "Exception in SyncService.onStart()", e);
		}
	}

	/**
	 * Intents without an "action" extra, and null intents, are logged and dropped. Example: extras
	 * {action="sync", force=true, x=null} give topic "sync" and properties {force=true}.
	 */
	private void handleNotification(Intent intent)
	{
		String topic = null;
		if (intent != null)
		{
			topic = intent.getStringExtra(INTENT_ACTION);
		}
		if (topic == null)
		{
			log.info( LOG_TAG, "handleNotification ignored: topic is null for the intent=" + intent);
		}
		else
		{
			log.verbose(this.getClass().getName(), "handleNotification invoked: " + intent);
			Hashtable<String, Object> properties = new Hashtable<String, Object>();

			final Bundle extras = intent.getExtras();
			final Set<String> bundleKeys = (extras != null)? extras.keySet() : null;
			if (bundleKeys!=null) {
				for (String bundleKey : bundleKeys) {
					if(!bundleKey.equals(INTENT_ACTION)) {
						final Object bundleValue = extras.get(bundleKey);
						// Hashtable rejects null values with NullPointerException, so null extras
						// must be skipped here.
						if(bundleValue!=null) {
							properties.put(bundleKey, bundleValue);
						}
					}
				}
			}
			fBinder.processEvent(topic, null, properties);
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		log.verbose( LOG_TAG, "onBind() invoked: " + intent.getAction());
		return fBinder;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// Guards the case where construction failed in onCreate.
			if(fBinder != null) {
				fBinder.stopManager();
			}
		}
		catch (Exception e)
		{
			log.errorWithException( LOG_TAG, " error onDestroy()", e);
		}

	}

	public static final String INTENT_ACTION = "action";
	public static final String DATACLASS_CONTACTS = "contacts";
}
