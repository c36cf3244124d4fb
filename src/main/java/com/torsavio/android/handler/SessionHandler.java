/*
 * Loads and stores the session preferences. A load event merges the persisted "session"
 * preferences into fPreferences, then fills or overwrites entries from system-info properties,
 * publishes both server URLs as provider settings and derives device model and name strings. A
 * store event replaces the persisted set with the current fPreferences and saves it. Both paths
 * fail with code 17 before touching anything if the PreferencesService is absent.
 */
package com.torsavio.android.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;

import java.io.IOException;
import java.util.Enumeration;

public class SessionHandler extends AbstractHandler {


	private static final String logTag = SessionHandler.class.getSimpleName();

	public SessionHandler()
	{
		super("sp/action/sessionManagement/resp");
	}


	@Override
	public void handleEventInternal(final Event event, final ServiceReference reference)
		throws SyncplatformServiceException, IOException
	{
		final PreferencesService preferencesService = (PreferencesService)fContext.getService(PreferencesService.class.getName());
		if(preferencesService == null) {
			throw new SyncplatformServiceException(17);
		}

		final Preferences sessionPreferences = preferencesService.getPreferences("session");

		if("sp/action/sessionManagement/load".equals(event.getName()))
		{
			// Copying first makes values saved by an earlier store visible to the "only if absent"
			// checks below, while the three integers and device_id are overwritten every time.
			copyPreferences(fPreferences, sessionPreferences);

			// Each of these three throws code 11 if its system property is missing or non-numeric,
			// ending the load partway with earlier keys already set.
			setIntegerFromSystemInfo(fPreferences, "network_timeout_int", "network_timeout");
			setIntegerFromSystemInfo(fPreferences, "network_retries_count_int", "network_retries_count");
			setIntegerFromSystemInfo(fPreferences, "network_retry_delay_int", "network_retry_delay");
			setStringFromSystemInfo(fPreferences, "device_id", "device_id");

			// A stored phone number wins over device_mdn, which is only used when the key is
			// absent.
			if(!fPreferences.contains("phoneNumber"))
				setStringFromSystemInfo(fPreferences, "phoneNumber", "device_mdn");

			//special case for sm_connection_url, always populate from the system info
			fPreferences.remove("sm_connection_url");
			if(!fPreferences.contains("sm_connection_url"))
				setStringFromSystemInfo(fPreferences, "sm_connection_url", "sm_connection_url");

			//config_connection_url is populated from the system info if not already set
			if(!fPreferences.contains("config_connection_url"))
				setStringFromSystemInfo(fPreferences, "config_connection_url", "config_connection_url");

			//Tablet Type is populated from the system info if not already set
			if(!fPreferences.contains("device_tablet_type"))
				setBooleanFromSystemInfo(fPreferences, "device_tablet_type", "device_tablet_type");

				//log_enabled is populated from the system info if not already set
			if(!fPreferences.contains("log_enabled"))
			setBooleanFromSystemInfo(fPreferences, "log_enabled", "log_enabled");

			//special case for wsg_connection_url, always populate from the system info
			fPreferences.remove("wsg_connection_url");
			if(!fPreferences.contains("wsg_connection_url"))
				setStringFromSystemInfo(fPreferences, "wsg_connection_url", "wsg_connection_url");

			// The server addresses in use, as the app's settings (contact pictures, the debug panel)
			ContentResolver cr = ((Context) fContext.getService(Context.class.getName())).getContentResolver();
			// When the URL property was absent from system info, the key was removed above, so
			// getString returns null and null is passed as the setting value.
			ContentProviderUtils.createOrUpdateSetting(cr, "sync.url", fPreferences.getString("sm_connection_url", null));
			ContentProviderUtils.createOrUpdateSetting(cr, "wsg.url", fPreferences.getString("wsg_connection_url", null));




			setStringFromSystemInfo(fPreferences, "platform", "platform");

			String model = fContext.getProperty("syncplatform_device_model");

			// With no configured model, one is built as
			// "torsavio.<platform>.[tablet.]<manufacturer> <model>". For example, platform
			// android on a tablet gives "torsavio.android.tablet.Acme X1".
			if(model == null || model.trim().length() == 0)	{
            final StringBuilder modelSb = new StringBuilder(42);
            modelSb.append("torsavio.").append(fContext.getProperty("platform")).append('.');
			if(fContext.getProperty("device_tablet_type") != null && fContext.getProperty("device_tablet_type").equals("true"))
                modelSb.append("tablet.");
    		modelSb.append(fContext.getProperty("device_manufacturer")).append(' ').append(fContext.getProperty("device_model"));

			model = modelSb.toString();

			}


			log.info(logTag, "%s is %s", "syncplatform_device_model", model);
			fPreferences.putString("syncplatform_device_model", model);
			log.info(logTag, "%s is %s", "syncplatform_device_model", model);

            // Unlike the model, the device name has no prefix and puts "tablet." after the space:
            // manufacturer Acme and model X1 on a tablet give "Acme tablet.X1".
            final StringBuilder deviceBuilder = new StringBuilder(42);
            deviceBuilder.append(fContext.getProperty("device_manufacturer")).append(' ');
			if(fContext.getProperty("device_tablet_type") != null && fContext.getProperty("device_tablet_type").equals("true"))
                deviceBuilder.append("tablet.");
    		deviceBuilder.append(fContext.getProperty("device_model"));


			String deviceName = deviceBuilder.toString();
			fPreferences.putString("device_name", deviceName);

			// With no configured base model, the model stored just above, configured or built, is
			// used.
			String baseModel = fContext.getProperty("syncplatform_device_base_model");
			if(baseModel == null || baseModel.trim().length() == 0) {
				baseModel = fPreferences.getString("syncplatform_device_model", null);
			}

			log.info(logTag, "%s is %s", "syncplatform_device_base_model", baseModel);
			fPreferences.putString("syncplatform_device_base_model", baseModel);

			// String concatenation turns a missing property into the text "null", for example
			// "Acme_null".
			String manufactureModel = fContext.getProperty("device_manufacturer") + "_" + fContext.getProperty("device_model");

			log.info(logTag, "%s is %s", "device_manufacturer_model", manufactureModel);
			fPreferences.putString("device_manufacturer_model", manufactureModel);


			final String deviceSoftwareVersion = fContext.getProperty("device_software_version");

            // Same concatenation, so type T with version 9 gives "T 9", and a missing part shows
            // as "null".
            final String softwareString = fContext.getProperty("device_software_type") + " " + deviceSoftwareVersion;

            log.info(logTag, "%s is %s", "syncplatform_device_software_version", softwareString);
            fPreferences.putString("syncplatform_device_software_version", softwareString);


			// As with the other "if absent" keys, a value carried over from the session wins over
			// system info.
			if(!fPreferences.contains("platfrom_version"))
				setStringFromSystemInfo(fPreferences,"platfrom_version", "platfrom_version");

		}
		else if("sp/action/sessionManagement/store".equals(event.getName()))
		{


			// Clearing before the copy makes the saved set match fPreferences exactly, so keys
			// removed from fPreferences do not survive in storage.
			sessionPreferences.clear();
			copyPreferences(sessionPreferences, fPreferences);
			sessionPreferences.save();
		}
	}


