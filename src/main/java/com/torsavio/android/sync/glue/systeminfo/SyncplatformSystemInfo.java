/*
 * Declares the string keys used to look up device, connection and network values through
 * SystemInfo; no methods are added. A key string does not always match its constant name, so match
 * on the value. For example, SYNCPLATFORM_DEVICE_SOFTWARE_TYPE is "device_software_type" and
 * CONNECTION_NETWORK_TIMEOUT is "network_timeout".
 */
package com.torsavio.android.sync.glue.systeminfo;

import com.torsavio.dsp.service.systeminfo.SystemInfo;

public interface SyncplatformSystemInfo extends SystemInfo
{
	public static final String SYNCPLATFORM_DEVICE_MODEL="syncplatform_device_model";
	public static final String SYNCPLATFORM_DEVICE_MAX_MSG_SIZE="syncplatform_device_max_msg_size";
	public static final String SYNCPLATFORM_DEVICE_BASE_MODEL="syncplatform_device_base_model";
	public static final String SYNCPLATFORM_DEVICE_SOFTWARE_VERSION="syncplatform_device_software_version";
	public static final String CONFIG_CONNECTION_URL="config_connection_url";
	public static final String SM_CONNECTION_URL="sm_connection_url";
	public static final String WSG_CONNECTION_URL="wsg_connection_url";
	public static final String SYNCPLATFORM_GOOGLE_DEVICE_MODEL="syncplatform_google_device_model";
	public static final String C2DM_SENDER_ID = "c2dm_sender_id";
	public static final String SYNCPLATFORM_DEVICE_SOFTWARE_TYPE = "device_software_type";
	public static final String NETWORK_RETRIES_COUNT="network_retries_count";
	public static final String NETWORK_RETRY_DELAY="network_retry_delay";
	public static final String CONNECTION_NETWORK_TIMEOUT="network_timeout";
	public static final String DEVICE_PLATFORM="platform";
	public static final String DEVICE_TABLET_TYPE="device_tablet_type";
}
