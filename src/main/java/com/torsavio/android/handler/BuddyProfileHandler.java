/*
 * Handles buddy-preference, profile and buddy events by choosing a branch on the event name. Each
 * branch runs a remote operation through runWsgOperationForResult and, only when the reply's
 * parent priority is 0, writes the result into the local contacts provider. The profile is one
 * contacts row with profile=1: hasProfileContact and getProfileContactId find it, and
 * applyContactsOperation either inserts it fresh or deletes and re-inserts it, together with its
 * data rows, in one applyBatch. Buddy results are matched to contacts rows by the wsgid or
 * buddy_user_id column. Every helper reads the context field, which handleEventInternal sets
 * before dispatching.
 */
package com.torsavio.android.handler;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.ContactsCloud.Contacts;
import com.torsavio.android.wsgModel.addressBook.Operations;
import com.torsavio.android.wsgModel.buddyProfile.BuddyPreference;
import com.torsavio.android.wsgModel.buddyProfile.BuddyUser;
import com.torsavio.android.wsgModel.buddyProfile.BuddyUsers;
import com.torsavio.android.wsgModel.contactsCommonObjects.Address;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.Email;
import com.torsavio.android.wsgModel.contactsCommonObjects.Im;
import com.torsavio.android.wsgModel.contactsCommonObjects.Telephone;
import com.torsavio.android.wsgModel.contactsCommonObjects.WebPage;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class BuddyProfileHandler extends AbstractWsgHandler {
  /**
   * Set again at the start of every handleEventInternal call and read by all private helpers, so
   * they work only after that assignment has run.
   */
  Context context;
  private static final String TAG = BuddyProfileHandler.class.getSimpleName();

  public BuddyProfileHandler() {
    // Passes null as the single superclass argument, where ConfigHandler passes a topic string.
    super(null);

  }

  @Override
  protected void handleEventInternal(Event event, ServiceReference serviceReference) {
    // Must come before any branch, because every content resolver call below goes through this
    // context.
    this.context = (Context) fContext.getService(Context.class.getName());
    log.debug(TAG, "handleEventInternal event topic is %s", event.getName());
    // Event names are compared one by one; a name that matches no branch does nothing.
    if (event.getName().equals("sp/action/getBuddyPreference")) {
      BuddyPreference buddyPref = (BuddyPreference) runWsgOperationForResult(event, 15);
      // The reply is read from the event's parent, and the cast result is used only when that
      // parent's priority is 0.
      if (event.getParent().getPriority() == 0) {
        Event eventResult = new Event();
        Hashtable buddyPrefHastable = new Hashtable();
        // The boolean becomes the string "on" or "off" under the key "buddystatus".
        if (buddyPref.getVisibleToBuddies())
          buddyPrefHastable.put("buddystatus", "on");
        else
          buddyPrefHastable.put("buddystatus", "off");
        eventResult.setProperties(buddyPrefHastable);
        // Replaces the parent with a new event that carries only this table, so callers read the
        // answer from event.getParent().getProperties().
        event.setParent(eventResult);

      }
    } else if (event.getName().equals("sp/action/getProfile")) {

      Contact profileContact = (Contact) runWsgOperationForResult(event, 16);

      if (event.getParent().getPriority() == 0) {
        List<Contact> listContact = new ArrayList<Contact>();
        Log.d(TAG, " contact.getSource() " + profileContact.getSourceId());
        // A null source id means the stored profile row is deleted and nothing is inserted; when
        // no profile row exists, getProfileContactId returns 0 and the delete matches "_id=0".
        if (profileContact.getSourceId() == null) {
          String[] selectionArgs = {String.valueOf(getProfileContactId())};
          context.getContentResolver().delete(Contacts.CONTENT_URI, "_id=?", selectionArgs);
        } else {
          // The contact is flagged and has clearDirty(false) called on it before
          // applyContactsOperation turns it into content values.
          profileContact.markAsProfile(true);
          profileContact.clearDirty(false);
          listContact.add(profileContact);
          // An existing profile row takes the MODS path with newUser false, which deletes and
          // re-inserts the row; with no profile row, ADDS with newUser true inserts it. Both
          // operations share one case in applyContactsOperation, so only newUser chooses the
          // branch there.
          if (hasProfileContact())
            applyContactsOperation(listContact, Operations.MODS, false, false);
          else
            applyContactsOperation(listContact, Operations.ADDS, true, false);

        }
      }

    } else if (event.getName().equals("sp/action/getBuddies")) {
      this.fetchBuddies(event);

    } else if (event.getName().equals("sp/action/modifyBuddyPreference")) {
      runWsgOperationForResult(event, 18);
      event.setParent(event.getParent());
    } else if (event.getName().equals("sp/action/modifyProfile")) {
      runWsgOperationForResult(event, 19);

      if (event.getParent().getPriority() == 0) {
        List<Contact> listContact = new ArrayList<Contact>();
        // The contact stored here comes from the request's "profilecontact" property, not from the
        // operation result, and the property must hold a Contact.
        Contact profileContact = (Contact) event.getProperties().get("profilecontact");
        profileContact.clearDirty(false);
        listContact.add(profileContact);
        if (hasProfileContact())
          applyContactsOperation(listContact, Operations.MODS, false, false);
        else
          applyContactsOperation(listContact, Operations.ADDS, true, false);

      }
      event.setParent(event.getParent());
    } else if (event.getName().equals("sp/action/modifyBuddies")) {
      this.modifyBuddies(event);
    }
  }

  /**
   * Returns true when at least one row has profile=1; a null cursor counts as no profile. The
   * cursor is closed on both outcomes.
   */
  private boolean hasProfileContact() {
    String[] args = {"1"};
    Cursor cursorId = context.getContentResolver().query(Contacts.CONTENT_URI, null, "profile=?", args, null);
    boolean hasProfile = cursorId != null && cursorId.getCount() > 0;
    if (cursorId != null)
      cursorId.close();
    return hasProfile;
  }

  /**
   * For each returned user, writes its status and buddy user id onto every contacts row whose
   * wsgid equals the user's wsg id. A user with no matching row changes nothing, and an empty list
   * makes no writes.
   */
  private void fetchBuddies(Event event) {
    BuddyUsers buddyUsers = (BuddyUsers) runWsgOperationForResult(event, 17);
    if (event.getParent().getPriority() == 0) {
      BuddyUser user = null;
      List<BuddyUser> listUser = buddyUsers.getUsers();
      int buddyUserSizes = listUser.size();
      for (int index = 0; index < buddyUserSizes; index++) {
        user = listUser.get(index);
        String wsgId = user.getWsgId();
        String status = user.getStatus();
        String buddyUserId = user.getBuddyUserId();
        String[] selectionArgs = {wsgId};
        ContentValues contentValues = new ContentValues();
        contentValues.put("buddy_user_status", status);
        contentValues.put("buddy_user_id", buddyUserId);
        // With two returned users whose wsg ids match one row and no rows, this runs two updates,
        // and only the first changes a row.
        context.getContentResolver().update(Contacts.CONTENT_URI, contentValues, "wsgid=?", selectionArgs);
      }
    }
  }

  /**
   * Builds a request from the contacts table, sends it, then writes the accepted results back.
   * Each wsg id in "buddiesguid" is looked up to get its buddy_user_id, and the target status
   * comes from "buddiesstatustype". Results are then stored by buddy_user_id.
   */
  private void modifyBuddies(Event event) {
    String buddyStatusType = (String) event.getProperties().get("buddiesstatustype");
    List<String> buddyUserId = (List<String>) event.getProperties().get("buddiesguid");
    // The event must carry a list under "buddiesguid"; if the property is missing, this line
    // throws a NullPointerException.
    int numberOfBuddyUserId = buddyUserId.size();
    BuddyUsers buddies = new BuddyUsers();
    // The count is the number of ids requested, not the number of users added. For 3 ids where one
    // has no contacts row, the count is 3 and 2 users are added.
    buddies.setTotalCount(numberOfBuddyUserId);

    for (int index = 0; index < numberOfBuddyUserId; index++) {

      String[] selectionArgs = {buddyUserId.get(index)};
      String[] projection = {"buddy_user_id"};
      // A null projection returns all columns, so buddy_user_id is found by name through
      // getColumnIndex below.
      Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, null, "wsgid=?", selectionArgs, null);
      BuddyUser buddyUser = new BuddyUser();

      // Ids with no row, or a null cursor, add no user to the request.
      if (cursor != null && cursor.getCount() > 0)
        while (cursor.moveToNext()) {
          buddyUser.setWsgId(buddyUserId.get(index));
          String buddyUserIndex = cursor.getString(cursor.getColumnIndex("buddy_user_id"));
          buddyUser.setBuddyUserId(buddyUserIndex);
          buddyUser.setStatus(buddyStatusType);
          buddies.addUser(buddyUser);
        }

      if (cursor != null)
        cursor.close();
    }

    // The request travels as the "buddiesmap" event property, which must be set before the
    // operation runs.
    event.setProperty("buddiesmap", buddies);
    BuddyUsers buddyUsers = (BuddyUsers) runWsgOperationForResult(event, 20);

    if (event.getParent().getPriority() == 0) {
      BuddyUser user = null;
      List<BuddyUser> listUser = buddyUsers.getUsers();
      int buddyUserSizes = listUser.size();
      for (int index = 0; index < buddyUserSizes; index++) {
        user = listUser.get(index);
        int status = user.getResultCode();
        // Only entries with result code 4000 are written back; every other entry leaves its row
        // unchanged.
        if(status==4000){
          String wsgId=user.getWsgId();
          String buddyStatus=user.getStatus();
          String resultBuddyUserId=user.getBuddyUserId();
          String[] selectionArgs = {resultBuddyUserId};
          ContentValues contentValues = new ContentValues();
          contentValues.put("buddy_user_status", buddyStatus);
          contentValues.put("buddy_user_id", resultBuddyUserId);
          // Rows are matched by buddy_user_id, so only rows that already hold that id, for example
          // from fetchBuddies, are updated.
          context.getContentResolver().update(Contacts.CONTENT_URI, contentValues, "buddy_user_id=?", selectionArgs);
          
        }
      }
    }

  }

  /**
   * The annotation marks the method for API level 5, where ContentProviderOperation and applyBatch
   * first appeared. Only ADDS and MODS build operations; any other operation leaves the list
   * empty, so nothing is applied.
   */
  @TargetApi(5)
  private void applyContactsOperation(List<Contact> lContact, Operations contactOperation, boolean newUser, boolean oldUser) {
    log.debug(TAG, "In applyContactsOperation for " + lContact.size() + " contacts");

    ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

    switch (contactOperation) {
      case ADDS:
      case MODS:
        Iterator<Contact> it = lContact.iterator();
        while (it.hasNext()) {
          Contact contact = it.next();
          // Records the batch position of this contact's own insert. Every data row below
          // back-references that position, so the provider fills contact_id with the id the insert
          // produces. If the list already holds 5 operations, the contact insert is at index 5 and
          // all its data rows use 5.
          int tmpIndex = list.size();
          ContentValues cValues = contact.toContentValues();
          ContentValues nValues = contact.toNameValues();
          ContentValues nickNValues = contact.toNicknameValues();
          ContentValues oValues = contact.toOrganizationValues();
          // The event list, addresses, phones, emails, ims and web pages are iterated without null
          // checks, so each getter must return a list, which may be empty.
          List<ContentValues> lValues = contact.toEventValues();
          ContentValues notePValues = contact.toNoteValues();
          ContentValues uidCValues = contact.toRelationValues();

          // Both branches start with the same contact-row insert; only the values put on it
          // differ.
          ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Contacts.CONTENT_URI);
          if (newUser) {
            builder.withValues(cValues);
            list.add(builder.build());
            // Single-valued kinds are skipped when their values are null, while list kinds add one
            // data row per element, so the batch grows by a variable amount per contact.
            if (nValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(nValues);
              list.add(builder.build());
            }

            if (nickNValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(nickNValues);
              list.add(builder.build());
            }
            if (oValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(oValues);
              list.add(builder.build());
            }
            Iterator<ContentValues> lItr = lValues.iterator();
            while (lItr.hasNext()) {
              ContentValues tmpValues = lItr.next();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }
            if (notePValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(notePValues);
              list.add(builder.build());
            }

            List<Address> addrList = contact.getAddresses();
            Iterator<Address> addressIterator = addrList.iterator();
            while (addressIterator.hasNext()) {
              ContentValues tmpValues = addressIterator.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            List<Telephone> lphList = contact.getPhones();
            Iterator<Telephone> itlph = lphList.iterator();
            while (itlph.hasNext()) {
              ContentValues tmpValues = itlph.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            List<Email> lemList = contact.getEmails();
            Iterator<Email> itleml = lemList.iterator();
            while (itleml.hasNext()) {
              ContentValues tmpValues = itleml.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            List<Im> lIList = contact.getIms();
            Iterator<Im> itli = lIList.iterator();
            while (itli.hasNext()) {
              ContentValues tmpValues = itli.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            List<WebPage> lwList = contact.getWebPages();
            Iterator<WebPage> itlw = lwList.iterator();
            while (itlw.hasNext()) {
              ContentValues tmpValues = itlw.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            if (uidCValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(uidCValues);
              list.add(builder.build());
            }

          } else {
            // The replace path adds the "__sql_insert_or_replace__" flag and sets deleted to 0 on
            // the contact values.
            cValues.put("__sql_insert_or_replace__", Boolean.valueOf(true));
            cValues.put("deleted", Integer.valueOf(0));
            builder.withValues(cValues);
            list.add(builder.build());

            // This delete runs at once through the resolver, before the batch is applied, and it
            // repeats for each contact in the list. The old profile row is therefore already gone
            // when applyBatch runs.
            String[] selectionArgs = {String.valueOf(getProfileContactId())};
            context.getContentResolver().delete(Contacts.CONTENT_URI, "_id=?", selectionArgs);

            // Data rows are built the same way as in the new-user branch and back-reference the
            // re-inserted contact row.
            if (nValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(nValues);
              list.add(builder.build());
            }

            if (nickNValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(nickNValues);
              list.add(builder.build());
            }
            if (oValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(oValues);
              list.add(builder.build());
            }
            Iterator<ContentValues> lItr = lValues.iterator();
            while (lItr.hasNext()) {
              ContentValues tmpValues = lItr.next();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }
            if (notePValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(notePValues);
              list.add(builder.build());
            }

            List<Address> addrList = contact.getAddresses();
            Iterator<Address> addressIterator = addrList.iterator();
            while (addressIterator.hasNext()) {
              ContentValues tmpValues = addressIterator.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            List<Telephone> lphList = contact.getPhones();
            Iterator<Telephone> itlph = lphList.iterator();
            while (itlph.hasNext()) {
              ContentValues tmpValues = itlph.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            List<Email> lemList = contact.getEmails();
            Iterator<Email> itleml = lemList.iterator();
            while (itleml.hasNext()) {
              ContentValues tmpValues = itleml.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            List<Im> lIList = contact.getIms();
            Iterator<Im> itli = lIList.iterator();
            while (itli.hasNext()) {
              ContentValues tmpValues = itli.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            List<WebPage> lwList = contact.getWebPages();
            Iterator<WebPage> itlw = lwList.iterator();
            while (itlw.hasNext()) {
              ContentValues tmpValues = itlw.next().toContentValues();
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(tmpValues);
              list.add(builder.build());
            }

            if (uidCValues != null) {
              builder = ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI);
              builder.withValueBackReference("contact_id", tmpIndex);
              builder.withValues(uidCValues);
              list.add(builder.build());
            }

          }

        }
        break;
      default:
        break;
    }

    // applyBatch is called only when at least one operation was built, and the whole list goes to
    // the provider in one call.
    if (list.size() > 0) {
      try {
        log.debug(TAG, "Before applying remaining " + list.size() + " operations in DB");
        context.getContentResolver().applyBatch("com.minonia.contactsprovider", list);
        list.clear();
        log.debug(TAG, "After applying remaining operations");
      } catch (RemoteException e) {
      } catch (OperationApplicationException e2) {
      }
    }
  }

  /**
   * Returns the _id of the last row with profile=1 that the cursor yields, or 0 when no row exists
   * or the cursor is null. If the rows come back as ids 7 then 12, the loop overwrites id and the
   * result is 12.
   */
  private int getProfileContactId() {
    int id = 0;
    String[] args = {"1"};
    String[] projection = {"_id"};
    Cursor cursorId = context.getContentResolver().query(Contacts.CONTENT_URI, projection, "profile=?", args, null);
    if (cursorId != null) {
      Log.d(TAG, "cursorId.getCount() :" + cursorId.getCount());
    }
    if (cursorId != null && cursorId.getCount() > 0) {
      while (cursorId.moveToNext()) {
        id = cursorId.getInt(cursorId.getColumnIndex("_id"));
      }
    }
    if (cursorId != null)
      cursorId.close();
    return id;
  }
}
