/*
 * Builds a service framework in the constructor and keeps it running for the life of the binder.
 * The framework is initialised with the activator list, then the services and the event handlers
 * are registered into its bundle context, the framework is started, and an init event is queued.
 * Every binder call that starts work maps to one fixed topic string. It returns a SyncOperation
 * bound to the shared bundle context and to the same named queue that processEvent uses.
 * getDataclassStatistics is the one call answered directly; fContext and fActivators are shared by
 * all the registration helpers.
 */
package com.torsavio.android.sync.service.impl;

import android.content.Context;

import com.torsavio.android.AccountsSession;
import com.torsavio.android.Session;
import com.torsavio.android.am.AmService;
import com.torsavio.android.contactSync.SyncManager;
import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.dsp.service.prefs.AndroidPreferencesService;
import com.torsavio.android.dsp.sysinfo.AndroidAssetsSystemInfo;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.handler.ApplySettingsHandler;
import com.torsavio.android.handler.BuddyProfileHandler;
import com.torsavio.android.handler.ConfigHandler;
import com.torsavio.android.handler.ContactsCloudHandler;
import com.torsavio.android.handler.DataclassStatisticsHandler;
import com.torsavio.android.handler.GetAccountPropertiesHandler;
import com.torsavio.android.handler.GetAccountsHandler;
import com.torsavio.android.handler.GetUserEventHandler;
import com.torsavio.android.handler.GroupFavoriteCloudHandler;
import com.torsavio.android.handler.InitHandler;
import com.torsavio.android.handler.LastSyncStatusHandler;
import com.torsavio.android.handler.RollbackHandler;
import com.torsavio.android.handler.NotificationHandler;
import com.torsavio.android.handler.RetryHandler;
import com.torsavio.android.handler.SendUserEventHandler;
import com.torsavio.android.handler.SessionHandler;
import com.torsavio.android.handler.ShareHandler;
import com.torsavio.android.handler.SyncHandler;
import com.torsavio.android.handler.UpdateInstalledHandler;
import com.torsavio.android.handler.UpdatesCheckHandler;
import com.torsavio.android.handler.VerificationHandler;
import com.torsavio.android.handler.WSGAttributesHandler;
import com.torsavio.android.handler.accountmerge.AccountDetailHandler;
import com.torsavio.android.handler.provisioning.WsgProvisionHandler;
import com.torsavio.android.handler.vzselect.DeviceEligibilityCheckHandler;
import com.torsavio.android.sync.glue.configurator.ConfigurationService;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.glue.dao.AndroidDBMappingImpl;
import com.torsavio.android.sync.glue.dao.DBMappingFields;
import com.torsavio.android.sync.glue.database.AndroidDatabase;
import com.torsavio.android.sync.glue.database.AndroidDatabaseFactory;
import com.torsavio.android.sync.glue.database.DatabaseFactoryService;
import com.torsavio.android.sync.glue.dao2x.MappingProcessor2;
import com.torsavio.android.sync.glue.settings.SettingsStorageService;
import com.torsavio.android.sync.glue.transport.AndroidHttpTransport;
import com.torsavio.android.sync.glue.transport.AndroidHttpTransportDestructor;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager$Stub;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.service.impl.handler.AndroidAlarmManager;
import com.torsavio.android.sync.service.impl.handler.AndroidApplySettingsHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidEventPropertyHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidNetworkNotificationHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidSyncRequestHandler;
import com.torsavio.android.sync.service.impl.handler.PostConfigHandler;
import com.torsavio.android.sync.service.impl.handler.PostDataclassStaticsticsHandler;
import com.torsavio.android.sync.service.impl.handler.PostSyncHandler;
import com.torsavio.android.sync.service.impl.handler.TokenHandler;
import com.torsavio.android.sync.service.impl.handler.WsgPostProvisionHandler;
import com.torsavio.android.wsg.ResponseParserHandler;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.xml.handler.ResponseParserHandlerImpl;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.impl.ConnectorServiceImpl;
import com.torsavio.dsp.framework.impl.EventAdminImpl;
import com.torsavio.dsp.framework.impl.Framework;
import com.torsavio.dsp.framework.impl.LogServiceImpl;
import com.torsavio.dsp.framework.impl.ThreadPoolExecutor;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.log.LogListener;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContactGroup;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContacts;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.transport.Transport;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The binder the sync service hands out. It starts the service framework with the engine's
 * services and event handlers, and turns each ISyncManager call into an operation that posts the
 * call's event topic on the event bus.
 */
