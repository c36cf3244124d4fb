/*
 * Groups the collaborators a sync session needs: device information, database factory, transport,
 * settings storage and protocol codec factory. SessionState takes its settings storage and
 * database factory from here.
 */
package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
import com.torsavio.syncml.sdk.transport.Transport;

public interface Configuration {
	DeviceInformation getDeviceInfo();
	DatabaseFactory getDatabaseFactory();
	Transport getTransport();
	SettingsStorage getSettings();
	ProtocolCodecFactory getProtocolCodecFactory();
}
