package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Codec for vCalendar 1.0 to-dos. It shares field ids with the calendar table (SUMMARY 106,
 * DTSTART 101, AALARM 100, RRULE 105, EXDATE 103). It adds DUE 107, STATUS 108, PRIORITY 109 and
 * COMPLETED 110.
 */
public class VersitCodecTasks extends VersitCodec {

  // property name, field id, subfield ids, property parameters, flags
  private static final StaticTagEntry[] taskTags = {
    new StaticTagEntry("SUMMARY",           106,  new int[] {},  new String[0],     0),
    new StaticTagEntry("DTSTART",           101,  new int[] {},  new String[0],     4),
    new StaticTagEntry("DUE",               107,  new int[] {},  new String[0],     4),
    new StaticTagEntry("STATUS",            108,  new int[] {},  new String[0],     0),
    new StaticTagEntry("PRIORITY",          109,  new int[] {},  new String[0],     16),
    new StaticTagEntry("AALARM",            100,  new int[] {},  new String[0],     4),
    new StaticTagEntry("COMPLETED",         110,  new int[] {},  new String[0],     4),
    new StaticTagEntry("DESCRIPTION",       8,    new int[] {},  new String[0],     0),
    new StaticTagEntry("CATEGORIES",        9,    new int[] {},  new String[0],     1),
    new StaticTagEntry("RRULE",             105,  new int[] {},  new String[0],     8),
    new StaticTagEntry("EXDATE",            103,  new int[] {},  new String[0],     5),
    new StaticTagEntry("CLASS",             10,   new int[] {},  new String[0],     0),
  };

  /**
   * Constructs a new codec for a given type of data.
   */
  public VersitCodecTasks()
  {
    super(taskTags);
  }

  /**
   * Adds the BEGIN, END and VERSION fields to the list of supported fields.
   * @param fields the list of supported fields to which to add
   */
  @Override
  protected final void addExtraFields(Vector fields)
  {
    // BEGIN and END both list VCALENDAR and VTODO from this one shared Vector.
    Vector subfields = new Vector();
    subfields.addElement("VCALENDAR");
    subfields.addElement("VTODO");

    SupportedField field = new SupportedField();
    field.setName("BEGIN");
    field.setSubfields(subfields);
    fields.addElement(field);

    field = new SupportedField();
    field.setName("END");
    field.setSubfields(subfields);
    fields.addElement(field);

    // A fresh Vector keeps 1.0 out of the BEGIN and END list.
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
      // VTODO nests inside VCALENDAR, so the closing markers reverse that order. The last marker
      // has no trailing CRLF.
      outstream.write("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\n".getBytes());
      // A null result here would make write throw NullPointerException, which the IOException
      // catch does not handle.
      data = super.encode(fields);
      outstream.write(data);
      outstream.write("END:VTODO\r\nEND:VCALENDAR".getBytes());
      outstream.close();
    }
    catch (IOException e) {
    }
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
    // Always null. Size-limited encoding is not offered for tasks.
    return null;
  }
}