public class SyncManagerImpl extends ISyncManager$Stub {

	private static final String LOG_TAG = SyncManagerImpl.class.getSimpleName();

	/**
	 * Key under which the activator list is handed to Framework.init.
	 */
	private static final String PROPERTY_SYSTEM_BUNDLE_ACTIVATORS = "systembundle.activators";

	/**
	 * The same LogImpl singleton is also passed to register with a null name in registerServices.
	 */
	protected Log log;

	private final Framework fFramework;
	private final BundleContext fContext;
	/**
	 * Every BundleActivator among the registered services and handlers, once each, in the order
	 * first registered; register and handler add to it, and it is filled before fFramework.start()
	 * runs.
	 */
	private final Vector<BundleActivator> fActivators = new Vector<BundleActivator>();

	public SyncManagerImpl(Context service) throws SyncplatformServiceException, IOException {
		log = LogImpl.getInstance();
		// getApplicationContext can return null, and the given context is then used as is; the
		// chosen context is also the one registered as the Context service.
		Context context = service.getApplicationContext() != null ? service.getApplicationContext() : service;
		// Set before any service below is created or registered.
		Settings.setContentURI(context.getPackageName());
		Dataclasses.setContentURI(context.getPackageName());

		Hashtable<String, Object> parameters = new Hashtable<String, Object>();
		// The Vector goes in while still empty; registerServices and registerHandlers fill it
		// after init and before start.
		parameters.put(PROPERTY_SYSTEM_BUNDLE_ACTIVATORS, fActivators);
		fFramework = new Framework();
		fFramework.init(parameters);
		// fContext must be set before registerServices and registerHandlers, which register
		// everything through it.
		fContext = fFramework.getBundleContext();

		registerServices(context);
		registerHandlers();

		// Started only after every service and handler has been registered.
		fFramework.start();
		log.debug(LOG_TAG, "sync platform started with %d services", fActivators.size());
		// Goes through processEvent, so it runs on the operation queue rather than on this thread.
		// Its handlers, in order, are: the AndroidAlarmManager registered in registerServices,
		// InitHandler, UpdateInstalledHandler, then AndroidNetworkNotificationHandler, which also
		// gets the event if an earlier handler failed.
		processEvent("sp/action/init", null, new Hashtable<String, Object>());
	}

