/*
 * Writes cloud contacts into ContactsProvider through ContentResolver.applyBatch, building each
 * batch with contactBatch, and reads them back through the data URI, the contact filter URI and
 * the contacts mapping. The tests cover a successful batch, a batch whose last operation is
 * refused and must leave nothing behind, and a birthday event row read back as a DatabaseField.
 */
package com.torsavio.android.sync.provider.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.torsavio.android.DataMapping.CloudContactsBuilder;
import com.torsavio.android.DataMapping.DataMappingUtils;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.share.CsContactMapper;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.Telephone;
import com.torsavio.syncml.sdk.database.DatabaseField;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A cloud contact written through the provider as the handlers write it: one batch with the
 * contact row first and its data rows back-referencing it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider under the authority every batch below is applied to.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsCloud.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Operation 0 inserts the contact row from toContentValues, and buildOperations is given that
     * index 0 for the data rows it adds, so callers that append further rows back-reference index
     * 0 as well.
     */
    private static ArrayList<ContentProviderOperation> contactBatch(String wsgId, String given, String number) {
        Contact contact = Contact.obtain(LogImpl.getInstance());
        contact.setWsgId(wsgId);
        contact.setGivenName(given);
        contact.setFamilyName("Doe");
        Telephone phone = new Telephone();
        phone.setType("MOBILE");
        phone.setNumber(number);
        contact.addPhone(phone);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsCloud.Contacts.CONTENT_URI)
                .withValues(contact.toContentValues()).build());
        ops.addAll(CloudContactsBuilder.buildOperations(0, contact));
        return ops;
    }

    @Test
    public void batchWritesContactAndItsRowsFoundByTheFilter() throws Exception {
        resolver.applyBatch(ContactsCloud.AUTHORITY, contactBatch("w1", "Jane", "5551234"));
        // The phone row is found by mimetype and by the contact's wsgid, which the data URI can
        // filter on alongside contact columns such as has_phone_number.
        Cursor phones = resolver.query(ContactsCloud.Data.CONTENT_URI, new String[] { "data1", "data2", "has_phone_number" },
                "mimetype=? AND wsgid=?", new String[] { "vnd.vcast.cursor.item/phone_v2", "w1" }, null);
        phones.moveToFirst();
        assertEquals("5551234", phones.getString(0));
        // MOBILE is stored as type 2 in data2, and the contact reports a phone number through
        // has_phone_number 1.
        assertEquals(2, phones.getInt(1));
        assertEquals(1, phones.getInt(2));
        phones.close();

        // The filter text "jan" is a prefix of the given name, and display_name is expected as
        // given name, space, family name.
        Cursor found = resolver.query(Uri.withAppendedPath(ContactsCloud.Contacts.CONTENT_FILTER_URI, "jan"),
                new String[] { "display_name", "wsgid" }, null, null, null);
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("Jane Doe", found.getString(0));
        assertEquals("w1", found.getString(1));
        found.close();
    }

    @Test
    public void failingBatchLeavesNoRows() throws Exception {
        ArrayList<ContentProviderOperation> ops = contactBatch("w2", "John", "5550000");
        // a data row without a mimetype is refused by the provider
        ops.add(ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI)
                .withValueBackReference("contact_id", 0).withValue("data1", "x").build());
        // The refused row is the last operation, after the contact and its rows, so the check
        // below shows that the earlier inserts were undone.
        try {
            resolver.applyBatch(ContactsCloud.AUTHORITY, ops);
            fail("the batch must fail");
        } catch (IllegalArgumentException expected) {
        }

        // No contact with wsgid w2 may remain, although its insert ran before the refused one.
        Cursor contacts = resolver.query(ContactsCloud.Contacts.CONTENT_URI, null, "wsgid=?", new String[] { "w2" }, null);
        assertEquals(0, contacts.getCount());
        contacts.close();

        // the next batch writes its rows under the mimetypes as they now stand
        resolver.applyBatch(ContactsCloud.AUTHORITY, contactBatch("w3", "Ann", "5559999"));
        Cursor phones = resolver.query(ContactsCloud.Data.CONTENT_URI, new String[] { "data1" },
                "mimetype=? AND wsgid=?", new String[] { "vnd.vcast.cursor.item/phone_v2", "w3" }, null);
        // Exactly one phone row for w3, so the provider keeps taking batches after a failed one.
        assertEquals(1, phones.getCount());
        phones.close();
    }

    @Test
    public void storedBirthdayMapsToTheBirthdayField() throws Exception {
        ArrayList<ContentProviderOperation> ops = contactBatch("w4", "Bea", "5552222");
        // A second Contact only produces the event values; its rows are tied to Bea's contact
        // through back-reference 0.
        Contact contact = Contact.obtain(LogImpl.getInstance());
        contact.setBirthday("1990-05-17");
        for (ContentValues event : contact.toEventValues()) {
            ops.add(ContentProviderOperation.newInsert(ContactsCloud.Data.CONTENT_URI)
                    .withValueBackReference("contact_id", 0).withValues(event).build());
        }
        resolver.applyBatch(ContactsCloud.AUTHORITY, ops);
        Cursor events = resolver.query(ContactsCloud.Data.CONTENT_URI, null, "mimetype=? AND wsgid=?",
                new String[] { "vnd.vcast.cursor.item/contact_event", "w4" }, null);
        events.moveToFirst();
        // The empty vector and the mimetype go in as the mapping inputs; the row must come back as
        // the field with id 7 and its date text unchanged.
        DatabaseField field = DataMappingUtils.mapCursorToField(events, new Vector<DatabaseField>(),
                new CsContactMapper(), "vnd.vcast.cursor.item/contact_event");
        events.close();
        assertEquals(7, field.getId());
        assertEquals("1990-05-17", field.getValue());
    }
}
