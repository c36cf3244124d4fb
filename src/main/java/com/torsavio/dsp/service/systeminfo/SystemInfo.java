package com.torsavio.dsp.service.systeminfo;

/**
 * The {@code SystemInfo} is the interface for accessing system settings
 * and properties.
 *
 */
public interface SystemInfo {
	/**
	 * Returns the value of a system property.
	 *
	 * @param key The system property name.
	 * @return The value of the system property.
	 */
	String getProperty(String key);
}