	/**
	 * Services in start order: every one that is a bundle activator is started by the framework in
	 * the order registered here, so the services a start method looks up come first.
	 */
	private void registerServices(Context context) {
		// One Session object is registered under both the SystemInfo and Session names below, so
		// the device_id put into its preferences is reachable through either name.
		Session session = new Session();
		// The device's own id is the SyncML source of this client.
		String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null; device_id is then left unset rather than stored as null.
		if (deviceId != null) {
			session.getPreferences().putString("device_id", deviceId);
		}
		register(Context.class.getName(), context);
		// Three SystemInfo services share one name here. Where the same object is registered under
		// two names, as with session and accountsSession, register still adds it to fActivators
		// only once.
		register(SystemInfo.class.getName(), new AndroidAssetsSystemInfo());
		register(SystemInfo.class.getName(), session);
		register(Session.class.getName(), session);
		AccountsSession accountsSession = new AccountsSession();
		register(SystemInfo.class.getName(), accountsSession);
		register(AccountsSession.class.getName(), accountsSession);

		LogServiceImpl logService = new LogServiceImpl();
		register(LogService.class.getName(), logService);
		register(LogListener.class.getName(), logService);
		// With a null name nothing is registered in the context; the object joins fActivators only
		// if it is a BundleActivator, and otherwise the call has no effect.
		register(null, LogImpl.getInstance());
		register(PreferencesService.class.getName(), new AndroidPreferencesService());
		register(EventAdmin.class.getName(), new EventAdminImpl());
		register(ExecutorService.class.getName(), new ThreadPoolExecutor());
		register(null, new ConnectorServiceImpl());

		register(Transport.class.getName(), new AndroidHttpTransport());
		register(SettingsStorage.class.getName(), new SettingsStorageService());
		register(ResponseParserHandler.class.getName(), new ResponseParserHandlerImpl());
		ConfigurationService configuration = new ConfigurationService();
		register(Configuration.class.getName(), configuration);
		// One ConfigurationService instance answers for both Configuration and DeviceInformation.
		register(DeviceInformation.class.getName(), configuration);
		register(ContentCodec.class.getName(), new VersitCodecContacts());
		register(VersitCodecContactGroup.class.getName(), new VersitCodecContactGroup());
		register(DatabaseFactory.class.getName(), new DatabaseFactoryService());
		Hashtable<String, Object> contactsDatabase = new Hashtable<String, Object>();
		contactsDatabase.put(DatabaseFactoryService.SOURCE, "contacts");
		AndroidDatabaseFactory databaseFactory = new AndroidDatabaseFactory();
		// Registered with an explicit ranking and the source property contacts instead of through
		// register, so it is added to fActivators by hand on the next line; addElement compiles
		// only because AndroidDatabaseFactory is a BundleActivator.
		fContext.registerServiceWithRanking(Database.class.getName(), databaseFactory, contactsDatabase, -1);
		fActivators.addElement(databaseFactory);
		// The mapping of the device's contact columns, from the mapping file among the assets; the
		// processor over it is made on first use.
		Hashtable<String, Object> mapping = new Hashtable<String, Object>();
		mapping.put(AndroidDBMapping.XML_MAPPING_FILE, DBMappingFields.BA_DEVICE_CONFIG_FILE);
		AndroidDBMappingImpl dbMapping = new AndroidDBMappingImpl();
		fContext.registerServiceNamed(AndroidDBMapping.class.getName(), dbMapping, mapping, -1,
				AndroidDBMapping.PROPERTIES_PID);
		// Added by hand for the same reason as databaseFactory; no contains check is needed
		// because the object is new.
		fActivators.addElement(dbMapping);
		// The service object here is the class name string itself, not an instance, and it never
		// enters fActivators.
		fContext.registerService(MappingProcessor2.class.getName(), MappingProcessor2.class.getName());

		AndroidAlarmManager alarmManager = new AndroidAlarmManager();
		register(com.torsavio.android.alarm.AlarmManager.class.getName(), alarmManager);
		// Both a named service and an event handler; the contains check in handler keeps it to a
		// single fActivators entry. Because it is registered before registerHandlers runs, it is
		// the first handler of sp/action/init.
		handler(alarmManager, null, false, "sp/action/init", "sp/broadcast/alarm");
		AmService amService = new AmService();
		handler(amService, null, false, AmService.REQUEST_EVENT, AmService.CANCEL_EVENT);
		handler(new WsgService(), null, false, WsgService.ACTION_REQUEST);
		handler(new SyncManager(), null, false, SyncManager.requestAction, SyncManager.cancelAction);
	}