	/**
	 * Copies each key with its value and type code from source to target; keys only in target
	 * stay, so on load session values are merged over what fPreferences already holds.
	 */
	private static void copyPreferences(final Preferences target, final Preferences source)
	{
		final Enumeration keys = source.keys();
		while(keys.hasMoreElements()) {
			final String key = (String)keys.nextElement();
			target.put(key, source.getValue(key), source.getType(key));
		}
	}


	/**
	 * Integer.valueOf(null) also throws NumberFormatException, so a missing property is reported
	 * with the value "null". For example "30" is stored as 30 with type code 3, while "30s" fails
	 * with code 11.
	 */
	private void setIntegerFromSystemInfo(final Preferences preferences, final String propertyName,
		final String systemPropertyName) throws SyncplatformServiceException
	{

		final String value = fContext.getProperty(systemPropertyName);

		try {
			preferences.put(propertyName, Integer.valueOf(value), 3);
		}
		catch(final NumberFormatException e) {
			throw new SyncplatformServiceException(11, "Incorrect system info property " +
				systemPropertyName + ": " + value + ". Integer value expected.");
		}
	}


	/**
	 * A null property leaves any existing entry untouched instead of clearing it.
	 */
	private void setStringFromSystemInfo(final Preferences preferences, final String propertyName,
		final String systemPropertyName)
	{

		final String value = fContext.getProperty(systemPropertyName);

		if(value != null) {
			preferences.putString(propertyName, value);
		}
	}

	private void setBooleanFromSystemInfo(final Preferences preferences, final String propertyName,
									 final String systemPropertyName)
	{

		final String value = fContext.getProperty(systemPropertyName);

		// Only the exact lowercase "true" yields true; null, "TRUE" or "yes" all store false with
		// type code 2, so the key is always written.
		preferences.put(propertyName, value != null && value.equals("true") ? true : false, 2);
	}
}
