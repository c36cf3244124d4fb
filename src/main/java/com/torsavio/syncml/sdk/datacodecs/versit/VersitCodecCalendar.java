package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Codec for vCalendar 1.0 events. Each table entry maps a property, with its parameter list, to a
 * field id. encode wraps the base codec's output in VCALENDAR and VEVENT markers.
 */
public class VersitCodecCalendar extends VersitCodec {

  // property name, field id, subfield ids, property parameters, flags
  private static final StaticTagEntry[] calendarTags = {
    new StaticTagEntry("SUMMARY",             106,  new int[0],       new String[0],            0),
    new StaticTagEntry("LOCATION",            104,  new int[0],       new String[0],            0),
    new StaticTagEntry("X-F1-TZID",           111,  new int[0],       new String[0],            0),
    new StaticTagEntry("X-F1-TZ",             112,  new int[0],       new String[0],            0),
    new StaticTagEntry("DTSTART",             101,  new int[0],       new String[0],            4),
    new StaticTagEntry("DTEND",               102,  new int[0],       new String[0],            4),
    new StaticTagEntry("AALARM",              100,  new int[0],       new String[0],            4),
    new StaticTagEntry("DESCRIPTION",         8,    new int[0],       new String[0],            0),
    new StaticTagEntry("CATEGORIES",          9,    new int[0],       new String[0],            1),
    new StaticTagEntry("RRULE",               105,  new int[0],       new String[0],            8),
    new StaticTagEntry("EXDATE",              103,  new int[0],       new String[0],            5),
    new StaticTagEntry("X-F1-ORIGINALDATE",   113,  new int[0],       new String[0],            4),
    new StaticTagEntry("X-F1-ACTIVITYYPE",    114,  new int[0],       new String[0],            0),
    new StaticTagEntry("CLASS",               10,   new int[0],       new String[0],            0),

  };

  /**
   * Constructs a new codec for a given type of data.
   */
  public VersitCodecCalendar()
  {
    super(calendarTags);
  }

  /**
   * Adds the BEGIN, END and VERSION fields to the list of supported fields.
   * @param fields the list of supported fields to which to add
   */
  @Override
  protected final void addExtraFields(Vector fields)
  {
    // BEGIN and END are given this same Vector instance, so a change to it shows up under both
    // names.
    Vector subfields = new Vector();
    subfields.addElement("VCALENDAR");
    subfields.addElement("VEVENT");

    SupportedField field = new SupportedField();
    field.setName("BEGIN");
    field.setSubfields(subfields);
    fields.addElement(field);

    field = new SupportedField();
    field.setName("END");
    field.setSubfields(subfields);
    fields.addElement(field);

    // A fresh Vector keeps VERSION's value out of the list already shared by BEGIN and END.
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
      // These names and the version must agree with what addExtraFields advertises. The event
      // block sits inside the calendar block, so the closing markers come out in reverse order.
      outstream.write("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n".getBytes());
      // The base result must not be null. write(null) throws NullPointerException, which the
      // IOException catch does not cover.
      data = super.encode(fields);
      outstream.write(data);
      // No CRLF follows the last marker, so the output ends right after END:VCALENDAR.
      outstream.write("END:VEVENT\r\nEND:VCALENDAR".getBytes());
      outstream.close();
    }
    catch (IOException e) {
    }
    // OutputStream.write(byte[]) declares IOException, hence the catch. If it were thrown, the
    // bytes written up to that point are returned with no signal.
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
    // Size-limited encoding is not offered here. Callers get null, not an empty array.
    return null;
  }
}