	/**
	 * Event handlers in delivery order: handlers of one topic see its event one after another, in
	 * the order registered here; the later stages of a topic also see events that failed.
	 */
	private void registerHandlers() {
		// Registered first, so for every sp/broadcast/ topic and for clientSync it runs before any
		// other handler of that topic, for example before NotificationHandler on sp/broadcast/sms
		// and before AndroidSyncRequestHandler on clientSync.
		handler(new AndroidEventPropertyHandler(), null, false, "sp/broadcast/", "sp/action/clientSync");
		handler(new SessionHandler(), null, false, "sp/action/sessionManagement/");
		handler(new InitHandler(), null, false, "sp/action/init");
		handler(new UpdateInstalledHandler(), null, false, "sp/action/init");
		handler(new GetAccountsHandler(), null, false, "sp/action/getAccounts");
		handler(new ApplySettingsHandler(), null, false, "sp/action/applySettings");
		handler(new AndroidSyncRequestHandler(), null, false, "sp/action/clientSync");

		RetryHandler retryHandler = new RetryHandler();
		PostSyncHandler postSyncHandler = new PostSyncHandler();
		// A sync event visits, in order: retry pre stage, post-sync pre stage,
		// NotificationHandler, SyncHandler, DataclassStatisticsHandler, post-sync post stage,
		// UpdatesCheckHandler, AndroidNetworkNotificationHandler, retry post stage. Every stage
		// from DataclassStatisticsHandler on also gets a sync that failed earlier. Both
		// retryHandler registrations are one object told apart by stage, so the pipeline opens and
		// closes with it.
		handler(retryHandler, RetryHandler.preRetryTopic, false, "sp/action/sync");
		handler(postSyncHandler, PostSyncHandler.STAGE_PRE_SYNC, false, "sp/action/sync");
		handler(new NotificationHandler(), null, false, "sp/broadcast/sms", "sp/action/sync");
		handler(new SyncHandler(), null, false, "sp/action/sync", "sp/action/cancel");
		// Takes failed events on both topics; PostDataclassStaticsticsHandler follows it on
		// updateItemsCountDataclassStatistics but does not take failed ones.
		handler(new DataclassStatisticsHandler(), null, true, "sp/action/sync",
				"sp/action/updateItemsCountDataclassStatistics");
		handler(new PostDataclassStaticsticsHandler(), null, false, "sp/action/updateItemsCountDataclassStatistics");
		handler(new LastSyncStatusHandler(), null, false, "sp/action/getLastSyncStatus");
		// Two separate instances, each built with the one topic it subscribes to.
		handler(new RollbackHandler("sp/action/prepareRollback"), null, false, "sp/action/prepareRollback");
		handler(new RollbackHandler("sp/action/applyRollback"), null, false, "sp/action/applyRollback");
		// The same postSyncHandler as the pre-sync stage, now registered after SyncHandler and
		// with failed events included.
		handler(postSyncHandler, PostSyncHandler.STAGE_POST_SYNC, true, "sp/action/sync");
		handler(new UpdatesCheckHandler(), null, true, "sp/action/sync", "sp/action/checkForUpdate");
		handler(new AndroidNetworkNotificationHandler(), null, true, "sp/action/init", "sp/action/sync",
				"sp/broadcast/network");
		handler(retryHandler, RetryHandler.postRetryTopic, true, "sp/action/sync");

		// A reset runs ConfigHandler, VerificationHandler, TokenHandler and then
		// PostConfigHandler, in this order; none of them takes a reset that failed earlier.
		handler(new ConfigHandler(), null, false, "sp/action/reset");
		handler(new VerificationHandler(), null, false, "sp/action/verify", "sp/action/reset");
		handler(new TokenHandler(), null, false, "sp/action/getTokens", "sp/action/reset");
		handler(new PostConfigHandler(), null, false, "sp/action/reset");

		// WsgProvisionHandler runs before WsgPostProvisionHandler on both topics they share:
		// sp/action/wsgProvision, posted by doProvision, and sp/action/wsg/updateEndpoints, posted
		// by registerDeviceForGcm.
		handler(new WsgProvisionHandler(), null, false, "sp/action/wsgProvision", "sp/action/accountSummary",
				"sp/action/wsg/updateAccount", "sp/action/wsg/updateEndpoints");
		handler(new WsgPostProvisionHandler(), null, false, "sp/action/wsgProvision", "sp/action/wsg/updateEndpoints");
		handler(new WSGAttributesHandler(), null, false, "sp/action/wsg/addEndpoints", "sp/action/wsg/getEndpoints",
				"sp/action/wsg/modifyEndpoints");
		handler(new AndroidHttpTransportDestructor(), null, false, "sp/action/prov");

		AndroidApplySettingsHandler applySettingsHandler = new AndroidApplySettingsHandler();
		// One instance at two stages of the same topic; the pre stage is registered first, so it
		// runs first.
		handler(applySettingsHandler, AndroidApplySettingsHandler.STAGE_PRE_APPLY, false, "sp/action/applyDataclassSettings");
		handler(applySettingsHandler, AndroidApplySettingsHandler.STAGE_POST_APPLY, false, "sp/action/applyDataclassSettings");

		// sp/action/getGroups goes to ContactsCloudHandler first and then to
		// GroupFavoriteCloudHandler.
		handler(new ContactsCloudHandler(), null, false, "sp/action/getCloudContacts", "sp/action/getGroups");
		handler(new GroupFavoriteCloudHandler(), null, false, "sp/action/getGroups", "sp/action/groupsAdd",
				"sp/action/groupsAddContact", "sp/action/groupsDelete", "sp/action/groupsDeleteContact",
				"sp/action/modifyContact");
		handler(new BuddyProfileHandler(), null, false, "sp/action/getBuddies", "sp/action/getBuddyPreference",
				"sp/action/getProfile", "sp/action/modifyBuddies", "sp/action/modifyBuddyPreference",
				"sp/action/modifyProfile");
		// Topic strings must match the ones the do methods post, character for character;
		// sp/action/contactsDowload here pairs with doDownloadShareContacts.
		handler(new ShareHandler(), null, false, "sp/action/getSharedContact", "sp/action/contactsDowload");
		handler(new AccountDetailHandler(), null, false, "sp/action/getAccountInfo", "sp/action/linkAccount");
		handler(new GetAccountPropertiesHandler(), null, false, "sp/action/getAccountProperties");
		handler(new GetUserEventHandler(), null, false, "sp/action/getevents");
		handler(new SendUserEventHandler(), null, false, "sp/action/sendevents");
		handler(new DeviceEligibilityCheckHandler(), null, false, "sp/action/deviceEligibility",
				"sp/action/deviceNotify");
	}

