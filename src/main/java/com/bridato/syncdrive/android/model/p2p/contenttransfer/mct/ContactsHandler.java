/*
 * Exports the device's address-book contacts to two files: a single VCF file that concatenates
 * each exported contact's raw vCard, and a JSON array holding each vCard's parsed form. The
 * constructor first caches localized phone and email type labels. exportContacts then walks every
 * contact row, and exportContact filters out contacts from excluded account types. exportVCard
 * copies the vCard into both outputs, and summary Contact records built from per-contact phone and
 * email queries are collected for getContacts. The exported and skipped counters and the JSON
 * array are shared state that exportContacts resets and the per-contact helpers fill, so those
 * helpers only make sense during an exportContacts call.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.VCard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("UseSparseArrays")
public class ContactsHandler {

    Context context;

    /**
     * Map numeric data-row types to lower-cased localized labels. The constructor fills them, and
     * getPhoneNumbers and getEmailAddresses use them as map keys.
     */
    Map<Integer, String> phoneTypeLabels = new HashMap<Integer, String>();
    Map<Integer, String> emailTypeLabels = new HashMap<Integer, String>();
    /**
     * Matched with startsWith against the lower-cased account type, so an account type beginning
     * with any of these strings marks the contact as not exportable.
     */
    String[] excludedAccountPrefixes = new String[]{
            "com.google",
            "com.facebook",
            "com.skype",
            "com.linkedin"
    };

    /**
     * Appended to by exportContact only for contacts whose vCard export reported success, in
     * contact-cursor order.
     */
    ArrayList<Contact> contacts = new ArrayList<>();

    public ContactsHandler(Context context) {
        this.context = context;
        loadPhoneTypeLabels();
        loadEmailTypeLabels();
    }

    /**
     * Copies the list into a new array, so later changes to the array do not touch the handler's
     * list.
     */
    public final Contact[] getContacts() {
        Contact[] contactsArray = new Contact[contacts.size()];
        contacts.toArray(contactsArray);
        return contactsArray;
    }

    public final int getExportedCount() {
        return exportedCount;
    }

    public final int getSkippedCount() {
        return skippedCount;
    }


    /**
     * Queries the type column of every phone data row and maps each distinct type to its localized
     * label. The type number as text is passed as the custom label. On a query failure the
     * exception is only printed and the map keeps whatever was added, so later lookups fall back
     * to the number text.
     */
    private void loadPhoneTypeLabels() {
        Cursor cursor = null;
        try {
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.TYPE};
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(columnIndex);
                    String typeLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, String.valueOf(type));
                    phoneTypeLabels.put(type, typeLabel.toLowerCase());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same scheme as loadPhoneTypeLabels, applied to email data rows.
     */
    private void loadEmailTypeLabels() {
        Cursor cursor = null;
        try {
            String[] projection = new String[] { ContactsContract.CommonDataKinds.Email.TYPE };
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(columnIndex);
                    String typeLabel = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(),
                            type, String.valueOf(type));
                    emailTypeLabels.put(type, typeLabel.toLowerCase());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns false only when the first raw contact row for this contact id has a non-null account
     * type whose lower-cased form starts with an excluded prefix. No row, a null account type or
     * any exception all leave it exportable. Only the first row from moveToFirst is checked, even
     * if the contact has several raw contacts.
     */
    private boolean isExportable(String rawContactId) {
        boolean exportable = true;
        Cursor cursor = null;
        try {
            String[] projection = new String[]{ContactsContract.RawContacts.ACCOUNT_TYPE};
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    projection, ContactsContract.RawContacts.CONTACT_ID + "=?",
                    new String[]{rawContactId}, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                if (accountType != null) {
                    for (String prefix : excludedAccountPrefixes) {
                        if (accountType.toLowerCase().startsWith(prefix)) {
                            exportable = false;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            exportable = true;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exportable;
    }

    /**
     * Reset at the start of each exportContacts run. Each contact row adds one to exactly one
     * counter, so their sum equals the number of rows read from the contacts cursor.
     */
    int exportedCount, skippedCount;
    /**
     * Rebuilt per export run; exportVCard appends to it, so exportVCard must run after
     * exportContacts has created it.
     */
    JSONArray vCardsJson;

    /**
     * Deletes any existing output files and creates their parent directories. It opens the VCF
     * stream, exports each contact id in cursor order, and only then writes the JSON array with an
     * indent of 1. If the VCF stream cannot be opened, no contacts are queried, no JSON file is
     * written and both counters stay 0.
     */
    public final void exportContacts(String vcfPath, String jsonPath) {
        exportedCount = skippedCount = 0;
        File vcfFile = new File(vcfPath);
        if (vcfFile.exists()) {
            vcfFile.delete();
        }
        vcfFile.getParentFile().mkdirs();
        File vcardsFile = new File(jsonPath);
        if (vcardsFile.exists()) {
            vcardsFile.delete();
        }
        vcardsFile.getParentFile().mkdirs();
        vCardsJson = new JSONArray();
        FileOutputStream fileOutputStream = null;
        Cursor contactsCursor = null;
        try {
            fileOutputStream = new FileOutputStream(vcfFile.getAbsolutePath());
            String[] projection = new String[]{ContactsContract.Contacts._ID};
            contactsCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    projection, null, null, null);
            if (contactsCursor != null) {
                int contactIdIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts._ID);
                while (contactsCursor.moveToNext()) {
                    String contactId = contactsCursor.getString(contactIdIndex);
                    if (exportContact(contactId, fileOutputStream)) {
                        exportedCount += 1;
                    }
                    else {
                        skippedCount += 1;
                    }
                }
                contactsCursor.close();
            }
            // Runs after every contact is processed, so the JSON file holds every vCard gathered
            // in this run. A failure here is only printed and does not affect the already written
            // VCF data or the counters.
            try {
                FileOutputStream jsonOutputStream = new FileOutputStream(vcardsFile);
                jsonOutputStream.write(vCardsJson.toString(1).getBytes());
                jsonOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {}
            }
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }

    /**
     * The id from the contacts cursor is passed to isExportable, which looks up the raw contacts
     * belonging to that contact, so the account check applies to one of that contact's raw contacts.
     */
    private boolean exportContact(String contactId, OutputStream fileOutputStream) {
        boolean supported = false;
        // A contact rejected by isExportable skips every query below and returns false, which
        // exportContacts counts as skipped.
        if (isExportable(contactId)) {
            Cursor contactCursor = null;
            String[] projection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME
            };
            try {
                contactCursor = context.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        projection, ContactsContract.Contacts._ID + "=?", new String[]{contactId}, null);
                if ((contactCursor != null) && contactCursor.moveToNext()) {
                    int indexOfLookUpKey = contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    String lookUpKey = contactCursor.getString(indexOfLookUpKey);
                    // The vCard is fetched by lookup key rather than row id, by appending the key
                    // to the vCard content URI.
                    Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,
                            lookUpKey);
                    supported = exportVCard(vcardUri, fileOutputStream);

                    // The summary record is built only when exportVCard returned true. Its phone
                    // and email maps come from two extra queries keyed by the same contact id.
                    if (supported) {
                        contacts.add(new Contact(
                                contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID)),
                                "",
                                "",
                                "",
                                contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
                                getPhoneNumbers(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID))),
                                getEmailAddresses(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID)))
                        ));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
        }
        return supported;
    }

    /**
     * Reads the whole vCard into memory and parses it into a VCard. It appends that VCard's JSON
     * to vCardsJson and then writes the raw bytes to the shared VCF stream, so the VCF file is the
     * per-contact vCards concatenated in cursor order. A JSONException from asJson skips the write
     * while the result stays true. Only exceptions outside the inner try, such as opening the
     * descriptor or closing the streams, make it return false.
     */
    private boolean exportVCard(Uri vcardUri, OutputStream fileOutputStream) {
        boolean supported = true;
        try {
            AssetFileDescriptor fileDescriptor = context.getContentResolver().openAssetFileDescriptor(vcardUri, "r");
            InputStream inputStream = fileDescriptor.createInputStream();
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                IOUtils.copy(inputStream, byteArrayOutputStream);
                // The byte-to-String conversion uses the platform default charset.
                VCard vcard = new VCard(new String(byteArrayOutputStream.toByteArray()));
                vCardsJson.put(vcard.asJson());
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            inputStream.close();
            fileDescriptor.close();
        }
        catch (FileNotFoundException e) {
            supported = false;
            e.printStackTrace();
        }
        catch (IOException e) {
            supported = false;
            e.printStackTrace();
        }
        return supported;
    }

    /**
     * Builds a map from type label to number for one contact. Because the label is the key, two
     * numbers of the same type keep only the one from the later row. Types missing from
     * phoneTypeLabels are keyed by their number as text. Query failures are printed and return
     * whatever was collected.
     */
    private HashMap<String, String> getPhoneNumbers(String contactId) {
        HashMap<String, String> phoneNumbers = new HashMap<String, String>();
        Cursor phonesCursor = null;
        String[] arguments = new String[]{contactId};
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER };
        try {
            phonesCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ", arguments, null);
            if (phonesCursor != null) {
                int typeColumnIndex = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int numberColumnIndex = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (phonesCursor.moveToNext()) {
                    int type = phonesCursor.getInt(typeColumnIndex);
                    String typeLabel = phoneTypeLabels.containsKey(type) ? phoneTypeLabels.get(type) : String.valueOf(type);
                    String number = phonesCursor.getString(numberColumnIndex);
                    phoneNumbers.put(typeLabel, number);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phonesCursor != null) {
                phonesCursor.close();
            }
        }
        return phoneNumbers;
    }

    /**
     * Same scheme as getPhoneNumbers for email addresses, taken from the DATA column. Duplicate
     * types keep the later row's address.
     */
    private HashMap<String, String> getEmailAddresses(String contactId) {
        HashMap<String, String> emails = new HashMap<String, String>();
        Cursor emailsCursor = null;
        String[] arguments = new String[]{contactId};
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.DATA };
        try {
            emailsCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    projection, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? ", arguments, null);
            if (emailsCursor != null) {
                int typeColumnIndex = emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                int dataColumnIndex = emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                while (emailsCursor.moveToNext()) {
                    int type = emailsCursor.getInt(typeColumnIndex);
                    String typeLabel = emailTypeLabels.containsKey(type) ? emailTypeLabels.get(type) : String.valueOf(type);
                    String email = emailsCursor.getString(dataColumnIndex);
                    emails.put(typeLabel, email);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (emailsCursor != null) {
                emailsCursor.close();
            }
        }
        return emails;
    }
}
