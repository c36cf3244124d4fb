package com.torsavio.android.DataMapping;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.wsgModel.contactsCommonObjects.Address;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.Email;
import com.torsavio.android.wsgModel.contactsCommonObjects.Im;
import com.torsavio.android.wsgModel.contactsCommonObjects.Telephone;
import com.torsavio.android.wsgModel.contactsCommonObjects.WebPage;

import java.util.ArrayList;

/**
 * Data rows need the ContactsContract-style API introduced at API level 5.
 */
@TargetApi(5)
public class CloudContactsBuilder {

  /**
   * Builds a stack of {@link ContentProviderOperation} to insert the data
   * rows of a contact using the given {@link Contact} object as data
   * @param backRefId The index of the operation that inserts the contact;
   *        its result is used as the contact id of every data row
   *        inserted here. No contact row is inserted by this function.
   * @param contact The {@link Contact} object containing all corresponding
   *        contact data to be inserted. This has named getter functions
   *        to translate fields from the object into an appropriate
   *        {@link ContentValues} object
   * @return A stack of {@link ContentProviderOperation} objects to be
   *         applied in a batch
   */
  public static ArrayList<ContentProviderOperation> buildOperations(int backRefId, Contact contact) {
    // Order of inserts: name, nickname, organization, events, note, addresses, phones, emails,
    // IMs, web pages, relation.
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    // get an appropriate list of data elements
    // we only insert one element at most from the following...
    ContentValues nameValues = contact.toNameValues();
    // Single-valued parts are skipped when their values are null. List-valued parts add one row
    // per element.
    if (nameValues != null)
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          nameValues).build());
    ContentValues nickValues = contact.toNicknameValues();
    if (nickValues != null)
      operations.add(
          newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          nickValues).build());
    ContentValues organizationValues = contact.toOrganizationValues();
    if (organizationValues != null)
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          organizationValues).build());
    // we can have multiple events
    for (ContentValues eventValues : contact.toEventValues())
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          eventValues).build());
    ContentValues noteValues = contact.toNoteValues();
    if (noteValues != null)
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          noteValues).build());

    // we can also have multiple postal addresses, emails, and
    // telephones...
    for (Address address : contact.getAddresses())
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          address.toContentValues()).build());
    for (Telephone telephone : contact.getPhones())
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          telephone.toContentValues()).build());
    for (Email email : contact.getEmails())
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          email.toContentValues()).build());

    // multiple IM's can occur as well
    for (Im im : contact.getIms())
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          im.toContentValues()).build());
    for (WebPage webpage : contact.getWebPages())
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          webpage.toContentValues()).build());
    ContentValues relationValues = contact.toRelationValues();
    if (relationValues != null)
      operations.add(newInsertBuilder(ContactsCloud.Data.CONTENT_URI,
          "contact_id",
          backRefId,
          relationValues).build());
    return operations;
  }

  /**
   * The back reference puts the result id of operation backRefId into backRefKey. For example,
   * backRefId 0 means every row uses the id from the first operation in the batch, so the contact
   * insert must come before these rows in the same batch.
   */
  private static ContentProviderOperation.Builder newInsertBuilder(Uri insertURI,
      String backRefKey,
      int backRefId,
      ContentValues contentValues) {
    // withValues is applied after the back reference, so a "contact_id" in contentValues would
    // replace it.
    return ContentProviderOperation.newInsert(insertURI).withValueBackReference(backRefKey,
        backRefId).withValues(contentValues);
  }

}