	/**
	 * Registers a service under a name (or only starts it, with a null name).
	 */
	private void register(String name, Object service) {
		// A null name skips registration in the bundle context but still lets a BundleActivator
		// join the start list.
		if (name != null) {
			fContext.registerService(name, service);
		}
		// The contains check keeps one entry per object, since several objects reach register or
		// handler more than once.
		if (service instanceof BundleActivator && !fActivators.contains(service)) {
			fActivators.addElement((BundleActivator) service);
		}
	}

	/**
	 * Registers an event handler for the topic prefixes given; a stage name tells apart the
	 * registrations of one handler. With failEvents the handler also gets events whose earlier
	 * handlers failed.
	 */
	private void handler(EventHandler handler, String stage, boolean failEvents, String... topics) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		// The whole topics array is stored as one property value.
		properties.put("event.topics", topics);
		if (failEvents) {
			// Left out entirely when false rather than stored as Boolean.FALSE.
			properties.put("event.handle.fail.events", Boolean.TRUE);
		}
		// Every handler gets ranking -1. The stage string, null for most handlers, is the name
		// that tells apart two registrations of one object, such as retryHandler's pre and post
		// stages.
		fContext.registerServiceNamed(EventHandler.class.getName(), handler, properties, -1, stage);
		// Same one-entry-per-object rule as in register; it matters for handlers registered at two
		// stages or also registered as services.
		if (handler instanceof BundleActivator && !fActivators.contains(handler)) {
			fActivators.addElement((BundleActivator) handler);
		}
	}

	/**
	 * Posts an event on the executor, in the operation queue, so it runs after the operations
	 * already queued.
	 */
	public final void processEvent(final String topic, final Object attachment, final Hashtable<String, Object> properties) {
		// Looked up from the bundle context on each call.
		ExecutorService executor = (ExecutorService) fContext.getService(ExecutorService.class.getName());
		// The queue name is the one every SyncOperation here also uses, so internal events and
		// binder operations share one ordered queue.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The event is built when the task runs, not when it is queued. The caller's
				// properties Hashtable and attachment are captured by reference, so changes made
				// to them before then become part of the event.
				fContext.sendEvent(new Event(topic, null, properties, attachment));
			}
		}, null, SyncOperation.QUEUE_NAME);
	}

	/**
	 * Stops the services and drops their registrations.
	 */
	public final void stopManager() {
		fFramework.stop();
	}

	/**
	 * Nothing is posted here. Every do method except doSynchronize goes through this helper with
	 * its fixed topic, and the result shares the bundle context and queue name with processEvent.
	 */
	private IOperation operation(String topic, Map map) {
		return new SyncOperation(fContext, topic, map, SyncOperation.QUEUE_NAME);
	}

	@Override
	public IOperation doApplyRollback(Map map) {
		return operation("sp/action/applyRollback", map);
	}

	@Override
	public IOperation doApplySettings(Map map) {
		return operation("sp/action/applySettings", map);
	}

	@Override
	public IOperation doCheckUpdates(Map map) {
		return operation("sp/action/checkForUpdate", map);
	}

	@Override
	public IOperation doDedupe(Map map) {
		return operation("sp/action/dedupe", map);
	}

	@Override
	public IOperation doDownloadShareContacts(Map map) {
		return operation("sp/action/contactsDowload", map);
	}

	@Override
	public IOperation doGetAccountInfo(Map map) {
		return operation("sp/action/getAccountInfo", map);
	}

	@Override
	public IOperation doGetAccountProperties(Map map) {
		return operation("sp/action/getAccountProperties", map);
	}

	@Override
	public IOperation doGetAccountSummary(Map map) {
		return operation("sp/action/accountSummary", map);
	}

	@Override
	public IOperation doGetBuddies(Map map) {
		return operation("sp/action/getBuddies", map);
	}

	@Override
	public IOperation doGetBuddyPreference(Map map) {
		return operation("sp/action/getBuddyPreference", map);
	}

	@Override
	public IOperation doGetCloudContacts(Map map) {
		return operation("sp/action/getCloudContacts", map);
	}

	@Override
	public IOperation doGetGroups(Map map) {
		return operation("sp/action/getGroups", map);
	}

	@Override
	public IOperation doGetLastSyncStatus(Map map) {
		return operation("sp/action/getLastSyncStatus", map);
	}

	@Override
	public IOperation doGetProfile(Map map) {
		return operation("sp/action/getProfile", map);
	}

	@Override
	public IOperation doGetSharedContact(Map map) {
		return operation("sp/action/getSharedContact", map);
	}

	@Override
	public IOperation doGetTokens(Map map) {
		return operation("sp/action/getTokens", map);
	}

	@Override
	public IOperation doGetUserEvent(Map map) {
		return operation("sp/action/getevents", map);
	}

	@Override
	public IOperation doGroupsAdd(Map map) {
		return operation("sp/action/groupsAdd", map);
	}

	@Override
	public IOperation doGroupsAddContact(Map map) {
		return operation("sp/action/groupsAddContact", map);
	}

	@Override
	public IOperation doGroupsDelete(Map map) {
		return operation("sp/action/groupsDelete", map);
	}

	@Override
	public IOperation doGroupsDeleteContact(Map map) {
		return operation("sp/action/groupsDeleteContact", map);
	}

	@Override
	public IOperation doLinkAccounts(Map map) {
		return operation("sp/action/linkAccount", map);
	}

	@Override
	public IOperation doModifyBuddies(Map map) {
		return operation("sp/action/modifyBuddies", map);
	}

	@Override
	public IOperation doModifyBuddyPreference(Map map) {
		return operation("sp/action/modifyBuddyPreference", map);
	}

	@Override
	public IOperation doModifyCloudContact(Map map) {
		return operation("sp/action/modifyContact", map);
	}

	@Override
	public IOperation doModifyProfile(Map map) {
		return operation("sp/action/modifyProfile", map);
	}

	@Override
	public IOperation doPrepareRollback(Map map) {
		return operation("sp/action/prepareRollback", map);
	}

	@Override
	public IOperation doProvision(Map map) {
		return operation("sp/action/wsgProvision", map);
	}

	@Override
	public IOperation doResetApp(Map map) {
		return operation("sp/action/reset", map);
	}

	@Override
	public IOperation doSynchronize(Map map, ISyncProgressListener listener) {
		// Built directly rather than through operation, because setProgressListener belongs to
		// SyncOperation, which operation returns only as IOperation.
		SyncOperation operation = new SyncOperation(fContext, "sp/action/sync", map, SyncOperation.QUEUE_NAME);
		operation.setProgressListener(listener);
		return operation;
	}

	@Override
	public IOperation doUpdateAccount(Map map) {
		return operation("sp/action/wsg/updateAccount", map);
	}

	/**
	 * The statistics of the contacts database of the given account: see
	 * AndroidDatabase.getDataclassStatistics. Null when the database cannot be opened.
	 */
	@Override
	public String[] getDataclassStatistics(boolean refetch, String accountName) {
		// Runs on the calling thread, outside the operation queue, and asks the factory for the
		// contacts source of the given account.
		DatabaseFactory factory = (DatabaseFactory) fContext.getService(DatabaseFactory.class.getName());
		try {
			Database database = factory.getDatabase("contacts", accountName);
			// A database that is not an AndroidDatabase has no statistics call, so this case also
			// ends in null.
			if (database instanceof AndroidDatabase) {
				return ((AndroidDatabase) database).getDataclassStatistics(refetch, accountName);
			}
		} catch (DatabaseException e) {
			// The failure is only logged; the caller gets null.
			log.errorWithException(LOG_TAG, "getDataclassStatistics failed", e);
		}
		return null;
	}

	@Override
	public IOperation registerDeviceForGcm(Map map) {
		return operation("sp/action/wsg/updateEndpoints", map);
	}

	@Override
	public IOperation sendUserEvent(Map map) {
		return operation("sp/action/sendevents", map);
	}

	@Override
	public IOperation deviceEligibilityCheck(Map map) {
		return operation("sp/action/deviceEligibility", map);
	}
}
