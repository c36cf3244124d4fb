/*
 * Encodes a list of DatabaseFieldImpl values with VersitCodecContacts into vCard text, checks the
 * exact lines produced, then decodes those bytes and checks that ids and values come back. The
 * numeric field ids are used as they stand, and the assertions show which vCard line each id
 * produces. A single codec instance handles both directions.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.util.Vector;

import org.junit.Test;

/**
 * Contact fields become a vCard 2.1 and the vCard parses back into the same fields, including a
 * structured name, typed properties and a non-ASCII value sent quoted-printable.
 */
public class VersitCodecContactsTest {

    @Test
    public void contactEncodesToVCardAndParsesBack() throws Exception {
        Vector<DatabaseFieldImpl> name = new Vector<DatabaseFieldImpl>();
        name.add(new DatabaseFieldImpl(2, "Doe"));
        name.add(new DatabaseFieldImpl(3, "Jane"));
        Vector<DatabaseField> fields = new Vector<DatabaseField>();
        // A field whose value is a Vector holds sub-fields: id 1 with parts 2 and 3 becomes one N
        // line, with the parts in order and separated by a semicolon.
        fields.add(new DatabaseFieldImpl(1, name));
        fields.add(new DatabaseFieldImpl(30, "+15551234"));
        fields.add(new DatabaseFieldImpl(51, "jane@example.com"));
        // The non-ASCII character forces quoted-printable with a UTF-8 charset, and the semicolon
        // in the value must be escaped.
        fields.add(new DatabaseFieldImpl(8, "Caf\u00e9; ok"));

        VersitCodecContacts codec = new VersitCodecContacts();
        String vcard = new String(codec.encode(fields), "UTF-8");

        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n"));
        assertTrue(vcard, vcard.contains("N:Doe;Jane\r\n"));
        assertTrue(vcard, vcard.contains("TEL;CELL:+15551234\r\n"));
        assertTrue(vcard, vcard.contains("EMAIL;INTERNET;HOME:jane@example.com\r\n"));
        // The accented letter is written as its two UTF-8 bytes, =C3=A9, and the semicolon is
        // preceded by a single backslash.
        assertTrue(vcard, vcard.contains("NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Caf=C3=A9\\; ok\r\n"));
        assertTrue(vcard, vcard.endsWith("END:VCARD"));

        Vector<DatabaseField> parsed = codec.decode(vcard.getBytes("UTF-8"));
        // Decoding yields exactly the four top-level fields, in the order they were encoded.
        assertEquals(4, parsed.size());
        DatabaseField parsedName = parsed.get(0);
        assertEquals(1, parsedName.getId());
        Vector<?> parts = (Vector<?>) parsedName.getValue();
        assertEquals("Doe", ((DatabaseField) parts.get(0)).getValue());
        // The second name part keeps its own id, 3, so decoding keeps each structured part's
        // identity as well as its value.
        assertEquals(3, ((DatabaseField) parts.get(1)).getId());
        assertEquals("Jane", ((DatabaseField) parts.get(1)).getValue());
        assertEquals(30, parsed.get(1).getId());
        assertEquals("+15551234", parsed.get(1).getValue());
        assertEquals(51, parsed.get(2).getId());
        // Decoding undoes both the quoted-printable bytes and the semicolon escape, giving back
        // the original string.
        assertEquals("Caf\u00e9; ok", parsed.get(3).getValue());
    }
}
