package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Codec for VNOTE 1.0. BODY takes field id 8, the id the calendar and task tables give DESCRIPTION
 * and the contact table gives NOTE.
 */
public class VersitCodecNotes extends VersitCodec {

  // property name, field id, subfield ids, property parameters, flags
  private static final StaticTagEntry[] noteTags = {
    new StaticTagEntry("SUMMARY",           106,    new int[] {},         new String[0],     0),
    new StaticTagEntry("BODY",              8,      new int[] {},         new String[0],     0),
    new StaticTagEntry("CATEGORIES",        9,      new int[] {},         new String[0],     1),
    new StaticTagEntry("DCREATED",          200,    new int[] {},         new String[0],     4),
    new StaticTagEntry("LAST-MODIFIED",     201,    new int[] {},         new String[0],     4),
    new StaticTagEntry("CLASS",             10,     new int[] {},         new String[0],     0),
  };

  /**
   * Constructs a new codec for a given type of data.
   */
  public VersitCodecNotes()
  {
    super(noteTags);
  }

  /**
   * Adds the BEGIN, END and VERSION fields to the list of supported fields.
   * @param fields the list of supported fields to which to add
   */
  @Override
  protected final void addExtraFields(Vector fields)
  {
    // VNOTE is the value for both BEGIN and END, which share this Vector.
    Vector subfields = new Vector();
    subfields.addElement("VNOTE");

    SupportedField field = new SupportedField();
    field.setName("BEGIN");
    field.setSubfields(subfields);
    fields.addElement(field);

    field = new SupportedField();
    field.setName("END");
    field.setSubfields(subfields);
    fields.addElement(field);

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
      // Must match the names in addExtraFields. No CRLF follows END:VNOTE.
      outstream.write("BEGIN:VNOTE\r\nVERSION:1.0\r\n".getBytes());
      // The base result must be non-null, since write(null) throws NullPointerException.
      data = super.encode(fields);
      outstream.write(data);
      outstream.write("END:VNOTE".getBytes());
      outstream.close();
    }
    catch (IOException e) {
    }
    // Partial output is returned if a write throws IOException.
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
    // Always null, so callers need a null check.
    return null;
  }
}
