/*
 * Keeps the local cloud-contacts groups, group memberships and contact versions in step with group
 * operations run through runWsgOperationForResult. handleEventInternal first stores the Android
 * Context service in the context field, which every content helper uses, then dispatches on the
 * event name to add groups, add or remove group contacts, delete groups, change a contact's
 * favorite flag, or refresh the group list. Each branch touches local rows only when the parent
 * event's priority is 0 after the remote call, acting per returned entry by its status code. Most
 * branches end by replacing the event's parent with a result notification.
 */
package com.torsavio.android.handler;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.utils.WSGCloudUtil;
import com.torsavio.android.wsgModel.addressBook.AddressBook;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.ContactOperation;
import com.torsavio.android.wsgModel.contactsCommonObjects.ContactOperationResult;
import com.torsavio.android.wsgModel.groups.GroupContacts;
import com.torsavio.android.wsgModel.groups.GroupOperation;
import com.torsavio.android.wsgModel.groups.Groups;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GroupFavoriteCloudHandler extends AbstractWsgHandler {

	private static final String TAG = GroupFavoriteCloudHandler.class
			.getSimpleName();

	/**
	 * Columns read by getExistingGroupsMap; only wsgid and title go into its map.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", "wsgid",
			"title"

	};

	public GroupFavoriteCloudHandler() {
		super(null);

	}

	/**
	 * Every helper below reaches the content resolver through this field, so the helpers only work
	 * after handleEventInternal has assigned it.
	 */
	private Context context;

	private Uri groupsUri = ContactsCloud.Groups.CONTENT_URI;

	private Uri groupsMembershipUri = ContactsCloud.GroupsMembership.CONTENT_URI;

	private Uri contactsUri = ContactsCloud.Contacts.CONTENT_URI;

	String wsgidOrNameSelection = "wsgid=? OR title=?";

	/**
	 * Bound with a single wsgid argument when refreshGroups renames a group.
	 */
	String wsgidSelection = "wsgid= ? ";

	String titleSelection = "title= ? ";

	@Override
	protected void handleEventInternal(Event event,
			ServiceReference reference) throws SyncplatformServiceException {

		List<Groups> groups = null;

		List<GroupContacts> groupContacts = null;

		// Reassigned on every event, so the field always refers to the context fetched for the
		// current call.
		context = (Context) this.fContext.getService(Context.class
				.getName());

		log.debug(TAG, "handleEventInternal event topic is %s", event.getName());

		if (event.getName().equals("sp/action/groupsAdd")) {

			GroupOperation operation = (GroupOperation) runWsgOperationForResult(
					event, 22);
			String groupGuId = null;
			String groupType = null;
			// Local rows change only when the parent's priority is 0 after the remote call;
			// otherwise the returned operation is not read at all.
			if (event.getParent().getPriority() == 0) {

				groups = operation.getGroups();

				for (Groups cloudEntity : groups) {
					// Only status 4000 creates a local group. 4113 and 4114 abort the loop with an
					// exception carrying that code, leaving groups inserted earlier in the loop in
					// place; any other code is skipped.
					if (cloudEntity.getStatusCode() == 4000) {
						log.debug(TAG, " \n addGroupsRequest :: Update Result"
								+ " group name " + cloudEntity.getName()
								+ " GUID " + cloudEntity.getWsgId());

						// groupGuId and groupType are overwritten for each entry, so only the
						// current entry's values are used below.
						groupGuId = cloudEntity.getWsgId();
						String groupName = cloudEntity.getName();
						groupType = cloudEntity.getGroupType();
						groupContacts = cloudEntity.getContacts();
						ContentValues values = new ContentValues();
						values.put("title", groupName);
						values.put("group_type",
								groupType);
						// A group without a wsgid is still inserted, just without that column.
						if (groupGuId != null)
							values.put("wsgid",
									groupGuId);
						// Insert the new group into the local database
						runContentOperation(1,
								values, 0,
								null, null, null, null);

						// Memberships are added before contact versions are updated; both come
						// from the same contacts list returned with the group.
						if (groupContacts != null)
							addGroupMemberships(groupGuId, groupContacts);
						if (cloudEntity.getContacts() != null)
							updateContactVersions(cloudEntity.getContacts());

					} else {
						log.debug(TAG,
								" \n addGroupsRequest :: comes here for error case code = "
										+ cloudEntity.getStatusCode());
						// In case of write conflict, send sync failure
						if (cloudEntity.getStatusCode() == 4114
								|| cloudEntity.getStatusCode() == 4113) {
							throw new SyncplatformServiceException(cloudEntity
									.getStatusCode(), "Group Operation failed");

						}

					}

				}
			}

		} else if (event.getName().equals("sp/action/groupsAddContact")) {
			addContactToGroups(event);
		} else if (event.getName()
				.equals("sp/action/groupsDeleteContact")) {
			deleteContactFromGroups(event);
		} else if (event.getName().equals("sp/action/groupsDelete")) {
			deleteGroups(event);
		} else if (event.getName().equals("sp/action/modifyContact")) {
			modifyContact(event);
		} else if (event.getName().equals("sp/action/getGroups")) {
			// refresh groups
			if (WSGCloudUtil.isGroupSyncEnabled(context)) {
				// The refresh runs only when group sync is enabled; otherwise the event passes
				// through untouched.
				refreshGroups(event);
			}
		}

	}

	private void refreshGroups(Event event) {
		ArrayList<AddressBook> groupNamesDate = (ArrayList<AddressBook>) event
				.getProperties().get(
						"param_addressbook");
		// No address book entries means no remote call and no local change.
		if (groupNamesDate == null || groupNamesDate.size() == 0) {
			log.debug(TAG, " detectAnyGroupCount return  ");
			return;
		}

		GroupOperation operation = (GroupOperation) runWsgOperationForResult(
				event, 24);

		int existingGroupSize = 0;
		if (event.getParent().getPriority() == 0) {

			// Map of wsgid to title for every local group, or null when there are none.
			// existingGroupSize guards each later use, so the null case never reaches containsKey
			// or keySet.
			HashMap<String, String> existsingGroupsMap = getExistingGroupsMap();
			if (existsingGroupsMap != null) {
				existingGroupSize = existsingGroupsMap.size();
			}
			Uri uri = groupsUri;
			ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();

			ContentValues values = new ContentValues();
			for (Groups cloudEntity : operation.getGroups()) {
				String groupId = cloudEntity.getWsgId();
				log.debug(TAG, "key  : " + groupId);
				if (existingGroupSize > 0
						&& existsingGroupsMap.containsKey(groupId)) {
					String groupName = existsingGroupsMap.get(groupId);
					log.debug(TAG, "\n value  : " + groupName);
					// Names are compared ignoring case, so a local "Family" against a cloud
					// "family" is left alone; only a different spelling triggers the update.
					if (groupName
							.equalsIgnoreCase(cloudEntity
									.getName())) {
						log.debug(TAG,
								"\n Nothing to do here as there is no update for key "
										+ groupId);
					} else {
						log.debug(TAG, "\n update name for key  " + groupId);

						String name = cloudEntity.getName();
						int groupVersion = cloudEntity.getVersion();

						// A null cloud name is not written, but the group still counts as matched
						// and is removed from the map below.
						if (name != null) {
							ContentValues nameValues = new ContentValues();
							nameValues.put("title", name);
							nameValues.put("version",
									groupVersion);

							// Update the local database with new groupName
							runContentOperation(
									1, nameValues,
									1,
									wsgidSelection, new String[] { groupId },
									null, null);
						}
					}

					// Every cloud group found locally is removed from the map, whether renamed or
					// not. What remains afterwards are local groups the cloud no longer returns.
					existsingGroupsMap.remove(groupId);

				} else {
					// Unknown groups are queued as inserts and applied together after the loop,
					// while renames above are written one at a time.
					log.debug(TAG, "\n Insert into database for key " + groupId
							+ " name : " + cloudEntity.getName() + " type "
							+ cloudEntity.getGroupType());
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(uri);
					values.put("title", cloudEntity.getName());
					values.put("group_type", cloudEntity.getGroupType());
					values.put("version", cloudEntity.getVersion());
					values.put("wsgid", cloudEntity.getWsgId());
					values.put("account_name", cloudEntity.getAccountName());
					values.put("guid", cloudEntity.getGuid());
					builder.withValues(values);
					contentProviderOperations.add(builder.build());
				}

			}// end of for loop

			// The insert batch is applied before the leftover local groups are deleted.
			if (contentProviderOperations.size() > 0)
				applyBatchOperations(contentProviderOperations);
			// Delete the local groups that no longer exist in the cloud
			if (existingGroupSize > 0) {
				log.debug(TAG, "\n Deleting hashMap  values are :  " + existsingGroupsMap);
				List<String> keysAsArray = new ArrayList<String>(
						existsingGroupsMap.keySet());
				deleteGroupsById(keysAsArray);
			}

			// Each address book entry stores its sync token as key and its cursor as value in
			// group_pending_pref. Entries missing either value are skipped, and a token seen twice
			// keeps the later cursor.
			SharedPreferences alertPrefs = context.getSharedPreferences(
					"group_pending_pref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = alertPrefs.edit();

			for (AddressBook addrBook : groupNamesDate) {
				String groupId = addrBook.getSyncToken();
				String date = addrBook.getCursor();
				if (groupId != null && date != null) {
					log.debug(TAG,
							" detectAnyGroupCount Adding to Shared Preference "
									+ "name = " + groupId + " date = " + date);
					editor.putString(groupId, date);
					editor.commit();
				}
			}

		}

	}

	// Build map of existing groups for easy lookup
	private HashMap<String, String> getExistingGroupsMap() {
		// Stays null when the query gives no cursor or no rows, which callers treat as having no
		// local groups.
		HashMap<String, String> groupsMap = null;
		Cursor cursor = runContentOperation(
				1, null,
				3, null, null,
				PROJECTION, null);

		if (cursor != null && cursor.getCount() > 0) {
			try {
				groupsMap = new HashMap<String, String>();
				while (cursor.moveToNext()) {
					// A wsgid that appears on two rows keeps the title of the later row.
					groupsMap.put(cursor
							.getString(cursor
									.getColumnIndex("wsgid")),
							cursor.getString(cursor
									.getColumnIndex("title")));

				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return groupsMap;
	}

	private void modifyContact(Event event) {
		// The favorite flag comes from the first contact only and is written to every contact the
		// result reports back.
		List<Contact> contacts = (List<Contact>) event.getProperties().get(
				"param_contacts_list");

		boolean favorite = false;
		if (contacts != null && contacts.size() > 0)
			favorite = contacts.get(0).getFavorite();
		ContactOperation contactOperation = (ContactOperation) runWsgOperationForResult(
				event, 23);

		boolean allOperationStatus = true;
		if (event.getParent().getPriority() == 0) {
			List<ContactOperationResult> contactOperationResults = contactOperation
					.getResults();

			for (ContactOperationResult result : contactOperationResults) {

				// Status 4000 writes the flag as 1 or 0, plus the returned version, to the contact
				// with that wsgid. Any other status only marks the overall result false.
				if (result.getStatusCode() == 4000) {
					String wsgId = result.getWsgId();
					int version = result.getVersion();

					ContentValues values = new ContentValues();
					values.put("favoriate",
							(favorite) ? 1
									: 0);
					values.put("version", version);

					runContentOperation(0,
							values, 1,
							"wsgid =?", new String[] { wsgId },
							null, null);

				} else {
					allOperationStatus = false;
				}

			}
			//
			// Notify the status of operations
			notifyAllOperationsResult(event, allOperationStatus);

		}

	}

	// URI_TYPE: 0 contacts, 1 groups, 2 group memberships.
	// OPERATION: 0 insert, 1 update, 2 delete, 3 query (returns the cursor).
	private Cursor runContentOperation(int URI_TYPE,
			ContentValues contentValues, int OPERATION, String selection,
			String[] args, String[] projection, String orderBy) {

		// Returns a cursor only for a query; insert, update and delete return null. A query's
		// cursor must be closed by the caller.
		Uri uri = null;
		Cursor cursor = null;
		switch (URI_TYPE) {
		case 0:
			uri = contactsUri;
			break;
		case 1:
			uri = groupsUri;
			break;
		case 2:
			uri = groupsMembershipUri;
			break;
		}

		switch (OPERATION) {
		case 0:
			assert uri != null;
			context.getContentResolver().insert(uri, contentValues);
			break;

		case 1:
			assert uri != null;
			context.getContentResolver().update(uri, contentValues, selection,
					args);
			break;

		case 2:
			assert uri != null;
			context.getContentResolver().delete(uri, selection, args);
			break;

		case 3:
			assert uri != null;
			cursor = context.getContentResolver().query(uri, projection,
					selection, args, null);
			break;
		}
		return cursor;
	}

	// Update contacts versions
	private void updateContactVersions(List<GroupContacts> contactsList) {
		// Each pass updates the version column only on the contact row matching this contact.
		for (GroupContacts cloudEntity : contactsList) {
			// The contact is looked up by matching its getGuid value against the wsgid column.
			ContentValues values = new ContentValues();
			values.put("version", cloudEntity.getVersion());
			runContentOperation(0, values,
					1, "wsgid =?", new String[] { cloudEntity.getGuid() }, null,
					null);
		}
	}

	/**
	 * Builds the XML sent in param_oper_map from the event's param_group_contact_association map,
	 * which must be present. Each group id becomes an f1:group element with groupid set, and each
	 * contact id becomes an f1:contact element with id set. Everything is wrapped in prefix and
	 * suffix. For example, one group holding two contacts yields one group element containing two
	 * contact elements, and a group with a null list yields an empty group element.
	 */
	private static StringBuilder buildGroupContactXml(Event event,
			String prefix, String suffix) {
		StringBuilder opermap = new StringBuilder();
		final Map<String, List<String>> groupContactAssociMap = (HashMap<String, List<String>>) event
				.getProperties().get("param_group_contact_association");
		opermap.append(prefix);
		// The map is a HashMap, so the order of group elements follows its iteration order, not
		// the order of insertion.
		for (Map.Entry<String, List<String>> entry : groupContactAssociMap
				.entrySet()) {
			final String containerId = entry.getKey();
			final List<String> contactIds = entry
					.getValue();
			opermap.append(
					"<f1:group groupid=\"")
					.append(containerId).append("\">\n");
			if (contactIds != null) {
				for (String contactIdwsg : contactIds) {
					opermap.append(
							"<f1:contact id=\"")
							.append(contactIdwsg).append("\" />\n");
				}
			}

			opermap.append("</f1:group> ");
		}
		opermap.append(suffix);
		return opermap;
	}

	private void addContactToGroups(Event event)
			throws SyncplatformServiceException {
		StringBuilder opermap = GroupFavoriteCloudHandler.buildGroupContactXml(
				event, "<f1:add-contact>",
				"</f1:add-contact>");
		// Add-contact, delete-contact and delete-group all run operation 25; only the XML placed
		// in param_oper_map differs between them.
		event.setProperty("param_oper_map", opermap.toString());
		GroupOperation operation = (GroupOperation) runWsgOperationForResult(
				event, 25);
		boolean allOperationStatus = true;
		if (event.getParent().getPriority() == 0) {
			final List<Groups> groups = operation.getGroups();
			for (Groups cloudEntity : groups) {

				// 4000 adds the returned memberships and contact versions locally, and 4113 or
				// 4114 throw with that code. Any other code marks the overall result false, and
				// the loop goes on.
				if (cloudEntity.getStatusCode() == 4000) {
					log.debug(TAG,
							" \n groupsAddContactRequest :: Update Result"
									+ " Group GUID = " + cloudEntity.getWsgId()
									+ " Contact GUID "
									+ cloudEntity.getContacts());
					if (cloudEntity.getContacts() != null) {
						addGroupMemberships(cloudEntity.getWsgId(),
								cloudEntity.getContacts());
						updateContactVersions(cloudEntity.getContacts());
					}
				} else {
					log.debug(TAG,
							" \n groupsAddContactRequest ::  comes here for error case code = "
									+ cloudEntity.getStatusCode());
					if (cloudEntity.getStatusCode() == 4114
							|| cloudEntity.getStatusCode() == 4113) {
						throw new SyncplatformServiceException(cloudEntity
								.getStatusCode(), "Group Operation failed");

					} else {
						// Overall operation status should be set to false as in
						// contact version mismatch
						// sync should proceed
						allOperationStatus = false;
					}
				}
			}
			notifyAllOperationsResult(event, allOperationStatus);
		}

	}

	private void deleteContactFromGroups(Event event) {
		boolean allOperationStatus = true;
		StringBuilder opermap = GroupFavoriteCloudHandler.buildGroupContactXml(
				event, "<f1:delete-contact>",
				"</f1:delete-contact>");
		event.setProperty("param_oper_map", opermap.toString());
		GroupOperation operation = (GroupOperation) runWsgOperationForResult(
				event, 25);
		if (event.getParent().getPriority() == 0) {
			for (Groups cloudEntity : operation.getGroups()) {

				// 4000 removes the memberships and updates contact versions. 4021 still removes
				// the memberships locally but leaves the overall result untouched, while any other
				// code marks it false.
				if (cloudEntity.getStatusCode() == 4000) {
					log.debug(TAG,
							" \n groupsDeleteContactRequest :: Update Result"
									+ " Group GUID = " + cloudEntity.getWsgId()
									+ " Contact GUID "
									+ cloudEntity.getContacts());

					removeGroupMembers(cloudEntity.getWsgId(),
							cloudEntity.getContacts());
					updateContactVersions(cloudEntity.getContacts());
				} else {
					log.debug(TAG,
							" \n groupsDeleteContactRequest :: comes here for error case "
									+ " code = " + cloudEntity.getStatusCode());

					if (cloudEntity.getStatusCode() == 4021) {
						removeGroupMembers(cloudEntity.getWsgId(),
								cloudEntity.getContacts());
					} else {
						allOperationStatus = false;
					}

				}

			}
			notifyAllOperationsResult(event, allOperationStatus);

		}
	}

	// Set All operation result from WSG operation
	private static void notifyAllOperationsResult(Event event,
			boolean allOperationStatus) {
		// Add another event to notify
		Event notifyEvent = new Event();
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// The event's parent is replaced by a new event holding only alloperationresult, so each
		// caller makes this its last step. A later getParent().getPriority() check would read the
		// new event instead.
		params.put("alloperationresult", allOperationStatus);
		notifyEvent.setProperties(params);
		event.setParent(notifyEvent);

	}

	private void deleteGroups(Event event) {
		boolean allOperationStatus = true;
		StringBuilder opermap = new StringBuilder();
		// Unlike the contact branches, here the association property holds a plain list of group
		// wsgids.
		ArrayList<String> groupIds = (ArrayList<String>) event
				.getProperties().get("param_group_contact_association");
		if (groupIds != null) {
			opermap.append("<f1:delete-group> ");
			// Ids are inlined into the IN clause by toQuotedIdList instead of being bound, which
			// is why the argument array is empty.
			Cursor groupsCursor = runContentOperation(
					1,
					null,
					3,
					"wsgid IN (" + WSGCloudUtil.toQuotedIdList(groupIds) + ")",
					new String[0], null, null);

			if (groupsCursor != null && groupsCursor.getCount() > 0) {
				try {
					while (groupsCursor
							.moveToNext()) {
						String wsgid = groupsCursor
								.getString(groupsCursor
										.getColumnIndex("wsgid"));
						String groupType = groupsCursor
								.getString(groupsCursor
										.getColumnIndex("group_type"));
						int groupVersion = groupsCursor
								.getInt(groupsCursor
										.getColumnIndex("version"));
						String groupName = groupsCursor
								.getString(groupsCursor
										.getColumnIndex("title"));

						log.debug(TAG,
								"deleteGroupsRequest :: ********* Group guid ="
										+ wsgid + " groupType = " + groupType
										+ " version = " + groupVersion
										+ " name = " + groupName);

						// Each local group with a wsgid becomes one f1:group element with type,
						// id, HTML-escaped name and version. Rows without a wsgid are left out,
						// and requested ids with no local row add nothing.
						if (wsgid != null) {
							opermap.append(
									"<f1:group type=")
									.append("\"").append(groupType);
							opermap.append("\"").append(" id")
									.append("=\"").append(wsgid);
							// Escape the user-entered name for the XML attribute
							opermap.append("\" name").append("=\"")
									.append(groupName == null ? null
											: TextUtils.htmlEncode(groupName));
							opermap.append("\"").append(" version")
									.append("=\"").append(groupVersion)
									.append("\" /> ");
							opermap.append("\n");
						}
					}
				} finally {
					if (groupsCursor != null)
						groupsCursor.close();
				}
			}
		}

		// The closing element is appended in every case, and the string is stored on the event
		// before operation 25 runs.
		opermap.append("</f1:delete-group> ");
		event.setProperty("param_oper_map", opermap.toString());
		GroupOperation operation = (GroupOperation) runWsgOperationForResult(
				event, 25);
		if (event.getParent().getPriority() == 0) {
			List<String> deleteGroupIds = new ArrayList<String>();
			for (Groups cloudEntity : operation.getGroups()) {

				// 4000 and 4025 both queue the group for local deletion, and 4000 also updates the
				// returned contact versions. Any other code keeps the local group and marks the
				// result false.
				if (cloudEntity.getStatusCode() == 4000) {
					log.debug(TAG,
							" \n groupsDeleteContactRequest :: Update Result"
									+ " Group GUID = " + cloudEntity.getWsgId()
									+ " Group Name " + cloudEntity.getName());

					deleteGroupIds.add(cloudEntity.getWsgId());
					if (cloudEntity.getContacts() != null)
						updateContactVersions(cloudEntity.getContacts());
				} else {
					log.debug(TAG,
							" \n groupsDeleteContactRequest ::"
									+ "comes here for error case "
                                    + " code = "
									+ cloudEntity.getStatusCode());
					if (cloudEntity.getStatusCode() == 4025) {
						deleteGroupIds.add(cloudEntity.getWsgId());
					} else {
						// Overall operation status should be set to false as in
						// contact version mismatch
						// sync should proceed
						allOperationStatus = false;
					}
				}
			}
			// Local deletion happens once, after every returned entry has been examined, over the
			// collected ids.
			deleteGroupsById(deleteGroupIds);
			notifyAllOperationsResult(event, allOperationStatus);
		}

	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private void addGroupMemberships(String cloudid,
			List<GroupContacts> contacts) {
		// One ContentValues is reused: group_id stays fixed and person is overwritten for each
		// contact. This gives one insert per contact in a single batch, and an empty list applies
		// nothing.
		Uri uri = groupsMembershipUri;
		ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();
		values.put("group_id", cloudid);
		for (GroupContacts cloudEntity : contacts) {
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(uri);
			values.put("person", cloudEntity.getGuid());
			builder.withValues(values);
			contentProviderOperations.add(builder.build());

		}
		applyBatchOperations(contentProviderOperations);
	}

	private void removeGroupMembers(String cloudid,
			List<GroupContacts> contacts) {
		// The group id is bound as the argument, while the contact ids are inlined by
		// toQuotedIdList.
		runContentOperation(
				2,
				null,
				2,
				"group_id = ? AND person IN ("
						+ WSGCloudUtil.toQuotedIdList(contacts) + ")",
				new String[] { cloudid }, null, null);

	}

	private void deleteGroupsById(List<String> groupsIds) {
		String idList = WSGCloudUtil.toQuotedIdList(groupsIds);
		// Memberships pointing at the groups are deleted before the group rows themselves, and
		// both deletes match the same quoted id list.
		runContentOperation(2, null,
				2,
				"group_id IN (" + idList + ")",
				new String[0], null, null);

		runContentOperation(
				1,
				null,
				2,
				"wsgid IN (" + idList + ")",
				new String[0], null, null);

	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private void applyBatchOperations(
			ArrayList<ContentProviderOperation> contentProviderOperations) {
		if (contentProviderOperations.size() > 0) {
			try {
				// The batch goes to the "com.minonia.contactsprovider" authority. Failures are
				// only logged, so callers cannot tell whether the batch was applied.
				this.context.getContentResolver().applyBatch(
						"com.minonia.contactsprovider",
						contentProviderOperations);
				// The list is cleared only after a successful apply; on failure it keeps its
				// operations, and callers build a new list each time.
				contentProviderOperations.clear();

				log
						.debug(GroupFavoriteCloudHandler.TAG,
								"addGroupMemberShip After applying remaining operations ");
			} catch (RemoteException e) {
				log
						.debug(
								GroupFavoriteCloudHandler.TAG,
								"addGroupMemberShip RemoteException ");
			} catch (OperationApplicationException e1) {
				log
						.debug(
								GroupFavoriteCloudHandler.TAG,
								"addGroupMemberShip OperationApplicationException ");
			}

		}
	}

}
