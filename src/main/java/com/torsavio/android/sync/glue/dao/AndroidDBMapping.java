/*
 * Declares read access to a database mapping configuration: device mode, read and write accounts,
 * UTC date use, message and item size limits, initial contact version, MIME type complexity flags,
 * default fields and mapping items. Every method may throw SyncplatformServiceException.
 * XML_MAPPING_FILE and PROPERTIES_PID are key strings.
 */
package com.torsavio.android.sync.glue.dao;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.sync.glue.dao2x.AndroidDBMappingItem2;
import com.torsavio.syncml.sdk.database.DatabaseField;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AndroidDBMapping {

	public static final String XML_MAPPING_FILE ="xmlMappingFile";
	/**
	 * Formed from the fully qualified interface name plus the /pid suffix, so the key changes if
	 * the interface is renamed or moved to another package.
	 */
	public static final String PROPERTIES_PID = AndroidDBMapping.class.getName()+"/pid";



	public boolean getDeviceMode()   throws SyncplatformServiceException;
	public AccountToSync[] getReadAccounts() throws SyncplatformServiceException;
	public AccountToSync[] getWriteAccounts() throws SyncplatformServiceException;
	public boolean isUsingUtcDates()throws SyncplatformServiceException;

	public int getMaxMsgSize() throws SyncplatformServiceException;
	public int getMaxItemSize()throws SyncplatformServiceException;
	public int getInitialContactVersion()throws SyncplatformServiceException;
	public Map<String, Boolean> getMimeTypesComplexity()throws SyncplatformServiceException;
	public Set<DatabaseField> getDefaultDatabaseFields()throws SyncplatformServiceException;
	public List<AndroidDBMappingItem2> getMappingItems()throws SyncplatformServiceException;
	/**
	 * Unlike the other methods, this one returns nothing and is not public outside the package.
	 */
	void forceInitialized()throws SyncplatformServiceException;




}
