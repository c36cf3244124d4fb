/*
 * Feeds fixed WSG XML strings through ResponseParserHandlerImpl.parseResponse, each with an
 * integer operation code that decides which model object comes back, and checks the fields other
 * code reads from that object. Each result is cast to the type its code produces, so a code and
 * its cast must change together. Robolectric runs the tests because contact rows are built as
 * Android ContentValues, which need the framework classes.
 */
package com.torsavio.android.xml.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsgModel.Tokens;
import com.torsavio.android.wsgModel.WSGUserEvent;
import com.torsavio.android.wsgModel.addressBook.AddressBook;
import com.torsavio.android.wsgModel.addressBook.Operation;
import com.torsavio.android.wsgModel.addressBook.Operations;
import com.torsavio.android.wsgModel.buddyProfile.BuddyUser;
import com.torsavio.android.wsgModel.buddyProfile.BuddyUsers;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.groups.GroupOperation;
import com.torsavio.android.wsgModel.groups.Groups;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * WSG responses parsed, by operation type, into the model the handlers read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WsgResponseParsingTest {

    /**
     * JUnit builds a new test instance for each method, so every test gets its own parser and none
     * relies on state left by another.
     */
    private final ResponseParserHandlerImpl parser = new ResponseParserHandlerImpl();

    @Test
    public void addressBookChangesBecomeContactsWithTheirRows() throws Exception {
        // Attributes map to getters as follows: itemcount gives the total count, recycleitemcount
        // the pending count, groups-modified the cursor, and the changes itemcount the change
        // total. Keeping 120, 3 and 450 distinct lets a swapped mapping fail.
        String xml = "<ab-response-get><addrbook itemcount=\"120\" recycleitemcount=\"3\" name=\"default\""
                + " groups-modified=\"2024-01-05\"><changes itemcount=\"450\" serverdatetime=\"2024-01-05T10:00:00.000Z\"><adds itemcount=\"1\">"
                + "<contact version=\"3\" id=\"w1\"><firstname>Jane</firstname><lastname>Doe</lastname>"
                + "<tel type=\"MOBILE\" indx=\"1\"><number>5551234</number></tel>"
                + "<email type=\"PERSONAL\" indx=\"2\"><address>jane@example.org</address><preference>1</preference></email>"
                + "<itemGuid>g1</itemGuid></contact></adds></changes></addrbook></ab-response-get>";

        List<AddressBook> books = (List<AddressBook>) parser.parseResponse(xml, 14);

        AddressBook book = books.get(0);
        assertEquals("", book.getSyncToken());
        assertEquals(120, book.getTotalCount());
        assertEquals(3, book.getPendingCount());
        assertEquals("2024-01-05", book.getCursor());
        assertEquals(450, book.getCurrentChange().getTotal());
        Operation adds = book.getCurrentChange().getOperations().get(0);
        assertEquals(Operations.ADDS, adds.getOperationType());
        Contact contact = adds.getContacts().get(0);
        // The id attribute fills the WSG id while the itemGuid element fills the guid, and both
        // are kept on the contact.
        assertEquals("w1", contact.getWsgId());
        assertEquals("g1", contact.getGuid());
        assertEquals(3, contact.getVersion());
        // The display name joins first and last name with a single space.
        assertEquals("Jane Doe", contact.toContentValues().getAsString("display_name"));
        ContentValues phone = contact.getPhones().get(0).toContentValues();
        assertEquals("5551234", phone.getAsString("data1"));
        // The MOBILE type becomes 2, Android's mobile phone type in data2, while the number itself
        // lands in data1.
        assertEquals(Integer.valueOf(2), phone.getAsInteger("data2"));
        ContentValues email = contact.getEmails().get(0).toContentValues();
        // A PERSONAL email is stored as the custom type 0 with its label text in data3, not as a
        // built-in email type.
        assertEquals(Integer.valueOf(0), email.getAsInteger("data2"));
        assertEquals("PERSONAL", email.getAsString("data3"));
    }

    @Test
    public void addressBookWithoutServerTimeOrModifiedDateStillParses() throws Exception {
        // No serverdatetime, no groups-modified and an empty modified element: the parser must
        // tolerate the missing dates and leave the end date null rather than fail.
        String xml = "<ab-response-get><addrbook itemcount=\"1\" recycleitemcount=\"0\" name=\"default\">"
                + "<modified></modified><changes itemcount=\"0\"></changes></addrbook></ab-response-get>";

        AddressBook book = ((List<AddressBook>) parser.parseResponse(xml, 14)).get(0);

        assertNull(book.getEndDate());
        assertEquals(0, book.getCurrentChange().getTotal());
    }

    @Test
    public void everyBuddyIsReadPastItsMeta() throws Exception {
        // The first buddy holds a nested meta element. Counting two users and finding b2 second
        // shows that parsing resumes after meta closes and keeps document order.
        String xml = "<buddies-get-response><f1account itemcount=\"2\"><buddies itemcount=\"2\">"
                + "<buddy buddyuserid=\"b1\"><meta><partial-data>false</partial-data></meta></buddy>"
                + "<buddy buddyuserid=\"b2\"><modified>m</modified></buddy></buddies></f1account></buddies-get-response>";

        List<BuddyUser> users = ((BuddyUsers) parser.parseResponse(xml, 17)).getUsers();

        assertEquals(2, users.size());
        assertEquals("b2", users.get(1).getBuddyUserId());
    }

    @Test
    public void tokensLandWhereTheTokenHandlerReadsThem() throws Exception {
        String xml = "<tokens userid=\"15551234\" type=\"VZW\"><nabtoken>N</nabtoken><dvtoken>D</dvtoken>"
                + "<refreshtoken>R</refreshtoken><locationuri>L</locationuri><lcid>C</lcid><lob>B</lob>"
                + "<code>4000</code><msg>OK</msg></tokens>";

        // Each child element maps to one getter. The type attribute surfaces as the auth type and
        // lob as the LOB indicator.
        Tokens tokens = (Tokens) parser.parseResponse(xml, 1);

        assertEquals("15551234", tokens.getUserId());
        assertEquals("VZW", tokens.getAuthType());
        assertEquals("N", tokens.getNabToken());
        assertEquals("D", tokens.getDvToken());
        assertEquals("R", tokens.getRefreshToken());
        assertEquals("L", tokens.getLocationUri());
        assertEquals("C", tokens.getLcid());
        assertEquals("B", tokens.getLobIndicator());
        // Code 4000 is kept in the token status rather than thrown.
        assertEquals(4000, tokens.getTokenStatus().getCode());

        // The same operation code with 4101 must throw. fail runs only if parseResponse returns
        // normally, and the caught exception must carry the response code.
        try {
            parser.parseResponse("<tokens><code>4101</code><msg>bad token</msg></tokens>", 1);
            fail("a failure code is a service error");
        } catch (SyncplatformServiceException e) {
            assertEquals(4101, e.getErrorCode());
        }
    }

    @Test
    public void groupOperationStatusCarriesCodeIdAndMemberVersions() throws Exception {
        // Each status element becomes one Groups entry in document order. groupid is the WSG id
        // and version the group version, and a modified contact's id attribute is read as its
        // guid, not its WSG id.
        String xml = "<groups-operation-response><add-contact-status>"
                + "<status groupid=\"G1\" version=\"4\"><code>4000</code><msg>OK</msg>"
                + "<modifiedcontacts><contact id=\"c1\" version=\"7\"/></modifiedcontacts></status>"
                + "<status groupid=\"G2\"><code>4113</code></status>"
                + "</add-contact-status></groups-operation-response>";

        GroupOperation operation = (GroupOperation) parser.parseResponse(xml, 25);

        Groups added = operation.getGroups().get(0);
        assertEquals(4000, added.getStatusCode());
        assertEquals("G1", added.getWsgId());
        assertEquals(4, added.getVersion());
        assertEquals("c1", added.getContacts().get(0).getGuid());
        assertEquals(7, added.getContacts().get(0).getVersion());
        // The second status has no groupid and no message, yet still yields an entry holding its
        // own code.
        assertEquals(4113, operation.getGroups().get(1).getStatusCode());
    }

    @Test
    public void aFailedGroupAddKeepsItsStatusCode() throws Exception {
        // A bare status with no groupid is still turned into a single entry, so the caller can see
        // the failure code.
        String xml = "<groups-add-response><status><code>4113</code><msg>write conflict</msg></status>"
                + "</groups-add-response>";

        GroupOperation operation = (GroupOperation) parser.parseResponse(xml, 22);

        assertEquals(1, operation.getGroups().size());
        assertEquals(4113, operation.getGroups().get(0).getStatusCode());
    }

    @Test
    public void userEventsBehindTheEventsElementKeepTheirOwnType() throws Exception {
        // Events sit one level below the root, inside the events element. Each keeps its own type
        // attribute, and only the second carries the attribute that sets the terms-accepted flag.
        String xml = "<get-user-events-response userid=\"15550001\"><events>"
                + "<event type=\"welcome\" id=\"e1\"></event>"
                + "<event type=\"termsandconditions\" id=\"e2\">"
                + "<attribute name=\"termsandconditionsaccepted\" value=\"true\"/></event>"
                + "</events></get-user-events-response>";

        List<WSGUserEvent> events = (List<WSGUserEvent>) parser.parseResponse(xml, 31);

        assertEquals(2, events.size());
        assertEquals("welcome", events.get(0).getType());
        assertEquals("termsandconditions", events.get(1).getType());
        // The attribute value true is what isTosAccepted reports for the second event.
        assertTrue(events.get(1).isTosAccepted());
    }
}
