package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Codec for VSMS 1.0 messages. TEL is told apart by its single parameter: CALLBACK is 405, TO is
 * 406 and FROM is 407. CREATED uses 200, which the note table gives to DCREATED. X-F1-DELETEDT
 * uses 203, as in the contact table.
 */
public class VersitCodecMessages extends VersitCodec {

  // property name, field id, subfield ids, property parameters, flags
  private static final StaticTagEntry[] messageTags = {
    new StaticTagEntry("UNREAD",            400,    new int[] {},         new String[0],           0),
    new StaticTagEntry("RECEIVED",          410,    new int[] {},         new String[0],           4),
    new StaticTagEntry("CREATED",           200,    new int[] {},         new String[0],           4),
    new StaticTagEntry("SENT",              401,    new int[] {},         new String[0],           4),
    new StaticTagEntry("DELIVERED",         402,    new int[] {},         new String[0],           4),
    new StaticTagEntry("READ",              403,    new int[] {},         new String[0],           4),
    new StaticTagEntry("BODY",              404,    new int[] {},         new String[0],           0),
    new StaticTagEntry("TEL",               405,    new int[] {},         new String[] {"CALLBACK"},      0),
    new StaticTagEntry("TEL",               406,    new int[] {},         new String[] {"TO"},    0),
    new StaticTagEntry("TEL",               407,    new int[] {},         new String[] {"FROM"},   0),
    new StaticTagEntry("CDMA-PRIORITY",     408,    new int[] {},         new String[] {},   0),
    new StaticTagEntry("CDMA-PRIORITY",     408,    new int[] {},         new String[] {},   0),
    new StaticTagEntry("GSM-REPLACEMENT-TYPE",409,  new int[] {},         new String[] {},   0),
    new StaticTagEntry("X-F1-DELETEDT",     203,    new int[] {},         new String[0],           4),
  };

  /**
   * Constructs a new codec for a given type of data.
   */
  public VersitCodecMessages()
  {
    super(messageTags);
  }

  /**
   * Adds the BEGIN, END and VERSION fields to the list of supported fields.
   * @param fields the list of supported fields to which to add
   */
  @Override
  protected final void addExtraFields(Vector fields)
  {
    // BEGIN and END share this one Vector holding VSMS.
    Vector subfields = new Vector();
    subfields.addElement("VSMS");

    SupportedField field = new SupportedField();
    field.setName("BEGIN");
    field.setSubfields(subfields);
    fields.addElement(field);

    field = new SupportedField();
    field.setName("END");
    field.setSubfields(subfields);
    fields.addElement(field);

    // A fresh Vector, so 1.0 is listed only under VERSION.
    subfields = new Vector();
    subfields.addElement("1.0");

    field = new SupportedField();
    field.setName("VERSION");
    field.setSubfields(subfields);
    fields.addElement(field);
  }

  /**
   * Encodes the field array into a byte buffer
   * @param fields field array to be transformed into a byte stream
   * @return a byte array containing the encoded fields
   */
  @Override
  public final byte[] encode(Vector fields)
  {
    final ByteArrayOutputStream outstream = new ByteArrayOutputStream();
    byte[] data;

    try {
      // The markers must match addExtraFields. The output ends at END:VSMS with no trailing CRLF.
      outstream.write("BEGIN:VSMS\r\nVERSION:1.0\r\n".getBytes());
      // A null result from the base encoder would make write throw NullPointerException, outside
      // the IOException catch.
      data = super.encode(fields);
      outstream.write(data);
      outstream.write("END:VSMS".getBytes());
      outstream.close();
    }
    catch (IOException e) {
    }
    // If an IOException were thrown, the bytes written so far are returned without any signal.
    return outstream.toByteArray();
  }

  /**
   * Encodes the field array into a byte buffer (not supported)
   * @param fields field array to be transformed into a byte stream
   * @return null byte array
   */
  @Override
  public final byte[] encodeWithSize(Vector fields, int maxSize)
  {
    // Always null. Among these codecs, only the contacts codec implements size-limited encoding.
    return null;
  }
}
