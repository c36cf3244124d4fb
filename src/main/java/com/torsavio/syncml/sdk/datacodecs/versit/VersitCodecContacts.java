/*
 * Encodes contact records as vCard 2.1 text on top of the shared Versit codec base. The static tag
 * table maps each vCard property name, with its optional parameters and component subfield ids, to
 * a numeric field id, and the constructor hands that table to the base class. addExtraFields adds
 * BEGIN and END (value VCARD) and VERSION (value 2.1) to a supported-fields list. encode and
 * encodeWithSize each write the same fixed header, then the body made by the matching base method,
 * then a closing END line, all into one in-memory buffer that is returned as bytes.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Many table rows share a property name (there are 32 TEL rows) and differ only in their parameter
 * arrays, field ids and flags. No field id appears twice, so each id picks out exactly one row.
 * The three typed ADR rows carry the seven subfield ids 70 to 76, while the plain ADR row 63
 * carries none. N and X-F1-PHONETICNAME share subfield ids 2, 3 and 4.
 */
public class VersitCodecContacts extends VersitCodec {

  // property name, field id, subfield ids, property parameters, flags
  private static final StaticTagEntry[] contactTags = {
    new StaticTagEntry("N",                     1,      new int[] {2, 3, 4, 5, 6},  new String[0],   0),
    new StaticTagEntry("X-F1-PHONETICNAME",     1000,   new int[] {2, 3, 4},        new String[0],   0),
    new StaticTagEntry("NICKNAME",              11,     new int[] {},               new String[0],   0),
    new StaticTagEntry("ORG",                   18,     new int[] {19, 20},         new String[0],   0),
    new StaticTagEntry("TITLE",                 21,     new int[] {},               new String[0],   0),
    new StaticTagEntry("TEL",                   43,     new int[] {},               new String[0],   0),
    new StaticTagEntry("TEL",                   26,     new int[] {},               new String[] {"FAX", "WORK"},   32),
    new StaticTagEntry("TEL",                   926,    new int[] {},               new String[] {"FAX", "WORK", "PREF"},   0),
    new StaticTagEntry("TEL",                   28,     new int[] {},               new String[] {"FAX", "HOME"},   32),
    new StaticTagEntry("TEL",                   33,     new int[] {},               new String[] {"FAX"},   0),
    new StaticTagEntry("TEL",                   27,     new int[] {},               new String[] {"WORK"},      288),
    new StaticTagEntry("TEL",                   44,     new int[] {},               new String[] {"WORK", "X-REF2"},      0),
    new StaticTagEntry("TEL",                   927,    new int[] {},               new String[] {"WORK", "PREF"},      0),
    new StaticTagEntry("TEL",                   29,     new int[] {},               new String[] {"HOME"},      288),
    new StaticTagEntry("TEL",                   45,     new int[] {},               new String[] {"HOME", "X-REF2"},      0),
    new StaticTagEntry("TEL",                   929,    new int[] {},               new String[] {"HOME", "PREF"},      0),
    new StaticTagEntry("TEL",                   32,     new int[] {},               new String[] {"VOICE"},     32),
    new StaticTagEntry("TEL",                   932,    new int[] {},               new String[] {"VOICE", "PREF"},     0),
    new StaticTagEntry("TEL",                   30,     new int[] {},               new String[] {"CELL"},      32),
    new StaticTagEntry("TEL",                   34,     new int[] {},               new String[] {"CELL", "HOME"},      32),
    new StaticTagEntry("TEL",                   35,     new int[] {},               new String[] {"CELL", "WORK"},      32),
    new StaticTagEntry("TEL",                   935,    new int[] {},               new String[] {"CELL", "WORK", "PREF"},    0),
    new StaticTagEntry("TEL",                   37,     new int[] {},               new String[] {"CAR"},       32),
    new StaticTagEntry("TEL",                   36,     new int[] {},               new String[] {"X-F1-SIM"},  32),
    new StaticTagEntry("TEL",                   40,     new int[] {},               new String[] {"X-F1-MAIN"},  32),
    new StaticTagEntry("TEL",                   38,     new int[] {},               new String[] {"X-F1-ASSISTANT"},  32),
    new StaticTagEntry("TEL",                   39,     new int[] {},               new String[] {"X-F1-RADIO"},  32),
    new StaticTagEntry("TEL",                   31,     new int[] {},               new String[] {"PAGER"},     32),
    new StaticTagEntry("TEL",                   1100,   new int[] {},               new String[] {"PAGER", "WORK"},     32),
    new StaticTagEntry("TEL",                   41,     new int[] {},               new String[] {"VIDEO"},     32),
    new StaticTagEntry("TEL",                   42,     new int[] {},               new String[] {"X-F1-VOIP"},     32),
    new StaticTagEntry("TEL",                   46,     new int[] {},               new String[] {"X-F1-CALLBACK"},     32),
    new StaticTagEntry("TEL",                   47,     new int[] {},               new String[] {"X-F1-COMPANY-MAIN"},     32),
    new StaticTagEntry("TEL",                   48,     new int[] {},               new String[] {"X-F1-ISDN"},     32),
    new StaticTagEntry("TEL",                   49,     new int[] {},               new String[] {"X-F1-MMS"},      32),
    new StaticTagEntry("TEL",                   490,    new int[] {},               new String[] {"X-F1-TELEX"},      32),
    new StaticTagEntry("TEL",                   491,    new int[] {},               new String[] {"X-F1-TTY-TDD"},      32),
    new StaticTagEntry("URL",                   25,     new int[] {},               new String[0],                0),
    new StaticTagEntry("URL",                   22,     new int[] {},               new String[] {"WORK"},        32),
    new StaticTagEntry("URL",                   23,     new int[] {},               new String[] {"HOME"},        32),
    new StaticTagEntry("URL",                   24,     new int[] {},               new String[] {"X-F1-OTHER"},  32),
    new StaticTagEntry("EMAIL",                 54,     new int[] {},               new String[0],             0),
    new StaticTagEntry("EMAIL",                 52,     new int[] {},               new String[] {"INTERNET", "WORK"},             32),
    new StaticTagEntry("EMAIL",                 51,     new int[] {},               new String[] {"INTERNET", "HOME"},             32),
    new StaticTagEntry("EMAIL",                 50,     new int[] {},               new String[] {"INTERNET", "X-F1-OTHER"},        32),
    new StaticTagEntry("EMAIL",                 53,     new int[] {},               new String[] {"INTERNET", "X-F1-MOBILE"},              32),
    new StaticTagEntry("ADR",                   63,     new int[] {},               new String[0],             0),
    new StaticTagEntry("ADR",                   60,     new int[] {70, 71, 72, 73, 74, 75, 76},     new String[] {"WORK"},        0),
    new StaticTagEntry("ADR",                   61,     new int[] {70, 71, 72, 73, 74, 75, 76},     new String[] {"HOME"},        0),
    new StaticTagEntry("ADR",                   62,     new int[] {70, 71, 72, 73, 74, 75, 76},     new String[] {"X-F1-OTHER"},  0),
    new StaticTagEntry("NOTE",                  8,      new int[] {},               new String[0],   0),
    new StaticTagEntry("BDAY",                  7,      new int[] {},               new String[0],   2),
    new StaticTagEntry("X-F1-ANNIVERSARY",      12,     new int[] {},               new String[0],   2),
    new StaticTagEntry("X-CATEGORIES",          9,      new int[] {},               new String[0],   1),
    new StaticTagEntry("X-CLASS",               10,     new int[] {},               new String[0],    0),
    new StaticTagEntry("X-F1-ASSISTANT",        13,     new int[] {},               new String[0],   0),
    new StaticTagEntry("X-F1-DELETEDT",         203,    new int[] {},               new String[0],   4),
    new StaticTagEntry("X-F1-SPOUSE",           14,     new int[] {},               new String[0],   0),
    new StaticTagEntry("X-F1-CHILDREN",         15,     new int[] {},               new String[0],   1),
    new StaticTagEntry("LABEL",                 17,     new int[] {},               new String[] {"HOME"},             0),
    new StaticTagEntry("LABEL",                 16,     new int[] {},               new String[] {"WORK"},             0),
    new StaticTagEntry("LABEL",                 917,    new int[] {},               new String[] {"X-F1-OTHER"},       0),
    new StaticTagEntry("X-EMBARQ-PHONETIC-NAME",116,    new int[] {},               new String[0],     0),
    new StaticTagEntry("X-EMBARQ-VOICE-ENROLLED-URL",115, new int[] {},             new String[0],     0),
    new StaticTagEntry("SOUND",                 80,     new int[] {},               new String[] {"VALUE=URL", "X-F1-CALL"},     0),
    new StaticTagEntry("SOUND",                 81,     new int[] {},               new String[] {"VALUE=URL", "X-F1-MESSAGE"},  0),
    new StaticTagEntry("SOUND",                 82,     new int[] {},               new String[] {"VALUE=URL", "X-F1-NOTE"},     0),
    new StaticTagEntry("PHOTO",                 85,     new int[] {},               new String[] {"VALUE=URL"},                0),
    new StaticTagEntry("X-F1-IDEN-PRIVATEID",   117,    new int[] {},               new String[0],               0),
    new StaticTagEntry("X-F1-IDEN-IPV4",        118,    new int[] {},               new String[0],               0),
    new StaticTagEntry("X-F1-CHAT",             88,     new int[] {},               new String[0],               0),
    new StaticTagEntry("X-F1-CHAT",             89,     new int[] {},               new String[] {"AIM"},              0),
    new StaticTagEntry("X-F1-CHAT",             93,     new int[] {},               new String[] {"GOOGLE"},           0),
    new StaticTagEntry("X-F1-CHAT",             90,     new int[] {},               new String[] {"ICQ"},              0),
    new StaticTagEntry("X-F1-CHAT",             94,     new int[] {},               new String[] {"JABBER"},           0),
    new StaticTagEntry("X-F1-CHAT",             92,     new int[] {},               new String[] {"MSN"},              0),
    new StaticTagEntry("X-F1-CHAT",             96,     new int[] {},               new String[] {"QQ"},               0),
    new StaticTagEntry("X-F1-CHAT",             95,     new int[] {},               new String[] {"SKYPE"},            0),
    new StaticTagEntry("X-F1-CHAT",             91,     new int[] {},               new String[] {"YAHOO"},            0),
    new StaticTagEntry("X-F1-CHAT",             97,     new int[] {},               new String[] {"OTHER"},            0),
    new StaticTagEntry("X-F1-FAVORITE",         86,     new int[] {},               new String[0],                 2048),
    new StaticTagEntry("X-F1-VOICEMAIL-REDIRECT",87,    new int[] {},               new String[0],                2048),
    new StaticTagEntry("X-F1-BB-PIN",           125,    new int[] {},               new String[0],               0),
    new StaticTagEntry("X-F1-BB-USER",          120,    new int[] {},               new String[] {"WORK"},             0),
    new StaticTagEntry("X-F1-BB-USER",          121,    new int[] {},               new String[] {"WORK", "X-REF2"},     0),
    new StaticTagEntry("X-F1-BB-USER",          122,    new int[] {},               new String[] {"WORK", "X-REF3"},     0),
    new StaticTagEntry("X-F1-BB-USER",          123,    new int[] {},               new String[] {"WORK", "X-REF4"},     0),
    new StaticTagEntry("PHOTO",                 500,    new int[] {},               new String[0],                64),
    new StaticTagEntry("PHOTO",                 501,    new int[] {},               new String[] {"JPEG"},        64),
    new StaticTagEntry("X-F1-GROUPS",           502,    new int[] {},               new String[] {"MOBILE"},      1),
    new StaticTagEntry("X-F1-SOURCE-ACCOUNT",   504,    new int[] {},               new String[0],                0),

  };

