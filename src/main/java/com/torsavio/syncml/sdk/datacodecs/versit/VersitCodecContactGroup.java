package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Codec for VCONTGROUP records, whose table holds a single NAME property.
 */
public class VersitCodecContactGroup extends VersitCodec {

  // property name, field id, subfield ids, property parameters, flags
  private static final StaticTagEntry[] groupTags = {
    new StaticTagEntry("NAME",                503,    new int[] {},     new String[0],            0),
  };

  /**
   * Constructs a new codec for a given type of data.
   */
  public VersitCodecContactGroup()
  {
    super(groupTags);
  }

  /**
   * Adds the BEGIN, END and VERSION fields to the list of supported fields.
   * @param fields the list of supported fields to which to add
   */
  @Override
  protected final void addExtraFields(Vector fields)
  {
    // VCONTGROUP is the value for both BEGIN and END. The two fields share this one Vector
    // instance.
    Vector subfields = new Vector();
    subfields.addElement("VCONTGROUP");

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
      // The marker name and version must match addExtraFields. The closing marker has no trailing
      // CRLF.
      outstream.write("BEGIN:VCONTGROUP\r\nVERSION:1.0\r\n".getBytes());
      data = super.encode(fields);
      outstream.write(data);
      outstream.write("END:VCONTGROUP".getBytes());
      outstream.close();
    }
    catch (IOException e) {
    }
    // On an IOException, whatever was written before it is returned.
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
    // Always null. Callers of the size-limited path must handle it.
    return null;
  }
}
