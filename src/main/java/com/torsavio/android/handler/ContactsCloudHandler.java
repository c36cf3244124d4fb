/*
 * Pulls address books from a remote service into the local cloud contacts provider when an
 * "sp/action/getCloudContacts" event arrives and a refresh is due. handleEventInternal first
 * fetches per-account summaries and records unknown accounts. It then compares each account's
 * stored last sync date with the server end date to fill changeAccountList, and sends an
 * "sp/action/getGroups" event when stored group cursors differ. getAddressBookChanges pages
 * through each changed account 200 items at a time, and applyContactsOperations turns each page
 * into batched provider operations; the stored sync date advances only when no batch failed. If
 * local counts then disagree with the server's, rows are flagged review_pending and repopulateDb
 * refetches the whole account. State is shared through fields and the "last_sync_dates"
 * preferences, so context and lastSyncPrefs must be set by handleEventInternal before any other
 * method runs.
 */
package com.torsavio.android.handler;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsavio.android.DataMapping.CloudContactsBuilder;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.ContactsCloud.Accounts;
import com.torsavio.android.sync.provider.ContactsCloud.GroupsMembership;
import com.torsavio.android.utils.WSGCloudUtil;
import com.torsavio.android.wsgModel.addressBook.AddressBook;
import com.torsavio.android.wsgModel.addressBook.Operation;
import com.torsavio.android.wsgModel.addressBook.Operations;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.groups.GroupOperation;
import com.torsavio.android.wsgModel.groups.Groups;
import com.torsavio.android.xml.handler.WSGContactsResponseParser;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ContactsCloudHandler extends AbstractWsgHandler {

	private final String tag = ContactsCloudHandler.class.getSimpleName();

	/**
	 * Taken from the framework on every event; every helper below uses it, so none of them may run
	 * before handleEventInternal has set it.
	 */
	private Context context;

	/**
	 * Holds one "LAST_SYNC_SERVER_DATE-" entry per account name, formatted with
	 * WSGContactsResponseParser.dateFormat; a missing entry marks an account that has never
	 * completed a sync.
	 */
	private SharedPreferences lastSyncPrefs;

	/**
	 * Rebuilt by hasContactChanges and read by getAddressBookChanges, so hasContactChanges must
	 * run first in the same event.
	 */
	ArrayList<String> changeAccountList;

	/**
	 * Only overwritten when an event carries "group_feature_check", so a value set by an earlier
	 * event stays in force for later events that omit it.
	 */
	boolean groupFeatureEnabled = false;

	/**
	 * Reset at the start of each account in getAddressBookChanges and set by
	 * applyContactsOperations when a contact batch throws; while true, the account's sync date is
	 * not advanced, so the next run asks for the same changes again.
	 */
	private boolean applyBatchFailed = false;

	public ContactsCloudHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference reference) {

		// Context and preferences are re-read on each event before any topic filtering, so the
		// fields are always set before the helpers use them.
		context = (Context) fContext.getService(Context.class.getName());
		lastSyncPrefs = context.getSharedPreferences("last_sync_dates", Context.MODE_PRIVATE);

		log.debug(tag, "The Event topic is " + event.getName());
		if (event.getProperties() != null && event.getProperties().containsKey("group_feature_check")) {
			// The property is cast straight to Boolean, so it must be stored as a Boolean.
			groupFeatureEnabled = (Boolean) event.getProperties().get("group_feature_check");
		}

		if (!event.getName().equals("sp/action/getCloudContacts")) {
			return;
		}

		if (!WSGCloudUtil.isRefreshRequired(context)) {
			return;
		}

		// Fetch the address book summaries without their changes
		event.setProperty("param_addressbook_nochanges", true);
		// Summary-only request: with param_addressbook_nochanges true the returned books are only
		// used for their sync token, end date, cursor and counts, not for contact operations.
		ArrayList<AddressBook> addressBookList = (ArrayList<AddressBook>) runWsgOperationForResult(event, 14);

		// Stays -1 when the parent reported a result, so that path never reaches the change fetch
		// below.
		int resultCode = -1; // 0 Success , 1 For Getab call with changes

		// The parent event's priority is used as an outcome flag (getAddressBookChanges logs a
		// nonzero priority as "Not Successful"); when it is nonzero, only the stored "resultCode"
		// is checked and, on a match, the priority is reset to 0, after which this method ends
		// without fetching.
		if (event.getParent().getPriority() != 0) {
			int op_result = ((Integer) event.getParent().getProperties().get("resultCode")).intValue();
			if (op_result == 7600) {
				resultCode = 0;
				event.getParent().setPriority(resultCode);
			} else
				return;
		} else {
			// store accounts that are not yet known locally
			insertMissingAccounts(addressBookList);

			// Check for Groups Change
			log.debug(tag, " groupFeatureEnabled  " + groupFeatureEnabled);
			// Group changes are there, request the groups
			if (groupFeatureEnabled && hasGroupChanges(addressBookList)) {
				Event getGroupsEvent = new Event("sp/action/getGroups", null, event.getProperties(), null);
				getGroupsEvent.setProperty("param_addressbook", addressBookList);
				fContext.sendEvent(getGroupsEvent);
			}

			// Check for Contact Change
			if (hasContactChanges(addressBookList)) {
				// Marks that at least one account needs its changes fetched; refresh timestamp and
				// cloud view are then handled after the fetch rather than here.
				resultCode = 1;
			} else {
				// set Cloud view Enabled
				setCloudViewEnabled(true);
				log.debug(tag, "updateWSGContactRefreshTimestamp : from useNewCloudView ");
				// No account changed, so the refresh timestamp is moved forward now;
				// isRefreshRequired uses it to skip the next events.
				WSGCloudUtil.updateRefreshTimestamp(context);
			}
		}

		if (resultCode == 1) {
			setCloudViewEnabled(true);

			log.debug(tag, " Calling getAddressBookChanges for accountList = " + changeAccountList);
			// Fetches every account in changeAccountList; the timestamp is updated even if that
			// fetch returned early on an error.
			getAddressBookChanges(event, false);

			log.debug(tag, "updateWSGContactRefreshTimestamp after getAB call ");
			WSGCloudUtil.updateRefreshTimestamp(context);
		}
	}

	/**
	 * Splits a millisecond span into whole minutes and leftover seconds, e.g. 125000 ms gives
	 * seconds = 125 % 60 = 5 and minutes = 124995 / 1000 / 60 = 2, printed "2 min, 5 sec".
	 */
	private static String formatDuration(long milliSeconds) {
		long seconds = (milliSeconds / 1000) % 60;
		long minutes = ((milliSeconds - seconds) / 1000 / 60);

		return String.format("%d min, %d sec", minutes, seconds);
	}

	@TargetApi(5)
	private void insertMissingAccounts(ArrayList<AddressBook> addressBookList) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (AddressBook accountData : addressBookList) {
			String[] accountColumns = new String[] { "_id" };
			String selection = "name=?";
			String[] selectionArgs = new String[] { accountData.getSyncToken() };
			// Run query
			Cursor accountCursor = context.getContentResolver().query(Accounts.CONTENT_URI, accountColumns, selection, selectionArgs, null);
			// A null cursor is treated the same as an empty result, so the account is inserted.
			if ((accountCursor != null && accountCursor.getCount() == 0) || accountCursor == null) {

				ContentValues values = new ContentValues();
				values.put("name", accountData.getSyncToken());
				ops.add(ContentProviderOperation.newInsert(Accounts.CONTENT_URI).withValues(values).build());
			}
		}
		if (ops.size() > 0) {
			try {
				// Batch errors are only logged; later steps still run and will not find these
				// accounts.
				context.getContentResolver().applyBatch("com.minonia.contactsprovider", ops);
				ops.clear();
			} catch (RemoteException e) {
				log.error(tag, "Remote Exception @method ApplyBatch Operations while inserting accounts", e);
			} catch (OperationApplicationException e) {
				log.error(tag, "OperationApplicationException @method ApplyBatch Operations while inserting accounts", e);
			}
		}

	}

	// returns true if Change Account List has elements else false if it has no elements
	private boolean hasContactChanges(ArrayList<AddressBook> addressBook) {
		// A new list on each call, so names from an earlier event never carry over.
		changeAccountList = new ArrayList<String>();

		Cursor cursor = context.getContentResolver().query(Accounts.CONTENT_URI, null, null, null, null);
		SharedPreferences lastSyncPrefsContacts = context.getSharedPreferences("last_sync_dates", Context.MODE_PRIVATE);

		// With no local accounts this returns true while changeAccountList stays empty, so
		// getAddressBookChanges will only log that the list is empty.
		if (cursor == null || cursor.getCount() == 0) { // For first time
			log.debug(tag, " detectContactChange For first time , There is no item in cursor returning true");
			return true;
		}

		while (cursor.moveToNext()) {
			String accountName = cursor.getString(cursor.getColumnIndex("name"));
			String lastModifiedServerDate = lastSyncPrefsContacts.getString("LAST_SYNC_SERVER_DATE-" + accountName, null);
			log.debug(tag, " detectContactChange accountName : " + accountName + " lastServer-Modified- Date : " + lastModifiedServerDate);

			for (AddressBook book : addressBook) {
				// Accounts are matched to server books by case-insensitive name; a local account
				// with no matching book is never added.
				if (accountName == null || !accountName.equalsIgnoreCase(book.getSyncToken())) {
					continue;
				}

				if (lastModifiedServerDate == null) { // Account has no last sync date
					changeAccountList.add(accountName);
				} else {
					try {
						Date currentServerDate = WSGContactsResponseParser.dateFormat.parse(lastModifiedServerDate);
						log.debug(tag, " detectContactChange :: " + currentServerDate + " before " + book.getEndDate() + " ? ");
						// Example: stored date 10:00 and server end date 10:05 means the server
						// has newer data, so the account is added; equal dates leave it out.
						if (currentServerDate != null && currentServerDate.before(book.getEndDate())) {
							log.debug(tag, " detectContactChange Not match, Adding this account to arrayList");
							changeAccountList.add(accountName);
						}
					} catch (ParseException e) {
						e.printStackTrace();
						// A stored date that cannot be parsed is treated like a missing one,
						// forcing a fetch.
						changeAccountList.add(accountName);
					}

				}
			}
		}

		if (changeAccountList != null && changeAccountList.size() > 0) {
			log.debug(tag, " detectContactChange changeAccountList = " + changeAccountList + " , returning true");
			return true;
		} else {
			log.debug(tag, " detectContactChange all dates match with stored timestamp for each account , returning false");
			return false;
		}
	}

	/**
	 * Compares each book's cursor with the value stored under its account name in
	 * "group_pending_pref"; returns true when nothing is stored yet, when an account has no entry,
	 * or when a stored value differs case-insensitively.
	 */
	private boolean hasGroupChanges(ArrayList<AddressBook> addressBook) {
		boolean pendingGroupCount = false;
		boolean hasStoredEntries;
		Map<String, ?> groupCountMap;

		SharedPreferences sharedPreferences = context.getSharedPreferences("group_pending_pref", Context.MODE_PRIVATE);

		groupCountMap = sharedPreferences.getAll();
		hasStoredEntries = (groupCountMap != null && groupCountMap.size() > 0) ? true : false;

		log.debug(tag, " detectAnyGroupCount Shared Preference has some entries =  " + hasStoredEntries);

		for (AddressBook book : addressBook) {
			String accountName = book.getSyncToken();

			String groupModifiedDate = book.getCursor();
			log.debug(tag, " detectAnyGroupCount accountName  :: " + accountName + " groupModifiedDate = " + groupModifiedDate);

			// With an empty store, any book that has both a name and a cursor counts as a change.
			if (!hasStoredEntries) {
				if (accountName != null && groupModifiedDate != null) {
					log.debug(tag, " detectAnyGroupCount groupCountMap  :: pendingGroupCount going to true , SP has no entries ");
					pendingGroupCount = true;
				}
			} else {
				if (accountName != null && groupModifiedDate != null) {
					if (groupCountMap.containsKey(accountName)) {
						// Stored values are cast to String, so the preference must hold strings
						// only.
						if (!((String) groupCountMap.get(accountName)).equalsIgnoreCase(groupModifiedDate)) {
							log.debug(tag, " detectAnyGroupCount groupCountMap  :: pendingGroupCount returning true  ");
							pendingGroupCount = true;
							break;
						}
					} else {
						// An account seen for the first time counts as a change; the loop keeps
						// going, but the result can no longer turn false.
						pendingGroupCount = true;
					}
				}
			}

		}
		log.debug(tag, " detectAnyGroupCount returning pendingGroupCount  : " + pendingGroupCount);

		return pendingGroupCount;
	}

	/**
	 * The argument is not read: the "wsg_cloud_view_enabled" flag ends up true whatever is passed,
	 * and is only written when not already set.
	 */
	private void setCloudViewEnabled(boolean cloudViewEnabled) {
		SharedPreferences sharedPref = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
		boolean cloudViewActive = sharedPref.getBoolean("wsg_cloud_view_enabled", false);
		if (!cloudViewActive) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("wsg_cloud_view_enabled", true);
			editor.commit();
		}
	}

	/**
	 * For each account in changeAccountList, requests pages of up to 200 changes after the stored
	 * sync date and applies them. It then stores the new sync date and the server item count, and
	 * checks local counts against the server's, repopulating when they differ.
	 */
	private void getAddressBookChanges(Event event, boolean loadCloudHomeScreen) {

		log.info(tag, "In getAddressBookChanges");
		int totalContacts;
		int totalItemCount;
		int pendingContactsToSync;
		String lastSyncServerDate;
		long start;
		long end;
		long startApplyContacts;
		long endApplyContacts;

		// Set once for all accounts, so "Total Time" logs time since the start of the whole call,
		// not per account.
		start = System.currentTimeMillis();

		if (changeAccountList != null && changeAccountList.size() > 0) {

			for (String accountName : changeAccountList) {
				log.info(tag, "In getAddressBookChanges : accountName " + accountName);
				int rangeBegin = 0;
				applyBatchFailed = false;
				ArrayList<AddressBook> addressBookList = null;
				boolean done;
				// Example: with a total of 450, pages start at 0, 200 and 400; after the third,
				// rangeBegin is 600 >= 450 and the loop ends.
				do {
					log.info(tag, "GetAB Range Begin from=" + rangeBegin + " to=" + (rangeBegin + 200));

					// The stored date is only rewritten after all pages, so every page of one
					// account is sent the same lastServerDate; an empty string is sent for an
					// account never synced.
					lastSyncServerDate = lastSyncPrefs.getString("LAST_SYNC_SERVER_DATE-" + accountName, null);
					if (!TextUtils.isEmpty(lastSyncServerDate))
						event.setProperty("lastServerDate", lastSyncServerDate);

					else {
						log.info(tag, "In getAddressBookChanges : set lastServerDate empty ");
						event.setProperty("lastServerDate", "");
					}

					event.setProperty("rangeBegin", String.valueOf(rangeBegin));
					event.setProperty("maxnum", String.valueOf(200));
					event.setProperty("param_addressbook_nochanges", false);
					event.setProperty("param_addressbook_account_name", accountName);

					long startGetAB = System.currentTimeMillis();
					addressBookList = (ArrayList<AddressBook>) runWsgOperationForResult(event, 14);
					if (addressBookList == null) {
						// A null result abandons this and all remaining accounts, without storing
						// a sync date.
						return;
					}
					long endGetAB = System.currentTimeMillis();
					log.info(tag, "Time request/response for GetAB= " + formatDuration(endGetAB - startGetAB));

					// Only the first book is used, since the request is scoped to one account by
					// param_addressbook_account_name.
					AddressBook addressBook = addressBookList.get(0);
					if (event.getParent().getPriority() != 0) {
						log.info(tag, "GetAB Operation is  Not Successful .Operation result" + event.getParent().getPriority());
						// Leaving here also skips the sync date and count checks, so the next run
						// fetches this account's changes again.
						return;
					}
					rangeBegin = rangeBegin + 200;

					// Apply operations for Addresbook
					for (Operation operation : addressBook.getCurrentChange().getOperations()) {
						startApplyContacts = System.currentTimeMillis();
						// Adds , mods and dels
						applyContactsOperations(operation.getContacts(), operation.getOperationType(), addressBook.getSyncToken());
						endApplyContacts = System.currentTimeMillis();
						log.info(tag,
								"Time to apply " + operation.getContacts().size() + " server " + operation.getOperationType() + " operations for GetAB= "
										+ formatDuration(endApplyContacts - startApplyContacts));
					}

					// Taken from the last page fetched; totalContacts ends the paging, and the
					// other two are compared with local counts after the loop.
					totalContacts = addressBook.getCurrentChange().getTotal();
					totalItemCount = addressBook.getTotalCount();
					pendingContactsToSync = addressBook.getPendingCount();

					if (rangeBegin >= totalContacts) {
						log.debug(tag, "GetAB Total Contacts=" + totalContacts);
						done = true;
					} else {
						done = false;
					}

				} while (!done);

				// Paging for this account is finished.
				end = System.currentTimeMillis();
				log.info(tag, "Total Time for GetAB= " + formatDuration(end - start));

				int totalActiveContacts = 0;
				int totalDeletedItems = 0;

				if (addressBookList != null) {
					AddressBook addressBook = addressBookList.get(0);
					// store the server date of this sync
					if (addressBook != null) {
						log.info(tag, "In getAddressBookChanges putString : addressBook.getAccountName() " + addressBook.getSyncToken()
								+ " addressBook.getModified() = " + addressBook.getEndDate());
						// The end date of the last page fetched is stored as the new sync point
						// when all pages were applied. It is used as lastServerDate in the next
						// GetAB request and by hasContactChanges.
						if (!applyBatchFailed)
							lastSyncPrefs.edit().putString("LAST_SYNC_SERVER_DATE-" + addressBook.getSyncToken(), WSGContactsResponseParser.dateFormat.format(addressBook.getEndDate())).commit();
						// The server item count is stored for the cloud home screen; apply()
						// writes asynchronously from API 9 on, commit() blocks on older releases.
						SharedPreferences cloudHomePrefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor cloudHomePrefsEditor = cloudHomePrefs.edit();

						cloudHomePrefsEditor.putInt("wsg_contacts_item_count", totalItemCount);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
							cloudHomePrefsEditor.apply();
						else
							cloudHomePrefsEditor.commit();
					}
					// count contacts in db
					if (addressBook != null) {
						// Counts only non-profile rows of this account, split by the deleted
						// column.
						totalActiveContacts = countContacts(false, addressBook.getSyncToken());
						totalDeletedItems = countContacts(true, addressBook.getSyncToken());
					}
					// Example: server total 120 but 118 active local rows; the sync date is
					// dropped, every row of the account is flagged, and repopulateDb refetches the
					// account from scratch.
					if (totalItemCount != totalActiveContacts || pendingContactsToSync != totalDeletedItems) {
						// discard last sync time from preferences
						if (addressBook != null) {
							// With the date removed, applyContactsOperations treats the refetch as
							// a first sync and the next run asks for changes from the start.
							lastSyncPrefs.edit().remove("LAST_SYNC_SERVER_DATE-" + addressBook.getSyncToken()).commit();
						}
						// contacts count are different. Flag review pending for all contacts in db
						if (totalItemCount != totalActiveContacts) {
							ContentValues values = new ContentValues(1);
							values.put("review_pending", 1);
							if (addressBook != null) {
								// Flags every non-profile row of the account; rows still flagged
								// after the refetch are deleted by repopulateDb.
								context.getContentResolver().update(ContactsCloud.Contacts.CONTENT_URI, values, "profile=0 AND account_name=?", new String[] { addressBook.getSyncToken() });
							}

						}
						// deleted pending items are different. Flag review pending for all deleted contacts in
						// db
						if (pendingContactsToSync != totalDeletedItems) {
							ContentValues values = new ContentValues(1);
							values.put("review_pending", 1);
							if (addressBook != null) {
								// Only deleted rows of the account are flagged here, to match the
								// server's pending count.
								context.getContentResolver().update(ContactsCloud.Contacts.CONTENT_URI, values, "profile=0 AND deleted=? AND "
										+ "account_name=?", new String[] { "1", addressBook.getSyncToken() });
							}

						}
						repopulateDb(event, accountName);
					}

					// clean up
					Contact.recycle(log);

				}
			}
		} else
			log.info(tag, "In getAddressBookChanges changeAccountList either null or not having element " + changeAccountList);
	}

	/**
	 * Repopulates DB with all items of the account, requested in ranges without a last server date.
	 */
	private void repopulateDb(Event event, String accountName) {
		// Requests the account in pages of 200 with no lastServerDate property, applies each page
		// like getAddressBookChanges, then deletes every row still marked review_pending.
		int rangeBegin = 0;
		int totalContacts = 0;

		long startApplyContacts;
		long endApplyContacts;

		do {

			log.debug(tag, "RepopulateDb Range Begin Offset=" + rangeBegin + ", Max Contacts Requested=200");
			event.setProperty("rangeBegin", String.valueOf(rangeBegin));
			event.setProperty("maxnum", String.valueOf(200));
			event.setProperty("param_addressbook_account_name", accountName);
			// Removing the property, not setting it empty, marks this as a full fetch rather than
			// a change fetch.
			event.getProperties().remove("lastServerDate");
			ArrayList<AddressBook> addressBookList = (ArrayList<AddressBook>) runWsgOperationForResult(event, 14);
			// If the first page fails, totalContacts stays 0 and the loop ends after one request.
			if (event.getParent().getPriority() == 0) {
				AddressBook addressBook = addressBookList.get(0);
				rangeBegin = rangeBegin + 200;
				for (Operation operation : addressBook.getCurrentChange().getOperations()) {
					startApplyContacts = System.currentTimeMillis();
					// Adds , mods and dels
					applyContactsOperations(operation.getContacts(), operation.getOperationType(), addressBook.getSyncToken());
					endApplyContacts = System.currentTimeMillis();
					log.info(tag,
							"Time to apply " + operation.getContacts().size() + " server " + operation.getOperationType() + " operations for GetAB= "
									+ formatDuration(endApplyContacts - startApplyContacts));

				}

				totalContacts = addressBook.getCurrentChange().getTotal();

			}
		} while (rangeBegin < totalContacts);
		// The selection has no account filter, so flagged rows of every account are deleted.
		context.getContentResolver().delete(ContactsCloud.Contacts.CONTENT_URI, "review_pending=1", null);
		log.debug(tag, "RepopulateDb Total Contacts=" + totalContacts);
	}

	/**
	 * Returns the number of non-profile rows of the account with deleted = 1 (contdeleted true) or
	 * 0; a null cursor counts as 0.
	 */
	private int countContacts(boolean contdeleted, String accountName) {
		// count active or deleted contacts in Cloud DB
		String[] PROJECTION = new String[] { "_id" };
		String selection = "profile=0 AND deleted=? AND account_name=?";
		String[] selectionArgs = new String[] { contdeleted ? "1" : "0", accountName };
		Cursor cloudCursor = context.getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI, PROJECTION, selection, selectionArgs, null);
		if (cloudCursor != null) {
			return cloudCursor.getCount();
		} else {
			return 0;
		}
	}

	@TargetApi(5)
	private void applyContactsOperations(List<Contact> contacts, Operations operation, String accountName) {
		log.debug(tag, "In applyContactsOperation for " + contacts.size() + " contacts & operation is " + operation.toString() + " groupFeatureEnabled = " + groupFeatureEnabled);
		boolean insertPragma;
		ContentProviderOperation.Builder builder;
		ArrayList<String> contactIdList = null;
		ArrayList<ContentProviderOperation> groupMemberShipOps = null;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		if (groupFeatureEnabled) {
			groupMemberShipOps = new ArrayList<ContentProviderOperation>();
			contactIdList = new ArrayList<String>();
		}

		insertPragma = lastSyncPrefs.getString("LAST_SYNC_SERVER_DATE-" + accountName, null) == null; // first time sync

		if (insertPragma)
			ops.add(ContentProviderOperation.newInsert(ContactsCloud.PRAGMA_URI).build());

		switch (operation) {
		case DELS:
			for (Contact contact : contacts) {
				if (lastSyncPrefs.getString("LAST_SYNC_SERVER_DATE-" + accountName, null) == null) { // first time sync
					addContactOperations(insertPragma ? ops.size() - 1 : ops.size(), contact, ops, accountName, true);
				} else if (contact.getPendingSync())
					ops.add(ContentProviderOperation.newUpdate(ContactsCloud.Contacts.CONTENT_URI).withSelection("wsgid=?", new String[] { contact.getWsgId() }).withValue("deleted", "1").build());
				else
					ops.add(ContentProviderOperation.newDelete(ContactsCloud.Contacts.CONTENT_URI).withSelection("wsgid=?", new String[] { contact.getWsgId() }).build());

				// Deleted contacts are also listed, so their group memberships are removed below.
				if (groupFeatureEnabled && contactIdList != null)
					contactIdList.add(contact.getWsgId());

				// Batches are flushed at 500 operations so a single applyBatch stays bounded. On
				// failure the error is logged, the page is marked as not applied and applying
				// stops.
				if (ops.size() >= 500) {
					// The check runs after each contact, and one contact can add several
					// operations, so a batch can go somewhat past 500.
					log.debug(tag, "Before applying " + ops.size() + " operations in DB");
					try {
						context.getContentResolver().applyBatch("com.minonia.contactsprovider", ops);
						ops.clear();
						if (insertPragma)
							ops.add(ContentProviderOperation.newInsert(ContactsCloud.PRAGMA_URI).build());
						log.debug(tag, "After applying operations");
					} catch (RemoteException e) {
						log.error(tag, "Remote Exception @ method ApplyBatch Operations while performing Delete operations", e);
						// Returning skips the remaining contacts, the final flush and the group
						// membership step, and the operations still queued are dropped.
						applyBatchFailed = true;
						return;
					} catch (OperationApplicationException e) {
						log.error(tag, "OperationApplicationException @ method ApplyBatch Operations while performing Delete Operations", e);
						applyBatchFailed = true;
						return;
					}
				}
			}
			break;
		case ADDS:
		case MODS:
			for (Contact contact : contacts) {
				// Adds and modifications share one path, since addContactOperations inserts with
				// replace.
				addContactOperations(insertPragma ? ops.size() - 1 : ops.size(), contact, ops, accountName, false);

				if (groupFeatureEnabled) {
					if (contactIdList != null)
						contactIdList.add(contact.getWsgId());

					// The group list is read before Contact.reset is called on the contact.
					GroupOperation groupOperation = contact.getGroupOperation();

					if (groupOperation != null && groupOperation.getGroups().size() > 0) {
						for (Groups currentGroup : groupOperation.getGroups()) {
							builder = ContentProviderOperation.newInsert(GroupsMembership.CONTENT_URI);
							builder.withValue("group_id", currentGroup.getGuid());
							builder.withValue("person", contact.getWsgId());
							if (groupMemberShipOps != null)
								groupMemberShipOps.add(builder.build());
						}

					}

				}

				// Called once the contact's operations have been built, before the next contact is
				// read.
				Contact.reset(contact);

				if (ops.size() >= 500) {
					log.debug(tag, "Before applying " + ops.size() + " operations in DB");

					try {
						context.getContentResolver().applyBatch("com.minonia.contactsprovider", ops);
						ops.clear();
						if (insertPragma)
							ops.add(ContentProviderOperation.newInsert(ContactsCloud.PRAGMA_URI).build());
						log.debug(tag, "After applying operations");
					} catch (RemoteException e) {
						log.error(tag, "Remote Exception @method ApplyBatch Operations while applying mods", e);
						applyBatchFailed = true;
						return;
					} catch (OperationApplicationException e) {
						log.error(tag, "OperationApplicationException @method ApplyBatch Operations while applying mods", e);
						applyBatchFailed = true;
						return;
					}
				}
			}
			break;
		default:
			break;
		}
		if (ops.size() > 0) {
			try {
				log.debug(tag, "Before applying remaining " + ops.size() + " operations in DB");
				context.getContentResolver().applyBatch("com.minonia.contactsprovider", ops);
				ops.clear();
				log.debug(tag, "After applying remaining operations");
			} catch (RemoteException e) {
				log.error(tag, "Remote Exception @ method ApplyBatch Operations", e);
				applyBatchFailed = true;
			} catch (OperationApplicationException e) {
				log.error(tag, "OperationApplicationException Exception @ method ApplyBatch Operations", e);
				applyBatchFailed = true;
			}
		}
		// Memberships of every listed contact are deleted first and the new ones inserted after,
		// so a contact that left all groups ends with none.
		if (groupFeatureEnabled) {
			if (contactIdList != null && contactIdList.size() > 0) {
				String idList = WSGCloudUtil.toQuotedIdList(contactIdList);
				log.debug(tag, " deleteGroupContactMemebershipList values  " + idList);
				ContentResolver cr = context.getContentResolver();
				// The ids are placed into the SQL text by WSGCloudUtil.toQuotedIdList, so no
				// selection arguments are passed.
				cr.delete(GroupsMembership.CONTENT_URI, "person IN (" + idList + ")", new String[] {});

			}

			if (groupMemberShipOps != null && groupMemberShipOps.size() > 0) {
				try {
					log.debug(tag, "Before applying Group membership remaining " + groupMemberShipOps.size() + " operations in DB");
					// Membership inserts use group_id from the server group guid and person from
					// the contact's wsgid.
					context.getContentResolver().applyBatch("com.minonia.contactsprovider", groupMemberShipOps);
					groupMemberShipOps.clear();
					log.debug(tag, "After applying remaining operations");
				} catch (RemoteException e) {
					log.error(tag, "Remote Exception @ method Group membership ApplyBatch Operations", e);
				} catch (OperationApplicationException e) {
					log.error(tag, "OperationApplicationException Exception @ method Group membership ApplyBatch Operations", e);
				}

			}
		}
	}

	@TargetApi(5)
	private void addContactOperations(int rawContactInsertIndex, Contact contact, ArrayList<ContentProviderOperation> ops, String accountName, boolean deleted) {
		ContentProviderOperation.Builder builder;
		ContentValues values;
		// add contact operation
		builder = ContentProviderOperation.newInsert(ContactsCloud.Contacts.CONTENT_URI);
		values = contact.toContentValues();
		values.put("account_name", accountName);
		// This key in the values asks the provider to replace an existing row instead of failing
		// on a duplicate.
		values.put("__sql_insert_or_replace__", true);
		if (deleted)
			values.put("deleted", 1);
		builder.withValues(values);
		ops.add(builder.build());
		// remove all detail rows if any
		if (!deleted) {
			// Runs at once, not in the batch, so a contact's old detail rows are gone before its
			// new rows are applied; it is skipped for deleted contacts, which get no fresh
			// details.
			context.getContentResolver().delete(ContactsCloud.Data.CONTENT_URI, "contact_id=(SELECT _id FROM cloudcontacts WHERE "
					+ "wsgid=?)", new String[] { String.valueOf(contact.getWsgId()) });
		}
		// add detail row operations
		ops.addAll(CloudContactsBuilder.buildOperations(rawContactInsertIndex, contact));
	}

}
