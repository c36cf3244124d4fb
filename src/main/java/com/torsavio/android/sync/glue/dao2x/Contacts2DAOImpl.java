/*
 * Reads and writes device contacts through the ContactsContract provider for a sync engine,
 * translating between DatabaseItem fields and raw_contacts and data rows with the mapping items
 * supplied by MappingProcessor2. Writes are queued as ContentProviderOperations in the shared
 * fBatchOperations list and applied with applyBatch. The single-item add and replace apply their
 * batch at once, while the Vector-based add, replace and delete split work into batches bounded by
 * MAX_QUERY_SIZE. Reading goes through PeoplePagedCursor, which the single-item writes and clear
 * invalidate. open must run before inserts so a write account is chosen, and the ContentValues
 * buffers and type counter are reused between calls and reset at the start of each item.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.format.Time;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.Session;
import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao.DBMappingFields;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.DateFormatUtils;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.utils.VersitDate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * DAO implementation for contacts stored through ContactsContract.
 */
@TargetApi(5)
public class Contacts2DAOImpl implements AndroidDAO, DBMappingFields, Params,BundleActivator {
	private final static String LOG_TAG = Contacts2DAOImpl.class.getSimpleName();

	/**
	 * Kept only for the AccountManager lookup in findCorrectAccount; every provider call goes
	 * through fContentResolver instead.
	 */
	private Context fAndroidContext;
	/**
	 * Every query, delete and applyBatch here uses this resolver. The paged cursor gets its own
	 * copy only when initNativeEnum or getTotalItems pushes it across.
	 */
	private ContentResolver fContentResolver;

	/**
	 * Side result of getFieldFromServer, true when the last lookup found a server field with an
	 * equal value. replaceAndroidDataToDatabaseField reads it straight after each lookup, so no
	 * other lookup may run in between.
	 */
	private boolean fExactMatch;
 
	/**
	 * Chosen by open. While it is null, contact inserts throw DatabaseException. New groups are
	 * also created under this account.
	 */
	private AccountToSync fWriteAccount;

	private MappingProcessor2 fMappingProcessor;

	/**
	 * Pending operations for the next applyBatch. Insert back-references are indexes into this
	 * list, so it may only be cleared between batches, never while an item's operations are half
	 * queued.
	 */
	private ArrayList <ContentProviderOperation> fBatchOperations = new ArrayList <ContentProviderOperation>();

	/**
	 * Scratch values for the row being built. It is cleared between rows, and addUpdateStatement
	 * reads it implicitly rather than taking it as an argument.
	 */
	private ContentValues fValues = new ContentValues();

	/**
	 * Collects the columns of every mapping item with the StructuredName mimetype, so that they
	 * end up in one data row, inserted after the field loop.
	 */
	private ContentValues fNameValues = new ContentValues();

	/**
	 * Same role as fNameValues for the Organization mimetype: several mapped fields merge into a
	 * single organization row.
	 */
	private ContentValues fOrgValues = new ContentValues();

	protected Log log;

	/**
	 * Counts how many fields each mapping item has produced for the current contact, for the limit
	 * check. It is keyed by object identity, so two distinct item instances are counted apart even
	 * if they compare equal.
	 */
	private IdentityHashMap<AndroidDBMappingItem2, Integer> fTypesCounter = new IdentityHashMap<AndroidDBMappingItem2, Integer>();

	private PeoplePagedCursor fPeoplePagedCursor;

	private Preferences sessionPrefs;
	/**
	 * Set by open. It is passed to the paged cursor on initNativeEnum, and while it is non-null
	 * getSupportedFields leaves out field 504.
	 */
	private String accountName;

	/**
	 * Upper bound on queued operations per applyBatch. isMaxBatchSize flushes before an item's
	 * estimated operations would push the queue past it.
	 */
	private final static int MAX_QUERY_SIZE = 490;
	public static final int DEFAULT_PAGE_SIZE = 100;
	/**
	 * Static, so the counter is shared by all instances. It is added to the current time to build
	 * raw contact source ids and is reset to 0 once it passes 999.
	 */
	static int srcIdIncr=0;
	/**
	 * The bundle lifecycle callbacks do nothing. All wiring happens in the constructor.
	 */
	public void start(BundleContext context) {
	
	}

	public void stop(BundleContext context) {
	
	}

	/**
	 * Pulls the Android Context, MappingProcessor2 and Session out of the bundle context's
	 * services. The Context supplies the content resolver. The page size for PeoplePagedCursor
	 * comes from the optional "pageSize" property of the contacts DAO service reference.
	 */
	public Contacts2DAOImpl(BundleContext context) {
		 fAndroidContext = (Context) context.getService(Context.class.getName());
		 log = LogImpl.getInstance();
		setContentResolver(fAndroidContext.getContentResolver());
		fMappingProcessor = (MappingProcessor2) context.getService(MappingProcessor2.class.getName());
		final ServiceReference ref = context.getSingleServiceReference(ANDROID_CONTACTS_DAO_PID);

		// If there is no service reference, or it has no pageSize property, the cursor pages 100
		// rows at a time. A property of 50 would make it page 50.
		int pageSize = DEFAULT_PAGE_SIZE;
		if (ref != null) {
			final Integer fetchSize = (Integer) ref.getProperty("pageSize");
			if (fetchSize != null) {
				pageSize = fetchSize;
			}
		}
		Session session = ((Session) context.getService(Session.class.getName()));
		sessionPrefs = session.getPreferences();
		fPeoplePagedCursor = new PeoplePagedCursor(fMappingProcessor, this, pageSize,context);
	}

	/**
	 * Deletes a raw contact and its data rows.
	 * 
	 * @param id
	 *            raw contact id
	 */
	public void deleteNativeItem(String id) {
		// With CALLER_IS_SYNCADAPTER set to true the provider removes the raw contact outright
		// rather than only flagging it as deleted.
		Uri.Builder rawBuilder = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());

		Uri.Builder dataBuilder = Data.CONTENT_URI.buildUpon();

		getContentResolver().delete(rawBuilder.build(), "_id = ? ", new String[] { id });
		// Data rows are deleted in a second call keyed by raw_contact_id. Neither call is batched,
		// so a failure between them can leave the raw contact gone and its rows in place.
		getContentResolver().delete(dataBuilder.build(), "raw_contact_id=?", new String[] { id });

