/*
 * Describes the device to the sync engine: identity and version strings, capability flags, and a
 * maximum message size that can be set as well as read.
 */
package com.torsavio.syncml.sdk.configurator;

public interface DeviceInformation 
{
	void setMaxMsgSize(int size);
	
	int getMaxMsgSize();
	
	String getModel();
	
	String getManufacturer();
	
	String getDeviceType();
	
	String getSoftwareVersion();
	
	String getPlatformVersion();

	boolean isUTCSupported();
	
	String getDeviceId();

	boolean isDeviceTabletType();

	String getHardwareVersion();
	
	String getAndroidDeviceModel();
	
}