  private String cachedValue = null;

  /**
   * Constructs a new codec for a given type of data.
   */
  public VersitCodecContacts()
  {
    // Every instance passes the base class the same static table, so rows and their order are
    // fixed for all contact codecs. For each repeated property name (TEL 43, URL 25, EMAIL 54, ADR
    // 63), the row with no parameters comes first.
    super(contactTags);
  }

  /**
   * Adds the BEGIN, END and VERSION fields to the list of supported fields.
   * @param fields the list of supported fields to which to add
   */
  @Override
  protected final void addExtraFields(Vector fields)
  {
    // One Vector holding VCARD is handed to both BEGIN and END, so the two advertised fields list
    // the same value.
    Vector subfields = new Vector();
    subfields.addElement("VCARD");

    SupportedField field = new SupportedField();
    field.setName("BEGIN");
    field.setSubfields(subfields);
    fields.addElement(field);

    // The subfields variable still refers to the VCARD vector here; it is reassigned only after
    // END has been added.
    field = new SupportedField();
    field.setName("END");
    field.setSubfields(subfields);
    fields.addElement(field);

    // A fresh Vector is built rather than clearing or appending to the earlier one, because BEGIN
    // and END were given that earlier instance.
    subfields = new Vector();
    // This version string must match the VERSION:2.1 line that both encode methods write; change
    // them together.
    subfields.addElement("2.1");

    field = new SupportedField();
    field.setName("VERSION");
    field.setSubfields(subfields);
    fields.addElement(field);
  }

