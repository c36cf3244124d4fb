/*
 * Builds SQL selections for the configured read accounts, then walks the matching raw contacts one
 * at a time to produce sync items with an id, a version and, if asked for, their vCard fields. A
 * sorted id cursor drives the iteration, and two page cursors cover a window of ids: one over raw
 * contact rows and one over data rows sorted by raw_contact_id. fCurrentIndex and fPageEndIndex
 * say when a new window has to be loaded. The content resolver must be set before init, and init
 * must run before any getNext or fill call.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Lightweight "cursor" that provides one-by-one iteration over contact items. 
 * Reduces memory and cpu steps by providing paging over large datasets. 
 * Usage: 
 * <li>Call <code>init()</code> once before iterating
 * <li>Use <code>getNext...</code> methods to iterate, will return <code>null</code> on end
 * of file
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class PeoplePagedCursor implements Params {

    /**
     * Only account names ending with this suffix are copied onto the returned items.
     */
    public static final String GOOGLE_ACCOUNT_DOMAIN_NAME="@gmail.com";    
    public static final String GOOGLE_ACCOUNT_TYPE="com.google";
    
	private static final String LOG_TAG = PeoplePagedCursor.class.getSimpleName();

	private ContentResolver fContentResolver;

	private MappingProcessor2 fMappingProcessor;
	private boolean fFavoriteSupported;
	private boolean fVoicemailSupported;
	
	private Contacts2DAOImpl fDao;

	/**
	 * Rows come back sorted by _ID ascending, and the page windows depend on that order.
	 */
	private Cursor fPeopleIdCursor;
	private Cursor fPeopleActivePageCursor;
	private Cursor fDataActivePageCursor;
	/**
	 * Maximum number of id cursor positions that one active page covers.
	 */
	private int fPageSize;
	private int fPeopleCount;
	/**
	 * Position in the id cursor of the item last returned; it is -1 before the first item.
	 */
	private int fCurrentIndex;
	/**
	 * Last id cursor position the active page covers, inclusive; -1 means there is no page.
	 */
	private int fPageEndIndex;
	/**
	 * Bind arguments for the lower and upper raw contact id of the active page.
	 */
	private String[] fActivePageWhereStatementParams = new String[2];
	private String[] fActivePageGoogleWhereStatementParams = new String[2];
	private BundleContext fBundleContext;

	private String fContactsWhereStatement;
	private String fContactsWhereStatementPlusDeleted;

	protected Log log;

	/**
	 * Added to the raw contact version when the contact is starred, so that a change to this flag
	 * also changes the version.
	 */
	public static final int VERSION_ADJUSTMENT_FAVORITE = 0x40000000;
	public static final int VERSION_ADJUSTMENT_VOICEMAIL = 0x20000000;
    AccountToSync[] readAccounts;

    private String accountName=null;
    private String[] googleAccount=null;
	/**
	 * The constructor builds two selections. The first covers every read account and always ends
	 * with "contact_id is not null". The second covers only accounts that clear deleted contacts,
	 * ends with "deleted=1", and is left null when there are none. For example, accounts (type t,
	 * name n) and (name m, clears deleted) give "((account_type='t' and account_name='n') or
	 * account_name='m') and contact_id is not null" and "(account_name='m') and deleted=1".
	 */
	public PeoplePagedCursor(MappingProcessor2 mappingProcessor, Contacts2DAOImpl dao, int pageSize,
			BundleContext bundleContext) {
		this.fMappingProcessor = mappingProcessor;
		// Mapping entries for field ids 86 and 87 decide whether the starred and send-to-voicemail
		// columns are queried and added into versions.
		this.fFavoriteSupported = (mappingProcessor.convertFieldIdToAndroidDBMappingItem(86) != null);
		this.fVoicemailSupported = (mappingProcessor.convertFieldIdToAndroidDBMappingItem(87) != null);
		this.fDao = dao;
		this.fPageSize = pageSize;
		this.fBundleContext = bundleContext;
		log = LogImpl.getInstance();
		
		// prepare active-page where statements
		StringBuilder contactsWhereStatement = new StringBuilder(128);
		StringBuilder contactsWhereStatementPlusDeleted = new StringBuilder(64);
		
		// build the selection from the read accounts of the mappingProcessor
		boolean deletedPhrase = false;
		readAccounts = mappingProcessor.getReadAccounts();
		
		if (readAccounts != null && readAccounts.length > 0) {
			contactsWhereStatement.append('(');
			contactsWhereStatementPlusDeleted.append('(');
			for (int i = 0; i < readAccounts.length; i++) {
				if (i > 0) {
					contactsWhereStatement.append(" or ");
				}
                	            
                appendAccountToSelection(readAccounts[i], contactsWhereStatement);
            
				// An " or " goes in only after a first account was added here, because this list
				// skips accounts that keep their deleted contacts.
				if (readAccounts[i].isClearDeletedContacts()) {
				    if (deletedPhrase) {
				        contactsWhereStatementPlusDeleted.append(" or ");
				    }
				    appendAccountToSelection(readAccounts[i], contactsWhereStatementPlusDeleted);
				    deletedPhrase = true;
				}
					                
			}
			contactsWhereStatement.append(')');
			contactsWhereStatementPlusDeleted.append(')');
		}
		if (deletedPhrase) {
			contactsWhereStatementPlusDeleted.append(" and deleted=1");
			this.fContactsWhereStatementPlusDeleted = contactsWhereStatementPlusDeleted.toString();
		}
		// With no read accounts, the selection is just "contact_id is not null".
		if (contactsWhereStatement.length() > 0) {
			contactsWhereStatement.append(" and ");
		}
		contactsWhereStatement.append("contact_id is not null");
		this.fContactsWhereStatement = contactsWhereStatement.toString();
	}

	/**
	 * Each account adds a term that matches on type and name when both are set, or on whichever
	 * one is set. An account with neither set matches only rows where both columns are null.
	 */
	private void appendAccountToSelection(AccountToSync account, StringBuilder contactsWhereStatement) {
        // single quotes are doubled so that account values cannot break out of the SQL literal
        if (account.getName() != null) {
            if (account.getType() != null) {
                contactsWhereStatement.
                    append("(account_type='").append(account.getType().replace("'", "''"))
                        .append("' and account_name='").append(account.getName().replace("'", "''")).append("')");
            } else {
                contactsWhereStatement.append("account_name='").append(account.getName().replace("'", "''")).append('\'');
            }
        } else if (account.getType() != null) {
            contactsWhereStatement.append("account_type='").append(account.getType().replace("'", "''")).append('\'');
        } else {
            contactsWhereStatement.append("(account_type is null and account_name is null)");
        } 
    }

    /**
	 * Init page cursor. Must be called only once before calling any page 
	 * records.
	 * Page positions will be reset when called, so init can be used as 
	 * refresh mechanism.
	 * 
	 * @param deletedOnly if <code>true</code> only deleted items will be iterated at all
	 * @param excludeDeleted if <code>true</code> deleted items will be ignored
	 */
	public void init(boolean deletedOnly, boolean excludeDeleted, String accountName) {
		// Cursors are closed first, so calling init again restarts the iteration from the first
		// id.
		invalidate();
			// Removes the flagged rows before counting, so deleted contacts of clearing accounts
			// never reach the id cursor.
			if (!excludeDeleted && fContactsWhereStatementPlusDeleted != null) {
				deleteRowsWithDeletedFlag();
			}
			fPeopleIdCursor = createPeopleIdCursor(deletedOnly, accountName);
			fPeopleCount = fPeopleIdCursor.getCount();
			this.accountName=accountName;
	}

	/**
	 * The caller_is_syncadapter=true parameter makes the provider remove the rows outright instead
	 * of only marking them deleted.
	 */
	private void deleteRowsWithDeletedFlag() {
		Uri.Builder builder = RawContacts.CONTENT_URI.buildUpon();
		builder.appendQueryParameter(
        		ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString()); 
		fContentResolver.delete(builder.build(), fContactsWhereStatementPlusDeleted, null);		
	}
	
	public boolean isInitialized() {
		return fPeopleIdCursor != null;
	}
	
	
	/**
	 * Resets the indexes so that the next item forces a new page to be built.
	 */
	public void invalidateActivePage() {
		fCurrentIndex = -1;
		fPageEndIndex = -1;
		fPeopleCount = 0;
		if (fPeopleActivePageCursor != null) {
			fPeopleActivePageCursor.close();
			fPeopleActivePageCursor = null;
		}
		if (fDataActivePageCursor != null) {
			fDataActivePageCursor.close();
			fDataActivePageCursor = null;
		}
	}
	
	public void invalidate() {
		invalidateActivePage();
		// close people id cursor, forces reinitialization
		if (fPeopleIdCursor != null) {
			fPeopleIdCursor.close();
			fPeopleIdCursor = null;
		}
	}
		
	/**
	 * The projection always starts with _ID, VERSION and ACCOUNT_NAME in columns 0 to 2, which the
	 * getNext methods read by position. The flag columns are added only when supported.
	 */
	private Cursor createPeopleIdCursor(boolean deletedOnly, String account) {
		String[] peopleProjection;
		// Ids with version, account name and flags serve both iterations. The full iteration
		// takes its field projection from the page cursors.
		{
			List<String> projection = new ArrayList<String>();
			projection.add(RawContacts._ID);
			projection.add(ContactsContract.RawContacts.VERSION);
			projection.add(ContactsContract.RawContacts.ACCOUNT_NAME);
			if (fFavoriteSupported) {
				projection.add(RawContacts.STARRED);
			}
			if (fVoicemailSupported) {
				projection.add(RawContacts.SEND_TO_VOICEMAIL);
			}
			peopleProjection = new String[projection.size()];
			projection.toArray(peopleProjection);
		}
		// An account name containing "@gmail" replaces the read-account selection with one for
		// that Google account alone.
		String whereStmnt = null;
		
		// only bring back for the accounts we are supposed to sync.
		if(account!=null&&account.contains("@gmail")){
			whereStmnt = getGoogleAccountWhereStatement(account);
		}else{
		    whereStmnt = fContactsWhereStatement;
		}		
		return fContentResolver.query(RawContacts.CONTENT_URI, peopleProjection, 
						whereStmnt, null, BaseColumns._ID);		
	}
	
	private String appendContactWhereStmt()
	{
		String whereStmnt = "";
		if (this.readAccounts!=null) {
			for (AccountToSync account : readAccounts) {
				if (account.getType() != null) {
					whereStmnt += " or account_name = '"+ account.getType() + "'";
				}
			}
		}		
		return whereStmnt;
	}
	
	/**
	 * Returns true when the page cursor sits on the raw contact row for rawContactId and the data
	 * cursor sits on its first data row. When fCurrentIndex has passed the page end, a new page is
	 * built. For example, with a page size of 50, 120 ids and fCurrentIndex 100, the page end is
	 * min(149, 119) = 119.
	 */
	private boolean moveActivePageToCurrentContact(final int rawContactId) throws DatabaseException {
		boolean found = false;
		if (fCurrentIndex > fPageEndIndex) {
			// no active page containing current index, create it
			fPageEndIndex = fCurrentIndex + fPageSize;
			fPageEndIndex--;
			if (fPageEndIndex >= fPeopleCount) {
				fPageEndIndex = fPeopleCount;
				fPageEndIndex--;
			}
		} else if (fPeopleActivePageCursor != null) {
			// active page exists, move to current contact
			
			while (!fPeopleActivePageCursor.isAfterLast()) {
				// The search moves only forward from the current row, so an id behind that row is
				// not found and the DatabaseException follows.
				int activePageCurrentRawContactId = fPeopleActivePageCursor.getInt(0);
				if (activePageCurrentRawContactId == rawContactId) {
					found = true;
					break;
				}
				// linear search through the active page
				if (!fPeopleActivePageCursor.moveToNext()) {
					break;
				}
			}
			if (!found) {
				throw new DatabaseException("active page does not contain contact with id=" + rawContactId);
			}
			// Skips data rows of earlier raw contacts. This relies on the data cursor being sorted
			// by raw_contact_id in column 1.
			while (!fDataActivePageCursor.isAfterLast()) {
				// also forward data cursor to point to correct record
				if (fDataActivePageCursor.getInt(1) >= rawContactId) {
					break;
				}
				if (!fDataActivePageCursor.moveToNext()) {
					break;
				}
			}
			return true;
		}
		log.debug(LOG_TAG, "creating active page: fCurrentIndex is %d ,fPageEndIndex is %d",fCurrentIndex, fPageEndIndex);
		// active page not yet exists, compute page boundaries and move to active page start
		String fPageStartIndex=fPeopleIdCursor.getString(0);
		// After reading the upper bound, the id cursor is moved back to fCurrentIndex so that the
		// next moveToNext continues with the following id.
		if (!fPeopleIdCursor.moveToPosition(fPageEndIndex)) {
			throw new DatabaseException("Cannot create active page: firstIndex=" + fCurrentIndex 
					+ ", lastIndex=" + fPageEndIndex);
		}
		String fPageEndRawContactId=fPeopleIdCursor.getString(0);
		fActivePageWhereStatementParams[0] = fPageStartIndex;
		fActivePageWhereStatementParams[1] = fPageEndRawContactId;
		
		fActivePageGoogleWhereStatementParams[0] = fPageStartIndex;
		fActivePageGoogleWhereStatementParams[1] = fPageEndRawContactId;
		
		// go back active page start
		fPeopleIdCursor.moveToPosition(fCurrentIndex);
		// fill active page cursors
		if (fPeopleActivePageCursor != null) {
		    try {
		        fPeopleActivePageCursor.close();
		    }catch(Exception e) {
		        e.printStackTrace();
		    }
		}
		// The page queries reuse the selection chosen in createPeopleIdCursor, so the ids in the
		// window match the id cursor.
		if(accountName!=null && accountName.contains("@gmail")){
			//Google     			
			fPeopleActivePageCursor = fContentResolver.query(RawContacts.CONTENT_URI, fMappingProcessor.getRawContactsProjection(), 			
					getGoogleAccountWhereStatement(accountName) +" and "+ RawContacts._ID +">=? and "+ RawContacts._ID+"<=? ", 
					fActivePageGoogleWhereStatementParams, null);
		}else{
			//Others			
		    fPeopleActivePageCursor = fContentResolver.query(RawContacts.CONTENT_URI, fMappingProcessor.getRawContactsProjection(), 
		        fContactsWhereStatement +" and "+ RawContacts._ID +">=? and "+ RawContacts._ID+"<=? ", 
		        fActivePageWhereStatementParams, null);
		}
		if (fDataActivePageCursor != null) {
			try {
				fDataActivePageCursor.close();
		    }catch(Exception e) {
		        e.printStackTrace();
		    }
		}
		if(accountName!=null&&accountName.contains("@gmail")){
			//Google			
			fDataActivePageCursor = fContentResolver.query(Data.CONTENT_URI, 
		            fMappingProcessor.getDataProjection(), 
		            getGoogleAccountWhereStatement(accountName) +" and raw_contact_id>=? and raw_contact_id<=?", fActivePageGoogleWhereStatementParams, "raw_contact_id");
		}else{
			//others			
			fDataActivePageCursor = fContentResolver.query(Data.CONTENT_URI, 
				fMappingProcessor.getDataProjection(), 
			    fContactsWhereStatement +" and raw_contact_id>=? and raw_contact_id<=? ", fActivePageWhereStatementParams, "raw_contact_id");			
		}
		// trigger first record
		if (fDataActivePageCursor != null) {
			// Puts the data cursor on its first row. An empty result leaves it after the last row,
			// so no data is read.
			fDataActivePageCursor.moveToNext();
		}
		// A page whose raw contact query returns no rows gives false, and callers then invalidate
		// the cursor.
		return fPeopleActivePageCursor != null && fPeopleActivePageCursor.moveToNext();
	}
	
	/**
	 * Get next database item from current active page.
	 * If current active page does not contain next item, new active page will be requested.
	 * Will return <code>null</code> if no more items.
	 * 
	 * @return database item records or <code>null</code> if complete data set exhausted
	 * @throws DatabaseException 
	 */
	public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException {
		AndroidDatabaseItem dbItem = null;
		// Returns null once the id cursor runs out or was never initialized.
		if (fPeopleIdCursor != null && fPeopleIdCursor.moveToNext()) {
			fCurrentIndex++;
			final int rawContactId = fPeopleIdCursor.getInt(0);
			// Column 2 is ACCOUNT_NAME, from the projection built in createPeopleIdCursor.
			final String rawContactAcct= fPeopleIdCursor.getString(2);
			if (moveActivePageToCurrentContact(rawContactId)) {
				// compute version number	
				dbItem = new AndroidDatabaseItem();
				dbItem.setContentType("text/x-vcard");
				// Column 1 of the raw contacts page projection is taken as the version. For
				// example, version 5 for a starred contact gives 5 + 0x40000000 = 1073741829.
				int version = (fPeopleActivePageCursor.getInt(1) + adjustRawContactVersion(fPeopleActivePageCursor));

				dbItem.setId(Utils.intToString(rawContactId));
				dbItem.setVersion(version);
				if(rawContactAcct!=null && rawContactAcct.endsWith(GOOGLE_ACCOUNT_DOMAIN_NAME)){
					 dbItem.setAccountName(rawContactAcct);
				}
				fDao.clearTypesCounter();
				Vector<DatabaseField> fields = new Vector<DatabaseField>();
				// The raw contact row is read first. Then every data row with raw_contact_id <=
				// rawContactId is read, so the loop stops at the first row of the next contact.
				fDao.readAndroidDataToDatabaseField(fPeopleActivePageCursor, 
						"raw_contacts", fields);
				
            	
				// continue reading data records until the next raw contact starts
				while (!fDataActivePageCursor.isAfterLast()
						&& fDataActivePageCursor.getInt(1)
							<= rawContactId) {

					fDao.readAndroidDataToDatabaseField(fDataActivePageCursor, "data", fields);
					fDataActivePageCursor.moveToNext();
				}
				// Adds a name field when none was read.
				Utils.appendNameFieldIfNotExists(fields);

				dbItem.setFields(fields);
			} else {
				// Without a usable page, every cursor is closed and null is returned, which ends
				// the iteration.
				invalidate();
			}
		}
		return dbItem;
	}
	
	/**
	 * Same as <code>getNextDatabaseItem()</code> but does only provide id and version.
	 * Use for sync algorithms.
	 * 
	 * @return database item or <code>null</code> if complete data set exhausted
	 */
	public AndroidDatabaseItem getNextDatabaseItemWithoutFields() {
		AndroidDatabaseItem dbItem = null;
		if (fPeopleIdCursor != null && fPeopleIdCursor.moveToNext()) {
			fCurrentIndex++;
			final int rawContactId = fPeopleIdCursor.getInt(0);
			// Version and flags come from the id cursor, so no page is built on this path.
			int version = fPeopleIdCursor.getInt(1);
			final String rawContactAcct= fPeopleIdCursor.getString(2);
			version += adjustRawContactVersion(fPeopleIdCursor);

			dbItem = new AndroidDatabaseItem();
			dbItem.setId(Utils.intToString(rawContactId));
			dbItem.setVersion(version);
			if(rawContactAcct!=null && rawContactAcct.endsWith(GOOGLE_ACCOUNT_DOMAIN_NAME)){
				 dbItem.setAccountName(rawContactAcct);
			}
		}
		return dbItem;		
	}
	
	/**
	 * Fills the fields of an item from the id-only iteration. It uses fCurrentIndex as that call
	 * advanced it, so it must run before the next getNext call.
	 */
	public void fillCurrentDatabaseItem(AndroidDatabaseItem dbItem) throws DatabaseException {
		int rawContactId = Integer.valueOf(dbItem.getId());
		if (moveActivePageToCurrentContact(rawContactId)) {
			fDao.clearTypesCounter();
			Vector<DatabaseField> fields = new Vector<DatabaseField>();

			// reading mime data from android storage and insert values in fields table		
			
			dbItem.setContentType("text/x-vcard");
			long id = Long.valueOf(dbItem.getId());
			
			fDao.readAndroidDataToDatabaseField(fPeopleActivePageCursor, "raw_contacts", fields);
			
			// continue reading data records until the next raw contact starts
			while (!fDataActivePageCursor.isAfterLast()
					&& fDataActivePageCursor.getInt(1)
						<= id) {
				fDao.readAndroidDataToDatabaseField(fDataActivePageCursor, "data", fields);
				fDataActivePageCursor.moveToNext();
			}
			Utils.appendNameFieldIfNotExists(fields);

			dbItem.setFields(fields);
		} else {
			// Cursors are closed before the exception, so init must be called again before
			// iterating further.
			invalidate();
			throw new DatabaseException("Cannot read sqlite fields for item: " + dbItem.getId());
		}
		
	}

	public void fillCurrentDatabaseItemWithPhotoField(AndroidDatabaseItem dbItem) {
		// The field is set to null when no photo exists. Otherwise the photo bytes go into field
		// id 501.
		byte[] value = openPhoto(Long.valueOf(dbItem.getId()));
		DatabaseField field = null;
		if (value != null) {
			int id = 501;
			field = new DatabaseFieldImpl(id, value);
		}
		dbItem.setPhotoField(field);
	}
	
	/**
	 * Queries the photo-mimetype data rows for the given raw contact id and returns the blob of
	 * the first row. It returns null when there are no rows, when the blob is null, or when
	 * reading fails, and the cursor is always closed.
	 */
	private byte[] openPhoto(long contactId) {
		byte[] photoBytes = null;

		Cursor cursor = this.fContentResolver.query(
		    Data.CONTENT_URI,
	        new String[] {Photo.PHOTO}, 
	        Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "='"
	              + Photo.CONTENT_ITEM_TYPE + "'", new String[] {String.valueOf(contactId)}, null);
	    
	    if (cursor != null) {
	      try {
	        if (cursor.moveToFirst()) {
	          byte[] data = cursor.getBlob(0);
	          if (data != null) {
	            photoBytes = data;
	          }
	        }
	      } catch (Exception e) {
	    	  // do not save fields that cause exceptions while reading
	    	  e.printStackTrace();
	      } finally {
	        cursor.close();
	      }
	    }		
		return photoBytes;
	}
	
	/**
	 * Looks columns up by name, because the flag columns sit at different positions in the id and
	 * page projections. For example, starred and voicemail together add 0x60000000.
	 */
	private int adjustRawContactVersion(final Cursor cursor) {
		int adjust = 0;
		if (fFavoriteSupported && cursor.getInt(cursor.getColumnIndexOrThrow(RawContacts.STARRED)) != 0) {
			adjust |= VERSION_ADJUSTMENT_FAVORITE;
		}
		if (fVoicemailSupported && cursor.getInt(cursor.getColumnIndexOrThrow(RawContacts.SEND_TO_VOICEMAIL)) != 0) {
			adjust |= VERSION_ADJUSTMENT_VOICEMAIL;
		}
		return adjust;
	}

	public int getTotalItems() {
		// Lazy init includes deleted rows but does not clear them, and it uses the account name
		// from the last init, which is null if init was never called.
		if (!isInitialized()) {
			// if not already initialized, do so
			init(false, true, this.accountName);
		}
		return fPeopleCount;
	}

    /**
     * Must be called before init, because the constructor leaves the resolver unset.
     */
    public void setContentResolver(ContentResolver getContentResolver) {
        fContentResolver = getContentResolver;
    }
    
    protected String getAccountsWhereStatement(){
    	return fContactsWhereStatement;    	
    }
    
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    protected String getGoogleAccountWhereStatement(String values) 
    {   
       // Quotes in the name are doubled, and "contact_id is not null" is kept to match the
       // read-account selection.
       return "account_type='"+PeoplePagedCursor.GOOGLE_ACCOUNT_TYPE+"' and account_name='"+values.replace("'", "''")+"' and contact_id is not null";           
    }
}
