/*
 * Adapts the Android contacts store to the SyncML Database interface, acting at once as the
 * database, its item list and its enumeration. The constructor wires DAOs, codecs, storages and
 * observers from the bundle context. open resolves account names, opens the DAOs and the snapshot
 * and anchor storages, and installs this object as the snapshot's checksum calculator. getRecords
 * or getModifiedRecords picks a mode, items resets the cursor, and hasMoreElements/nextElement
 * pull contacts (and groups when supported) and compare them with the snapshot to emit additions,
 * changes and, in modified mode, deletions. Writes go through the DAOs first, then update the
 * checksum and snapshot.
 */
package com.torsavio.android.sync.glue.database;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.torsavio.android.AccountsSession;
import com.torsavio.android.DataMapping.DataMappingUtils;
import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.share.CsContact;
import com.torsavio.android.share.CsContactMapper;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao2x.AndroidDBMappingItem2;
import com.torsavio.android.sync.glue.dao2x.ContactGroup2DAOImpl;
import com.torsavio.android.sync.glue.dao2x.Contacts2DAOImpl;
import com.torsavio.android.sync.glue.dao2x.MappingProcessor2;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContactGroup;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContacts;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableInt;
import com.torsavio.syncml.sdk.settingsstorage.StorableLong;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The static fields fBundleContext, fContentResolver, sessionPrefs and fToRefetch are shared with
 * the observer and account-resolver classes, so the most recently constructed or opened instance
 * sets them for all.
 */
@TargetApi(5)
public class AndroidDatabase implements Params, BundleActivator, Database, DatabaseEnumeration, DatabaseItemList,ChecksumCalculation {
    /**
     * openDBStorages builds store names as prefix + source + "_" + dbAccountName, so each source
     * and account pair gets separate snapshot and anchor stores.
     */
    public static final String SNAPSHOT_STORAGE_NAME = "lss";
    public static final String ANCHOR_STORAGE_NAME =  "anchor";
    public static final String ANCHOR_SETTING_NAME =  "anchor";
    /**
     * Keys in the per-account preferences that updatePreferences writes and
     * fetchExistingCountValues reads back.
     */
    private static final String BACKEDUP_COUNT_VALUE = "backedUpCount";
    private static final String PENDING_COUNT_VALUE  ="pendingCount";
    private static final String REFECTH_VALUE ="refetchForStats";
    private static final String PENDING_GROUPS_VALUE ="pendingGroupsCount";
    private static final String TOTAL_GROUPS_VALUE ="totalGroupsCount";
    private AndroidDAO fmobilegroupDAO;
    private ContentCodec fMobileGroupCodec;
    private AndroidDataSnapshot fSnapshot;
    private SettingsStorage fAnchorStorage;
    private AndroidDAO fAndroidDAO;
    private ContentCodec fCodec;
    private SettingsStorage fStorage;
    private Vector<ContentType> fContentTypes;
    /**
     * fState decides how checkItemModification classifies items; in STATE_ALL_RECORDS every item
     * gets modification 1 and the deletion scan in hasMoreElements is skipped.
     */
    private static final int STATE_ALL_RECORDS = 0;
    private static final int STATE_MODIFIED_RECORDS = 1;
    private int fState;
    /**
     * Items seen during the current enumeration, keyed by id and also by photo id and Gmail
     * account id. It is passed to fSnapshot.missing to find deletions and read by get(uid). Open
     * replaces it with an empty table.
     */
    private Hashtable<String, AndroidDatabaseItem> fCrcCache;
    /**
     * Enumeration cursor state: fNoMoreItems latches the end of data, fFetchedItem buffers a
     * look-ahead item that nextElement has not yet returned, and fDeletedIdsEnum walks snapshot
     * ids absent from fCrcCache.
     */
    private boolean fNoMoreItems;
    private AndroidDatabaseItem fFetchedItem;
    private Enumeration<String> fDeletedIdsEnum;
    /**
     * These are the calculators the snapshot originally owned. initSnapShotAndCRC keeps them here
     * and installs this object in their place, so updateItemCrc computes with these while the
     * snapshot reads the stored values through calculate and calculatePhotoField.
     */
    private ChecksumCalculation fCrcCalc;
    private ChecksumCalculation fPhotoCrcCalc;
    /**
     * Running counter adjusted by notifyDatabaseObserver; passing zero resets it.
     */
    private int fContactsCount = 0; 
    
    public static final String GOOGLE_ACCOUNT_DOMAIN_NAME = "@gmail.com";
    public static final String GROUPS_ID_PREFIX = "g";
    
    private DatabaseEnumeration fDatabaseEnumeration;
    static BundleContext fBundleContext;
    public static ContentResolver fContentResolver;
    Context androidContext;
    protected Log log;
    /**
     * Set by the contact observer and by fetchExistingCountValues. While true,
     * getDataclassStatistics recomputes the counts instead of returning the cached ones.
     */
    static boolean fToRefetch;
    static Preferences sessionPrefs;
    private String accountName;
    private static final String LOG_TAG = AndroidDatabase.class.getSimpleName();
    public static AndroidDatabase$ContactContentObserver contactContentObserver;
    public static AndroidDatabase$MobileGroupContentObserver mobileGroupContentObserver;
    /**
     * Cached statistics, loaded from preferences on open and saved back by updatePreferences after
     * each statistics call.
     */
    private int fBackedCount = 0;
    private int fPendingCount = 0;
    private int fpendingGroupCount = 0;
    private int ftotalGroupCount = 0;
    /**
     * Set when the mapping service lists field 502; the group DAO and group codec are only
     * assigned when this is true.
     */
    private boolean isgroupSupported =false; 
      
    
    /**
     * Order matters: the fields come first so fContentResolver and log exist for observer
     * registration, and the group check has to precede initGroupProperties. The vCard type is
     * added first, so it precedes the group type in getContentTypes.
     */
    public AndroidDatabase(BundleContext tContext) { 
    		this.initAndroidDatabaseFields(tContext);
            this.setAnchorAndStorageProperties(tContext);
            this.addContentType(new ContentType("text/x-vcard", "2.1", true));
            this.registerContactsObserver();
            this.checkIfGroupisSupported(tContext);
            if (isgroupSupported){
            this.initGroupProperties(tContext);
            }
    }

	/**
	 * Runs only when groups are supported; it adds the group content type after vCard and
	 * registers the group observer.
	 */
	private void initGroupProperties(BundleContext tContext) {
		this.setMobileGroupDAO(new ContactGroup2DAOImpl(tContext));
		this.setMobileGroupCodec((VersitCodecContactGroup) tContext.getService(VersitCodecContactGroup.class.getName()));
    	this.addContentType(new ContentType("text/x-f1-mobilecontactgroup", "1.0", true));
    	this.registerGroupsObserver();
	}

