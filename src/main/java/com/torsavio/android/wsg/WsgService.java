/*
 * Handles request events for the WSG service. For each request it looks up a Transport, builds a
 * connection from the stored URL and network preferences, creates the task for the event type
 * through WsgActions, and attaches the task's result as the event's parent. If no Transport
 * service is registered, it replies instead with a response event carrying result code 17. start
 * must run before handleEvent, because it sets the bundle context, preferences and log that
 * handleEvent uses. When the request followed a permanent redirect, it also sends an applySettings
 * event with the new URL.
 */
package com.torsavio.android.wsg;

import com.torsavio.android.AccountsSession;
import com.torsavio.android.Session;
import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;

/**
 ************************************************************************
 * Main Wsg module class.This class listens for event request sent to the Wsg service
 * where it's acted upon based on the action type and returns the response back to the
 * listener using the same event bus.
 ************************************************************************
 *
 */
public class WsgService implements Params, WsgConstants, BundleActivator, EventHandler {

	private static final String tag = WsgService.class.getSimpleName();
	/** Event names */
	public static final String ACTION_REQUEST = WsgService.class.getName() + "/req";
	/**
	 * handleEvent reacts only to ACTION_REQUEST, and it builds its reply events under
	 * ACTION_RESPONSE.
	 */
	public static final String ACTION_CANCEL = WsgService.class.getName() + "/cancel";
	public static final String ACTION_RESPONSE = WsgService.class.getName() + "/resp";

	/**
	 * Log instance specific to Wsg module
	 */
	protected Log log;
	private Preferences preferences;
	private BundleContext bundleContext;

	@Override
	public void start(BundleContext bundleContext) {

		this.bundleContext = bundleContext;
		// Requires a registered Session service; if none is registered, this throws
		// NullPointerException.
		preferences = ((Session) bundleContext.getService(Session.class.getName())).getPreferences();
		log = LogImpl.getInstance();
	}

	@Override
	public void stop(BundleContext bundleContext) {
	}

	/**
	 * Handles event action received.
	 */
	@Override
	public void handleEvent(Event e, ServiceReference r) {
		// Events with any other name, ACTION_CANCEL included, are ignored.
		if (ACTION_REQUEST.equals(e.getName())) {
			log.debug(tag, "WsgService: WSG transaction start");

			Object transportServiceId = bundleContext.getService(Transport.class.getName());
			if (transportServiceId == null) {
				Hashtable<String, Object> eventProps = new Hashtable<String, Object>();
				eventProps.put("resultCode", 17);
				// The reply is delivered by setting it as the parent of the incoming event, and it
				// carries the original attachment.
				e.setParent(new Event(ACTION_RESPONSE, null, eventProps, 3, e.getAttachment()));
			} else {

				Transport transport = (Transport) transportServiceId;
				WsgConnectionInfo connectionInfo = new WsgConnectionInfo();
				// If wsg_connection_url is not stored, the URL stays null.
				connectionInfo.setUrl(preferences.getString("wsg_connection_url", null));
				log.debug(tag, "WSG-Service: connection url  %s ", connectionInfo.getUrl());

				ResponseParserHandler parser = (ResponseParserHandler) bundleContext.getService(ResponseParserHandler.class.getName());
				WsgServerManager wsgServerManager = new WsgServerManager(transport, connectionInfo, parser);

				/** Take network preferences from preferences */
				int retryCount = preferences.getInt("network_retries_count_int", 3);
				// The defaults 3, 5 and 110 apply when the keys are absent, and all three values
				// are passed to configure.
				int secInterval = preferences.getInt("network_retry_delay_int", 5);
				int timeout = preferences.getInt("network_timeout_int", 110);

				wsgServerManager.configure(retryCount, secInterval, timeout);
				// The event type doubles as the action code, so it must be one that WsgActions
				// handles.
				WsgServerAbstractTask wsgTask = WsgActions.createTask(e.getType(), this, wsgServerManager, e.getProperties());
				e.setParent(wsgTask.execute((ProgressListener) e.getAttachment(), e.getType()));

				// The manager sets isUrlChanged on a 301 redirect and leaves the redirected URL in
				// connectionInfo, which is the value sent on here.
				if (preferences != null && connectionInfo.getUrl() != null && connectionInfo.isUrlChanged()) {
					String location = connectionInfo.getUrl();
					ProgressListener progress = (ProgressListener) e.getAttachment();
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("wsg_connection_url", location);
					props.put("updateURL", Boolean.TRUE);
					Event settingsEvent = new Event("sp/action/applySettings", null, props, progress);
					bundleContext.sendEvent(settingsEvent);
					settingsEvent.getParent();
				}
			}
		}
	}

	/**
	 * @return Returns the prefernces.
	 */
	public final Preferences getPreferences() {
		return preferences;
	}

	public final Preferences getAccountPreferences(String accountName) {
		// A null account name falls back to the phoneNumber bundle property.
		if(accountName != null){
			return ((AccountsSession) bundleContext.getService(AccountsSession.class.getName())).openSession(bundleContext, accountName);
		}else{
			String phoneno = bundleContext.getProperty("phoneNumber");
			return ((AccountsSession) bundleContext.getService(AccountsSession.class.getName())).openSession(bundleContext, phoneno);
		}
	}

	public final BundleContext getBundleContext() {
		return bundleContext;
	}
}