  /**
   * Encodes the field array into a vCard byte buffer, passing the size on
   * to the base encoder.
   */
  @Override
  public final byte[] encodeWithSize(Vector fields, int maxSize)
  {
    // The buffer lives in memory only and grows as needed, so no size has to be known up front.
    final ByteArrayOutputStream outstream = new ByteArrayOutputStream();
    byte[] data;

    try {
      // getBytes() uses the platform default charset, but the header is plain ASCII. Its two
      // CRLF-terminated lines are 13 bytes each, 26 in total, so the base body begins on a fresh
      // line.
      outstream.write("BEGIN:VCARD\r\nVERSION:2.1\r\n".getBytes());
      // maxSize goes to the base encoder unchanged and bounds only the body made there. The
      // 26-byte header and the 9-byte END:VCARD footer add 35 bytes, so a body of maxSize bytes
      // gives maxSize + 35 bytes in all. The body must be non-null: write(byte[]) reads its
      // length, and the NullPointerException that follows a null body is not caught by the
      // IOException handler.
      data = super.encodeWithSize(fields, maxSize);
      outstream.write(data);
      // No CRLF follows END:VCARD, so the returned bytes end right after its last letter.
      outstream.write("END:VCARD".getBytes());
      // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns everything
      // written before the close.
      outstream.close();
    }
    catch (IOException e) {
    }
    // If an IOException were thrown part-way, the empty handler drops it and the bytes written up
    // to that point are returned.
    return outstream.toByteArray();
  }

  /**
   * Encodes the field array into a byte buffer
   * @param fields field array to be transformed into a byte stream
   * @return a byte array containing the encoded fields
   */
  @Override
  public final byte[] encode(Vector fields)
  {
    // Follows the same header, body and footer steps as encodeWithSize; only the base call
    // differs.
    final ByteArrayOutputStream outstream = new ByteArrayOutputStream();
    byte[] data;

    try {
      outstream.write("BEGIN:VCARD\r\nVERSION:2.1\r\n".getBytes());
      // The base encoder is called here without any size limit. If it returns zero bytes, the
      // result is the 35-byte frame alone: BEGIN:VCARD and VERSION:2.1 with their CRLFs, then
      // END:VCARD.
      data = super.encode(fields);
      outstream.write(data);
      // The footer has no trailing CRLF here either, so both encode paths give byte-for-byte the
      // same framing.
      outstream.write("END:VCARD".getBytes());
      outstream.close();
    }
    catch (IOException e) {
    }
    // On a swallowed IOException this returns a partial record rather than null, so callers cannot
    // use null to detect failure here.
    return outstream.toByteArray();
  }
}