		// Drops any cached page so the next enumeration reads the provider again.
		fPeoplePagedCursor.invalidate();
	}

	/**
	 * Replaces a contact fields
	 * 
	 * @param dbItem
	 *            contact fields
	 * @param target
	 *            server assigned id
	 * @return DatabaseItem which is contact object
	 * @throws DatabaseException
	 *             if the update fails
	 */
	public DatabaseItem replace(String target, DatabaseItem dbItem) throws com.torsavio.syncml.sdk.database.DatabaseException {
		// you can call replace only for update. adding new is available by add
		// function.

		try {
			// target is the existing raw contact id. Passing it makes updateNativeItem reconcile
			// the item's fields against the rows already stored instead of inserting a new
			// contact. Any failure is wrapped in DatabaseException.
			updateNativeItem(dbItem, target);
		} catch (Exception e) {
			throw new DatabaseException("DatabaseItem add(DatabaseItem dbItem) " + e.toString(), e);
		}
		fPeoplePagedCursor.invalidate();
		return  dbItem;
	}

	/**
	 * createNativeItem queues the raw contact insert first. updateNativeItem then runs with a null
	 * raw id, so each data insert back-references that first result. This needs fBatchOperations
	 * to be empty on entry; otherwise back-reference 0 would point at some other operation.
	 */
	public DatabaseItem add(DatabaseItem dbItem) throws DatabaseException {
		createNativeItem();

		try {
			updateNativeItem(dbItem, null);
		} catch (Exception e) {
			throw new DatabaseException("DatabaseItem add(DatabaseItem dbItem) " + e.toString(), e);
		}
		fPeoplePagedCursor.invalidate();
		return   dbItem;
	}

	/**
	 * Utility method for creating a new contact; can be overriden.
	 * 
	 * @throws DatabaseException
	 *             if no write account is set
	 */
	protected void createNativeItem() throws DatabaseException {
		// Reusing fValues is safe here because the raw contact insert is the first thing queued
		// for a new item.
		fValues.clear();
		if (fWriteAccount == null) {
			throw new DatabaseException("Cannot add contact. No correct accounts found");
		}
		fValues.put(RawContacts.ACCOUNT_TYPE, fWriteAccount.getType());
		fValues.put(RawContacts.ACCOUNT_NAME, fWriteAccount.getName());
		// Source id is the current time in milliseconds plus a counter from 0 to 999. For example,
		// when the counter has reached 1000 it is reset to 0, this call uses now+0, and the next
		// call uses now+1.
		if(srcIdIncr > 999)
			srcIdIncr = 0;
		fValues.put(RawContacts.SOURCE_ID, Long.toString(System.currentTimeMillis()+srcIdIncr++));
		// add op
		addToBatchInsert(RawContacts.CONTENT_URI, fValues, null);

	}

	/**
	 * Deletes, as the sync adapter, every raw contact matched by the paged cursor's account
	 * where-clause. It then invalidates the cursor.
	 */
	public void clear() {
		Uri.Builder rawBuilder = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());
		fContentResolver.delete(rawBuilder.build(), fPeoplePagedCursor.getAccountsWhereStatement(), null);
		fPeoplePagedCursor.invalidate();
	}

	/**
	 * There are three cases. A given reference is written as a literal raw_contact_id. A null
	 * reference with operations already queued back-references result 0, the raw contact insert
	 * from createNativeItem. A null reference on an empty batch sets no raw_contact_id, which is
	 * the raw contact insert itself.
	 */
	private void addToBatchInsert(Uri uri, ContentValues values, String reference) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri).withValues(values);
		if (reference == null && !fBatchOperations.isEmpty()) {
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
		} else if (reference != null) {
			builder.withValue(Data.RAW_CONTACT_ID, reference);
		}
		fBatchOperations.add(builder.build());
	}

	/**
	 * Updates the rows whose field equals value, using whatever fValues holds at this moment, so
	 * the caller must have filled fValues first.
	 */
	private void addUpdateStatement(Uri uri, String field, String value) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri)
				.withSelection(field + "=?", new String[] { value }).withValues(fValues);
		fBatchOperations.add(builder.build());
	}

	/**
	 * Deletes one data row by its _id.
	 */
	private void addDataDeleteStatement(String dataId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
				Data._ID + "=?", new String[] { dataId });
		fBatchOperations.add(builder.build());
	}

	/**
	 * Applies and then always clears the queue, even on failure, so the next item starts from an
	 * empty list. The id is taken from the first result's uri. On the add path that is the new raw
	 * contact. On the replace path the first operation is an update or delete, whose result
	 * carries no uri, so null is returned.
	 */
	private String doBatchInsert() throws OperationApplicationException, RemoteException {
		String reference = null;
		if (!fBatchOperations.isEmpty()) {
			try {
				ContentProviderResult[] res = fContentResolver.applyBatch(ContactsContract.AUTHORITY, fBatchOperations);
				if (res.length != 0 && res[0].uri != null) {
					reference = Long.toString(ContentUris.parseId(res[0].uri));
				}
			} finally {
				fBatchOperations.clear();
			}
		}
		return reference;
	}

	/**
	 * Utility method for updating an existing contact; can be overriden.
	 * 
	 * @param databaseItem
	 *            contact fields
	 * @param rawid
	 *            raw-contact-id references
	 * @throws OperationApplicationException
	 *             is cannot update an item
	 * @throws RemoteException
	 *             if the content provider crashes
	 */
	protected void updateNativeItem(DatabaseItem databaseItem, String rawid) throws OperationApplicationException,
			RemoteException {
		// The order of steps matters. The counter is reset, default fields are merged into the
		// item, then the field list is chosen. On replace, existing rows are reconciled first,
		// which queues their updates and deletes and removes the server fields they consumed.
		// Finally inserts are queued for every remaining field and the whole batch is applied.
		clearTypesCounter();
		// This adds to the item's own field vector, so the defaults stay on the item after the
		// call.
		addDefaultDatabaseFields(databaseItem.getFields());
		Vector<DatabaseField> databaseFields = getDatabaseFields(databaseItem, rawid);
		// Reconciliation leaves the values of the last row it touched in fValues, so all buffers
		// are reset before inserts are built.
		clearFields();
		int version = 0;
		for (DatabaseField dataField : databaseFields) {
			int dataFieldId = dataField.getId();

			// set version flags for fields 86 and 87
			version = getVersionAdjustment(version, dataField, dataFieldId);

			// A field id with no mapping item is skipped without error.
			AndroidDBMappingItem2 item = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(dataFieldId);
			if (item != null) {
				Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, item.getTable());
				// Raw contact columns become an update of the raw contact row, not a data insert.
				if ("raw_contacts".equals(item.getTable())) {
					updateBatchOperationsWIthRawContactInformation(databaseItem, rawid, dataField, item, uri);
				} else if ("data".equals(item.getTable())) {
					// The mimetype and the restriction columns go in first, so the row is typed
					// before the value columns are added.
					fValues.put(Contacts.Data.MIMETYPE, item.getMimeType());
					updateValuesWithRestriction(item);

					// Group membership becomes one data row per group name, each holding the
					// resolved or newly created group id. The loop then moves on, because no
					// single row is left to insert.
					if (GroupMembership.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {
						Vector<String> groupIds = (Vector<String>) dataField.getValue();
						for (String groupId : groupIds) {
							fValues.put(item.getDataColumnName(), getOrCreateGroupId(groupId));
							addToBatchInsert(uri, fValues, rawid);
						}
						fValues.clear();
						continue;
					} else {
						fillInValuesDependingOnComplexity(dataField, item, 0, databaseItem);
					}

					// Name columns are held back and merged, so several name fields produce one
					// StructuredName row, which is inserted after the loop.
					if (StructuredName.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {
						fNameValues.putAll(fValues);
						fValues.clear();
						continue;
					} else if (Organization.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {
						fOrgValues.putAll(fValues);
						fValues.clear();
						continue;
					} else {
						addToBatchInsert(uri, fValues, rawid);
					}
				}

				fValues.clear();

			}
		}

		// The merged name and organization rows are queued last, after every other field. On a new
		// contact they still back-reference result 0.
		if (fNameValues.size() > 0) {
			addToBatchInsert(Data.CONTENT_URI, fNameValues, rawid);
		}

		if (fOrgValues.size() > 0) {
			addToBatchInsert(Data.CONTENT_URI, fOrgValues, rawid);
		}

		String reference = doBatchInsert();

		// A new contact takes its id from the batch result, and its version is the flag bits
		// gathered from fields 86 and 87 ORed with the processor's initial version. For example,
		// with 86 true and 87 false, version is 0x40000000 before the OR. A replaced contact keeps
		// rawid and its version is not touched here.
		AndroidDatabaseItem androidItem = (AndroidDatabaseItem) databaseItem;
		if (rawid == null) {
			androidItem.setId(reference);
			androidItem.setVersion(version | fMappingProcessor.getInitialContactVersion());
		} else {
			androidItem.setId(rawid);
		}
	}

	/**
	 * Unlike the other restriction loops, this one copies every restriction, including those
	 * marked isAccessData.
	 */
	private void updateValuesWithRestriction(AndroidDBMappingItem2 item) {
		if (item.getRestrictions() != null) {
			for (MappingRestriction restriction : item.getRestrictions()) {
				fValues.put(restriction.getColumnName(), restriction.getValue());
			}

		}
	}

	/**
	 * Queues an update of the raw contact row selected by _id, using the item's own modification
	 * value for the field.
	 */
	private void updateBatchOperationsWIthRawContactInformation(DatabaseItem databaseItem, String rawid,
			DatabaseField dataField, AndroidDBMappingItem2 item, Uri uri) {
		if (item.getRestrictions() != null) {
			for (MappingRestriction restriction : item.getRestrictions()) {
				if (!restriction.isAccessData()) {
					fValues.put(restriction.getColumnName(), restriction.getValue());
				}
			}
		}
		fillInValuesDependingOnComplexity(dataField, item, databaseItem.modification(), databaseItem);

		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withSelection(RawContacts._ID + "=?",
				new String[] { rawid }).withValues(fValues);
		// On a new contact rawid is null. The selection argument at index 0 is then taken from the
		// id of result 0, which is the raw contact insert queued by createNativeItem.
		if (rawid == null) {
			builder.withSelectionBackReference(0, 0);
		}
		fBatchOperations.add(builder.build());
	}

	/**
	 * Fields 86 and 87 must carry Boolean values; any other type fails the cast. A true value sets
	 * one high bit each (0x40000000 and 0x20000000 respectively), and bits are only ever set,
	 * never cleared.
	 */
	private int getVersionAdjustment(int version, DatabaseField dataField, int dataFieldId) {
		if (86 == dataFieldId) {
			if (((Boolean) dataField.getValue()).booleanValue()) {
				version |= 0x40000000;
			}
		}
		if (87 == dataFieldId) {
			if (((Boolean) dataField.getValue()).booleanValue()) {
				version |= 0x20000000;
			}
		}
		return version;
	}

	/**
	 * A new contact uses all of its fields. An existing contact gets a reconciled copy that holds
	 * only the server fields no stored row consumed.
	 */
	private Vector<DatabaseField> getDatabaseFields(DatabaseItem databaseItem, String rawid) {
		Vector<DatabaseField> databaseFields;
		if (rawid == null) {
			databaseFields = databaseItem.getFields();
		} else {
			databaseFields = getDefaultFields(databaseItem, rawid);
		}
		return databaseFields;
	}

	private void clearFields() {
		fValues.clear();
		fNameValues.clear();
		fOrgValues.clear();
	}

	/**
	 * Copies the incoming fields, then feeds each stored data row of the raw contact to
	 * replaceAndroidDataToDatabaseField. That call removes the server field that matches the row
	 * and queues an update or a delete. nativeFields is emptied after each row so rows do not mix.
	 */
	private Vector<DatabaseField> getDefaultFields(DatabaseItem databaseItem, String rawId) {
		Cursor cursor = fContentResolver.query(Data.CONTENT_URI, fMappingProcessor.getDataProjection(),
				Data.RAW_CONTACT_ID + "=?", new String[] { rawId }, "raw_contact_id");
		Vector<DatabaseField> databaseFields = new Vector<DatabaseField>();
		databaseFields.addAll(databaseItem.getFields());
		Vector<DatabaseField> nativeFields = new Vector<DatabaseField>();
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					replaceAndroidDataToDatabaseField(cursor, "data", nativeFields, databaseFields, databaseItem
							.modification(), databaseItem);
					nativeFields.clear();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return databaseFields;
	}

	/**
	 * Looks a group up by title alone, across every account, and returns the id in column 0 of the
	 * first match. Only when there is none does it insert a visible group owned by the write
	 * account. That insert is applied at once, so the group remains even if the later batch fails.
	 */
	private long getOrCreateGroupId(String groupName) {
		log.debug(LOG_TAG, "getOrCreateGroupId  : %s", groupName);
		Cursor cursor = fContentResolver.query(ContactsContract.Groups.CONTENT_URI, Utils
				.addIDtoProjection(new String[0]), Groups.TITLE + "=?", new String[] { groupName }, null);
		try {
			if (cursor != null) {
				if (cursor.moveToNext()) {
					return cursor.getLong(0);
				}
			}
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Groups.ACCOUNT_NAME, fWriteAccount.getName());
			values.put(ContactsContract.Groups.ACCOUNT_TYPE, fWriteAccount.getType());
			values.put(ContactsContract.Groups.GROUP_VISIBLE, "1");
			values.put(Groups.TITLE, groupName);
			return ContentUris.parseId(fContentResolver.insert(ContactsContract.Groups.CONTENT_URI, values));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Adds each default field whose id the item lacks. A field the item already carries with the
	 * same id is kept and the default is ignored.
	 */
	protected void addDefaultDatabaseFields(Vector<DatabaseField> databaseFields) {
		Set<DatabaseField> defaultDatabaseFields = fMappingProcessor.getDefaultDatabaseFields();
		for (DatabaseField dataField : defaultDatabaseFields) {
			DatabaseField searchField = getDatabaseFieldById(dataField.getId(), databaseFields);
			if (searchField == null) {
				databaseFields.add(dataField);
			}
		}

	}

	/**
	 * A composite field holds a Vector of subfields. Each subfield is mapped by its own id
	 * together with the parent id and written with modification 0, and the parent's non-access
	 * restrictions are reapplied after each one. Subfields with no mapping are skipped. A simple
	 * field is written directly with the caller's modification.
	 */
	private void fillInValuesDependingOnComplexity(DatabaseField dataField, AndroidDBMappingItem2 item, int modification,
			DatabaseItem databaseItem) {
		if (item.hasSubitems()) {
			Vector<DatabaseField> subFields = (Vector<DatabaseField>) dataField.getValue();
			for (DatabaseField databaseField : subFields) {
				AndroidDBMappingItem2 subitem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(databaseField.getId(),
						dataField.getId());
				if (subitem != null) {
					addNativeField(databaseField, subitem, 0, databaseItem);
					if (item.getRestrictions() != null) {
						for (MappingRestriction restriction : item.getRestrictions()) {
							if (!restriction.isAccessData()) {
								fValues.put(restriction.getColumnName(), restriction.getValue());
							}
						}
					}
				}
			}
		} else {
			addNativeField(dataField, item, modification, databaseItem);
		}
	}

	/**
	 * Must run before enumeration. It hands over the current resolver and the account name stored
	 * by open, so the cursor reads that account's contacts.
	 */
	public void initNativeEnum(boolean simulateAopForAdaptives, boolean disableIdint) {
		fPeoplePagedCursor.setContentResolver(fContentResolver);
		fPeoplePagedCursor.init(simulateAopForAdaptives, disableIdint, accountName);
	}

	/**
	 * These four methods pass straight through to the paged cursor, which holds the enumeration
	 * position.
	 */
	public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException {
		return fPeoplePagedCursor.getNextDatabaseItem();
	}

	public AndroidDatabaseItem getNextDatabaseItemWithoutFields() {
		return fPeoplePagedCursor.getNextDatabaseItemWithoutFields();
	}

	public void fillCurrentDatabaseItem(AndroidDatabaseItem item) throws DatabaseException {
		fPeoplePagedCursor.fillCurrentDatabaseItem(item);
	}

	public void fillCurrentDatabaseItemWithPhotoField(AndroidDatabaseItem item) {
		fPeoplePagedCursor.fillCurrentDatabaseItemWithPhotoField(item);
	}

	protected ContentResolver getContentResolver() {
		return fContentResolver;
	}

	/**
	 * Only this DAO sees the new resolver at once; the paged cursor receives it on the next
	 * initNativeEnum or getTotalItems.
	 */
	public void setContentResolver(ContentResolver contentResolver) {
		this.fContentResolver = contentResolver;
	}

	/**
	 * Returns {@link Vector} of supported fields
	 * 
	 * @return supported fields
	 */
	public Vector<DatabaseSupportedField> getSupportedFields() {
		// Top-level simple items are reported with an empty child list. Composite items are
		// reported with the ids of their subitems, gathered by getChildren. Subitems do not appear
		// on their own, only as children of a composite entry. Each entry carries the item's
		// limit.
		Vector<DatabaseSupportedField> result = new Vector<DatabaseSupportedField>();
		Collection<AndroidDBMappingItem2> allItems = fMappingProcessor.getAllItems();
		for (AndroidDBMappingItem2 item : allItems) {
			// field 504 is not reported when an account name is set
			if(accountName!=null)
			{
				if(item.getId()==504){
					continue;
				}
			}
			if (item.isNotSubitem()) {
				if(!item.hasSubitems())
					result.addElement(new DatabaseSupportedField(item.getId(), new int[] {}, 
						0, item.getLimit(), true));
			}
			if (item.hasSubitems()) {
				int[] subFields = getChildren(item, allItems);
				result.addElement(new DatabaseSupportedField(item.getId(), subFields, 0, item
						.getLimit(), true));
			}
		}
		return result;
	}

	/**
	 * Collects, in allItems order, the ids of subitems whose parent id equals parentItem's id. For
	 * example, a parent 10 with subitems 11 and 12 yields {11, 12}.
	 */
	private int[] getChildren(AndroidDBMappingItem2 parentItem, Collection<AndroidDBMappingItem2> allItems) {
		List<AndroidDBMappingItem2> result = new ArrayList<AndroidDBMappingItem2>();
		for (AndroidDBMappingItem2 item : allItems) {
			if (item.isSubitem() && parentItem.getId() == item.getParentId()) {
				result.add(item);
			}
		}
		int[] intResult = new int[result.size()];
		for (int i = 0; i < result.size(); i++) {
			intResult[i] = result.get(i).getId();
		}
		return intResult;
	}

	/**
	 * Returns number of total contacts
	 * 
	 * @return number of contacts
	 */
	public int getTotalItems() {
		// The resolver is pushed first because counting may run before initNativeEnum.
		fPeoplePagedCursor.setContentResolver(fContentResolver);
		return fPeoplePagedCursor.getTotalItems();
	}

	/**
	 * Clears the cached page and the value buffers. Queued operations and the write account are
	 * left as they are.
	 */
	public void close() {
		fPeoplePagedCursor.invalidate();
		clearFields();
	}

	public void open(String accountName) {
		this.accountName = accountName;
		fWriteAccount = findCorrectAccount(fMappingProcessor.getWriteAccounts());
	}

	/**
	 * Candidates are tried in order, and the first that passes wins. A preverified candidate, or
	 * one with neither name nor type, is returned as it is. Otherwise the first device account
	 * matching the name or the type is taken, and its name and type overwrite the candidate's. For
	 * example, a candidate with only a type adopts the name of the first device account of that
	 * type. If nothing matches, the result is null.
	 */
	protected AccountToSync findCorrectAccount(AccountToSync[] accountToSyncs) {
		AccountToSync result = null;
		AccountManager accountManager = AccountManager.get(fAndroidContext);
		Account[] accounts = accountManager.getAccounts();
		for (AccountToSync current : accountToSyncs) {
			if (current.isPreverified()) {
				return current;
			}
			if (current.getName() == null && current.getType() == null) {
				return current;
			}
			for (Account account : accounts) {
				if (account.name.equals(current.getName()) || account.type.equals(current.getType())) {
					current.setName(account.name);
					current.setType(account.type);
					return current;
				}
			}
		}
		return result;
	}

		/**
		 * raw_contacts rows have no mimetype, so the null mimetype selects the items mapped to raw
		 * contact columns. For data rows the mimetype is read from column 2 of the projection.
		 * Each mapping item for that mimetype then gets one chance to add a field to nativeFields.
		 */
		public String readAndroidDataToDatabaseField(Cursor cursor,String table, Vector<DatabaseField> nativeFields) {
		String mimetype = null;
		if(!"raw_contacts".equals(table))
		{
			mimetype = cursor.getString(2);
		}
		List<AndroidDBMappingItem2> items = fMappingProcessor.getItems(mimetype);
		if(items!=null)
		{
			for (AndroidDBMappingItem2 item : items) {
				readNextField(cursor, item,mimetype, nativeFields);
			}
		}
		return mimetype;
	}

	/**
	 * Skips the item when its value column is empty or a restriction does not match the row. An id
	 * of -1 produces no field. The limit check uses counts kept for the current contact. A
	 * composite item is counted once per row even when none of its subfields survive.
	 */
	private void readNextField(Cursor cursor, AndroidDBMappingItem2 item, String mimetype, Vector<DatabaseField> nativeFields) {
		if (!checkItemRestrictions(cursor, item)) {
			return;
		}
		int fieldId = item.getId();
		if (fieldId!=-1) {
			if (!isDatabaseFieldLimitReached(item)) {
				if (item.hasSubitems()) {
					Vector<DatabaseField> subFields = new Vector<DatabaseField>();
					fillSubfields(cursor, subFields, mimetype, fieldId);
					if (subFields.size() > 0) {
						addDatabaseField(nativeFields, fieldId, subFields);
					}
					incrementTypeCount(item);
				} else if (fieldId == 502) {
					// group membership rows are collected as group titles
					String groupTitle = getGroupNameById(cursor.getString(item.getColumnIndex()));
					// Group memberships collect into one field 502 whose value is a Vector of
					// titles. A group id with no matching group yields an empty title, which is
					// still added. An id that cannot be parsed yields null and is skipped.
					if (groupTitle != null) {
						DatabaseField groupField = getDatabaseFieldById(502,
								nativeFields);
						if (groupField == null) {
							Vector<String> groups = new Vector<String>();
							groupField = addDatabaseField(nativeFields, 502, groups);
						}
						Vector<String> groups = (Vector<String>) groupField.getValue();
						groups.add(groupTitle);
						incrementTypeCount(item);
					}

				} else {
					addDatabaseField(nativeFields, fieldId, cursor, item);
					incrementTypeCount(item);
				}
			}
		}
	}

	/**
	 * Values are read as strings except for blob (7) and timestamp (5), which use typed getters,
	 * and are then converted by value type. A conversion result of null adds nothing. An unknown
	 * value type throws IllegalArgumentException.
	 */
	private DatabaseField addDatabaseField(Vector<DatabaseField> nativeFields, int fieldId, Cursor cursor,
			AndroidDBMappingItem2 item) {
		String valueString = null;
		if (7 != item.getValueType()
				&& 5 != item.getValueType()) {
			valueString = cursor.getString(item.getColumnIndex());
		}
		Object value = null;
		switch (item.getValueType()) {

		case 1: // string
			value = handleValueForStringType(cursor, item);
			break;

		case 2: // boolean
			// Only the exact string "1" reads as true; "0", null and anything else read as false.
			boolean boolValue = "1".equals(cursor.getString(item.getColumnIndex()));
			value = boolValue ? Boolean.TRUE : Boolean.FALSE;
			break;

		case 3: // RFC 3339 date
			value = DateFormatUtils.getValueforDateType3339(valueString);
			break;

		case 4: // yyyy-MM-dd date
			value = DateFormatUtils.getValueForDateTypeSamsung(valueString);
			break;

		case 5: // timestamp
			value = null;
			try {
				// Any failure while reading or building the date leaves the value null, so no
				// field is added for that row.
				Long timestamp = cursor.getLong(item.getColumnIndex());
				VersitDate date = new VersitDate(timestamp.longValue(), true);
				value = date;
			} catch (Exception ex) {
				value = null;
			}
			break;

		case 6: // yyyyMMdd date
			value = DateFormatUtils.getValueForDateTypeYYYYMMDD(valueString);
			break;

		case 8: // MM/dd/yyyy date
			value = DateFormatUtils.getValueForDateTypeMMDDYYYY(valueString);
			break;

		case 7: // blob
			value = cursor.getBlob(item.getColumnIndex());
			break;

		default:
			throw new IllegalArgumentException("unsupported value type: " + item.getValueType());

		}
		return addDatabaseField(nativeFields, fieldId, value);
	}

	/**
	 * Both empty and null strings come back as null, so addDatabaseField skips them.
	 */
	private Object handleValueForStringType(Cursor cursor, AndroidDBMappingItem2 item) {
		String value;
		value = cursor.getString(item.getColumnIndex());

		// field 504 is never read from the device
		if (value != null && 504 == item.getId()) {
			value = null;
		}
		if (LangUtils.isNullOrEmpty(value)) {
			value = null;
		}
		return value;
	}

	/**
	 * Simple items and subitems need a non-empty value column, or for photo rows a non-null blob.
	 * Composite parents skip that test because their own column is not the value. Then every
	 * non-access restriction must equal the row's column exactly, and a null restriction value
	 * requires a null column. For example, if a restriction expects "2" and the row holds "1", the
	 * item is ignored for this row.
	 */
	private boolean checkItemRestrictions(Cursor cursor, AndroidDBMappingItem2 item) {
		if (item.isSubitem() || !item.hasSubitems()) {
			if (item.getMimeType() != null && item.getMimeType().equals(Photo.CONTENT_ITEM_TYPE)) {
				if (cursor.getBlob(item.getColumnIndex()) == null) {
					return false;
				}
			} else if (LangUtils.isNullOrEmpty(cursor.getString(item.getColumnIndex()))) {
				return false;
			}
		}

		if (item.getRestrictions() != null) {
			for (MappingRestriction restriction : item.getRestrictions()) {
				if (!restriction.isAccessData()) {
					String value = cursor.getString(restriction.getColumnIndex());
					if (restriction.getValue() != null && !restriction.getValue().equals(value)) {
						return false;
					}
					if (restriction.getValue() == null && value != null) {
						return false;
					}
				}
			}
		}
		// all checks passes
		return true;
	}

	/**
	 * Only complex mimetypes produce subfields. The subitems' counts are removed first, so their
	 * limits apply within one composite row rather than across all rows of the contact.
	 */
	private void fillSubfields(Cursor cursor, Vector<DatabaseField> subFields, String mimetype, int dataFieldId) {
		if (fMappingProcessor.isComplexMimetype(mimetype)) {
			List<AndroidDBMappingItem2> itemsSubitems = fMappingProcessor.getSubitems(mimetype, dataFieldId);
			for (AndroidDBMappingItem2 item : itemsSubitems) {
				fTypesCounter.remove(item);
			}
			for (AndroidDBMappingItem2 item : itemsSubitems) {
				if (checkItemRestrictions(cursor, item)) {
					int fieldId = item.getId();
					if (fieldId!=-1) {
						if (!isDatabaseFieldLimitReached(item)) {
							addDatabaseField(subFields, fieldId, cursor, item);
							incrementTypeCount(item);
						}
					}
				}
			}
		}
	}

	/**
	 * A missing count starts at 0, so the first field produced for an item stores 1.
	 */
	private void incrementTypeCount(AndroidDBMappingItem2 item) {

		Integer count = fTypesCounter.get(item);
		if (count == null) {
			count = Integer.valueOf(0);
		}
		count++;
		fTypesCounter.put(item, count.intValue());
	}

	/**
	 * A limit of -1 blocks the item entirely, and 0 means no limit. A positive n allows n fields
	 * per contact. For example, with limit 2 the counts null and 1 pass, and count 2 blocks the
	 * third row.
	 */
	private boolean isDatabaseFieldLimitReached(AndroidDBMappingItem2 item) {
		boolean result = false;
		int limit = item.getLimit();
		if (limit == -1) {
			result = true;
		} else if (limit == 0) {
			result = false;
		} else {
			Integer count = fTypesCounter.get(item);
			result = count != null && count >= limit;
		}
		return result;
	}

	/**
	 * A null value adds nothing and returns null. The group branch relies on this never happening,
	 * because its value is always a Vector.
	 */
	private DatabaseField addDatabaseField(Vector<DatabaseField> nativeFields, int fieldId, Object value) {
		DatabaseField result = null;
		if (value != null) {
			result = new DatabaseFieldImpl(fieldId, value);
			nativeFields.add(result);
		}
		return result;
	}

	/**
	 * Returns the first field with the id. A null list simply yields null.
	 */
	private DatabaseField getDatabaseFieldById(int fieldId, Vector<DatabaseField> nativeFields) {
		if (nativeFields != null) {
			for (DatabaseField dataField : nativeFields) {
				if (fieldId == dataField.getId()) {
					return dataField;
				}
			}
		}
		return null;
	}

	/**
	 * A non-numeric or null id makes Integer.valueOf throw NumberFormatException, a subclass of
	 * IllegalArgumentException, which turns into a null result. A missing group or a null cursor
	 * gives an empty string instead.
	 */
	private String getGroupNameById(String rawId) {
		String result = null;
		try {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, Integer.valueOf(rawId));
			Cursor cursor = fContentResolver.query(uri, new String[] { Groups.TITLE }, null, null, null);
			try {
				if (cursor != null) {
					result = cursor.moveToFirst() ? cursor.getString(0) : "";
				} else {
					result = "";
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (IllegalArgumentException e) {
			result = null;
		}
		return result;

	}

	/**
	 * A null field or a null value puts an explicit null in the column, so an update blanks the
	 * stored value rather than keeping it.
	 */
	protected void addNativeField(DatabaseField dataField, AndroidDBMappingItem2 item, int modification,
			DatabaseItem databaseItem) {
		if (dataField == null || dataField.getValue() == null) {
			// a missing photo (data15) is left untouched on replace
			if (modification == 3 && item.getDataColumnName().equals("data15")) {
				// do nothing
				log.debug(LOG_TAG, "addNativeField DataColumnName() is %s", item.getDataColumnName());
			} else {
				fValues.putNull(item.getDataColumnName());
			}
		} else {
			switch (item.getValueType()) {

			case 1: // string
				// Only group membership is written from a Vector value. Stored memberships of the
				// target raw contact are deleted immediately, outside the batch. Then one insert
				// per group is queued, using the item's target as a literal raw contact id.
				if (dataField.getValue() instanceof Vector) 
				{
					if (GroupMembership.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {

						Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, item.getTable());
						Uri.Builder dataBuilder = Data.CONTENT_URI.buildUpon();

						ContentValues values = new ContentValues();
						getContentResolver().delete(dataBuilder.build(), "raw_contact_id=? and mimetype=?",
								new String[] { databaseItem.getTarget(), item.getMimeType() });
						values.put(Contacts.Data.MIMETYPE, item.getMimeType());
						Vector<String> groupIds = (Vector<String>) dataField.getValue();
						for (String groupId : groupIds) {
							values.put(item.getDataColumnName(), getOrCreateGroupId(groupId));
							addToBatchInsert(uri, values, databaseItem.getTarget());
						}
						values.clear();
						break;
					} 
				} else {

					fValues.put(item.getDataColumnName(), (String) dataField.getValue());
				}
				break;

			case 2: // boolean
				fValues.put(item.getDataColumnName(), ((Boolean) dataField.getValue()).booleanValue() ? "1" : "0");
				break;

			case 3: // RFC 3339 date

				// Formats the date in the device time zone and uses the zone's offset at that
				// date, daylight saving included.
				TimeZone timeZone = TimeZone.getTimeZone(Time.getCurrentTimezone());

				// gmtoff is in seconds while getOffset returns milliseconds. For example, an
				// offset of 3600000 ms becomes 3600, which makes format3339 write a +01:00 suffix.
				long vdate = ((Date) dataField.getValue()).getTime();
				Time time = new Time(timeZone.getID());
				time.set(vdate);
				time.gmtoff = timeZone.getOffset(vdate) / 1000;
				fValues.put(item.getDataColumnName(), time.format3339(false));
				break;

			// The date types are written back in the same pattern the matching read case parses,
			// so a field survives a round trip unchanged.
			case 4: // yyyy-MM-dd date
				String samsungDate = DateFormatUtils.getSimpelDateFormat("yyyy-MM-dd").format(
						(Date) dataField.getValue());
				fValues.put(item.getDataColumnName(), samsungDate);
				break;

			case 5: // timestamp
				// Timestamps are stored as epoch milliseconds in a long column.
				fValues.put(item.getDataColumnName(), ((Date) dataField.getValue()).getTime());
				break;

			case 6: // yyyyMMdd date
				String yyyymmddDate = DateFormatUtils.getSimpelDateFormat("yyyyMMdd").format(
						(Date) dataField.getValue());
				fValues.put(item.getDataColumnName(), yyyymmddDate);
				break;

			case 8: // MM/dd/yyyy date
				String mmddyyyyDate = DateFormatUtils.getSimpelDateFormat("MM/dd/yyyy").format(
						(Date) dataField.getValue());
				fValues.put(item.getDataColumnName(), mmddyyyyDate);
				break;

			case 7: // blob
				log.debug(LOG_TAG, "modification is %d, dataField id is %d", modification, dataField.getId());
				// When modification is 3, field 501's blob is not written, which parallels the
				// data15 case above, so the stored blob stays.
				if (modification == 3 && dataField.getId() == 501) {
					log.debug(LOG_TAG, "addNativeField :: dataField.getId() == 501 ");
				} else {

					fValues.put(item.getDataColumnName(), (byte[]) dataField.getValue());
				}
				break;

			default:
				throw new IllegalArgumentException("unsupported value type: " + item.getValueType());
			}
		}
	}

	/**
	 * Reconciles one stored row with the server fields. The row is read into nativeFields, and for
	 * each native field the server field with the same id is taken out of databaseFields and its
	 * values, or nulls, are written into fValues. What is then queued depends on the outcome. If
	 * some server field matched but not all values were equal, the row is updated. If everything
	 * matched exactly, nothing is queued. If no server field matched, the row is deleted.
	 */
	public void replaceAndroidDataToDatabaseField(Cursor cursor, String table, Vector<DatabaseField> nativeFields,
			Vector<DatabaseField> databaseFields, int modification, DatabaseItem databaseItem) {
		fValues.clear();
		boolean hasUpdates = false;
		String mimetype = readAndroidDataToDatabaseField(cursor, table, nativeFields);
		if (!nativeFields.isEmpty()) {
			boolean isExactMatch = true;
			AndroidDBMappingItem2 item = null;
			for (DatabaseField dataField : nativeFields) {
				item = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(dataField.getId());
				// Removing the matched server field here is what keeps it from also being inserted
				// later as a new row.
				DatabaseField serverDataField = getFieldFromServer(dataField, databaseFields);
				fillInContentValues(dataField, serverDataField, modification, databaseItem);
				if (serverDataField != null) {
					hasUpdates = true;
				}
				// isExactMatch stays true only if every native field of the row found an equal
				// server value.
				if (!fExactMatch) {
					isExactMatch = false;
				}
			}
			if ("data".equals(table)) {
				// an organization row is always rewritten from the incoming organization field
				if(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype))
				{
					// Only the first incoming organization field is used. It is removed so it is
					// not inserted again as a separate row, and it forces an update.
					for (DatabaseField databaseDataField : databaseFields) {
						AndroidDBMappingItem2 androidItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(databaseDataField.getId());
						if(androidItem != null && ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(androidItem.getMimeType()))
						{
							isExactMatch = false;
							fillInValuesDependingOnComplexity(databaseDataField, androidItem, modification, databaseItem);
							databaseFields.remove(databaseDataField);
							break;
						}
					}

				}
				if (hasUpdates) {
					if (!isExactMatch) {
						// Membership rows are never updated in place here; memberships are
						// rewritten by deleting and reinserting them.
						if (!GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
							// Column 0 of the data projection is the row's _id, which selects the
							// row for the update.
							String dataId = cursor.getString(0);
							addUpdateStatement(Data.CONTENT_URI, Data._ID, dataId);
						}
					}
				} else {
					// item is the mapping of the last native field read from the row. The photo
					// check below is based on it.
					if (item != null) {
						if (modification == 3 && item.getDataColumnName().equals("data15")) {
							// photo unchanged, do nothing
							log.debug(LOG_TAG, "Photo unchanged, do nothing");
						} else {
							// Data record wouldn't be modified. Need to delete
							// it from android db.
							addDataDeleteStatement(cursor.getString(0));
						}
					}
				}
			} else {
				// For a raw contact row, any difference means an update by raw contact _id; an
				// exact match queues nothing.
				if (!isExactMatch) {
					String id = cursor.getString(0);
					addUpdateStatement(RawContacts.CONTENT_URI, RawContacts._ID, id);
				}
			}
		}
	}

	/**
	 * Scans all server fields. An equal value stops the scan and sets fExactMatch. Otherwise the
	 * last field with the same id is chosen. For example, with server fields A and B under one id,
	 * a native value of B matches the second exactly, while a native value of C returns B with
	 * fExactMatch false. The chosen field is removed from the list.
	 */
	private DatabaseField getFieldFromServer(DatabaseField dataField, Vector<DatabaseField> databaseFields) {
		fExactMatch = false;
		int index = -1;
		if (databaseFields != null) {
			for (int i = 0; i < databaseFields.size(); i++) {
				DatabaseField serverField = databaseFields.get(i);
				if (serverField.getId() == dataField.getId()) {
					if (compareFieldValues(dataField, serverField)) {
						fExactMatch = true;
						index = i;
						break;
					} else {
						index = i;
					}
				}
			}
		}
		if (index >= 0 && databaseFields != null) {
			return databaseFields.remove(index);
		} else {
			return null;
		}
	}

	/**
	 * The mapping item is looked up with parent id 0 only to find out whether the field is
	 * composite.
	 */
	private boolean compareFieldValues(DatabaseField dataField, DatabaseField serverField) {
		boolean result = false;
		AndroidDBMappingItem2 nativeItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(serverField.getId(), 0);
		if (nativeItem.hasSubitems()) {
			// compare each subporerty of field
			Vector<DatabaseField> serverSubFieldItems = (Vector<DatabaseField>) serverField.getValue();
			// Composite fields are equal when they have the same number of subfields and each
			// server subfield has a local subfield with the same id and an equal value, with null
			// equal to null. For example, server [a=1,b=2] equals local [b=2,a=1], but local [a=1]
			// fails on size.
			Vector<DatabaseField> localSubFieldItems = (Vector<DatabaseField>) dataField.getValue();
			if (localSubFieldItems != null && serverSubFieldItems != null) {
				if (localSubFieldItems.size() == serverSubFieldItems.size()) {
					result = true;
					for (DatabaseField serverSubFieldItem : serverSubFieldItems) {
						boolean itemFound = false;
						for (DatabaseField localSubFieldItem : localSubFieldItems) {
							if (localSubFieldItem.getId() == serverSubFieldItem.getId()) {
								if (serverSubFieldItem.getValue() == null) {
									itemFound = localSubFieldItem.getValue() == null;
								} else {
									itemFound = serverSubFieldItem.getValue().equals(localSubFieldItem.getValue());
								}
								if (itemFound) {
									break;
								}
							}
						}
						if (!itemFound) {
							result = false;
							break;
						}
					}
				}
			}
		} else {
			// compare only single field
			if (serverField.getValue() == null) {
				// For a simple field, null on the server equals only null locally; otherwise
				// equals() decides.
				result = dataField.getValue() == null;
			} else {
				result = serverField.getValue().equals(dataField.getValue());
			}
		}
		return result;
	}

	/**
	 * For a composite field, each local subfield is overwritten by the server subfield with the
	 * same id, or nulled if the server has none. Server subfields missing locally are then written
	 * as well. If the server field is null, every local subfield is cleared. A simple field takes
	 * the server value or is cleared.
	 */
	private void fillInContentValues(DatabaseField dataField, DatabaseField serverField, int modification,
			DatabaseItem databaseItem) {
		AndroidDBMappingItem2 item = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(dataField.getId());
		if (item.hasSubitems()) {
			Vector<DatabaseField> serverFields = serverField == null ? null : (Vector<DatabaseField>) serverField.getValue();
			Vector<DatabaseField> localSubFieldItems = (Vector<DatabaseField>) dataField.getValue();
			for (DatabaseField localSubFieldItem : localSubFieldItems) {
				AndroidDBMappingItem2 subItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(localSubFieldItem.getId(),
						dataField.getId());
				DatabaseField serverSubField = getDatabaseFieldById(localSubFieldItem.getId(), serverFields);
				addNativeField(serverSubField, subItem, 0, databaseItem);
			}
			if (serverFields != null) {
				for (DatabaseField serverSubFieldItem : serverFields) {
					DatabaseField localSubFieldItem = getDatabaseFieldById(serverSubFieldItem.getId(), localSubFieldItems);
					if (localSubFieldItem == null) {
						addNativeField(serverSubFieldItem, fMappingProcessor.convertFieldIdToAndroidDBMappingItem(serverSubFieldItem
								.getId(), dataField.getId()), 0, databaseItem);
					}
				}
			}

		} else {
			addNativeField(serverField, item, modification, databaseItem);
		}
	}

	public void clearTypesCounter() {
		fTypesCounter.clear();
	}

	public AccountToSync getWriteAccount() {
		return fWriteAccount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torsavio.android.sync.glue.dao.AndroidDAO#isUsingUtcDates()
	 */
	public boolean isUsingUtcDates() {
		return fMappingProcessor.isUsingUtcDates();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torsavio.android.sync.glue.dao.AndroidDAO#getMaxItemSize()
	 */
	public int getMaxItemSize() {
		return fMappingProcessor.getMaxItemSize();
	}
	
	public void debug(String msg)
	{
		log.debug(LOG_TAG, msg);
	}
	/**
	 * Implementation of interface {@link AndroidDAO} method
	 */
	public void replace(Vector<DatabaseItem> databaseItems) {
		// Bulk replace. Before queuing an item whose estimated operations would overflow the
		// batch, the queued batch is applied. Whatever remains is applied at the end, and then
		// each item's id is set to its target. Some work happens outside the batches: the
		// reconciliation queries, and the group deletes in addToReplaceBatch.
		try {
			fBatchOperations.clear();
			int size = databaseItems.size();
			for (int index = 0; index < size; index++) {
				if (isMaxBatchSize(databaseItems.get(index))) {
					// batchIndex only feeds the log line as a contact count.
					int batchIndex = index - 1;
					ContentProviderResult[] results = null;
					try {
						results = executeBatch(batchIndex);
						fBatchOperations.clear();
						// A null result ends the call early and leaves every item's id unset.
						if (results != null) {
							addToReplaceBatch(databaseItems.get(index));
						} else {
							return;
						}
					} catch (DatabaseException e) {
						throw new DatabaseException("Contacts2DAOimpl:Unable to add item in Batch ", e);
					}
				} else {
					addToReplaceBatch(databaseItems.get(index));
				}
			}
			if (!fBatchOperations.isEmpty()) {
				ContentProviderResult[] results = null;
				try {
					results = executeBatch(size);
					fBatchOperations.clear();
				} catch (DatabaseException e) {
					throw new DatabaseException("Contacts2DAOimpl:Unable to replace item in Batch ", e);
				}
				if (results == null) {
					return;
				}
			}
			for (DatabaseItem databaseItem : databaseItems) {
				AndroidDatabaseItem item = (AndroidDatabaseItem) databaseItem;
				item.setId(item.getTarget());
			}
			fBatchOperations.clear();

		} catch (Throwable e) {
			// Wrapped DatabaseExceptions and any other throwable leave through rethrow unchanged,
			// so callers can receive checked exceptions that this method does not declare.
			throw rethrow(e);
		}

	}

	/**
	 * Implementation of interface {@link AndroidDAO} method
	 */
	public void add(Vector<DatabaseItem> databaseItems) {
		// Bulk insert. Each item queues one raw contact insert and then its data inserts, and the
		// raw contact ids are collected from each applied batch. Ids are assigned to items by
		// position, which relies on one raw contact result per item in queue order.
		try {
			fBatchOperations.clear();
			Vector<String> rawContactIds = new Vector<String>();
			int size = databaseItems.size();
			for (int index = 0; index < size; index++) {
				// A flush always happens before an item is queued, so one item's raw contact
				// insert and its back-referencing data inserts never end up in different batches.
				// For example, 480 queued operations plus an item with 15 fields gives 16+480=496,
				// which is over 490, so the 480 are applied first.
				if (isMaxBatchSize(databaseItems.get(index))) {
					int batchIndex = index - 1;
					ContentProviderResult[] results = null;
					try {
						results = executeBatch(batchIndex);
						findRawContactId(results, rawContactIds);
						fBatchOperations.clear();
						addToBatch(databaseItems.get(index));
					} catch (DatabaseException e) {
						throw new DatabaseException("Contacts2DAOimpl:Unable to add item in Batch ", e);
					}
					if (results == null) {
						return;
					}
				} else {
					addToBatch(databaseItems.get(index));
				}
			}
			if (!fBatchOperations.isEmpty()) {
				ContentProviderResult[] results = null;
				try {
					results = executeBatch(size);
					findRawContactId(results, rawContactIds);
					fBatchOperations.clear();
				} catch (DatabaseException e) {
					throw new DatabaseException("Contacts2DAOimpl:Unable to add item in Batch ", e);
				}
				if (results == null) {
					return;
				}
			}
			// Setting ids assumes rawContactIds holds one id per item. If it holds fewer, get
			// throws and rethrow passes the exception on.
			for (int index = 0; index < size; index++) {
				AndroidDatabaseItem item = (AndroidDatabaseItem) databaseItems.get(index);
				item.setId(rawContactIds.get(index));
			}
			fBatchOperations.clear();

		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private boolean isMaxBatchSize(DatabaseItem item) {
		// The estimate is one operation per field plus one for the raw contact, or 1 when fields
		// are null. Group rows and reconciliation updates or deletes may make the real count
		// differ.
		int addshortfall = item.getFields() != null ? item.getFields().size() + 1 : 1;
		if (addshortfall + fBatchOperations.size() > MAX_QUERY_SIZE) {
			return true;
		}
		return false;
	}

	/**
	 * Turns both checked applyBatch failures into DatabaseException. It does not clear the queue;
	 * each caller does that after a success.
	 */
	private ContentProviderResult[] executeBatch(int batchIndex) throws DatabaseException {
		try {
			long start = System.currentTimeMillis();
			ContentProviderResult[] results = fContentResolver.applyBatch(ContactsContract.AUTHORITY, fBatchOperations);
			debug("ContentResolver.applyBatch() : query=" + fBatchOperations.size() + ",contacts=" + batchIndex + ",time="
				+ (System.currentTimeMillis() - start) + " ms");
			return results;
		} catch (RemoteException e) {
			throw new DatabaseException("Contacts2DAOimpl:Unable to Execute Batch ", e);
		} catch (OperationApplicationException e) {
			throw new DatabaseException("Contacts2DAOimpl:Unable to Execute Batch ", e);
		}
	}

	/**
	 * Only results whose uri path contains raw_contacts count. Data insert results are skipped, so
	 * ids are appended in raw contact insert order.
	 */
	private Vector<String> findRawContactId(ContentProviderResult[] results, Vector<String> rawContactIds) {
		for (ContentProviderResult result : results) {
			if (result.uri != null && result.uri.getPath().contains("raw_contacts")) {
				rawContactIds.add(Long.toString(ContentUris.parseId(result.uri)));
			}
		}
		return rawContactIds;
	}

	/**
	 * Queues the operations that insert a new contact.
	 * 
	 * @throws DatabaseException
	 *             if no write account is set
	 */
	private void addToBatch(DatabaseItem databaseItem) throws DatabaseException {
		// Builds the raw contact insert from the account, a fresh source id and every field mapped
		// to raw_contacts. backRef records that insert's index before it is queued, so
		// addFieldsToBatch can point each data row at it.
		long t1 = System.currentTimeMillis();
		fValues.clear();
		if (fWriteAccount == null) {
			throw new DatabaseException("Cannot add contact. No correct accounts found");
		}
		
		log.debug(LOG_TAG,"Write Account Name :",fWriteAccount.getName());	
		fValues.put(RawContacts.ACCOUNT_TYPE, fWriteAccount.getType());
		fValues.put(RawContacts.ACCOUNT_NAME, fWriteAccount.getName());
		if(srcIdIncr > 999)
			srcIdIncr = 0;
		fValues.put(RawContacts.SOURCE_ID, Long.toString(System.currentTimeMillis()+srcIdIncr++));
		int backRef = fBatchOperations.size();
		for (DatabaseField field : databaseItem.getFields()) {
			AndroidDBMappingItem2 item = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(field.getId());
			if (item != null) {
				if ("raw_contacts".equals(item.getTable())) {
					debug("-----Adding  values to raw_contact table11");
					if (item.getRestrictions() != null) {
						for (MappingRestriction restriction : item.getRestrictions()) {
							if (!restriction.isAccessData()) {
								fValues.put(restriction.getColumnName(), restriction.getValue());
									debug("Value :"+restriction.getColumnName() + "--"+ restriction.getValue());
							}
						}
					}
					fillInValuesDependingOnComplexity(field, item, databaseItem.modification(), databaseItem);
				}
			}
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		builder.withValues(fValues);
		fBatchOperations.add(builder.build());
		addFieldsToBatch(databaseItem, backRef);
		debug("addToBatch():FieldMapping: " + (System.currentTimeMillis() - t1) + " ms");
	}

	/**
	 * Queues the operations that delete a contact and its data rows.
	 */
	private void addToDeleteBatch(DatabaseItem databaseItem) {
		// Queues two deletes per item, both keyed by the item's target: the raw contact, as sync
		// adapter, and its data rows.
		long t1 = System.currentTimeMillis();
		Uri.Builder rawBuilder = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());
		Uri.Builder dataBuilder = Data.CONTENT_URI.buildUpon();
		String rawId = databaseItem.getTarget();
		ContentProviderOperation.Builder rawDeleteBuilder = ContentProviderOperation.newDelete(rawBuilder.build());
		ContentProviderOperation.Builder dataDeleteBuilder = ContentProviderOperation.newDelete(dataBuilder.build());
		rawDeleteBuilder.withSelection(RawContacts._ID + " = ? ", new String[] { rawId });
		dataDeleteBuilder.withSelection(Data.RAW_CONTACT_ID + "=?", new String[] { rawId });
		fBatchOperations.add(rawDeleteBuilder.build());
		fBatchOperations.add(dataDeleteBuilder.build());
		debug("addToDeleteBatch():FieldMapping: " + (System.currentTimeMillis() - t1) + " ms");
	}

	/**
	 * Queues the operations that update an existing contact.
	 */
	private void addToReplaceBatch(DatabaseItem databaseItem) {
		// Unlike updateNativeItem, this only queues and never applies. Stored rows are reconciled
		// first, and the leftover server fields then become raw contact updates, group rewrites,
		// or data inserts against the literal target id. Name and organization rows are merged as
		// on the other paths.
		clearFields();
		String rawId = databaseItem.getTarget();
		clearTypesCounter();
		Cursor cursor = fContentResolver.query(Data.CONTENT_URI, fMappingProcessor.getDataProjection(),
				Data.RAW_CONTACT_ID + "=?", new String[] { rawId }, "raw_contact_id");
		Vector<DatabaseField> databaseFields = new Vector<DatabaseField>();
		databaseFields.addAll(databaseItem.getFields());
		Vector<DatabaseField> nativeFields = new Vector<DatabaseField>();
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					replaceAndroidDataToDatabaseField(cursor, "data", nativeFields, databaseFields, databaseItem
							.modification(), databaseItem);
					nativeFields.clear();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		int version = 0;
		int subFieldId;
		for (DatabaseField dataField : databaseFields) {
			fValues.clear();
			subFieldId = dataField.getId();
			version = getVersionAdjustment(version, dataField, subFieldId);
			AndroidDBMappingItem2 item = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(subFieldId);
			if (item != null) {
				Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, item.getTable());
				// Raw contact updates need a non-null target, because there is no insert in this
				// batch to back-reference.
				if ("raw_contacts".equals(item.getTable()) && databaseItem.getTarget() != null) {
					if (item.getRestrictions() != null) {
						for (MappingRestriction restriction : item.getRestrictions()) {
							if (!restriction.isAccessData()) {
								fValues.put(restriction.getColumnName(), restriction.getValue());
							}
						}
					}
					fillInValuesDependingOnComplexity(dataField, item, databaseItem.modification(), databaseItem);
					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withSelection(
							RawContacts._ID + "=?", new String[] { databaseItem.getTarget() }).withValues(fValues);
					fBatchOperations.add(builder.build());
				}
				if ("data".equals(item.getTable())) {
					if (GroupMembership.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {
						Vector<String> groupIds = (Vector<String>) dataField.getValue();
						Uri.Builder dataBuilder = Data.CONTENT_URI.buildUpon();
						ContentValues values = new ContentValues();
						// This delete runs at once, outside the batch, so the old memberships are
						// gone even if the batch fails later.
						getContentResolver().delete(dataBuilder.build(), "raw_contact_id=? and mimetype=?",
								new String[] { databaseItem.getTarget(), item.getMimeType() });
						values.put(Contacts.Data.MIMETYPE, item.getMimeType());
						for (String groupId : groupIds) {
							values.put(item.getDataColumnName(), getOrCreateGroupId(groupId));
							addToBatchInsert(uri, values, databaseItem.getTarget());
						}
						values.clear();
	
						continue;
					} else {
						fValues.put(Contacts.Data.MIMETYPE, item.getMimeType());
						updateValuesWithRestriction(item);
						fillInValuesDependingOnComplexity(dataField, item, databaseItem.modification(), databaseItem);
					}
	
					if (StructuredName.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {
						fNameValues.putAll(fValues);
						fValues.clear();
						continue;
					} else if (Organization.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {
						fOrgValues.putAll(fValues);
						fValues.clear();
						continue;
					} else {
						addToBatchInsert(uri, fValues, databaseItem.getTarget());
					}
				}
			}
		}
		fValues.clear();
		if (fNameValues.size() > 0) {
			addToBatchInsert(Data.CONTENT_URI, fNameValues, databaseItem.getTarget());
		}

		if (fOrgValues.size() > 0) {
			addToBatchInsert(Data.CONTENT_URI, fOrgValues, databaseItem.getTarget());
		}
		AndroidDatabaseItem androidItem = (AndroidDatabaseItem) databaseItem;
		// Unlike the single-item replace, the bulk path does refresh the version from the 86 and
		// 87 flags.
		androidItem.setVersion(version | fMappingProcessor.getInitialContactVersion());
		log.debug(LOG_TAG, "InitialContactVersion %d , Version is %d ", fMappingProcessor.getInitialContactVersion(), androidItem
				.getVersion());
	}

	/**
	 * Queues the data row inserts of a new contact, referring back to the
	 * raw contact insert at the given batch index.
	 */
	private void addFieldsToBatch(DatabaseItem databaseItem, int backRef) {
		// The data-row counterpart of addToBatch. Fields mapped to raw_contacts are ignored here
		// because they are already in the raw contact insert. Every data insert back-references
		// backRef.
		clearFields();
		Vector<DatabaseField> databaseFields = databaseItem.getFields();
		clearTypesCounter();
		int version = 0;
		int subFieldId;
		for (DatabaseField dataField : databaseFields) {
			subFieldId = dataField.getId();
			version = getVersionAdjustment(version, dataField, subFieldId);
			AndroidDBMappingItem2 item = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(subFieldId);
			if (item != null) {
				Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, item.getTable());
				if ("data".equals(item.getTable())) {
					fValues.put(Contacts.Data.MIMETYPE, item.getMimeType());
					updateValuesWithRestriction(item);

					if (GroupMembership.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {
						Vector<String> groupIds = (Vector<String>) dataField.getValue();
						for (String groupId : groupIds) {
							fValues.put(item.getDataColumnName(), getOrCreateGroupId(groupId));
							addToBatchInsert(uri, fValues, backRef);
						}
						fValues.clear();
						continue;
					} else {
						fillInValuesDependingOnComplexity(dataField, item, databaseItem.modification(), databaseItem);

					}

					if (StructuredName.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {
						fNameValues.putAll(fValues);
						fValues.clear();
						continue;
					} else if (Organization.CONTENT_ITEM_TYPE.equals(item.getMimeType())) {
						fOrgValues.putAll(fValues);
						fValues.clear();
						continue;
					} else {
						addToBatchInsert(uri, fValues, backRef);
					}
				}

				fValues.clear();
			}
		}
		if (fNameValues.size() > 0) {
			addToBatchInsert(Data.CONTENT_URI, fNameValues, backRef);
		}
		if (fOrgValues.size() > 0) {
			addToBatchInsert(Data.CONTENT_URI, fOrgValues, backRef);
		}
		AndroidDatabaseItem androidItem = (AndroidDatabaseItem) databaseItem;
		androidItem.setVersion(version | fMappingProcessor.getInitialContactVersion());
	}

	/**
	 * Unlike the String overload, this always back-references, to the given batch index.
	 */
	private void addToBatchInsert(Uri uri, ContentValues values, int reference) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri).withValues(values).withValueBackReference(
				Data.RAW_CONTACT_ID, reference);
		fBatchOperations.add(builder.build());
	}

	/**
	 * Implementation of interface {@link AndroidDAO} method
	 */
	public void delete(Vector<DatabaseItem> databaseItems) {
		// Bulk delete, batched like add and replace. The size estimate counts an item's fields
		// even though only two deletes are queued per item.
		try {
		int index;
		fBatchOperations.clear();
		int size = databaseItems.size();
		for (index = 0; index < size; index++) {
			if (isMaxBatchSize(databaseItems.get(index))) {
				int batchIndex = index - 1;
				ContentProviderResult[] results = null;
				try {
					results = executeBatch(batchIndex);
					fBatchOperations.clear();
				} catch (DatabaseException e) {
					throw new DatabaseException("Contacts2DAOimpl:Unable to delete item in Batch ", e);
				}
				if (results == null) {
					return;
				}
				addToDeleteBatch((AndroidDatabaseItem) databaseItems.get(index));
			} else {
				AndroidDatabaseItem databaseElement = (AndroidDatabaseItem) databaseItems.get(index);
				addToDeleteBatch(databaseElement);
			}
		}
		if (!fBatchOperations.isEmpty()) {
			ContentProviderResult[] results = null;
			try {
				results = executeBatch(size);
				fBatchOperations.clear();
			} catch (DatabaseException e) {
				throw new DatabaseException("Contacts2DAOimpl:Unable to delete item in Batch ", e);
			}
			if (results == null) {
				return;
			}
		}
		for (index = 0; index < size; index++) {
			AndroidDatabaseItem databaseElement = (AndroidDatabaseItem) databaseItems.get(index);
			// Ids are built by string concatenation, not addition: index 0 becomes "01" and index
			// 12 becomes "121".
			databaseElement.setId(index + "1");
		}
		fBatchOperations.clear();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Rethrows any throwable, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so a checked
		// throwable passes through unwrapped. Declaring a RuntimeException return type lets
		// callers write throw rethrow(e) and satisfy flow analysis.
		throw (T) thrown;
	}
}
