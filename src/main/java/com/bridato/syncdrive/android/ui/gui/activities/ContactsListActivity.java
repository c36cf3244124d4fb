/*
 * Contact picker that asks the system contacts app for one contact and returns its display name
 * and email addresses to the screen that started it. onCreate first reads the stored application
 * state: after a crash it marks the app as exiting, cancels the notification, closes itself and
 * starts the app's launcher activity instead of picking. Otherwise it registers a receiver for the
 * app-exit broadcast and starts the pick with request code 1. onActivityResult then queries the
 * chosen contact for its name and emails, packs them into the result extras and finishes.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.ContactsWrapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.application.SyncDrive;

import java.util.ArrayList;

import javax.inject.Inject;

public class ContactsListActivity extends android.app.ListActivity {

	@Inject ApiConfigManager mApiConfigManager;
    @Inject NotificationCreator mNotificationCreator;
    @Inject  ContactsWrapper mContactsWrapper ;
	@Inject  LocalDescriptionHelper mLocalDescriptionHelper;
	@Inject  Log mLog;
    /**
     * fillDataForContact appends to this list, and onActivityResult adds it to the result only
     * when it is not empty.
     */
    private final ArrayList<String> emailAddresses = new ArrayList<String>();

    /**
     * Set true when the screen leaves together with the app, either on the crash path or through
     * exitApplication.
     */
    protected boolean exiting;
	
    private ContactsListActivity$ApplicationExitEventReceiver exitEventReceiver = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((InjectedApplication)getApplicationContext()).inject(this);
		// Stays false on a normal start; true skips both the receiver registration and the contact
		// pick.
		boolean isCrashingOrForceClosing = false; 
        mLog.debug("gui.activities.ContactsListActivity", "checkIfAppForceCloseOrCrashed.called");
        // After a crash the app exits and is started again through its launcher intent
        if(mApiConfigManager.getApplicationState() == ApplicationState.CRASHED) {
            mLog.debug("gui.activities.ContactsListActivity", "Exiting due to application crash");
            isCrashingOrForceClosing = true;
            // Moving the state off CRASHED means this branch is not taken again on a later
            // onCreate unless the state is set back to CRASHED.
            mApiConfigManager.setApplicationState(ApplicationState.EXITING);
            mNotificationCreator.cancelNotification();
            mApiConfigManager.setAppStateIfNotCrashed(ApplicationState.EXITING);
            setExiting(true);
            // finish is called only if the activity is not already finishing.
            if (!isFinishing()) {
                finish();
            }
            // Starts the app's own launch intent, with CATEGORY_LAUNCHER added, so the app opens
            // again after this screen closes.
            ContactsListActivity.this.startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()).addCategory(Intent.CATEGORY_LAUNCHER));
        }
        if(! isCrashingOrForceClosing){
	        // The picker closes with the rest of the app when the app exits.
	        exitEventReceiver = new ContactsListActivity$ApplicationExitEventReceiver();
	        exitEventReceiver.activity = this;
	        // Registered only on the normal path; onDestroy unregisters it when it is set.
	        SyncDrive.registerAppReceiver(this, exitEventReceiver, new IntentFilter(SyncDrive.ACTION_APPLICATION_EXIT));
	        Intent intent = new Intent(Intent.ACTION_PICK,
	                mContactsWrapper.getContactsUri());
	        // Request code 1 is the only case onActivityResult handles.
	        startActivityForResult(intent, 1);
        }
	}
	
	/**
	 * Logs the id and display name of every contact; the cursor is closed in the finally block
	 * even if reading fails.
	 */
	private void listAllData() {
	    mLog.debug("gui.activities.ContactsListActivity","> listAllData()");
	    Cursor people = getContentResolver().query(
	            mContactsWrapper.getContactsUri(), null, null, null, null);
	    if(people != null) {
	        try {
	            while (people.moveToNext()) {
	                String contactId = people.getString(people
	                        .getColumnIndex(mContactsWrapper.getContactIdColumn()));
	                String name = people
	                        .getString(people
                                .getColumnIndex(mContactsWrapper.getDisplayNameColumn()
	                                ));
	                mLog.debug("gui.activities.ContactsListActivity", "\tID = %s, name= %s",
	                        contactId, name);
	            }
	        } finally {
	            mLocalDescriptionHelper.closeCursor(people);
	        }
	    }
	    mLog.debug("gui.activities.ContactsListActivity","< listAllData()");
	}

	/**
	 * Retrieve the full name of the contact by URI.
	 * 
	 * @param contactData
	 *            the URI of the contact
	 * @return the full name of the contact, or null if not found
	 */
	private String getContactName(Uri contactData) {
        String contactFullName= null;
		Cursor cursor = getContentResolver().query(contactData, new String[] {mContactsWrapper.getDisplayNameColumn()}, null, null,
				null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
				    contactFullName = cursor.getString(cursor.getColumnIndex(mContactsWrapper.getDisplayNameColumn()));
				}
			} finally {
				mLocalDescriptionHelper.closeCursor(cursor);
			}
		}
		return contactFullName;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    mLog.debug("gui.activities.ContactsListActivity", "onActivityResult(requestCode=%d, resultCode=%d)",
	            requestCode, resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick is handled before the switch, so the request-code branch runs only for
		// other result codes.
		if (resultCode == Activity.RESULT_CANCELED) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
			return;
		}

		switch (requestCode) {
		case 1:
		    listAllData();
			// The returned URI names the chosen contact and is used for both the email lookup and
			// the name query.
			Uri contactData = data.getData();
			String uri = contactData.toString();

			if (uri != null){
			    mLog.debug("gui.activities.ContactsListActivity", "URI = %s",uri);
			}
			fillDataForContact(mLog,mContactsWrapper,mLocalDescriptionHelper,contactData, emailAddresses,this);

			Bundle extras = new Bundle();
			// A null name, meaning no matching row, leaves the name extra out of the result.
			String name = getContactName(contactData);

			if (name != null){
					extras.putString("name:", name);
			}
			if (this.emailAddresses.size()>0){
				extras.putStringArrayList("email:",emailAddresses);
			}
			Intent intent = new Intent();
			intent.putExtras(extras);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

    /**
     * For each row of the contact URI it reads the contact id and queries the email table where
     * the email contact-id column equals that id, adding every address found; a contact with two
     * addresses adds two entries, and duplicates are kept.
     */
    private static void fillDataForContact(Log log, ContactsWrapper contactsWrapper,
	        LocalDescriptionHelper localDescriptionHelper, Uri contact,
	        ArrayList<String> emailArrayList, Activity context) {
	    log.debug("gui.activities.ContactsListActivity","fillDataForContact()");
		Cursor people = context.getContentResolver().query(contact, null,
				null, null, null);
		if (people != null) {
			Cursor emailsCursor = null;
		    while (people.moveToNext()) {
				String contactId = people.getString(people
						.getColumnIndex(contactsWrapper.getContactIdColumn()));
				String email = null;
				// The id is passed as a selection argument for the "=?" placeholder instead of
				// being joined into the selection text.
				try {
    				// query emails for the corresponding contact
    				emailsCursor = context.getContentResolver().query(
    						contactsWrapper.getEmailsUri(),
    						new String[] { contactsWrapper.getEmailAddressColumn(), contactsWrapper.getEmailTypeColumn() },
    						contactsWrapper.getEmailContactIdColumn()+"=?", new String[] { String.valueOf(contactId) },
    						null);
    				while (emailsCursor.moveToNext()) {
    					email = emailsCursor
    							.getString(emailsCursor
    									.getColumnIndex(contactsWrapper.getEmailAddressColumn()));
    					emailArrayList.add(email);
    				}
    				
    				// always close the emailsCursor
    				emailsCursor.close();
				}
				finally{
					// Runs even when reading an address fails, so the email cursor of this row is
					// closed before the next row is read.
					localDescriptionHelper.closeCursor(emailsCursor);
				}
			}

			// The contact cursor is closed only after every row's emails have been read.
			localDescriptionHelper.closeCursor(people);
		}
	}
	
	@Override
	protected void onDestroy() {
		// On the crash path no receiver was registered, so the null check skips unregistering;
		// clearing the field means a repeated call skips it as well.
		if (exitEventReceiver != null) {
			unregisterReceiver(exitEventReceiver);
			exitEventReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Synchronized on this activity so that writes to the flag from different callers do not
	 * overlap.
	 */
	private synchronized void setExiting(boolean exiting){
		this.exiting = exiting;
	}
	
	/**
	 * Called by the exit receiver: marks the screen exiting, sets the EXITING state through
	 * setAppStateIfNotCrashed and closes the screen.
	 */
	protected final void exitApplication() {
	    	setExiting(true);
	        mApiConfigManager.setAppStateIfNotCrashed(ApplicationState.EXITING);
	        finish();
	    }
}
