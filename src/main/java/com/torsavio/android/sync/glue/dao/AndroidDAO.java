package com.torsavio.android.sync.glue.dao;

import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.Vector;

/**
 * Contract for a data access object over the native Android store and its sync items.
 */
public interface AndroidDAO {

	/**
	 * Configuration key under which the paging size is read.
	 */
	String PAGE_SIZE = "pageSize";
	/**
	 * Service identifiers are derived from the interface name, so renaming or moving the interface
	 * changes both keys.
	 */
	String ANDROID_CONTACTS_DAO_PID = AndroidDAO.class.getName() + "/pid";
	String ANDROID_GROUPCONTACTS_DAO_PID = AndroidDAO.class.getName() + "/grouppid";

	/*
	 * Sets the field mapping details
	 *
	 * @param initialize Set to true, if field mapping should be initialized from DB.
	 */
	public void initNativeEnum ( boolean initialize, boolean pim_b_paging ) ;

	/*
	 * Gets the write account used by Android DAO
	 *
	 * @return Account
	 */
	public AccountToSync getWriteAccount();

	/*
	 * Deletes all items within the database
	 */
	public void clear();

	/*
	 * Check if DAO supports UTC date format
	 *
	 * @return True if UTC is supported
	 */
	public boolean isUsingUtcDates();

	/*
	 * Open connection to the DAO
	 *
	 * @param dataSource
	 */
	public void open(String dataSource);

	/*
	 * Close connection to the DAO
	 */
	public void close();

	/*
	 * Fill current database item with all the data
	 *
	 * @param item
	 * @throws DatabaseException
	 */
	public void fillCurrentDatabaseItem(AndroidDatabaseItem item) throws DatabaseException;

	/*
	 * Fill current database item with photo data
	 *
	 * @param item
	 */
	public void fillCurrentDatabaseItemWithPhotoField(AndroidDatabaseItem item);

	/*
	 * Bulk deletes
	 *
	 * @param deleteItemList
	 */
	public void delete(Vector<DatabaseItem> deleteItemList);

	/*
	 * Bulk add
	 *
	 * @param addItemList
	 */
	public void add(Vector<DatabaseItem> addItemList);

	/*
	 * Add single item
	 *
	 * @param dbItem
	 * @throws DatabaseException
	 *
	 * @return Added item
	 */
	public DatabaseItem add(DatabaseItem dbItem) throws DatabaseException;

	/*
	 * Bulk replace
	 *
	 * @param replaceItemList
	 */
	public void replace(Vector<DatabaseItem> replaceItemList);

	/*
	 *
	 * Gets next record from local database or server. Should be implemented
	 * differently by Android and server DAOs
	 *
	 * @return Next android database record
	 *
	 * @throws DatabaseException
	 */
	public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException;

	/*
	 * Gets next database item without its fields
	 */
	public AndroidDatabaseItem getNextDatabaseItemWithoutFields();

	/*
	 *
	 * Gets the maximum size of the Android db record
	 *
	 * @return Maximum item size
	 */
	public int getMaxItemSize();

	/*
	 * Gets supported fields
	 *
	 * @return Complete list of fields that DAO supports
	 */
	public Vector<DatabaseSupportedField> getSupportedFields();

	/*
	 * Gets total number of items
	 *
	 * @return Total count of items
	 */
	public int getTotalItems();

	/**
	 * @param uid
	 */
	public void deleteNativeItem ( String uid );

	/**
	 * Replaces the item stored under id and returns the resulting item.
	 */
	public DatabaseItem replace(String id, DatabaseItem dbItem) throws DatabaseException;

}
