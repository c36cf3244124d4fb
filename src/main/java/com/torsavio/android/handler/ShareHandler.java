/*
 * Fetches shared contacts and groups from WSG into the cloud contacts provider and drives bulk
 * downloads of shared items into the local contacts database. A getSharedContact event runs one
 * WSG fetch, operation 26 for a contact or 27 for a group; with parent priority 0 the items are
 * inserted under account "share". A contactsDowload event walks lists in its properties, sending
 * getSharedContact events back through the context for items needing a fetch before downloading
 * each. androidContext and shareUid are set per event and read later by the provider-writing
 * methods.
 */
package com.torsavio.android.handler;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.torsavio.android.DataMapping.CloudContactsBuilder;
import com.torsavio.android.Session;
import com.torsavio.android.share.CsContact;
import com.torsavio.android.sync.glue.database.AndroidDatabase;
import com.torsavio.android.sync.glue.database.DatabaseFactoryService;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.wsgModel.addressBook.Operations;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.groups.GroupContacts;
import com.torsavio.android.wsgModel.groups.GroupOperation;
import com.torsavio.android.wsgModel.groups.Groups;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ShareHandler extends AbstractWsgHandler {
	private static final String logTag = ShareHandler.class.getSimpleName();
	/**
	 * Refreshed at the start of every event; applyOperationBatch and performContentOperation use
	 * it, so they only work after handleEventInternal has set it.
	 */
	Context androidContext;
	private Uri groupsUri = ContactsCloud.Groups.CONTENT_URI;
	private Uri groupsMembershipUri = ContactsCloud.GroupsMembership.CONTENT_URI;
	private Uri contactsUri = ContactsCloud.Contacts.CONTENT_URI;
	final String sharerContactKey = "SHARER_CONTACT";
	final String shareAccountName = "share";
	/**
	 * Bound to a single guid argument in the group title update.
	 */
	String guidSelection = "guid= ? ";
	String shareUidKey = "shareUid";
	String shareTokenKey = "shareToken";
	private final String typeKey = "type"; 
	private final String contactsType = "contacts";
	private final String groupsType = "groups";
	private final String resourceGuidKey = "resource_guid";
	private final String resourceNameKey = "resource_name";
	/**
	 * loadExistingGroups reads only the guid and title columns of this projection.
	 */
	private static final String[] groupProjection = new String[] { "_id", "guid",
		 "title" };  
	/**
	 * Set from the shareUid property of a getSharedContact event and not reset, so an event
	 * without that property keeps the previous value; it is written on every inserted contact and
	 * group row.
	 */
	String shareUid = null; 


	public ShareHandler(){
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) {
		 androidContext = (Context) fContext.getService(Context.class.getName());
		 if (event.getName().equals("sp/action/getSharedContact")) {			 
			 log.verbose(logTag, "getContactOrGroup Invoked....:");
			 Hashtable<String, Object> properties = event.getProperties();
			 String type = null;
			 if (properties.containsKey(typeKey) && properties.get(typeKey) != null)
				 type = (String) properties.get(typeKey);
			 
			 String resourceGuid = null;
			 if (properties.containsKey(resourceGuidKey) && properties.get(resourceGuidKey) != null)
				 resourceGuid = (String) properties.get(resourceGuidKey);	
			 
			 if (properties.containsKey(shareUidKey) && properties.get(shareUidKey) != null)
				 shareUid = (String) properties.get(shareUidKey);
			 
			 // A missing or unrecognised type does nothing and leaves the parent event unchanged.
			 if (type != null) {
				if (type.equals(contactsType)) {				
					Contact contact = (Contact) runWsgOperationForResult(event, 26);
					// Provider rows are written only when the parent's priority is 0; otherwise
					// the provider is untouched but the parent still receives the type and guid
					// below.
					if(event.getParent().getPriority() == 0) {
						List<Contact> contactItems = new ArrayList<Contact> ();
						contactItems.add(contact);
						applyContactChanges(contactItems,Operations.ADDS, true, false);
					}			
					
					// The item's type and guid go onto the parent's properties, so whoever holds
					// the parent can tell which item this result belongs to.
					Hashtable<String, Object> params = event.getParent().getProperties();				
					if(params  != null) {										
						params.put(typeKey, contactsType);
						params.put(resourceGuidKey, resourceGuid);	
					}
					event.setParent(event.getParent());						
				} else if (type.equals(groupsType)) {	
					String resourceName = null;
					if (properties.containsKey(resourceNameKey) && properties.get(resourceNameKey) != null)
						resourceName = (String) properties.get(resourceNameKey);
					GroupOperation groupOperation = (GroupOperation) runWsgOperationForResult(event, 27);
					if(event.getParent().getPriority() == 0) {
						// Group rows are written first, then memberships referring to each group
						// by guid, then the member contacts themselves.
						applyGroupChanges(groupOperation);
						for(Groups group : groupOperation.getGroups()) {							
							log.verbose(logTag, " \n groupsAddContactRequest :: Update Result Group GUID = " + group.getGuid() + " Contact GUID " + group.getContacts());
							// The group's guid is passed as the membership group_guid, matching
							// the guid column set on insert in applyGroupChanges.
							addGroupMembers(group.getGuid(), group.getContacts());							
						}						
						applyContactChanges(groupOperation.getContacts().getContactList(),Operations.ADDS, true, false);	
					}
					
					Hashtable<String, Object> params = event.getParent().getProperties();				
					if(params  != null) {										
						params.put(typeKey, groupsType);
						params.put(resourceGuidKey, resourceGuid);
						// resource_name is only echoed onto the parent; the group's stored title
						// comes from the fetched GroupOperation.
						params.put(resourceNameKey, resourceName);
												
					}
					event.setParent(event.getParent());	
				}
			 }
			 
		 } else if (event.getName().equals("sp/action/contactsDowload")) {			 
			 log.verbose(logTag, "ShareHandler topic  %s", event.getName());
				// The account name is the stored phone number, or empty when none is stored, and
				// selects which contacts database is opened.
				final Session fSession = (Session) fContext.getService(Session.class.getName());
				final Preferences fPreferences = fSession.getPreferences();
				String accountName = fPreferences.getString("phoneNumber", "");
				 final DatabaseFactoryService factoryService = (DatabaseFactoryService) fContext.getService(DatabaseFactory.class.getName());				 	
			 // Any exception from here on is caught and the handler returns, so steps after the
			 // failing one are skipped with nothing logged.
			 try {	
				 final AndroidDatabase database = (AndroidDatabase) factoryService.getDatabase("contacts", accountName);
				 
				 CsContact sharerContact = (CsContact) event.getProperty("SHARER_CONTACT");
				 // A sharer contact takes the whole event; none of the group or contact lists are
				 // processed then.
				 if(sharerContact != null){
					 database.downloadSharer(sharerContact);
				 }else{
					 // Order: directly downloadable groups and contacts first, then groups and
					 // contacts that first need a getSharedContact fetch.
					 downloadDirectGroups(event, database);
					 List<String> directContacts = (List<String>)event.getProperty("CONTACTS_DIRECT_DOWNLOAD");
					 if(directContacts != null){
    						// toArray fills the pre-sized array, so three guids become a
    						// three-element array passed in one call.
    						String[] strArray = new String[directContacts.size()];
    						strArray=directContacts.toArray(strArray);
							database.downloadSharedContacts(strArray,null);
					 }
					 downloadPendingGroups(event, database);
					 downloadPendingContacts(event, database);
				 }
					
			} catch (Exception e) {
				return;
			}				
		}
	}
	
	/**
	 * Each guid in CONTACTS_GET_AND_DOWNLOAD is fetched with its own getSharedContact event
	 * carrying the same shareUid and shareToken, then downloaded alone with a one-element array.
	 */
	private void downloadPendingContacts(final Event handlerEvent, final AndroidDatabase database) throws DatabaseException {
		
			 List<String>  contacts = (List<String>) handlerEvent.getProperty("CONTACTS_GET_AND_DOWNLOAD");
			 if(contacts != null){
					 
					String shareUId = (String) handlerEvent.getProperty(shareUidKey);
					String shareTokn = (String) handlerEvent.getProperty(shareTokenKey);	
					
		        	 for (String resourceGuid : contacts) {
		        		 Hashtable<String, Object> params = new Hashtable<String, Object>();						
							params.put(typeKey, contactsType);
							params.put(resourceGuidKey, resourceGuid);
							params.put(shareUidKey, shareUId);
							params.put(shareTokenKey, shareTokn);								
							
							final Event eventData = new Event("sp/action/getSharedContact", null, params, null);
							fContext.sendEvent(eventData);
							// The parent is checked right after sendEvent, so only a parent
							// attached during that call counts; with none, or a non-zero priority,
							// this guid is skipped.
							if (eventData.getParent() != null
									&& eventData.getParent().getPriority() == 0
									){
								 String[] strArray = new String[1];
								 strArray[0] = resourceGuid;
								database.downloadSharedContacts(strArray, null);
							}
					}
			}	
	
	}
	
	/**
	 * Same flow as downloadPendingContacts for GROUPS_GET_AND_DOWNLOAD, a map from group name to
	 * resource guid; each name also goes out as resource_name and is then passed with its guid to
	 * downloadSharedGroup.
	 */
	private void downloadPendingGroups(final Event handlerEvent, final AndroidDatabase database) throws DatabaseException {
			 HashMap<String, String>  groups = (HashMap<String, String>) handlerEvent.getProperty("GROUPS_GET_AND_DOWNLOAD");
			 if(groups != null){
					 Set<String> groupSet = groups.keySet();
					 
					String shareUId = (String) handlerEvent.getProperty(shareUidKey);
					String shareTokn = (String) handlerEvent.getProperty(shareTokenKey);					
		        	 for (String name : groupSet) {
						 String resourceGuid =groups.get(name);
						 	Hashtable<String, Object> params = new Hashtable<String, Object>();							
								params.put(typeKey, groupsType);
								params.put(resourceGuidKey, resourceGuid);
								params.put(resourceNameKey, name);
								params.put(shareUidKey, shareUId);
								params.put(shareTokenKey, shareTokn);	
								final Event eventData = new Event("sp/action/getSharedContact", null, params, null);
								fContext.sendEvent(eventData);
								if (eventData.getParent() != null
										&& eventData.getParent().getPriority() == 0
										){
									database.downloadSharedGroup(resourceGuid, name);
								}
						}
				}		
	
	}
	
	/**
	 * Downloads every group in GROUPS_DIRECT_DOWNLOAD, a name-to-guid map, with no WSG fetch;
	 * HashMap iteration leaves the download order unspecified.
	 */
	private static void downloadDirectGroups(final Event handlerEvent, final AndroidDatabase database) throws DatabaseException {  	
		HashMap<String, String>  groups = (HashMap<String, String>) handlerEvent.getProperty("GROUPS_DIRECT_DOWNLOAD");
		if(groups != null){
			Set<String> groupSet = groups.keySet();
			for (String name : groupSet) {
				database.downloadSharedGroup(groups.get(name), name);
			}		
		}			
   }

	/**
	 * Builds one membership insert per GroupContacts entry and applies them as one batch.
	 * group_guid is set once in the shared ContentValues and contact_guid is overwritten on each
	 * pass. An empty list yields an empty batch, which applyOperationBatch skips.
	 */
	@TargetApi(5)
	private void addGroupMembers(String groupGuid, List <GroupContacts> listOfGroupContacts)
	{
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation> ();
        ContentProviderOperation.Builder builder = null;
        ContentValues addedValues = new ContentValues();
        addedValues.put("group_guid", groupGuid);
        for(GroupContacts contacts : listOfGroupContacts) {
        	builder = ContentProviderOperation.newInsert(groupsMembershipUri);    	                	
        	addedValues.put("contact_guid", contacts.getItemGuid());
           builder.withValues(addedValues);
           operationList.add(builder.build());
        }
        applyOperationBatch(operationList);
	}
	
	/**
	 * Matches fetched groups to existing rows by guid. A known guid whose stored title differs
	 * ignoring case gets title and version updated at once; an unknown guid gets an insert with
	 * account "share" and the current shareUid, and all inserts go in one batch. For example,
	 * stored "Family" against fetched "family" is left alone, while fetched "Relatives" updates
	 * the row.
	 */
	@TargetApi(5)
	private void applyGroupChanges(GroupOperation groupOperation)
	{
    	HashMap <String, String> groupGuidToNamePackages = loadExistingGroups();
    	int count  = 0;
    	
    	if (groupGuidToNamePackages != null) {
    		count = groupGuidToNamePackages.size();
    	}
    	
     	ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation> ();
        ContentProviderOperation.Builder builder = null;
        ContentValues addedValues = new ContentValues();
        for(Groups group : groupOperation.getGroups()) {
        	
        	String key = group.getGuid();
        	
        	log.verbose(ShareHandler.logTag, "key  : " + key);
        	
        	// count stays 0 when loadExistingGroups returned null, which keeps the map from being
        	// read on an empty provider.
        	if( count> 0 && groupGuidToNamePackages.containsKey(key)) {
        		
        		String value = groupGuidToNamePackages.get(key);
        		log.verbose(ShareHandler.logTag, "\n value  : " + value);
        		
        		if (value.equalsIgnoreCase(group.getName()))
        			log.verbose(ShareHandler.logTag, "\n Nothing to do here as there is no update for key " + key);
        		else {
        			
        			log.verbose(ShareHandler.logTag, "\n  >>>>update name for key  " + key );
        			
        			final String displayName = group.getName();
                	final int version = group.getVersion();
                	
                	// A null fetched name reaches value.equalsIgnoreCase(null), which is false,
                	// and this check then skips the update.
                	if (displayName != null) {
                			final ContentValues updatedValues = new ContentValues();
                			updatedValues.put("title", displayName);
                			updatedValues.put("version", version);
                			// Updates go straight to the provider one at a time rather than
                			// through the batch, so they land before any inserts.
                			performContentOperation(1, updatedValues, 1, guidSelection,
                						new String[] { key }, null, null);																	
                		}
                	}
        			groupGuidToNamePackages.remove(key);
        			
        	} else {
        	
        		log.verbose(ShareHandler.logTag, "\n >>>>>Insert into database for key " + key + " name : " + group.getName() + " type " + group.getGroupType());
            	builder = ContentProviderOperation.newInsert(groupsUri);    	                	
            	// The same ContentValues is refilled for each insert, but all seven keys are set
            	// again, so no value carries over from the previous group.
            	addedValues.put("title", group.getName());
            	addedValues.put("group_type", group.getGroupType());
            	addedValues.put("version", group.getVersion());
            	addedValues.put("wsgid", group.getWsgId());
            	addedValues.put("account_name", shareAccountName);
            	addedValues.put("guid", group.getGuid());
            	addedValues.put("share_uid", shareUid);
        		builder.withValues(addedValues);
        		operationList.add(builder.build());
        	}
        }    
        if(operationList.size() > 0){
        	applyOperationBatch(operationList);
        }
	}
	
	
	/**
	 * Only ADDS and MODS produce operations, and both insert new contact rows; any other operation
	 * leaves the list empty, so nothing is applied.
	 */
	@TargetApi(5)
	private void applyContactChanges(List <Contact> updatedItems, Operations operation, boolean initSync, boolean isSplit)
	{
		log.verbose(logTag, "In >>>>>applyContactsOperation for " + updatedItems.size() + " contacts");
		ContentProviderOperation.Builder builder = null;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation> ();
		switch (operation) {
            case ADDS:
            case MODS: {
                for (Contact contact: updatedItems) {
                    // The batch position of this contact's insert, handed to CloudContactsBuilder
                    // for its operations on that contact. If the first contact's builder adds four
                    // operations, the second contact's insert sits at index 5, its backRefIndex.
                    final int backRefIndex = operationList.size();

                    contact.clearDirty(false);

                    final ContentValues dirtyValues = contact.toContentValues();
					// put replaces any account_name and share_uid from toContentValues, so the row
					// belongs to the "share" account and the current share.
					dirtyValues.put("account_name", shareAccountName);
					dirtyValues.put("share_uid", shareUid);
					

                    builder = ContentProviderOperation.newInsert(ContactsCloud.Contacts.CONTENT_URI);
                    builder.withValues(dirtyValues);
                    operationList.add(builder.build());

                    operationList.addAll(CloudContactsBuilder.buildOperations(backRefIndex, contact));
                }
                break;
            }

        }

        applyOperationBatch(operationList);
	}
	
	/**
	 * Sends the whole list to one provider authority in a single applyBatch call. An empty list is
	 * skipped; RemoteException and OperationApplicationException are only logged, so callers are
	 * not told the batch failed, and the list is cleared only on success.
	 */
	@TargetApi(5)
	private void applyOperationBatch(ArrayList<ContentProviderOperation> operationList) {
		if(operationList.size() > 0) {
			
			try {
					androidContext.getContentResolver().applyBatch("com.minonia.contactsprovider", operationList);
					operationList.clear();
					log.verbose(logTag, "addGroupMemberShip After applying remaining operations ");
					
			} catch (RemoteException e) {
					log.verbose(logTag, "addGroupMemberShip RemoteException ");						
			} catch (OperationApplicationException e) {
					log.verbose(logTag, "addGroupMemberShip OperationApplicationException ");				
			}						
		}	
	}
	
	// contentResolverInvocationType: 0 = insert, 1 = update, 2 = query
	private Cursor performContentOperation(final int operationType, final ContentValues values, final int contentResolverInvocationType,
    		final String selection, final String[] wClause, final String[] returnValues, final String orderBy) {
    	
    	Cursor returnValue = null;
    	final Uri myContentUri = groupsUri;
    	
    	// Any other invocation type does nothing and returns null; only the query case returns a
    	// cursor, which the caller must close.
    	switch (contentResolverInvocationType) {
            case 0:
                assert myContentUri != null;
                androidContext.getContentResolver().insert(myContentUri, values);
                break;

            case 1:
                assert myContentUri != null;
                androidContext.getContentResolver().update(myContentUri, values, selection, wClause);
                break;

            case 2:
                assert myContentUri != null;
                returnValue = androidContext.getContentResolver().query(myContentUri, returnValues, selection, wClause, null);
                break;
          }     	
        return returnValue;
    }
	
    /**
     * Maps each group guid to its title across all rows of the groups table. Returns null rather
     * than an empty map when the cursor is null or has no rows, which is why applyGroupChanges
     * checks count first.
     */
    private HashMap <String, String> loadExistingGroups() 
    {
    	HashMap <String, String> groupGuidToNamePackages = null;
        final Cursor cursor = performContentOperation(1, null, 2, null, null, groupProjection, null);

        if (cursor != null && cursor.getCount() > 0)
        try {
        	groupGuidToNamePackages = new HashMap <String, String> ();
            while (cursor.moveToNext()) {               
            	// The local names are swapped: value holds the guid and key the title, so the map
            	// is keyed by guid.
            	String value = cursor.getString(cursor.getColumnIndex("guid"));          
            	String key = cursor.getString(cursor.getColumnIndex("title"));

            	groupGuidToNamePackages.put(value, key);
            }            
        } finally {
            cursor.close();
        }
        return groupGuidToNamePackages;
    }

    

}
