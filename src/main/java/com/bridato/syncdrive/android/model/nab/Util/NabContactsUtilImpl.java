/*
 * Counts raw contacts that belong to the read accounts listed by DBMappingXmlParser, and copies
 * SIM phonebook entries into the contacts provider under that parser's first usable write account.
 * Both paths call parseDBMapping() and look only at the map entry keyed "accounts", casting its
 * value to a list of DBMappingXmlParser$Account and filtering by subtype. The import reads every
 * SIM row into SimContact objects, picks a PhoneAccount, then writes each contact with its own
 * batch of inserts. The parser is field-injected, so it is set only after the constructor has run.
 */
package com.bridato.syncdrive.android.model.nab.Util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NabContactsUtilImpl implements NabContactsUtil {

	private static final String TAG = NabContactsUtil.class.getSimpleName();

	@Inject
	DBMappingXmlParser dbMappingXmlParser;

	private static final String SIM_URL = "content://icc/adn";

	private final Log mLog;

	private Context context;

	/**
	 * Only the _ID column is fetched, since getContactCount needs the number of rows and not their
	 * contents.
	 */
	private static final String[] projection = new String[] { RawContacts._ID };

	private static final String selectionStr = RawContacts.ACCOUNT_TYPE + "=?";

	@Inject
	public NabContactsUtilImpl(Context context, Log log) {
		mLog = log;
		this.context = context;
	}

	@Override
	public int getContactCount() {
		// Builds one "account_type=?" clause for each ReadAccount with a non-empty type, joined by
		// " OR ", and adds that type to the argument list in the same order. For types A and B,
		// the selection becomes "account_type=? OR account_type=?" with arguments [A, B].
		StringBuilder sb = new StringBuilder();
		Map<String, Object> accounts = dbMappingXmlParser.parseDBMapping();
		ArrayList<String> accountTypes = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : accounts.entrySet()) {
			if (entry.getKey().equals("accounts")) {
				int index = 0;
				List<DBMappingXmlParser$Account> mountableSyncSources = (List<DBMappingXmlParser$Account>) entry.getValue();
				for (DBMappingXmlParser$Account mountableSyncSource : mountableSyncSources) {
					if (mountableSyncSource instanceof DBMappingXmlParser$ReadAccount
							&& !TextUtils.isEmpty(mountableSyncSource.type)) {
						accountTypes.add(mountableSyncSource.type);
						// index counts only the clauses actually appended, so " OR " goes before
						// every clause except the first, even when skipped accounts come first in
						// the list.
						if (index > 0) {
							sb.append(" OR ");
						}
						sb.append(RawContacts.ACCOUNT_TYPE + "=?");
						index++;
					}
				}

			}
		}

		Cursor c = context.getContentResolver().query(
				RawContacts.CONTENT_URI, projection,
				sb.toString(),
				accountTypes.toArray(new String[accountTypes.size()]),
				null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
    /**
     * Returns the first WriteAccount under "accounts" that has both a non-empty type and a
     * non-empty name, or null if none does. The break ends the scan after that one entry, even
     * when nothing in it matched.
     */
    private NabContactsUtilImpl.PhoneAccount getDeviceAccountInfo(){
		Map<String, Object> accounts = dbMappingXmlParser.parseDBMapping();
		
	     for(Map.Entry<String, Object> entry : accounts.entrySet()){
	         if(entry.getKey().equals("accounts")){
	             List<DBMappingXmlParser$Account> mountableSyncSources = (List<DBMappingXmlParser$Account>)entry.getValue();
	             for(DBMappingXmlParser$Account mountableSyncSource : mountableSyncSources) {
	                 if(mountableSyncSource instanceof DBMappingXmlParser$WriteAccount && !TextUtils.isEmpty(mountableSyncSource.type)
	                		 && !TextUtils.isEmpty(((DBMappingXmlParser$WriteAccount) mountableSyncSource).name)) {
	                     return new PhoneAccount(((DBMappingXmlParser$WriteAccount) mountableSyncSource).name,mountableSyncSource.type);
	                 }
	             }
	             break;
	         }
	     }
		return null;
	}
    
	@Override
	public int createContactsFromSimImport() {
		int noOfContactsImported = 0;
		mLog.debug(TAG, "Read contacts from SIM and create contacts from those");
		ArrayList<NabContactsUtilImpl.SimContact> contacts = getContactsFromSim();
		// An empty SIM returns 0 before the device account is looked up, so -1 appears only when
		// SIM rows exist but no write account does.
		if(contacts != null && !contacts.isEmpty()){
			mLog.debug(TAG, "total SIM contacts is: %d",contacts.size());
			PhoneAccount account = getDeviceAccountInfo();
			if (account == null) {
				mLog.warning(TAG, "No device Account for Phone, cannot continue");
				return -1;
			}
			createContacts(contacts, account);
			mLog.debug(TAG, "Done insert SIM contacts to native address book");
			// The returned count is the number of SIM rows read, not the number stored, because
			// addNewContact catches batch failures without reporting them.
			noOfContactsImported = contacts.size();
		}
		
		return noOfContactsImported;

	}
	
	private ArrayList<NabContactsUtilImpl.SimContact> getContactsFromSim() {
		ArrayList<NabContactsUtilImpl.SimContact> contactList = new ArrayList<NabContactsUtilImpl.SimContact>();
		try {			
			Uri ICC_Uri = Uri.parse(SIM_URL);
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(ICC_Uri, null, null, null, null);
			int nameIdx = cursor.getColumnIndex("name");
			int phoneNumberIdx = cursor.getColumnIndex("number");
			int emailIdx = cursor.getColumnIndex("emails");

			while (cursor.moveToNext()) {
				// The contact is added to the list before its fields are filled. If a read throws
				// mid-row, the handler returns a list that holds this partly filled entry along
				// with the earlier ones.
				NabContactsUtilImpl.SimContact contact = new NabContactsUtilImpl.SimContact();
				contactList.add(contact);

				contact.name = cursor.getString(nameIdx);
				contact.phoneNumber = cursor.getString(phoneNumberIdx);
				contact.email = cursor.getString(emailIdx);
				if(contact.email != null && contact.email.endsWith(",")){
					contact.email = contact.email.substring(0, contact.email.length()-1);
				}
				mLog.verbose(TAG, " id = %s - name = %s - number = %s - email = %s",
						contact.contactId, contact.name, contact.phoneNumber, contact.email);
			}

		} catch (Exception e) {
			mLog.errorWithThrowable(TAG, "Yikes", e, new Object[0]);
			e.printStackTrace();
		}
		return contactList;
	}
	
	private void createContacts(ArrayList<NabContactsUtilImpl.SimContact> contactList,
			NabContactsUtilImpl.PhoneAccount account) {
		mLog.debug(TAG, "Create contacts for account %s and type %s ",
				account.accountName, account.accountType);
		// Each contact gets its own batch, so a failed insert for one contact does not stop the
		// rest.
		for (NabContactsUtilImpl.SimContact contact : contactList) {
			addNewContact(contact, account);
		}
	}

	class PhoneAccount {

		protected String accountName;

		protected String accountType;

		protected PhoneAccount(String name, String type) {
			accountName = name;
			accountType = type;
		}
	}
	
	class SimContact {
		protected String contactId;
		protected String name;
		protected String email;
		protected String phoneNumber;

		private SimContact() {
		}
	}

	private void addNewContact(NabContactsUtilImpl.SimContact contact,
			NabContactsUtilImpl.PhoneAccount account) {
		ArrayList<ContentProviderOperation> contentProviderOperation = new ArrayList<ContentProviderOperation>();

		// The raw contact insert must stay at position 0, because every following row takes its
		// RAW_CONTACT_ID from the result of operation 0 through withValueBackReference.
		contentProviderOperation.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, account.accountType)
				.withValue(RawContacts.ACCOUNT_NAME, account.accountName)
				.build());

		contentProviderOperation.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE,
						StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						StructuredName.DISPLAY_NAME,
						contact.name).build());

		if (contact.phoneNumber != null && contact.phoneNumber.length() > 0) {
			contentProviderOperation
					.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(
									Data.RAW_CONTACT_ID,
									0)
							.withValue(
									Data.MIMETYPE,
									Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER,
									contact.phoneNumber)
							.withValue(
									Phone.TYPE,
									Phone.TYPE_MOBILE)
							.build());
		}
		 // Unlike the phone check, this check lets an empty e-mail through, so a SIM value of ","
		 // becomes "" and still produces an e-mail row.
		 if (contact.email != null) {
          contentProviderOperation.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                  .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                  .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                  .withValue(Email.ADDRESS, contact.email).withValue(Email.TYPE, Email.TYPE_HOME).build());
      }

		try {
			ContentResolver contentResolver = context.getContentResolver();
			// Any exception from applyBatch is printed and swallowed, so the caller cannot tell
			// which contacts failed to insert.
			contentResolver.applyBatch(ContactsContract.AUTHORITY,
					contentProviderOperation);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