	private void registerGroupsObserver() {
		log.debug(LOG_TAG, "registerGroupsObserver");
		mobileGroupContentObserver = new AndroidDatabase$MobileGroupContentObserver();
		// With false as the second argument, only changes to the groups URI itself are reported,
		// not changes to descendant URIs.
		fContentResolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI,false,AndroidDatabase.mobileGroupContentObserver);
	}


	private void registerContactsObserver()
	{
		log.debug(LOG_TAG, "registerContactsObserver");
		contactContentObserver = new AndroidDatabase$ContactContentObserver();
		// Watches raw contacts only, without descendants; every change there sets the refetch flag
		// through the observer.
		fContentResolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, AndroidDatabase.contactContentObserver);
	}

	/**
	 * Scans the mapping items from the service; a single match is enough, hence the break.
	 */
	private void checkIfGroupisSupported(BundleContext tContext) {
		Collection<AndroidDBMappingItem2> androidDBMappingItemArr = ((MappingProcessor2)tContext.getService(MappingProcessor2.class.getName())).getAllItems();
		for (AndroidDBMappingItem2 item : androidDBMappingItemArr) {
			// 502 is the mobile contact group field
			if(item.getId() == 502){
				isgroupSupported=true;
				break;
			}
	    }
	}

	/**
	 * Anchor and snapshot storage come from the same service name; openDBStorages gives each its
	 * own store name. A codec lookup or cast failure is printed and swallowed, so construction
	 * continues.
	 */
	private void setAnchorAndStorageProperties(BundleContext tContext) {
		this.setDAO(new Contacts2DAOImpl(tContext));
		this.setAnchorStorage((SettingsStorage) tContext.getService(SettingsStorage.class.getName()));
		this.setSnapshotStorage((SettingsStorage) tContext.getService(SettingsStorage.class.getName()));
		try {
			this.setCodec((VersitCodecContacts) tContext.getService(ContentCodec.class.getName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the bundle context in the static field that the observers and the account resolver
	 * read later.
	 */
	private void initAndroidDatabaseFields(BundleContext tContext) {
		fContentTypes = new Vector<ContentType>();
    	fBundleContext = tContext;
        androidContext = (Context) tContext.getService(Context.class.getName());
        fContentResolver = androidContext.getContentResolver();
        log = LogImpl.getInstance();
	}

    public void start(BundleContext context) {
    }

    public void stop(BundleContext context) {
    }
    
    /**
     * Must follow construction and precede any enumeration or write. The steps are: an optional
     * codec option, account resolution, opening the DAOs and storages, snapshot setup, then
     * loading the cached counts. A codec failure aborts open as a DatabaseException.
     */
    public void open(String source,String tAccountName) throws DatabaseException {
    	this.log.debug(LOG_TAG, "opening database source is ", source);
    	this.accountName = tAccountName;    	
    	try {
              // Codec option 2 is set only when the DAO reports UTC dates.
              if(getDAO().isUsingUtcDates()) {
            	  fCodec.setOptions(2);
              }
        } 
    	catch(ContentCodecException ex) {
         
            	throw new DatabaseException("Content codec exception", ex);
        }
        // Resolution also refreshes sessionPrefs, which fetchExistingCountValues reads further
        // down.
        AndroidDatabase$GetAppropriateAccountNamesAndTypes appropriateNames = new AndroidDatabase$GetAppropriateAccountNamesAndTypes(tAccountName).resolveAccountNames();
        String wAccountName = appropriateNames.getWriteAccountName();
        String dbAccountName = appropriateNames.getDbAccountName();
        this.openDBStorages(source, wAccountName, dbAccountName);
        this.initSnapShotAndCRC();
        this.fetchExistingCountValues(dbAccountName);
	}

	/**
	 * Per-account preferences come from AccountsSession keyed by dbAccountName; missing counts
	 * default to 0.
	 */
	private void fetchExistingCountValues(String dbAccountName) {
		Preferences prefs = ((AccountsSession)fBundleContext.getService(AccountsSession.class.getName())).openSession(fBundleContext, dbAccountName);
		fToRefetch = sessionPrefs.getBoolean(REFECTH_VALUE, false);
		// The flag ends up true whatever was stored, so the first statistics call after open
		// recounts.
		fToRefetch = true;
		fBackedCount = prefs.getInt(BACKEDUP_COUNT_VALUE, 0);
		fPendingCount = prefs.getInt(PENDING_COUNT_VALUE, 0);
		ftotalGroupCount = prefs.getInt(TOTAL_GROUPS_VALUE, 0);
		fpendingGroupCount = prefs.getInt(PENDING_GROUPS_VALUE, 0);
	}
    
    /**
     * The DAOs open on the write account, which may be null, while the stores use dbAccountName.
     * For example, source "contacts" and account "123" give the stores "lsscontacts_123" and
     * "anchorcontacts_123".
     */
    private void openDBStorages(String source, String wAccountName, String dbAccountName) throws DatabaseException {
    	this.fAndroidDAO.open(wAccountName);
    	      	
    	if(isgroupSupported){
    		this.fmobilegroupDAO.open(wAccountName);
    	}
    	
        try {            
            this.fStorage.open(SNAPSHOT_STORAGE_NAME + source + "_" + dbAccountName);
            this.fAnchorStorage.open(ANCHOR_STORAGE_NAME + source + "_" + dbAccountName);
        } catch (SettingsStorageException e) { 
        	
        		throw new DatabaseException("failed to open storage", e);
        }
    }
    

    /**
     * Creates the snapshot over the opened fStorage, so it has to run after openDBStorages. It
     * also starts a fresh fCrcCache and swaps both snapshot calculators for this object after
     * saving the originals.
     */
    private void initSnapShotAndCRC() {
        this.fSnapshot = new AndroidDataSnapshot(this.fStorage);
        this.fCrcCache = new Hashtable<String, AndroidDatabaseItem>();
        this.fCrcCalc = this.fSnapshot.getCalculation();
        this.fSnapshot.setCalculation(this);
        this.fPhotoCrcCalc =  this.fSnapshot.getPhotoCalculation();
        this.fSnapshot.setPhotoCalculation(this);
    }

    /**
     * Empties the native data, then deletes the anchor and the snapshot, so the next sync treats
     * every item as new.
     */
    public void clear() throws DatabaseException {
        log.debug(LOG_TAG, "clearing database content");
        this.fAndroidDAO.clear();        
        if(isgroupSupported){
        	this.fmobilegroupDAO.clear();
        }
        this.reset();
    }

    /**
     * Closes in order: snapshot, anchor storage, contacts DAO, group DAO. An exception stops the
     * later closes.
     */
    public void close() throws DatabaseException {
    	log.debug(LOG_TAG, "closing database");
        try {
            this.fSnapshot.close();
            this.fAnchorStorage.close();
            this.fAndroidDAO.close();
            if(isgroupSupported){
            	this.fmobilegroupDAO.close();
            }
        } 
        catch (DataSnapshotException e) {
            throw new DatabaseException("failed to close data snapshot", e);
        } catch (SettingsStorageException e) {
            throw new DatabaseException("failed to close anchor storage", e);
        }
    }

    public void commitClientRecords() {}

    /**
     * Returns the stored integer as text, or "0" when no anchor has been set.
     */
    public String getAnchor() throws DatabaseException {
        try {   
            return ((StorableInt) this.fAnchorStorage.get(ANCHOR_SETTING_NAME, 
                    new StorableInt(0))).getValue().toString();        
        } catch (SettingsStorageException e) {
            throw new DatabaseException("failed to get anchor", e);
        }
    }

    public Vector<ContentType> getContentTypes() {
        return this.fContentTypes;
    }

    /**
     * With groups supported, the result is the sum of both DAOs' limits.
     */
    public int getMaxItemSize() {
    	 if(isgroupSupported){
         	return this.fAndroidDAO.getMaxItemSize() + this.fmobilegroupDAO.getMaxItemSize(); 
         }
         else{
        	 return this.fAndroidDAO.getMaxItemSize();
         }
    	
    }

    /**
     * Resets both DAO enumerations and installs the modified-items wrapper, returning this as the
     * list; items(type) has to be called next to get the enumeration.
     */
    public DatabaseItemList getModifiedRecords() {
    	log.debug(LOG_TAG, "setting state to MODIFIED RECORDS");
        this.fState = STATE_MODIFIED_RECORDS;
        this.fAndroidDAO.initNativeEnum(true, false);
        if(isgroupSupported){
        	this.fmobilegroupDAO.initNativeEnum(true, false);
		}
        this.fDatabaseEnumeration = new AndroidDatabaseModifiedItemsEnumeration(this);
        return this;
    }

    public DatabaseItemList getRecords() {
    	log.debug(LOG_TAG, "setting state to ALL RECORDS");
        this.fState = STATE_ALL_RECORDS;
        this.fAndroidDAO.initNativeEnum(true, false);
        if(isgroupSupported){
        	this.fmobilegroupDAO.initNativeEnum(true, false);
		}
        this.fDatabaseEnumeration = new AndroidDatabaseAllItemsEnumeration(this);
        return this;
    }

    /**
     * Clears the cursor state, restarts the contacts enumeration (not the group one) and zeroes
     * fContactsCount. It returns the wrapper chosen by the last getRecords or getModifiedRecords,
     * so it returns null if neither ran. The type argument is ignored.
     */
    public DatabaseEnumeration items(String type) {
        this.fFetchedItem = null;
        this.fDeletedIdsEnum = null;
        this.fNoMoreItems = false;
        this.fAndroidDAO.initNativeEnum(true, false);
        this.notifyDatabaseObserver(0);
        return this.fDatabaseEnumeration;
    }

    /**
     * Look-ahead fetch: pulls DAO items until one has a non-zero modification, caching every item
     * seen along the way. In modified mode, once native items run out, it returns snapshot ids
     * missing from the cache one per call.
     */
    public boolean hasMoreElements() throws DatabaseException {
    	log.debug(LOG_TAG, "hasMoreElements Invoked fNoMoreItems is %s , fFetchedItem is %s", fNoMoreItems, fFetchedItem);
        // Returns early when an item is already buffered or the end has been latched, so repeated
        // calls without nextElement do not advance.
        if(fNoMoreItems | fFetchedItem != null) {
            return this.fFetchedItem != null;
        } 
        while(true) {
           	 AndroidDatabaseItem dbItem = this.getNextDatabaseItem(false);  	 
             if(dbItem != null ) {
            	 dbItem.setDatabase(this);
            	 // The crc is set before the snapshot comparison and before caching, so both use
            	 // the current value.
            	 updateItemCrc(dbItem);
                 checkItemModification(dbItem);
                 this.cacheDatabaseItem(dbItem);
                 // Items whose modification stays 0 are cached, which keeps them out of the
                 // deletion scan, but are not returned.
                 if(dbItem.modification() != 0) {
                     this.fFetchedItem = dbItem;
                     break;
                 }
             	}
             else {
	             break;
	             }
           }
         // Deletions are computed only after all native items have been cached, because missing()
         // diffs against fCrcCache. The id enumeration is created once and then consumed one id
         // per call.
         if(fState != STATE_ALL_RECORDS && fFetchedItem == null) {
        	 log.debug(LOG_TAG, "hasMoreElements Invoked- fetched item null");
             if(this.fDeletedIdsEnum == null) {
            	 try {
                     this.fDeletedIdsEnum = this.fSnapshot.missing(this.fCrcCache.elements());
                 } catch (DataSnapshotException e) {
                 
                         throw new DatabaseException("failed to get missing items", e);
                 }
             }
            	 
             if(this.fDeletedIdsEnum.hasMoreElements()) {
            	 log.debug(LOG_TAG, "hasMoreElements Invoked - fDeletedIdsEnum start");
                 // A deleted id comes back as a bare item with only the id and modification 4.
                 // Caching it lets get(uid) find it.
                 AndroidDatabaseItem dbItem = new AndroidDatabaseItem(this);
                 dbItem.setId(this.fDeletedIdsEnum.nextElement());
                 dbItem.setModification(4);
                 this.cacheDatabaseItem(dbItem);
                 this.fFetchedItem = dbItem;
                 
             }
         
         }
         if(this.fFetchedItem == null) {
                 this.fNoMoreItems = true;
             }
             return this.fFetchedItem != null;
        }
    	
    /**
     * Items unknown to the snapshot get 1; known items take whatever the snapshot's
     * contact-or-picture comparison returns. Snapshot errors are printed and leave the
     * modification unchanged.
     */
    public void detectContactModification(AndroidDatabaseItem item,boolean isContactKeepBinData){
    	
    	try {
			if (this.fSnapshot.exists(item.getId())) {
					int modified = this.fSnapshot.detectContactOrPictureModification(item,isContactKeepBinData);	
					item.setModification(modified);				
			} 
			else {
				item.setModification(1);
			}
		} catch (DataSnapshotException e) {
			e.printStackTrace();
		} 
    }

    /**
     * Consumes the buffered item; clearing fFetchedItem makes the next hasMoreElements fetch a new
     * one.
     */
    public DatabaseItem nextElement() throws DatabaseException {
        if(!this.hasMoreElements()) {
            throw new NoSuchElementException();
        }
        AndroidDatabaseItem dbItem = this.fFetchedItem;
        this.fFetchedItem = null;
        return dbItem;
    }

    /**
     * When nativeEnum is false and groups are supported, group items are drained before any
     * contact. With nativeEnum true, only the contacts DAO is read.
     */
    protected AndroidDatabaseItem getNextDatabaseItem(boolean nativeEnum) throws DatabaseException {
    	AndroidDatabaseItem dbItem;
		if (!nativeEnum) {
			if(isgroupSupported){
				dbItem = this.fmobilegroupDAO.getNextDatabaseItem();
				if (dbItem != null) {
					return dbItem;
				}
			}
		}
		dbItem = this.fAndroidDAO.getNextDatabaseItem();

		return dbItem;
    }

    /**
     * For example, anchor "41" gives "42", and a never-set anchor ("0") gives "1".
     */
    public String getNextAnchor() throws DatabaseException {
        return Utils.intToString(Utils.stringToInt(
                this.getAnchor()) + 1);
    }

    /**
     * Group fields are offered only when groups are supported. Any other type raises
     * ContentCodecException, which is reported as a DatabaseException.
     */
    public Vector<DatabaseSupportedField> getSupportedFields(ContentType contentType) throws DatabaseException {
    	Vector<DatabaseSupportedField> supportedFields;
    	try {		
			if (contentType.getMainType().equals("text/x-vcard")) {
				supportedFields = this.fCodec.convert(this
						.getDAO().getSupportedFields());
			} else if (contentType.getMainType().equals(
					"text/x-f1-mobilecontactgroup") && isgroupSupported) {
				supportedFields = this.fMobileGroupCodec
						.convert(this.fmobilegroupDAO.getSupportedFields());
			} else {
				throw new ContentCodecException();
			}
			return supportedFields;
		} catch (ContentCodecException e) {
			throw new DatabaseException("failed to format supported fields", e);
		}
        
    }

    /**
     * Deleting the anchor makes getAnchor return "0" again; the snapshot is emptied too.
     */
    public void reset() throws DatabaseException {
    	log.debug(LOG_TAG, "reseting database");
        try {
                this.fAnchorStorage.delete(ANCHOR_SETTING_NAME);
                this.fSnapshot.reset();
        } 
        catch(SettingsStorageException ex) {
            throw new DatabaseException("failed to reset anchor storage", ex);
        } 
        catch(DataSnapshotException ex) {
            throw new DatabaseException("failed to reset data snapshot", ex);
        }
    }

    /**
     * Stores the integer parsed by Utils.stringToInt, which getAnchor and getNextAnchor read back
     * as text.
     */
    public void setAnchor(String anchor) throws DatabaseException {
    	log.debug(LOG_TAG, "AndroidDatabase: updating anchor is %s", anchor);

        try {            
            this.fAnchorStorage.set(ANCHOR_SETTING_NAME, 
                    new StorableInt(Utils.stringToInt(anchor)));            
        } catch (SettingsStorageException e) {
            throw new DatabaseException("Failed to set anchor", e);
        } 
    }
    

    public void setOperationsTimeout(int timeout) {}

    public void setProfile(String profileName) {}

    public boolean supportsFieldLevel() {
        return false;
    }

    public boolean supportsPhotoState() {
        return true;
    }

    public boolean supportsHierarchy() {
        return false;
    }


    /**
     * Looks only in fCrcCache, so it finds items seen in the current enumeration or cached by
     * checkForPhotoItem, and it returns the cached object rather than a fresh read.
     */
    public DatabaseItem get(String uid) throws ItemNotFoundException {
            AndroidDatabaseItem dbItem = this.fCrcCache.get(uid);
            if(dbItem == null) {
                throw new ItemNotFoundException();
            }
            return dbItem;
    }

    /**
     * Removes the native item, then its snapshot entry so a later scan does not report it as
     * deleted, then decrements fContactsCount.
     */
    public void delete(String uid) throws DatabaseException {
    	log.debug(LOG_TAG, "deleting item with id %s ", uid);
        this.deleteNativeItem(uid);        
        this.deleteSnapshot(uid);
        this.notifyDatabaseObserver(-1);
    }

    /**
     * Builds an item from the bytes, lets the DAO overwrite uid with it, then computes the crc
     * before updateSnapshot, which reads the photo flags and photo crc that updateItemCrc sets.
     */
    public DatabaseItem replace(String uid, byte[] content, boolean replaceIndicators) throws DatabaseException {
    	log.info(LOG_TAG, "replace called ");
        log.debug(LOG_TAG, "replacing item with id %s", uid);
        DatabaseItem dbItem = this.create(null, content, null, null);
        this.fAndroidDAO.replace(uid, dbItem);
        this.updateItemCrc((AndroidDatabaseItem) dbItem);
        log.info(LOG_TAG, "update  snap shot  only  called ");
        this.updateSnapshot(dbItem);
        return dbItem;
    }

    /**
     * Order matters: the native write comes first, then updateItemCrc sets the crc and photo flags
     * that updateSnapshot reads.
     */
    public DatabaseItem add(DatabaseItem dbItem) throws DatabaseException {
        this.fAndroidDAO.add(dbItem);
        this.updateItemCrc((AndroidDatabaseItem) dbItem);
        this.updateSnapshot(dbItem);
        return dbItem;
    }

    /**
     * Collects every member guid of the group from the cloud membership table and passes them,
     * with the group name, to downloadSharedContacts. A group with no members does nothing. The
     * cursor is closed in finally even if the download throws.
     */
    public void downloadSharedGroup(String groupGuid, String groupName) throws DatabaseException {
    	log.debug(LOG_TAG, "<<<downloadSharedGroup >>>>> %s and Group name : %s", groupGuid, groupName);
        String[] projection = {"contact_guid"};
        Cursor c = null;
        try {
            c = fContentResolver.query(ContactsCloud.GroupsMembership.CONTENT_URI, projection, "group_guid = ?",
                    new String[] { groupGuid }, null);
            if (c != null && c.getCount() > 0) {
                List<String> contactGuids = new ArrayList<String>();
                while (c.moveToNext()) {
                    contactGuids.add(c.getString(0));
                }
                this.downloadSharedContacts(contactGuids.toArray(new String[contactGuids.size()]), groupName);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * One item is reused for all guids, with its fields replaced for each contact, and guids
     * without data rows are skipped. Items go straight to the DAO without a crc or snapshot
     * update, so the snapshot has no entry for them and the next modified scan reports them with
     * modification 1.
     */
    public void downloadSharedContacts(String[] contactGuids, String groupName) throws DatabaseException {
    	log.debug(LOG_TAG, "downloadSharedContacts >>>>> %s", contactGuids);
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(this);
        for (String contactGuid : contactGuids) {
            Cursor c = null;
            try {
                c = fContentResolver.query(ContactsCloud.Data.CONTENT_URI, null, "guid= ?",
                        new String[] { contactGuid }, null);
                Vector<DatabaseField> dbFields;
                if (c != null && c.getCount() > 0) {
                    log.debug(LOG_TAG, "<<<<<downloadSharedContacts getCount %d", c.getCount());
                    CsContactMapper mapper = new CsContactMapper();
                    dbFields = new Vector<DatabaseField>();
                    while (c.moveToNext()) {
                        String mimeType = c.getString(c.getColumnIndex("mimetype"));
                        log.debug(LOG_TAG, "downloadSharedContacts mimetype %s", mimeType);
                        DatabaseField field = DataMappingUtils.mapCursorToField(c, dbFields, mapper, mimeType);
                        if (field != null) {
                            dbFields.addElement(field);
                        }
                    }
                    if (groupName != null) {
                        log.debug(LOG_TAG, "<<<<<<downloadSharedContacts :: group Name : %s", groupName);
                        Vector<String> groupNames = new Vector<String>();
                        groupNames.addElement(groupName);
                        // The group name is appended as a one-element list under the group field
                        // id.
                        dbFields.addElement(new DatabaseFieldImpl(502, groupNames));
                    }
                } else {
                    dbFields = null;
                }
                if (dbFields != null && dbFields.size() > 0) {
                    log.debug(LOG_TAG, "downloadSharedContacts databaseFields.size() %d", dbFields.size());
                    dbItem.setFields(dbFields);
                    this.addCloudContactToNative(dbItem);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Builds fields from whichever of first name, last name, email and phone are present, nesting
     * the two name parts inside one composite field. With none present, nothing is added. Like
     * downloadSharedContacts, it skips the crc and snapshot update.
     */
    public void downloadSharer(CsContact contact) throws DatabaseException {
    	log.debug(LOG_TAG, "downloadSharer %s", contact);
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(this);
        Vector<DatabaseField> dbFields = new Vector<DatabaseField>();
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            Vector<DatabaseField> nameFields = new Vector<DatabaseField>();
            if (!TextUtils.isEmpty(firstName)) {
                nameFields.addElement(new DatabaseFieldImpl(3, firstName));
            }
            if (!TextUtils.isEmpty(lastName)) {
                nameFields.addElement(new DatabaseFieldImpl(2, lastName));
            }
            if (nameFields.size() > 0) {
                dbFields.addElement(new DatabaseFieldImpl(1, nameFields));
            }
        }
        if (contact.getEmail() != null) {
            dbFields.addElement(new DatabaseFieldImpl(52, contact.getEmail()));
        }
        if (contact.getPhoneNumber() != null) {
            dbFields.addElement(new DatabaseFieldImpl(30, contact.getPhoneNumber()));
        }
        if (dbFields.size() > 0) {
            dbItem.setFields(dbFields);
            this.addCloudContactToNative(dbItem);
        }
    }

    public DatabaseItem addCloudContactToNative(DatabaseItem dbItem) throws DatabaseException {
    	log.debug(LOG_TAG, "addCloudContactToNative %s", dbItem);
        this.fAndroidDAO.add(dbItem);
        return dbItem;
    }

    /**
     * Wraps the bytes in an item whose content type is accountName and routes it through
     * add(DatabaseItem), so the crc and snapshot are updated; target is not applied.
     */
    public DatabaseItem add(byte[] content, String accountName, String target) throws DatabaseException {
    	DatabaseItem dbItem = null;
        log.debug(LOG_TAG, "adding item with type %s", accountName);		
        dbItem = this.create(null, content, accountName, target);
		
		dbItem =  this.add(dbItem);
       
        return dbItem;
    }   

    protected void deleteNativeItem(String uid) {
        this.fAndroidDAO.deleteNativeItem(uid);
    }

    /**
     * checkForPhotoItem runs first so the photo flag, and the cache entry under the photo id,
     * exist before the photo crc is computed. Both crcs come from the original snapshot
     * calculators, so this needs open to have run.
     */
    protected void updateItemCrc(AndroidDatabaseItem item) throws DatabaseException {
        		checkForPhotoItem(item);
        		if(item.photoExist()){
        			int photoCrc = this.fPhotoCrcCalc.calculatePhotoField(item);
        			item.setPhotocrc(photoCrc);
        			item.setPhotoexistance(true);
        		}
            int crc = this.fCrcCalc.calculate(item);
            item.setCrc(crc);
    }
    
	/**
	 * This three-argument variant sets the content type and binary value unconditionally, whereas
	 * the four-argument create skips null arguments.
	 */
	public DatabaseItem create(byte[] content, String accountName, String target)	throws DatabaseException {
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(AndroidDatabase.this);
        dbItem.setContentType(accountName);
        dbItem.setBinaryValue(content);
        return dbItem;
    }    
  

	/**
	 * Zero resets fContactsCount and any other value is added; for example -1 after a single
	 * delete, or the list size after a batch.
	 */
	protected void notifyDatabaseObserver(int counter) {
        if(counter != 0) {
            this.fContactsCount += counter;
        }
        else {
            this.fContactsCount = 0;
        }
        
    }
    
    /**
     * Sets 1 when the snapshot lacks the id or all records were requested, and 2 when the snapshot
     * reports a change; otherwise the modification is left as it was.
     */
    protected void checkItemModification(AndroidDatabaseItem dbItem) throws DatabaseException {
        try {
            if(!this.fSnapshot.exists(dbItem.getId()) || this.fState == STATE_ALL_RECORDS) { 
                dbItem.setModification(1);
            } else {        
            	boolean changed = this.fSnapshot.changed(dbItem);
                if( changed ) {
                    dbItem.setModification(2);
                }
            }
        } catch (DataSnapshotException e) {
            throw new DatabaseException("failed to check item modification", e);
        }
    }
    
    
    /**
     * After the main entry, a photo with a non-zero crc is stored under the photo id. Otherwise,
     * except for modification 3, the photo entry is deleted. Every failure, including runtime
     * exceptions, surfaces as a DatabaseException.
     */
    protected void updateSnapshot(DatabaseItem dbItem) throws DatabaseException {
       
    	try {
			this.fSnapshot.update(dbItem);
			log.info(LOG_TAG, "updateSnapshot   dbItem.modification() %d" ,dbItem.modification());
			if(((AndroidDatabaseItem) dbItem).photoExist() && ((AndroidDatabaseItem) dbItem).getPhotocrc()!= 0){
				this.fSnapshot.fSettingsStorage.set(((AndroidDatabaseItem) dbItem).getPhotoId(), new StorableLong((long) ((AndroidDatabaseItem) dbItem).getPhotocrc()));					
			}
			else if(dbItem.modification() != 3){
						this.deletePhotoSnapshot(((AndroidDatabaseItem) dbItem).getPhotoId());
			} 
		} catch (DataSnapshotException e) {
        	
			throw new DatabaseException("failed to update snapshot", e);
		} catch (SettingsStorageException e) {
			throw new DatabaseException("failed to update snapshot",
					new DataSnapshotException("settings store failure", e));
		} catch (Exception e) {
			throw new DatabaseException("failed to update snapshot", e);
		}
    	
}   
    
	/**
	 * Stores the photo crc under a key formed from the item id plus a fixed suffix, computing it
	 * with the original photo calculator. Storage errors are printed, not thrown.
	 */
	protected void updatePhotoSnapshot(AndroidDatabaseItem dbItem) {
		try {
			this.fSnapshot.fSettingsStorage.set(dbItem.getId() + "0x1fa18b380da2371c",
					new StorableLong((long) this.fPhotoCrcCalc
							.calculatePhotoField(dbItem)));
		} catch (SettingsStorageException e) {
			
			e.printStackTrace();
		}
	}

    protected void deleteSnapshot(String uid) throws DatabaseException {
        try {
            this.fSnapshot.delete(uid);
        } catch(DataSnapshotException ex) {
            throw new DatabaseException("failed to update snapshot", ex);
        }
    }
    
    protected void deletePhotoSnapshot(String uid) throws DatabaseException {
    	try {
			this.fSnapshot.photoDelete(uid);			
		} catch (DataSnapshotException e) {
            throw new DatabaseException("failed to update snapshot", e);
		}   	
    }


	public AndroidDataSnapshot getDataSnapshot() {
		return this.fSnapshot;
	}
	
	
    /**
     * Caches a slim copy (id, modification, crc, version, photo crc) rather than the item. It is
     * stored under the id and, when applicable, under the photo id and the Gmail account id, so
     * fCrcCache.elements() yields that copy once per key.
     */
    protected void cacheDatabaseItem(AndroidDatabaseItem item) {
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(this);
        dbItem.setId(item.getId());
        dbItem.setModification(item.modification());
        dbItem.setCrc(item.getCrc());
        dbItem.setVersion(item.getVersion());
        if(item.photoExist()){
        	dbItem.setPhotocrc(item.getPhotocrc());
        	dbItem.setPhotoexistance(true);
            fCrcCache.put(dbItem.getPhotoId(), dbItem);
		}        
        if(item.getAccountName() != null && item.getAccountName().endsWith(GOOGLE_ACCOUNT_DOMAIN_NAME))
        {        	
        	dbItem.setAccountName(item.getAccountName());        	
        	fCrcCache.put(dbItem.getGoogleAccountId(), dbItem);
        }               
        this.fCrcCache.put(dbItem.getId(), dbItem);

    }
    
	/**
	 * Records a sync outcome by modification code. Codes 1 and 2 go through updateSnapshot,
	 * including photo handling. Code 3 updates only the main entry and prints errors. Code 4
	 * removes the photo, Gmail-id and main entries. Any other code, 0 included, throws.
	 */
	public void markDatabaseItem(DatabaseItem item, boolean dummy)
			throws DatabaseException {
		switch (item.modification()) {
		case 1:
		case 2:
			this.updateSnapshot(item);
			break;
		case 3:
			try {
				this.fSnapshot.update(item);
			} catch (DataSnapshotException e) {
				
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				this.fSnapshot.photoDelete(item.getPhotoId());
			} catch (DataSnapshotException e) {
				
				e.printStackTrace();
			}
			if (item.getAccountName() != null
					&& item.getAccountName().endsWith(
							GOOGLE_ACCOUNT_DOMAIN_NAME)) {
				this.deleteSnapshot(item.getGoogleAccountId());
			}
			this.deleteSnapshot(item.getId());
			break;
		default:
			throw new DatabaseException("Unknown modification state");
		}
	}

	/**
	 * Group items are encoded plainly; contacts go through encodeWithSize with their modification
	 * code.
	 */
	public byte[] getItemBinaryValue(AndroidDatabaseItem databaseItem)
			throws DatabaseException {
		try {
			if(databaseItem.getContentType().equals("text/x-f1-mobilecontactgroup")){
				return this.fMobileGroupCodec.encode(databaseItem.getFields());
			}else{
				return this.fCodec.encodeWithSize(databaseItem.getFields(),
				databaseItem.modification());
			}
			
		} catch (ContentCodecException e) {
			throw new DatabaseException("failed to encode", e);
		}
	}

	/**
	 * Decodes by content type. In a vCard, the first field with id -111 is not kept: it sets
	 * modification 3 and is removed, which is done inside the loop only because the loop breaks
	 * right after. Unknown content types leave the item untouched.
	 */
	public void setItemBinaryValue(AndroidDatabaseItem databaseItem,byte[] binaryValue) throws DatabaseException {
		try {
			Vector<DatabaseField> dbFields;
			if (databaseItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {
				dbFields = this.fMobileGroupCodec.decode(binaryValue);
				databaseItem.setFields(dbFields);
				return;
			} else if (databaseItem.getContentType().equals("text/x-vcard")) {
				dbFields = this.fCodec.decode(binaryValue);
				Enumeration<DatabaseField> enumeration = dbFields.elements();
				while (enumeration.hasMoreElements()) {
					DatabaseFieldImpl field = (DatabaseFieldImpl) enumeration
							.nextElement();
					if (-111 == field.getId()) {
						databaseItem.setModification(3);
						dbFields.removeElement(field);
						break;
					}
				}
				databaseItem.setFields(dbFields);
				return;
			} else {
				return;
			}
		} catch (ContentCodecException e) {
			throw new DatabaseException("failed to decode", e);
		}
	}

	/**
	 * Serves as the snapshot's calculator after initSnapShotAndCRC. It returns values already
	 * stored on the item instead of recomputing, so items need to have passed through
	 * updateItemCrc first.
	 */
	public int calculate(DatabaseItem item) {
		return ((AndroidDatabaseItem) item).getCrc();
	}

	public int calculatePhotoField(DatabaseItem item) {
		return ((AndroidDatabaseItem) item).getPhotocrc();
	}

	public void setCodec(VersitCodecContacts codec) {
        this.fCodec = codec;
    }
	
	public void addContentType(ContentType contentType) {
            this.fContentTypes.addElement(contentType);
    }
	    
    public AndroidDAO getDAO() {
        return this.fAndroidDAO;
    }

    public Hashtable<String, AndroidDatabaseItem> getCrcCache() {
		return fCrcCache;
	}

	public void setDAO(AndroidDAO dao) {
		this.fAndroidDAO = dao;
	}

	public void setAnchorStorage(SettingsStorage anchorStorage) {
		this.fAnchorStorage = anchorStorage;
	}  

    public void setSnapshotStorage(SettingsStorage snapshotStorage) {
		this.fStorage = snapshotStorage;
	}

    /**
     * Switches to modified mode and resets the cursor as a side effect, then peeks one item, which
     * stays buffered for a following nextElement.
     */
    public boolean isModifiedRecords()throws DatabaseException
	{		
		boolean isAvailable = false;
		
		isAvailable = this.getModifiedRecords().items(accountName).hasMoreElements();			
		return isAvailable;		
	}
	

	/**
	 * Counts contacts only; groups come from getGroupsCount.
	 */
	public int getRecordsCount() {
        int n = fAndroidDAO.getTotalItems();
        log.debug(LOG_TAG, "total records count is %d", n);
		return n ;
	}

	public int getGroupsCount() {
		int n = 0;
		if(isgroupSupported){
			n = fmobilegroupDAO.getTotalItems();
			log.debug(LOG_TAG, "total records count is %d" + n);
		}
		return n;
	}
	
	/**
	 * Walks a new modified-items enumeration over DAO cursors re-initialised with the second flag
	 * true. Items whose id starts with "g" go to fpendingGroupCount instead of the result. For
	 * example, 5 items of which 2 start with "g" return 3.
	 */
	public int getModifiedRecordsCount() throws DatabaseException 
	{		
		int n = 0;	 	
	 	this.fAndroidDAO.initNativeEnum(true, true);
	 	if(isgroupSupported){
	 		this.fmobilegroupDAO.initNativeEnum(true, true);
	 	}
	 	DatabaseEnumeration modified = new AndroidDatabaseModifiedItemsEnumeration(this);
	 	
	 	try {
	 		while ( modified.hasMoreElements() )
	 		{
	 			n++;	 
	 			DatabaseItem item = modified.nextElement();
	 			String contactID = item.getId();
	 				if(contactID.startsWith(GROUPS_ID_PREFIX)){
	 					n--;
	 					fpendingGroupCount++;
	 				}
	 		}
	 	} catch (Exception e) {
	 		throw new DatabaseException(e.getMessage(), e);
	 	}
	 	log.debug(LOG_TAG, "modified records count is %d ", n);
		return n;
	}
	
	/**
	 * Same walk as getModifiedRecordsCount, but it zeroes and returns only the group tally.
	 */
	public int getModifiedGroupsCount() throws DatabaseException 
	{		
		fpendingGroupCount=0;
	 	
	 	this.fAndroidDAO.initNativeEnum(true, true);
	 	if(isgroupSupported){
	 		this.fmobilegroupDAO.initNativeEnum(true, true);
	 	}
	 	
	 	DatabaseEnumeration modified = new AndroidDatabaseModifiedItemsEnumeration(this);
	 	
	 	try {
	 		while ( modified.hasMoreElements() )
	 		{
	 			DatabaseItem item = modified.nextElement();
	 			String contactID = item.getId();
	 				if(contactID.startsWith(GROUPS_ID_PREFIX)){
	 					fpendingGroupCount++;
	 				}
	 		}
	 	} catch (Exception e) {
	 		throw new DatabaseException(e.getMessage(), e);
	 	}
	 	this.log.debug(LOG_TAG, "modified Groups count %d", fpendingGroupCount);
		return fpendingGroupCount;
	}

	/**
	 * Returns seven slots: 0 last sync time, 1 last sync status, 3 pending contacts, 4 backed-up
	 * count, 5 total groups, 6 pending groups. Slot 2 stays null, as do 0 and 1 when no statistics
	 * row exists. Counts are recomputed only when refetch or fToRefetch is set, and on failure the
	 * cached values are kept. Everything is then saved under dataClass.
	 */
	public String[] getDataclassStatistics(boolean refetch, String dataClass)
	{
	    this.log.debug(LOG_TAG, "getDataclassStatistics (%b), %b ,accountName is %s", refetch,fToRefetch,dataClass);
    	String[] stats = new String[7];
    	try {
			if(fToRefetch || refetch){
				fPendingCount = this.getModifiedRecordsCount();
			}
			stats[3] = Integer.toString(fPendingCount);
		} catch (DatabaseException e) {
            this.log.error(LOG_TAG,  "dex " + e.getMessage() + e);
		} 
		catch (Throwable e1) {
			e1.printStackTrace();
		}

	   // dataClass is used as an account name and follows the same rule as the resolver: a Gmail
	   // account or a tablet uses it directly, otherwise the stored phone number is used.
	   String dbAccountName = determineDBAccountName(dataClass);

		Cursor c = getDataClassStatisticsCursor(dbAccountName);

		// Only the first statistics row is read.
		if(c != null) c.moveToFirst();
    	if (c != null && c.getCount() > 0) {
    		stats[0] = c.getString(0);
    		stats[1] = c.getString(1);
    	}        
        if (c!=null)
        	c.close(); 
        // The backed-up count comes from the snapshot size, the group totals from the group DAO; a
        // DatabaseException is logged and the remaining cached counts stay as they were.
        if(fToRefetch || refetch){
			try {
				fBackedCount = this.getSyncedRecordsCount();
				ftotalGroupCount = this.getGroupsCount();
				fpendingGroupCount = this.getModifiedGroupsCount();
				
			} catch (DatabaseException e) {
				this.log.debug(LOG_TAG, "dex = %s" + e.getMessage(), e);
			}
        	
        }
        stats[4] = Integer.toString(fBackedCount);
        stats[5] = Integer.toString(ftotalGroupCount);
        stats[6] = Integer.toString(fpendingGroupCount);
        this.log.debug(LOG_TAG,  "last_sync_status = %s ,last_sync_time %s ,pending cnt is %s, backedupCount is %s ,total is %s , total Group Count is %s ,pending Group Count is %s ,fToRefetch is false",
        		stats[1], stats[0], stats[3], stats[4], stats[4],stats[5],stats[6]);
        updatePreferences(dataClass);
        return stats; 
    }

	/**
	 * Saves the flag and all four counts to the per-account preferences that
	 * fetchExistingCountValues reads on the next open. Save failures are only printed.
	 */
	private void updatePreferences(String dataClass) {
		
		try {
			Preferences prefs = ((AccountsSession)fBundleContext.getService(AccountsSession.class.getName())).openSession(fBundleContext, dataClass);
			prefs.putBoolean(REFECTH_VALUE, fToRefetch);
			prefs.putInt(BACKEDUP_COUNT_VALUE,fBackedCount);
			prefs.putInt(PENDING_COUNT_VALUE, fPendingCount);
			prefs.putInt(TOTAL_GROUPS_VALUE, ftotalGroupCount);
			prefs.putInt(PENDING_GROUPS_VALUE,fpendingGroupCount);			
			prefs.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		}


	/**
	 * Returns null for a non-Gmail phone with no stored phone number.
	 */
	private String determineDBAccountName(String dataClass) {
		String dbAccountName;
		if(isTheAccountTypeGoogle(dataClass) || isDeviceTypeTablet()){
			dbAccountName = dataClass;
		}else{
			dbAccountName = sessionPrefs.getString("phoneNumber", (String) null);
		}
		return dbAccountName;
	}


	private Cursor getDataClassStatisticsCursor(String dbAccountName) {
		Cursor c = fContentResolver.query(
		        Dataclasses$DataclassStatistics.CONTENT_URI,
		        new String[] {
		        		"last_sync_time",
		        		"last_sync_status",
		        },  
		        "account_name = ?",
		        new String[] { dbAccountName },
		        null);
		return c;
	}
	
	public int getSyncedRecordsCount() throws DatabaseException 
	{
		int n; 
	 	try 
	 	{
	 		n = fSnapshot.getSnapshotSize();
	 	}
	 	catch (DataSnapshotException ex)
	 	{
	 		throw new DatabaseException("failed to get synced records count", ex);
	 	}
	 	this.log.debug(LOG_TAG,  "synced records count is %s", n);
	 	return n;
	}
	
	/**
	 * Batch replace: splits by content type and drops other types, writes groups then contacts
	 * through their DAOs, then updates the crc and snapshot per item. On API 14 and above, the
	 * contact photo is reloaded from the DAO and its crc stored separately. The checked
	 * DatabaseException is rethrown through sneakyThrow because the method declares none.
	 */
	public void replace(Vector<DatabaseItem> list){
		    try{
		    	this.log.debug(LOG_TAG,  "replace vector called");
		    	Vector<DatabaseItem> contactVector =new Vector<DatabaseItem>();
			    Vector<DatabaseItem> ContactgroupVector =new Vector<DatabaseItem>();
			    for(DatabaseItem  dbItem : list){
			    	if(dbItem.getContentType().equals("text/x-vcard")){
			    		contactVector.add(dbItem);
			    	}
			    	else if(dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")){
			    		ContactgroupVector.add(dbItem);
			    	}
			    }	   
			    if (ContactgroupVector.size() != 0){
			    	this.fmobilegroupDAO.replace(ContactgroupVector);           
			    }
			    if(contactVector.size() != 0){
			    	log.info(LOG_TAG,  "dao replace contactitem  called");
			    	this.fAndroidDAO.replace(contactVector);
			    }  
			    for(DatabaseItem dbItem : ContactgroupVector){
			    	try {
						this.updateItemCrc((AndroidDatabaseItem) dbItem);
						this.updateSnapshot(dbItem);
					} catch(DatabaseException e){
						throw e;						
					}
			    }
			
			    for(DatabaseItem dbItem : contactVector){
			    	try {
			
						this.updateItemCrc((AndroidDatabaseItem) dbItem);
						if (dbItem.getId() != null) {
							Long crcFromCache = this.fSnapshot.getCrc(dbItem);
							if (crcFromCache != null) { 
								// low 32 bits hold the crc, high 32 bits the version
								int crc = (int) ((long) crcFromCache);
								int version = (int) (crcFromCache >> 32);
								// For example, a cached value of (3L << 32) | 0x1234 gives version
								// 3 and crc 0x1234. If the new crc differs, version 4 is written
								// before updateSnapshot runs.
								if (crc != ((AndroidDatabaseItem) dbItem).getCrc()) {
									this.fSnapshot.updateVersion(dbItem.getId(),version + 1);
								}
							}
						}
							log.info(LOG_TAG,  "update  snap  shot  called");
							this.updateSnapshot(dbItem);
							// fillCurrentDatabaseItemWithPhotoField is called only on API level
							// ICE_CREAM_SANDWICH (14) and above.
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			
								this.fAndroidDAO.fillCurrentDatabaseItemWithPhotoField((AndroidDatabaseItem)dbItem);
									if (dbItem.getPhotoField() != null) {
										this.updatePhotoSnapshot((AndroidDatabaseItem)dbItem);
									}
							}	
					} catch (DatabaseException e) {
						throw e;
					}  
			    }
				// Adds the full list size to fContactsCount, including items of dropped types.
				notifyDatabaseObserver(list.size());

		    } catch(DatabaseException e) {
		        throw sneakyThrow(e);
		    }
	}
			
	/**
	 * Same split and write order as the batch replace, without the version bump. The photo
	 * snapshot is written only on API 14 and above, and only when updateItemCrc found a photo
	 * field.
	 */
	public void add(Vector<DatabaseItem> list)  {
		AndroidDatabaseItem item =null;
		try{
			Vector<DatabaseItem> contactVector = new Vector<DatabaseItem>();
			Vector<DatabaseItem> ContactgroupVector = new Vector<DatabaseItem>();
			for (DatabaseItem dbItem : list) {
				if (dbItem.getContentType().equals("text/x-vcard")) {
					contactVector.add(dbItem);
				} 
				else if (dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {
					ContactgroupVector.add(dbItem);
				}
			}   
				if(ContactgroupVector.size() != 0){
							this.fmobilegroupDAO.add(ContactgroupVector);
				 }
				if(contactVector.size() != 0){
							this.fAndroidDAO.add(contactVector);
				}
			 for(DatabaseItem dbItem : ContactgroupVector){
			    	try {
			    		item = (AndroidDatabaseItem) dbItem;
						this.updateItemCrc(item);
						this.updateSnapshot(item);
						
					} catch(DatabaseException e){
						throw e;						
					}
			    }
			 	for(DatabaseItem dbItem : contactVector){
			    	try {
			    			item = (AndroidDatabaseItem) dbItem;
							this.updateItemCrc(item);
							this.updateSnapshot(item);
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && item.photoExist()) {
								this.fAndroidDAO.fillCurrentDatabaseItemWithPhotoField(item);
								this.updatePhotoSnapshot(item);
							}	
					} catch (DatabaseException e) {
						throw e;
					}
			    }
				this.notifyDatabaseObserver(list.size());
		    } 
		    catch(DatabaseException e) {
		        throw sneakyThrow(e);
		    }
	}
	
	/**
	 * Deletes natively by type, then removes each item's snapshot and photo entries, keyed by
	 * getTarget rather than getId. Any exception is logged and rethrown unchecked, and the finally
	 * block logs on every path.
	 */
	public void delete(Vector<DatabaseItem> list)  {
		
		Vector<DatabaseItem> contactVector =new Vector<DatabaseItem>();
		Vector<DatabaseItem> ContactgroupVector =new Vector<DatabaseItem>();
		try
		{
		    for(DatabaseItem dbItem : list)
		    {
		    	if(dbItem.getContentType().equals("text/x-vcard")){
		    	    	contactVector.add(dbItem);
		    	    }
		    	 else if(dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")){
		    	    	ContactgroupVector.add(dbItem);
		    	    }
		    	    fpendingGroupCount++;
		    }
		   
		    if(ContactgroupVector.size() != 0){
		    	this.fmobilegroupDAO.delete(ContactgroupVector);
		    }
		    if(contactVector.size() != 0){
		    
		    	this.fAndroidDAO.delete(contactVector);
		    }
		    for(DatabaseItem dbItem : list)
			    {
			    	try {
						this.deleteSnapshot(dbItem.getTarget());
						this.deletePhotoSnapshot(dbItem.getPhotoId());
						this.notifyDatabaseObserver(-1);
					} catch(DatabaseException e){
						throw e;
					}
			    }
		 
			this.notifyDatabaseObserver(list.size());
		}
		catch(Exception e)
		{
			this.log.error(LOG_TAG,  "Exception in Batch delete Message is %s ,excption is " , e.getMessage(), e.toString());
			throw sneakyThrow(e);
		}  
		finally
		{
			this.log.error(LOG_TAG,  "Finally in Batch delete");
		}
	}

	/**
	 * Applies only the non-null arguments; uid becomes the target, not the id, and accountName
	 * becomes the content type.
	 */
	public DatabaseItem create(String uid, byte[] content, String accountName, String target) throws DatabaseException {
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(AndroidDatabase.this);
        if(accountName != null) {
            dbItem.setContentType(accountName);
        }
        if(content != null) {
            dbItem.setBinaryValue(content);
        }
        if(uid != null) {
            dbItem.setTarget(uid);
        }
        return dbItem;
       
    }
	
	private void setMobileGroupCodec(VersitCodecContactGroup mobcontCodec) {
        this.fMobileGroupCodec = mobcontCodec;
    }
	
    private void setMobileGroupDAO(AndroidDAO mobgroupDAO) {
		this.fmobilegroupDAO = mobgroupDAO;
	}

	public AndroidDAO getMobileGroupDAO() {
		return this.fmobilegroupDAO;
	}
	
	/**
	 * Stops at the first 501 field and caches the full item, not a slim copy, under its photo id.
	 * An item without such a field keeps whatever photo flag it already had.
	 */
	private void checkForPhotoItem(AndroidDatabaseItem androidDatabaseItem) {
		Vector<DatabaseField> androidfields = androidDatabaseItem.getFields();
		Enumeration<DatabaseField> em = androidfields.elements();
		while(em.hasMoreElements()){
			DatabaseField field = em.nextElement();
			// 501 is the photo field
			if(field.getId() == 501){
				androidDatabaseItem.setPhotoexistance(true);
				androidDatabaseItem.setPhotoField(field);
				fCrcCache.put(androidDatabaseItem.getPhotoId(), androidDatabaseItem);
				break;
			}
		}
	}
	
	/**
	 * Mutates and returns the same item: every 501 field is dropped and the photo flag cleared,
	 * while the stored photo crc is left as it is.
	 */
	public AndroidDatabaseItem removePhotoField(AndroidDatabaseItem androidDatabaseItem) {
		Vector<DatabaseField> androidfields = androidDatabaseItem.getFields();
		Vector<DatabaseField> androidFieldsWithoutPhoto =new Vector<DatabaseField>();
		Enumeration<DatabaseField> em = androidfields.elements();
		while(em.hasMoreElements()){
			DatabaseField field = em.nextElement();
			if(field.getId() == 501){
				continue;
			}
			androidFieldsWithoutPhoto.addElement(field);
		}
		androidDatabaseItem.setPhotoexistance(false);
		androidDatabaseItem.setFields(androidFieldsWithoutPhoto);
		return androidDatabaseItem;
	}

	
	 /**
	  * Reads the shared sessionPrefs, so resolveAccountNames has to have run first; a missing key
	  * counts as not a tablet.
	  */
	 static boolean isDeviceTypeTablet() {
			
		return sessionPrefs.getBoolean("device_tablet_type", false);
	}


	public String getAccountName(){		
			
		return accountName;
	}

	public BundleContext getBundleContext() {
		return fBundleContext;
	}

	static boolean isTheAccountTypeGoogle(String dataClass) {
		return dataClass != null && dataClass.contains("@gmail");
	}

	// Rethrows a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original exception propagates unchanged;
		// the declared RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
