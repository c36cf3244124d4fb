/*
 * Supplies the SyncML engine with configuration and device details, all drawn from the bundle
 * context that start stores. The database, device info, settings and transport getters look up a
 * service registered under that interface's class name and return null when none is found. Each
 * call to a codec factory getter builds a new factory around this service. Device strings are
 * context properties read by fixed keys. start must run first, because only getSettings and
 * getTransport check for a missing context.
 */
package com.torsavio.android.sync.glue.configurator;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
import com.torsavio.syncml.sdk.transport.Transport;

public class ConfigurationService implements BundleActivator,
		Configuration, DeviceInformation {

	/**
	 * Fallback used by getMaxMsgSize while no size has been set.
	 */
	private static final int MAX_MESSAGE_SIZE = 100000;

	public static boolean DEVICE_TABLET_MODE;
	public static boolean DEVICE_TABLET_MODE_SET =false;

	/**
	 * Zero means no size has been set.
	 */
	private int fMaxMsgSize = 0;

	private BundleContext fContext;

	public ContentCodecFactory getContentCodecFactory() {

		// A new factory on every call, each holding this same service.
		return new ConfigurationContentCodecFactory(this);
	}

	@Override
	public DatabaseFactory getDatabaseFactory() {
		DatabaseFactory result = null;

		String className = DatabaseFactory.class.getName();
		// A missing registration gives null here rather than an exception, so callers must handle
		// null.
		ServiceReference serviceReference = fContext
				.getServiceReference(className);

		if (serviceReference != null) {
			result = (DatabaseFactory) serviceReference.getService();
		}

		return result;
	}

	@Override
	public DeviceInformation getDeviceInfo() {
		DeviceInformation devInfo = null;

		String className = DeviceInformation.class.getName();
		ServiceReference serviceReference = fContext
				.getServiceReference(className);

		if (serviceReference != null) {
			devInfo = (DeviceInformation) serviceReference.getService();
		}

		return devInfo;
	}

	@Override
	public ProtocolCodecFactory getProtocolCodecFactory() {

		return new ConfigurationProtocolCodecFactory(this);
	}

	@Override
	public SettingsStorage getSettings() {
		SettingsStorage result = null;

		// Returns null before start has set a context, instead of dereferencing it.
		if (fContext != null) {
			String className = SettingsStorage.class.getName();
			ServiceReference serviceReference = fContext
					.getServiceReference(className);
			if (serviceReference != null) {
				result = (SettingsStorage) serviceReference.getService();
			}
		}

		return result;
	}

	@Override
	public Transport getTransport() {
		Transport result = null;

		if (fContext != null) {
			String className = Transport.class.getName();
			ServiceReference serviceReference = fContext
					.getServiceReference(className);
			if (serviceReference != null) {
				result = (Transport) serviceReference.getService();
			}
		}

		return result;
	}

	public String getBaseModel() {
		return fContext.getProperty("syncplatform_device_base_model");
	}

	@Override
	public String getDeviceId() {
		return fContext.getProperty("device_id");
	}

	@Override
	public String getDeviceType() {
		return fContext.getProperty("device_type");
	}

	@Override
	public String getHardwareVersion() {
		return fContext.getProperty("device_hardware_version");
	}

	@Override
	public String getManufacturer() {
		return fContext.getProperty("device_manufacturer");
	}

	@Override
	public int getMaxMsgSize() {
		// Before any setMaxMsgSize call, or after setMaxMsgSize(0), this returns 100000; after
		// setMaxMsgSize(8192) it returns 8192.
		if (fMaxMsgSize == 0) {
			return MAX_MESSAGE_SIZE;
		} else {
			return fMaxMsgSize;
		}
	}

	@Override
	public void setMaxMsgSize(int maxSize) {
		fMaxMsgSize = maxSize;
	}

	public String getFirmwareVersion() {
		return fContext.getProperty("firmware");
	}

	@Override
	public String getPlatformVersion() {
		return fContext.getProperty("platfrom_version");
	}

	@Override
	public String getAndroidDeviceModel() {
		return fContext.getProperty("android_device_model");
	}

	@Override
	public String getModel() {
		return fContext.getProperty("syncplatform_device_model");

	}

	public String getGoogleModel() {
		return fContext.getProperty("syncplatform_google_device_model");
	}

	@Override
	public String getSoftwareVersion() {

		return fContext.getProperty("syncplatform_device_software_version");

	}

	@Override
	public boolean isUTCSupported() {
		return true;
	}

	@Override
	public void start(BundleContext context) {
		// Stored for every later property and service lookup; stop leaves it in place.
		fContext = context;

	}

	@Override
	public void stop(BundleContext context) {
		// nothing to do
	}

	@Override
	public boolean isDeviceTabletType() {


		// True only when the property is exactly the lowercase string true; any other value gives
		// false.
		return fContext.getProperty("device_tablet_type").equals("true");
	}

}
