/*
 * Writes contact groups into the Android contacts provider and reads them back through a
 * ContactGroupsCursor. Bulk add, replace and delete each queue ContentProviderOperation entries in
 * one shared list. The list is sent with applyBatch when the next item would push it past 490
 * entries, and again at the end, and the item ids are then set from the results. New groups get
 * ids made of "g" plus the provider row id, and replace and delete strip that first character from
 * the target again. open must run before add, because it stores the account name used by the
 * cursor and picks the write account that every insert is tagged with.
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
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.torsavio.android.Session;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import lombok.SneakyThrows;

@TargetApi(5)
public class ContactGroup2DAOImpl implements AndroidDAO, BundleActivator{
  
  /**
   * Cap on queued operations per applyBatch call, checked by isMaxBatchSize.
   */
  private static final int  MAX_QUERY_SIZE = 490;
  /**
   * Version assigned to every group inserted by add.
   */
  private static final int INITIAL_GROUP_VERSION = 1;
  private Context fAndroidContext;
  private MappingProcessor2 fMappingProcessor;
  private AccountToSync fWriteAccount;
  private ContentResolver fContentResolver;
  /**
   * Scratch buffer reused for each queued operation; each addTo method clears it first so values
   * from the previous item do not carry over.
   */
  private ContentValues fValues = new ContentValues();
  private Preferences sessionPrefs;
  /**
   * Pending operations shared by add, replace and delete; each of them clears it on entry and
   * after every flush.
   */
  private ArrayList<ContentProviderOperation> fBatchOperations = new ArrayList<ContentProviderOperation>();
  
  private ContactGroupsCursor fGroupCursor;
  /**
   * Set by open and passed to the cursor when enumerating or reading groups.
   */
  private String accountName;
  
  /**
   * Pulls the Android context, mapping processor and session services from the bundle context; the
   * cursor is built last because it takes the processor and this object.
   */
  public ContactGroup2DAOImpl(BundleContext context) {
      fAndroidContext = (Context) context.getService(Context.class.getName());
      setContentResolver(fAndroidContext.getContentResolver());
      fMappingProcessor = (MappingProcessor2)context.getService(MappingProcessor2.class.getName());
      sessionPrefs = ((Session)context.getService(Session.class.getName())).getPreferences();
      fGroupCursor = new ContactGroupsCursor(fMappingProcessor, this, context);
  }
  
  public void start(BundleContext context) {
    
  }
  public void stop(BundleContext context) {
  }
  
  /**
   * Deletes by the row id exactly as given; it neither drops a leading character nor sets the
   * sync-adapter flag that addToDeleteBatch uses.
   */
  public void deleteNativeItem(String aTarget) {
    Uri.Builder builder = ContactsContract.Groups.CONTENT_URI.buildUpon();
    getContentResolver().delete(builder.build(), android.provider.BaseColumns._ID + "=?", new String[]{aTarget});
  }
  
  
  public DatabaseItem add(DatabaseItem item) { 
    return null;  //for single add
  }

  @SneakyThrows
  public void add(Vector<DatabaseItem> aItems) {
    fBatchOperations.clear();
    ContentProviderResult[] results = null;
    int itemsNum = aItems.size();
    Vector<String> groupIds = new Vector<String>();
    for (int i = 0; i < itemsNum; i++) {
      // Example: with 485 operations queued, an item with 5 fields counts as 6, and 491 > 490, so
      // the batch is flushed before this item is queued.
      if(isMaxBatchSize(aItems.get(i))) {
        try {
          results = executeBatch(i - 1, null);
          groupIds = findGroupId(results, groupIds);
          fBatchOperations.clear();
          // After the list is cleared, the item that triggered the flush becomes the first entry
          // of the new batch.
          addToBatch(aItems.get(i));
        } catch(DatabaseException dbe) {
          throw new DatabaseException("ContactGroup2DAOimpl:Unable to add item in Batch ", dbe);
        }
        // Returns without processing the remaining items or setting any ids if the provider
        // returned no results.
        if(results == null) {
          return;
        }
      }else{
        addToBatch(aItems.get(i));
      }  
    }
    
    if(fBatchOperations.isEmpty() == false){ //the remaining items are added
      try{
        results = executeBatch(itemsNum, null);
        groupIds = findGroupId(results, groupIds);
        fBatchOperations.clear();
      }catch(DatabaseException dbe) {
        throw new DatabaseException("ContactGroup2DAOimpl to add item in Batch ", dbe);
      }
    }
    
    // Ids are assigned by position: the i-th group URI collected by findGroupId goes to the i-th
    // item, so provider row 42 gives the id "g42".
    if(results != null) {
      for(int i = 0; i < itemsNum; i++) { //set each item id with it's associated group id
        ((AndroidDatabaseItem)aItems.get(i)).setId("g" + groupIds.get(i));
      }
    }
    fBatchOperations.clear();
    
  }
  
  /**
   * Appends, in result order, the row id of every result whose URI path contains "groups", and
   * returns the same vector so that ids accumulate across flushes.
   */
  private Vector<String> findGroupId(ContentProviderResult[] results, Vector<String> groupIds)
  {
    for(ContentProviderResult result: results)
    {
      if(result.uri != null && result.uri.getPath().contains("groups")) // a group was created
      {
        groupIds.add(Long.toString(ContentUris.parseId(result.uri)));
      }
    }
    return groupIds;
  }
  
  /**
   * Counts an item as one for the group insert plus one per field, with null fields counting as
   * zero, and reports true when that would push the pending list over MAX_QUERY_SIZE.
   */
  private boolean isMaxBatchSize(DatabaseItem aItem) {
    // one is added for insert group  
    int fieldsNum = 1;
    if(aItem.getFields() != null){
      fieldsNum += aItem.getFields().size();
    }
    
    if(fBatchOperations.size() + fieldsNum > MAX_QUERY_SIZE) {
      return true;
    }
    return false; 
  }
  
  /**
   * Removes every group matching the cursor's account filter in one provider call, then
   * invalidates the cursor so a later enumeration does not reuse old rows.
   */
  public void clear() {
    Uri.Builder builder = ContactsContract.Groups.CONTENT_URI.buildUpon();    
    fContentResolver.delete(builder.build(), fGroupCursor.getAccountsWhereStatement(), null);
    fGroupCursor.invalidate();
  }
  
  public void close() {
    fGroupCursor.invalidate();   
    fValues.clear();
  }
   
  public void fillCurrentDatabaseItem(AndroidDatabaseItem aItem) {
    // N/A for Group 
  }
  
  public void fillCurrentDatabaseItemWithPhotoField(AndroidDatabaseItem aItem) {
    // N/A for Group      
  }
  
  public AndroidDatabaseItem getNextDatabaseItem() {
    return fGroupCursor.getNextDatabaseItem(accountName);
  }
  
  public AndroidDatabaseItem getNextDatabaseItemWithoutFields() {
    return null;
  }
  
  /**
   * The resolver is handed to the cursor on each call, so a resolver set later through
   * setContentResolver is also used for counting.
   */
  public int getTotalItems() {
    fGroupCursor.setContentResolver(fContentResolver);
    return fGroupCursor.getTotalItems();
  }
  
  public AccountToSync getWriteAccount() {
    return fWriteAccount;
  }
  
  /**
   * Passes the resolver and the account name stored by open to the cursor; without a prior open
   * the cursor receives a null account name.
   */
  public void initNativeEnum(boolean olderThanAllTargets,
      boolean newerThanAllTargets) {
    fGroupCursor.setContentResolver(fContentResolver);
    fGroupCursor.init(olderThanAllTargets, newerThanAllTargets, accountName);
  }

  public boolean isUsingUtcDates() {
    return false;
  }
  
  /**
   * Must precede add, which throws when no write account was found here.
   */
  public void open(String aAccountName) {
    accountName = aAccountName;
    AccountToSync[] accounts = fMappingProcessor.getWriteAccounts();
    fWriteAccount = findCorrectAccount(accounts);
  }
  
  public DatabaseItem replace(String aTarget, DatabaseItem aItem) {
    return null;  //for single replace
  }
  
  protected ContentResolver getContentResolver() {
    return fContentResolver;
  }
  
  public void setContentResolver(ContentResolver contentResolver) {
    fContentResolver = contentResolver;
  }
  
  /**
   * Walks the configured accounts in order and returns the first usable one. A preverified entry,
   * or one with neither name nor type, is returned unchanged. Otherwise the first device account
   * whose name or type equals the entry's supplies both values, which are written into the entry
   * before it is returned. Returns null when nothing matches, which later makes addToBatch throw.
   */
  protected AccountToSync findCorrectAccount(AccountToSync[] accountList) {
    Account[] accounts = AccountManager.get(fAndroidContext).getAccounts();
    AccountToSync account;
    int accountListSize = accountList.length;
    for (int i = 0; i < accountListSize; i++) {
      account = accountList[i];
      if (account.isPreverified()) {
        return account;
      } else if (account.getName() == null && account.getType() == null) {
        return account;
      }
      for (Account osAccount : accounts) {
        if (osAccount.name.equals(account.getName()) ||
            osAccount.type.equals(account.getType())) {
          account.setName(osAccount.name);
          account.setType(osAccount.type);
          return account;
        }
      }
    }
    return null;
  }
  
  /**
   * Applies all queued operations in one applyBatch call to the contacts authority, so the results
   * come back in queue order; both provider exceptions are wrapped in DatabaseException.
   */
  @TargetApi(5)
  private ContentProviderResult[] executeBatch(int aLastBatchItem, ContentProviderResult[] results) throws DatabaseException {
    try {
      results = fContentResolver.applyBatch(ContactsContract.AUTHORITY, fBatchOperations);
    } catch (RemoteException e) {
        throw new DatabaseException("ContactGroup2DAOImpl:Unable to Execute Batch ", e);
    } catch (OperationApplicationException e) {
        throw new DatabaseException("ContactGroup2DAOImpl:Unable to Execute Batch ", e);
    }
    return results;
  }
  
  /**
   * Queues one group insert tagged with the write account and with a source id made from the
   * current time in milliseconds written in base 36, then sets the item's version.
   */
  private void addToBatch(DatabaseItem aItem) throws DatabaseException {
    DatabaseField _field;
    fValues.clear();
    
    if(fWriteAccount == null) {
      throw new DatabaseException("Cannot add Groups. No correct accounts found"); 
    }
    
    fValues.put(ContactsContract.Groups.ACCOUNT_TYPE, fWriteAccount.getType());
    fValues.put(ContactsContract.Groups.ACCOUNT_NAME, fWriteAccount.getName());
    fValues.put(ContactsContract.Groups.SOURCE_ID, Long.toString(System.currentTimeMillis(), 36));
    
    Iterator<DatabaseField> itr = aItem.getFields().iterator();

    while (itr.hasNext()) {
      _field = itr.next();
      // Only field 503 is read and other ids are ignored, so an item without that field is
      // inserted with no title.
      switch(_field.getId()) {
        case 503: // group name
          String groupName = (String)_field.getValue();
          fValues.put(ContactsContract.Groups.TITLE, groupName);
          // New groups are made visible; replace does not change this flag.
          fValues.put(ContactsContract.Groups.GROUP_VISIBLE, "1");
          break;
        default:
          break;
      }
    }

    ContentProviderOperation.Builder opBuilder;
    opBuilder = ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI);
    opBuilder.withValues(fValues);
    fBatchOperations.add(opBuilder.build()); 
    // Items must be AndroidDatabaseItem, or this cast throws ClassCastException.
    AndroidDatabaseItem _androiditem = (AndroidDatabaseItem) aItem;
    _androiditem.setVersion(INITIAL_GROUP_VERSION);
  }
  
  /**
   * Uses the same batching as add, but each item becomes an update of its existing group; on
   * success, each item's id is set back to its target.
   */
  @SneakyThrows
  public void replace (Vector<DatabaseItem> aItems) {
    fBatchOperations.clear();
    ContentProviderResult[] results = null;
    int itemsNum = aItems.size();
    
    for (int i = 0; i < itemsNum; i++) {
      if(isMaxBatchSize(aItems.get(i))) {
        try {
          results = executeBatch(i - 1, null);
          fBatchOperations.clear();
          addToReplaceBatch(aItems.get(i));
        } catch(DatabaseException dbe) {
            throw new DatabaseException("ContactGroup2DAOImpl:Unable to add item in Batch ", dbe);
        }
        if(results == null) {
          return;
        }
      }else{
        addToReplaceBatch(aItems.get(i));
      }
    }
    
    if(fBatchOperations.isEmpty() == false){ //the remaining items are added
      try{
        results = executeBatch(itemsNum, null);
        fBatchOperations.clear();
      }catch(DatabaseException dbe) {
        throw new DatabaseException("ContactGroup2DAOImpl:Unable to replace item in Batch ", dbe);
      }
    }
    if(results != null) {
      Iterator<DatabaseItem> itr = aItems.iterator();  
      while(itr.hasNext()){
        AndroidDatabaseItem _androiditem = (AndroidDatabaseItem) itr.next();
        _androiditem.setId(_androiditem.getTarget());
      }
    }     
    fBatchOperations.clear();
  }
  
  
  @TargetApi(5)
  private void addToReplaceBatch(DatabaseItem aItem) {
    DatabaseField _field;
    fValues.clear();
    
    // The first character is dropped so that the rest is the provider row id; for example, "g42"
    // becomes "42", matching the ids that add assigns.
    String _target = (aItem.getTarget());
    _target = _target.substring(1);
    
    Iterator<DatabaseField> itr = aItem.getFields().iterator();

    while (itr.hasNext()) {
      _field = itr.next();
      switch(_field.getId()) {
        case 503: // group name
        String groupName = (String)_field.getValue();
          fValues.put(ContactsContract.Groups.TITLE, groupName);
          break;
        default:
          break;
      }
    }
    ContentProviderOperation.Builder opBuilder;
    // Targets the groups table through the authority URI and selects the single row by _ID; only
    // the title is changed.
    opBuilder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,"groups"));
    opBuilder.withSelection(android.provider.BaseColumns._ID + "=?", new String[]{_target});
    opBuilder.withValues(fValues);
    fBatchOperations.add(opBuilder.build());
  }

  
  
  /**
   * Uses the same batching as add, queuing one delete per item.
   */
  @SneakyThrows
  public void delete (Vector<DatabaseItem> aItems) {
    fBatchOperations.clear();
    ContentProviderResult[] results = null;
    int itemsNum = aItems.size();
    for (int i = 0; i < itemsNum; i++) {
      if(isMaxBatchSize(aItems.get(i))) {
        try {
          results = executeBatch(i - 1, null);
          fBatchOperations.clear();
          addToDeleteBatch((AndroidDatabaseItem)aItems.get(i));
        } catch(DatabaseException dbe) {
          throw new DatabaseException("ContactGroup2DAOImpl:Unable to delete item in Batch ", dbe);
        }
        if(results == null) {
          return;
        }
      }else{
        addToDeleteBatch((AndroidDatabaseItem)aItems.get(i));
      }
    }

    if(fBatchOperations.isEmpty() == false){
      try{
        results = executeBatch(itemsNum, null);
        fBatchOperations.clear();
      }catch(DatabaseException dbe) {
        throw new DatabaseException("ContactGroup2DAOImpl:Unable to delete item in Batch ", dbe);
      }
    }
    if(results != null) {
      for(int i = 0; i < itemsNum; i++) { //set each item id
        ((AndroidDatabaseItem)aItems.get(i)).setId(i+"1");
      }
    }
    fBatchOperations.clear();
  }

   
  @TargetApi(5)
  private void addToDeleteBatch(DatabaseItem aItem){
    Uri.Builder builder = ContactsContract.Groups.CONTENT_URI.buildUpon();

    // Drops the first character of the target, in the same way as addToReplaceBatch.
    String _target = (aItem.getTarget());
    _target = _target.substring(1);
      
    // Marks the delete as coming from a sync adapter; the contacts provider then removes the row
    // instead of flagging it as deleted for a later sync.
    builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                Boolean.TRUE.toString());

    ContentProviderOperation.Builder opBuilder;
    opBuilder = ContentProviderOperation.newDelete(builder.build());
    opBuilder.withSelection(android.provider.BaseColumns._ID + " = ? " , new String[]{_target});
    fBatchOperations.add(opBuilder.build());
  }

  public int getMaxItemSize() {
    return 0;
  }

  /**
   * Advertises a single supported field with id 503, the only field id that addToBatch and
   * addToReplaceBatch read.
   */
  public Vector<DatabaseSupportedField> getSupportedFields() {
    DatabaseSupportedField nameField = new DatabaseSupportedField(503, 32, 1, true);
    Vector<DatabaseSupportedField> fields = new Vector<DatabaseSupportedField>();
    
    fields.addElement(nameField);
    
    return fields;
  }
}
