/*
 * Turns one vCard into a batch of ContentProviderOperations and applies them to the contacts
 * provider in a single applyBatch call. The batch creates one raw contact plus its data rows:
 * name, nicknames, phones, emails, addresses, IM, events, relations, URLs, notes, photos and
 * organization. Construction reads the account to write into and the per-field row limits from
 * DBMappingXmlParser. The phone, email, address, IM-property and birthday adders check the working
 * copy in limits, and most of them decrement it. resetLimits rebuilds that copy from defaultLimits
 * after each contact's operations are built. Every data row points at the raw contact by a back
 * reference to the first operation, so that insert must stay first in the batch.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.contacts;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.bridato.syncdrive.android.model.nab.Util.DBMappingXmlParser;
import com.bridato.syncdrive.android.model.nab.Util.DBMappingXmlParser$Account;
import com.bridato.syncdrive.android.model.nab.Util.DBMappingXmlParser$Field;
import com.bridato.syncdrive.android.model.nab.Util.DBMappingXmlParser$WriteAccount;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;
import com.bridato.syncdrive.android.model.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContactOperations  {
    private static final String TAG = ContactOperations.class.getSimpleName();
    /**
     * Stays null unless loadAccount finds a usable write account; insertContact also treats an
     * empty value as null.
     */
    String accountName = null;
    String accountType = null;
    /**
     * Mapping read through getDbmappingvalues; loadAccount takes the list of accounts from its
     * "accounts" entry.
     */
    private Map<String, Object> dbMappingValues;
    /**
     * Remaining allowed row count per field id for the contact being built. SparseIntArray.get
     * returns 0 for a missing id, so a field with no entry gets no limit-checked rows.
     */
    private SparseIntArray limits;
    /**
     * Field id to maximum row count, starting from VcardContactUtil.getDefaultLimits and
     * overwritten by the "fields" entries of the parsed mapping.
     */
    private SparseIntArray defaultLimits;
    /**
     * insertContact calls contains on this list without a null check, so it must be non-null
     * whenever a non-null vCard is inserted.
     */
    private List<String> excludedKeys = new ArrayList<String>();
    private Context context;
    private Log logger;
    DBMappingXmlParser mappingParser;
    /**
     * Date format name for birthdays; loadFieldLimits may replace it, and addBirthdays reformats
     * dates only when it does not contain "samsung".
     */
    String dateValueType = "Date_samsung";
    /**
     * Order matters: dbMappingValues must be set before loadAccount reads it, and loadFieldLimits
     * must fill defaultLimits and limits before any adder calls limits.get.
     */
    @Inject
    public ContactOperations(Context context, Log logger,
            DBMappingXmlParser mappingParser){
        this.context = context;
        this.logger = logger;
        this.mappingParser = mappingParser;
        this.dbMappingValues = mappingParser.getDbmappingvalues();
        loadAccount();
        loadFieldLimits();
    }



    /**
     * Sets the excluded keys.
     *
     * @param excludedKeys
     *            the new excluded keys
     */
    public final void setExcludedKeys(List<String> excludedKeys) {
        // Keeps the caller's list reference rather than a copy, so later changes by the caller,
        // and clearExcludedKeys, act on that same list.
        this.excludedKeys = excludedKeys;
    }

    /**
     * Clear the excluded keys
     */
    public final void clearExcludedKeys() {
        if (excludedKeys != null) {
            excludedKeys.clear();
        }
    }

    /**
     * Builds and applies the batch for one vCard. A null vCard, or one whose key is in
     * excludedKeys, is skipped, and success is still reported for it. Returns 0 on every path that
     * returns normally.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final int insertContact(VCard vcard,ContactOperations$ContactsRestoreCallback callback) {
        ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
        // cpo is empty here, so backref is 0, the index of the raw-contact insert added next; each
        // data row's RAW_CONTACT_ID is filled from that operation's result when the batch runs.
        int backref = cpo.size();
        // onStart runs before the skip check, so a skipped vCard still gets onStart followed by
        // onSuccess.
        callback.onStart();
        //Adding display name first by inserting to rawcontacts
        if (vcard != null
                && !excludedKeys.contains(VcardContactUtil.getContactKey(vcard))) {
            // An empty account name or type becomes null, so the raw contact gets null in both
            // account columns rather than empty strings.
            String accountName = TextUtils.isEmpty(this.accountName) ? null : this.accountName;
            String accountType = TextUtils.isEmpty(this.accountType) ? null : this.accountType;
            cpo.add(ContentProviderOperation
                    .newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE,accountType)
                    .withValue(RawContacts.ACCOUNT_NAME,accountName).build());
            // buildNameValues can return null; then no StructuredName row is added, but the raw
            // contact is still created.
            ContentValues cv = VcardContactUtil.buildNameValues(vcard);
            if (cv != null) {
                cpo.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                StructuredName.CONTENT_ITEM_TYPE).withValues(cv)
                        .build());
            }
           // Every adder appends to the same list after the raw-contact insert, so all of them
           // reuse backref 0; their call order only sets the order of rows in the batch.
           addNicknames(vcard, cpo, backref);
           addPhones(vcard, cpo, backref);
           addEmails(vcard, cpo, backref);
           addAddresses(vcard, cpo, backref);
           // Extended (X-) properties feed three paths: IM keys for addImProperties,
           // X-ANDROID-CUSTOM values for addCustomProperties, and grouped properties for
           // addLabeledProperties.
           List<RawProperty> rawValues = vcard.getExtendedProperties();
           List<String> keys = VcardContactUtil.getPropertyNames(rawValues);
           List<String> imKeys = VcardContactUtil.filterKeys(keys, VcardContactUtil.imPropertyNames);
           addImProperties(vcard, cpo, backref, imKeys);
           // IMPP properties go through addInstantMessages with no limit check, unlike the X- IM
           // properties handled just above.
           addInstantMessages(vcard, cpo, backref);
           addCustomProperties(cpo, backref, rawValues, keys);
           addLabeledProperties(cpo, backref, rawValues);
           addBirthdays(vcard, cpo, backref);
           addUrls(vcard, cpo, backref);
           addNotes(vcard, cpo, backref);
           addPhotos(vcard, cpo, backref);
            // Only the first organization and the first title are stored
            List<Organization> orgs = vcard.getOrganizations();
            List<Title> titles = vcard.getTitles();
            // Title and organization share one Organization row. For example, with no ORG and one
            // TITLE, buildOrganizationValues receives a null organization and that title.
            if (orgs.size() > 0 || titles.size() > 0) {
                Organization org =  null;
                Title title = null;
                if (orgs.size() > 0) {
                    org = orgs.get(0);
                }
                if (titles.size() > 0) {
                    title = titles.get(0);
                }
                cpo.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValues(VcardContactUtil.buildOrganizationValues(org, title))
                        .build());
            }

            //apply operations on the list
            resetLimits();
            // All rows are written by one applyBatch call. RemoteException,
            // OperationApplicationException and any other Exception each lead to onFailure. An
            // exception thrown by onSuccess itself also reaches the last catch and triggers
            // onFailure.
            try {
                context.getContentResolver().applyBatch(
                        ContactsContract.AUTHORITY, cpo);
                callback.onSuccess();
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.onFailure();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                callback.onFailure();
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }
          } else {
            logger.debug(TAG, "The vcard is null or It must be a duplicate Contact hence we could not insert the contact");
            //Nothing has been inserted, but success is still reported
            callback.onSuccess();
          }
          return 0;
    }

    /**
     * Adds one birthday Event row per non-null BDAY while field id 7 has a positive limit. That
     * limit is checked but never decremented, so every birthday passes once it is positive.
     */
    private void addBirthdays(VCard vcard, ArrayList<ContentProviderOperation> cpo,
                int backref) {
        List<Birthday> birthdays = vcard.getBirthdays();
            for (Birthday birthday : birthdays) {
                if (birthday != null) {
                    String dateValue = VcardContactUtil
                            .getBirthdayValue(birthday);
                    if (limits.get(7) > 0) {
                        String bDay = VcardContactUtil.getBirthdayValue(birthday);
                        // When the format name lacks "samsung", the text is parsed as yyyy-MM-dd
                        // and reformatted with the pattern from getDatePattern. For example,
                        // "1990-05-17" with a pattern of dd.MM.yyyy becomes "17.05.1990". If
                        // parsing fails, date stays null and the original text is kept.
                        if (!(dateValueType.contains("samsung"))) {
                            String pattern = VcardContactUtil.getDatePattern(dateValueType);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            logger.info(TAG, "Bday Format %sF ", birthday.getText());
                            Date date = null;
                            try {
                                date = sdf.parse(bDay);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            sdf = new SimpleDateFormat(pattern);
                            if (date != null) {
                                bDay = sdf.format(date);
                            }
                            logger.info(TAG, "Bday Formatd %sF %s c %s", birthday, sdf, bDay);
                        }
                        // START_DATE is set twice; the later withValue replaces the earlier one in
                        // the builder's values, so the stored date is bDay.
                        cpo.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(Phone.RAW_CONTACT_ID,
                                                backref)
                                        .withValue(ContactsContract.Data.MIMETYPE,
                                                Event.CONTENT_ITEM_TYPE)
                                        .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                                        .withValue(Event.START_DATE, dateValue)
                                        .withValue(Event.START_DATE, bDay).build());
                    }
                }
            }

    }

    /**
     * Groups extended properties by their vCard group prefix, so item1.X-ABDATE and
     * item1.X-ABLabel land in the same list. Each group of at least two properties becomes an
     * Event, Nickname or Relation row. Groups are visited in HashMap order, so row order need not
     * follow the vCard. These rows take no limits.
     */
    private void addLabeledProperties(ArrayList<ContentProviderOperation> cpo, int backref,
            List<RawProperty> rawValues) {
        // Process X-AB properties
        Map<String, List<VcardItemGroupProperties>> xabs = new HashMap<String, List<VcardItemGroupProperties>>();
        for (RawProperty rawProperty : rawValues) {
           String groupKey = rawProperty.getGroup();
           if(!TextUtils.isEmpty(groupKey)){
               List<VcardItemGroupProperties> property = xabs.get(groupKey);
               // The list is created on the group's first property; putting it back each time is
               // harmless because the key already maps to the same list.
               if(property == null){
                   property = new ArrayList<VcardItemGroupProperties>();
               }
               VcardItemGroupProperties entry = new VcardItemGroupProperties();
               entry.setName(rawProperty.getPropertyName());
               entry.setValue(rawProperty.getValue());
               property.add(entry);
               xabs.put(groupKey, property);
           }
        }
        Iterator<Entry<String, List<VcardItemGroupProperties>>> it = xabs.entrySet().iterator();
        while(it.hasNext()){
            Entry<String, List<VcardItemGroupProperties>> pairs = it.next();
            List<VcardItemGroupProperties> val = pairs.getValue();
            if(val != null && val.size() >=2){
                int flag = 0;
                String xabtype = null;
                String extraData = null;
                // Property names are matched case-sensitively. If a group holds several date or
                // related-name entries, the last one sets both the value and the row kind, and the
                // last X-ABLabel sets the label.
                for(VcardItemGroupProperties voneprop : val){
                    String tmpKey = voneprop.getName();
                    if(tmpKey.equals("X-ABDATE")){
                        xabtype = voneprop.getValue();
                        flag = 1;
                    }else if(tmpKey.equals("X-ABRELATEDNAMES")){
                        xabtype = voneprop.getValue();
                        flag = 2;
                    }else if(tmpKey.equals("X-ABLabel")){
                        extraData = voneprop.getValue();
                    }
                }
                switch(flag){
                case 1:
                    // A date row needs both a value and a label; the label is mapped to an Event
                    // type by getEventType.
                    if (!TextUtils.isEmpty(xabtype) && !TextUtils.isEmpty(extraData)) {
                        int type = VcardContactUtil.getEventType(extraData);
                        cpo.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        Event.CONTENT_ITEM_TYPE)
                                .withValue(Event.START_DATE,xabtype)
                                .withValue(Event.TYPE, type).build());
                    }
                    break;
                case 2:
                    // For example, item1.X-ABRELATEDNAMES:Sam with item1.X-ABLabel:Nickname yields
                    // a Nickname row "Sam". Any other label yields a Relation row typed by
                    // getRelationType. A group without a label is dropped.
                    if (extraData != null) {
                        if (extraData.equals("Nickname")) {
                            cpo.add(ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(Phone.RAW_CONTACT_ID,
                                                    backref)
                                            .withValue(ContactsContract.Data.MIMETYPE,
                                                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, xabtype).build());
                        } else {
                            int rtype = VcardContactUtil.getRelationType(extraData);
                            cpo.add(ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(Phone.RAW_CONTACT_ID,
                                            backref)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            Relation.CONTENT_ITEM_TYPE)
                                    .withValue(Relation.NAME, xabtype)
                                    .withValue(Relation.TYPE, rtype)
                                    .build());
                        }

                     }
                    break;
                }
            }
        }

    }

    /**
     * Adds one Im row per non-null IMPP, storing the handle and the protocol mapped by
     * getImProtocol, with no limit check.
     */
    private static void addInstantMessages(VCard vcard, ArrayList<ContentProviderOperation> cpo, int backref) {
        // Process Instant messages
           List<Impp> ims = vcard.getImpps();
           for(Impp im : ims){
               if(im != null){
                   String data = im.getHandle();
                   int type = VcardContactUtil.getImProtocol(im.getProtocol());
                   cpo.add(ContentProviderOperation
                           .newInsert(ContactsContract.Data.CONTENT_URI)
                           .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                           .withValue(ContactsContract.Data.MIMETYPE,
                                   Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, data)
                           .withValue(Im.PROTOCOL, type).build());

               }
           }


    }

    /**
     * Each IM X-property key maps to a protocol and then to a limit field id. Each row added
     * decrements that field, and rows past the limit are dropped without notice.
     */
    private void addImProperties(VCard vcard, ArrayList<ContentProviderOperation> cpo, int backref, List<String> imKeys) {
        // Process Instant Messaging protocols
        for(String key : imKeys){
            if(key != null){
                RawProperty prop = vcard.getExtendedProperty(key);
                if(prop != null){
                    String data = prop.getValue();
                    int type = VcardContactUtil.getImProtocol(key);
                    int field = VcardContactUtil
                            .getImField(type);
                    if (limits.get(field) > 0) {
                        decrementLimit(field);
                        cpo.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        Im.CONTENT_ITEM_TYPE)
                                .withValue(Im.DATA, data)
                                .withValue(Im.PROTOCOL, type).build());
                    }
                }
            }
        }

    }

    /**
     * Adds one address row per non-null ADR while its field's limit allows. The row's columns come
     * entirely from buildAddressValues.
     */
    private void addAddresses(VCard vcard, ArrayList<ContentProviderOperation> cpo, int backref) {
        List<Address> addresses = vcard.getAddresses();
           for (Address address : addresses) {
               if(address != null){
                   String addrType = address.getParameters().getType();

                   // TYPE_OTHER is the fallback when the address has no TYPE parameter.
                   int type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                   if (addrType != null) {
                       type = VcardContactUtil
                               .getAddressType(addrType);
                   }
                   // From here, type holds the limit field id rather than the address type; the
                   // stored row does not use it.
                   type = VcardContactUtil.getAddressField(type);
                   if (limits.get(type) > 0) {
                       decrementLimit(type);
                       cpo.add(ContentProviderOperation
                               .newInsert(ContactsContract.Data.CONTENT_URI)
                               .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                               .withValues(VcardContactUtil.buildAddressValues(address))
                               .build());
                   }
               }

           }

    }

    /**
     * Runs only when some extended property is named X-ANDROID-CUSTOM. Each custom value is split
     * on ';': the first element is the Android MIME type and the rest are data values. For
     * example, "vnd.android.cursor.item/nickname;Bo" becomes a Nickname row "Bo". No limits are
     * applied.
     */
    private static void addCustomProperties(ArrayList<ContentProviderOperation> cpo, int backref,
            List<RawProperty> rawValues, List<String> keys) {
        // Process Android custom vcard types
        if(keys.contains("X-ANDROID-CUSTOM")){
            List<String> customKeys = VcardContactUtil.getCustomValues(rawValues);
            for (String str : customKeys) {
                List<String> elements = new ArrayList<String>(Arrays.asList(str
                        .split(";")));
                if (elements.size() > 0 && elements.get(0).contains("vnd.android.cursor")) {
                    String ccType = VcardContactUtil.getMimeSubtype(Uri.parse(elements.get(0)));
                    if (ccType != null) {
                        // The subtype from getMimeSubtype is compared with each CONTENT_ITEM_TYPE
                        // minus its "vnd.android.cursor.item/" prefix. A nickname needs at least
                        // two elements; an event or relation needs three, the third being the
                        // type.
                        if (elements.size() > 1 && ccType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.replace("vnd.android.cursor.item/", ""))) {
                            cpo.add(ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(Phone.RAW_CONTACT_ID,
                                                    backref)
                                            .withValue(ContactsContract.Data.MIMETYPE,
                                                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, elements.get(1)).build());
                        } else if (elements.size() > 2 && ccType.equals(Event.CONTENT_ITEM_TYPE.replace("vnd.android.cursor.item/", ""))) {
                            cpo.add(ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                          .withValueBackReference(Phone.RAW_CONTACT_ID,
                                                  backref)
                                          .withValue(ContactsContract.Data.MIMETYPE,
                                                Event.CONTENT_ITEM_TYPE)
                                          .withValue(Event.START_DATE, elements.get(1))
                                          .withValue(Event.TYPE, elements.get(2)).build());
                        } else if (elements.size() > 2 && ccType.equals(Relation.CONTENT_ITEM_TYPE.replace("vnd.android.cursor.item/", ""))) {
                            // Event.TYPE and Relation.TYPE both name the data2 column in
                            // ContactsContract, so the third element becomes the relation's type.
                            cpo.add(ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(Phone.RAW_CONTACT_ID,
                                            backref)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            Relation.CONTENT_ITEM_TYPE)
                                    .withValue(Relation.NAME, elements.get(1))
                                    .withValue(Event.TYPE, elements.get(2)).build());
                         }
                    }
                }
            }
        }

    }

    /**
     * Adds the emails.
     *
     * @param vcard
     *            the vcard
     * @param cpo
     *            the cpo
     * @param backref
     *            the backref
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addEmails(VCard vcard, ArrayList<ContentProviderOperation> cpo, int backref) {
        // Process Email ids
        List<Email> emails = vcard.getEmails();
        // Email type comes from the TYPE parameter and picks the limit field; each accepted
        // address decrements it.
        for (Email email : emails) {
            if (email != null) {
                String setype = email.getParameters().getType();
                int type = VcardContactUtil.getEmailType(setype);
                int field = VcardContactUtil
                        .getEmailField(type);
                if (limits.get(field) > 0) {
                    decrementLimit(field);
                    ContentProviderOperation.Builder cpob = ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email.getValue())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type);
                            cpo.add(cpob.build());
                }
            }
        }
     }

    /**
     * Adds the phones.
     *
     * @param vcard
     *            the vcard
     * @param cpo
     *            the cpo
     * @param backref
     *            the backref
     */
    private void addPhones(VCard vcard, ArrayList<ContentProviderOperation> cpo, int backref) {
        // Process Phone numbers
        List<Telephone> phones = vcard.getTelephoneNumbers();
        // Phones work like emails: getPhoneType picks the type stored on the row and getPhoneField
        // picks the limit that gates and is decremented.
        for (Telephone phone : phones) {
            if (phone != null) {
                String ptype = phone.getParameters().getType();
                int type = VcardContactUtil.getPhoneType(ptype);
                int field = VcardContactUtil
                        .getPhoneField(type);
                if (limits.get(field) > 0) {
                    decrementLimit(field);
                    ContentProviderOperation.Builder cpob = ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, phone.getText())
                            .withValue(Phone.TYPE, type);
                            cpo.add(cpob.build());
                }
            }
        }
     }

    /**
     * Callers decrement only after seeing a positive count, so counts reach 0 but do not go below
     * it through them.
     */
    private void decrementLimit(int field) {
        int val = limits.get(field) - 1;
        limits.put(field, val);
    }

    /**
     * Adds the urls.
     *
     * @param vcard
     *            the vcard
     * @param cpo
     *            the cpo
     * @param backref
     *            the backref
     */
    private static void addUrls(VCard vcard, ArrayList<ContentProviderOperation> cpo, int backref) {
        // Process URLs
        List<Url> urls = vcard.getUrls();
        // Adds one Website row per non-null URL, with the type from getWebsiteType and no limit.
        for (Url url : urls) {
            if (url != null) {
                String urlValue = url.getValue();
                int type = VcardContactUtil
                        .getWebsiteType(url.getType());
                cpo.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                Website.CONTENT_ITEM_TYPE).withValue(Website.URL, urlValue)
                        .withValue(Website.TYPE, type).build());
            }
        }
     }

    /**
     * Adds the Photos.
     *
     * @param vcard
     *            the vcard
     * @param cpo
     *            the cpo
     * @param backref
     *            the backref
     */
    private static void addPhotos(VCard vcard, ArrayList<ContentProviderOperation> cpo, int backref) {
        List<Photo> photos = vcard.getPhotos();
        // Stores each non-null photo's raw bytes from getData as a Photo row; there is no limit on
        // the number of photos.
        for (Photo photo : photos) {
            if (photo != null) {
                cpo.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo.getData()).build());
            }
        }
     }

    /**
     * Load accounts.
     */
    private void loadAccount() {
        // Scans the "accounts" list and keeps the last WriteAccount that has both a non-empty type
        // and a non-empty name. Any exception, such as a missing entry or a wrong element type, is
        // logged, and the fields keep their earlier values.
        try {
            List<DBMappingXmlParser$Account> dbAccounts = (List<DBMappingXmlParser$Account>) dbMappingValues
                    .get("accounts");
            for(DBMappingXmlParser$Account acc : dbAccounts){
                if(acc instanceof DBMappingXmlParser$WriteAccount
                        && !TextUtils.isEmpty(acc.type)
                        && !TextUtils.isEmpty(((DBMappingXmlParser$WriteAccount)acc).name)){
                    accountName = ((DBMappingXmlParser$WriteAccount)acc).name;
                    accountType = acc.type;
                    logger.debug(TAG, "The Account name for Inserting Contacts is %s", accountName);
                    logger.debug(TAG, "The Account type for Inserting Contacts is %s", accountType);
                }
            }
        } catch (Exception e) {
            logger.error(TAG, "Could not find the right accounts. Hence skip to default ones");
        }
    }

    /**
     * Adds the nicknames.
     *
     * @param vcard
     *            the vcard
     * @param cpo
     *            the cpo
     * @param backref
     *            the backref
     */
    private static void addNicknames(VCard vcard, ArrayList<ContentProviderOperation> cpo,int backref) {
        // Only the first value of each NICKNAME property becomes a row.
        List<Nickname> nickNames = vcard.getNicknames();
        for (Nickname nickname : nickNames) {
            if (nickname != null) {
                // Skip nicknames without values
                if ((nickname.getValues()).size() > 0) {
                    cpo.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, (nickname.getValues())
                                    .get(0)).build());
                }
            }
        }

     }

    /**
     * Adds the notes.
     *
     * @param vcard
     *            the vcard
     * @param cpo
     *            the cpo
     * @param backref
     *            the backref
     */
    private static void addNotes(VCard vcard, ArrayList<ContentProviderOperation> cpo, int backref) {
        // Each non-null NOTE becomes its own Note row.
        List<Note> notes = vcard.getNotes();
        if(notes != null){
            for (Note note : notes) {
                if (note != null) {
                    String altRep = note.getValue();
                    cpo.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, backref)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Note.NOTE, altRep)
                        .build());
                }
            }
        }

    }

      /**
       * Builds a fresh SparseIntArray copied from defaultLimits instead of clearing the old one.
       * An id absent from defaultLimits therefore reads 0 and blocks every limit-checked row of
       * that field.
       */
      private void resetLimits() {
              limits = new SparseIntArray();
              if (defaultLimits.size() != 0) {
                  for (int i = 0; i < defaultLimits.size(); i++) {
                      limits.put(defaultLimits.keyAt(i),
                              defaultLimits.valueAt(i));
                  }
              }
    }

    /**
     * Reads the field list from parseDBMapping, a separate call from the getDbmappingvalues map
     * used by loadAccount. Each field's limit overwrites the default for its id. For example, a
     * field with id 7 and limit 0 turns off birthday rows. The final resetLimits makes limits
     * ready before the first insertContact.
     */
    private void loadFieldLimits() {
        Map<String, Object> dbmapping = mappingParser.parseDBMapping();
        defaultLimits = VcardContactUtil.getDefaultLimits();
        for (Map.Entry<String, Object> entry : dbmapping.entrySet()) {
            if(entry.getKey().equals("fields")){
                List<DBMappingXmlParser$Field> values = (List<DBMappingXmlParser$Field>) entry.getValue();
                for(int i =0; i<values.size(); i++){
                    int field = values.get(i).id;
                    logger.debug(TAG, "Before Updating.... %d = %d %d %d" , i, values.get(i).id, values.get(i).limit, defaultLimits.get(values.get(i).id));
                    defaultLimits.put(field, values.get(i).limit);
                    // A field with id 7 or 12 sets dateValueType from its valueType; when both
                    // appear, whichever comes later in the list wins.
                    if (field == 7
                            || (field == 12 && values.get(i) != null)) {
                        dateValueType = values.get(i).valueType;
                    }
                    logger.debug(TAG, "After Updating.... %d = %d %d %s" , i, values.get(i).id, values.get(i).limit, dateValueType);
                }
            }

        }
      resetLimits();
      }
}
