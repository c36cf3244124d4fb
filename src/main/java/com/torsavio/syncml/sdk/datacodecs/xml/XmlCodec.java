/*
 * Converts between a list of database fields and an XML document whose element names come from the
 * elements map through each FieldMapping's tag code, with the first mapping naming the root
 * element. Mapping flags decide where a field goes and how its value is written: extended fields
 * go into a container of name/value pairs, and binary, date and integer values each get their own
 * text form. Encoding and decoding reuse the one serializer and the one pull parser held in
 * fields, so calls on one instance must not overlap. convert separately turns database field
 * descriptions into SupportedField entries in mapping order.
 */
package com.torsavio.syncml.sdk.datacodecs.xml;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.utils.VersitDate;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.XmlPullParserV2;
import com.torsavio.syncml.sdk.xmlpull.XmlSerializerV2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class XmlCodec implements ContentCodec
{
  protected final XmlSerializer serializer;

  protected final XmlPullParser parser;

  /**
   * Order matters: mappings[0] names the root element, so the array must not be empty for encode
   * or decode, and lookups scan it from the front.
   */
  protected final FieldMapping[] mappings;

  protected final ElementsMap elementsMap;

  public XmlCodec(XmlSerializer serializer, XmlPullParser parser, FieldMapping[] mappings, ElementsMap elementsMap)
  {
    this.parser = parser;
    this.serializer = serializer;
    this.mappings = mappings;
    this.elementsMap = elementsMap;
  }

  @Override
  public final Vector decode(byte data[]) throws ContentCodecException
  {
    ByteArrayInputStream xmlstream = new ByteArrayInputStream(data);
    Vector result = new Vector();
    try
    {
      // A null encoding lets the parser detect the encoding from the document itself.
      parser.setInput(xmlstream, null);
      result = readFieldList();
      xmlstream.close();
    }
    catch (XmlPullParserException e)
    {
      throw new ContentCodecException("xml codec exception", e);
    }
    catch (IOException io)
    {
      throw new ContentCodecException("xml codec io exception", io);
    }
    return result;
  }

  @Override
  public byte[] encode(Vector fieldSet) throws ContentCodecException
  {
    ByteArrayOutputStream xmlstream = new ByteArrayOutputStream();
    try
    {
      serializer.setOutput(xmlstream, null);
      // Declares UTF-8 and standalone in the XML header.
      serializer.startDocument("UTF-8", true);
      // The root element takes the first mapping's tag name, and readFieldList requires that same
      // name when decoding.
      serializer.startTag(null, elementsMap.getTagName(mappings[0].getTagCode()));
      writeFields(fieldSet);
      serializer.endTag(null, elementsMap.getTagName(mappings[0].getTagCode()));
      serializer.endDocument();
    }
    catch (IOException e)
    {
      throw new ContentCodecException("xml codec exception", e);
    }
    // endDocument has already flushed the serializer into the in-memory buffer by this point.
    return xmlstream.toByteArray();
  }

  @Override
  public byte[] encodeWithSize(Vector fieldSet, int index)
  {
    return null;
  }

  @Override
  public final Vector convert(Vector fieldSet) throws ContentCodecException
  {
    Vector fields = new Vector();

    // Walks the mappings rather than fieldSet, so the output follows mapping order, and a
    // described field that matches several mappings appears once per mapping.
    for (int i = 0; i < mappings.length; i++)
    {
      DatabaseSupportedField field = findFieldById(fieldSet, mappings[i].getFieldId());
      if (field != null)
      {
        SupportedField supportedField = new SupportedField();
        String name = elementsMap.getTagName(mappings[i].getTagCode());
        if (name != null)
        {
          supportedField.setName(name);
        }
        else
        {
          // A mapping with no element name fails the whole conversion instead of producing an
          // unnamed entry.
          throw new ContentCodecException("field " + mappings[i].getFieldId() + " missing in elements map");
        }
        supportedField.setMaxOccurrences(field.getCount());
        supportedField.setMaxLength(field.getBits());
        supportedField.setRequired(field.isSearchable());
        fields.addElement(supportedField);
      }
    }
    return fields;
  }

  /**
   * Returns the first entry whose tag equals fieldId, or null if none does; every element must be
   * a DatabaseSupportedField or the cast throws.
   */
  private static DatabaseSupportedField findFieldById(Vector fields, int fieldId)
  {
    DatabaseSupportedField field = null;
    for (Enumeration q = fields.elements(); q.hasMoreElements();)
    {
      DatabaseSupportedField f = (DatabaseSupportedField) q.nextElement();
      if (f.getTag() == fieldId)
      {
        field = f;
        break;
      }
    }
    return field;
  }

  /**
   * Writes plain fields as they are met in fieldSet, then writes all extended fields together in
   * one container, so extended fields always come after the plain ones; fields whose id no mapping
   * has are skipped without error.
   */
  private void writeFields(Vector fieldSet) throws IOException
  {
    Vector extFieldSet = new Vector();
    for (Enumeration e = fieldSet.elements(); e.hasMoreElements();)
    {
      DatabaseField field = (DatabaseField) e.nextElement();
      for (int i = 0; i < mappings.length; i++)
      {
        if (field.getId() == mappings[i].getFieldId())
        {
          // flag 0x80: extended field, written later inside the extended-properties block
          if ((mappings[i].getFlags() & 0x80) != 0)
          {
            extFieldSet.addElement(field);
          }
          else
          {
            serializer.startTag(null, elementsMap.getTagName(mappings[i].getTagCode()));
            writeValue(field, mappings[i]);
            serializer.endTag(null, elementsMap.getTagName(mappings[i].getTagCode()));
          }
          // Stops at the first mapping with this id, so each field is written at most once in this
          // pass.
          break;
        }
      }
    }

    // The container is written only when at least one extended field exists.
    if (extFieldSet.size() > 0)
    {
      // tag codes: 99 = extended-properties container, 98 = XName, 97 = XVal
      serializer.startTag(null, elementsMap.getTagName(99));
      for (Enumeration e = extFieldSet.elements(); e.hasMoreElements();)
      {
        DatabaseField field = (DatabaseField) e.nextElement();
        // This loop does not stop at the first match, so each mapping with the field's id yields
        // its own name/value pair.
        for (int i = 0; i < mappings.length; i++)
        {
          if (field.getId() == mappings[i].getFieldId())
          {
            serializer.startTag(null, elementsMap.getTagName(98));
            // XName carries the field's element name as text; readExtendedFields looks that name
            // up among the extended mappings.
            serializer.text(elementsMap.getTagName(mappings[i].getTagCode()));
            serializer.endTag(null, elementsMap.getTagName(98));
            serializer.startTag(null, elementsMap.getTagName(97));
            writeValue(field, mappings[i]);
            serializer.endTag(null, elementsMap.getTagName(97));
          }
        }
      }
      serializer.endTag(null, elementsMap.getTagName(99));
    }

  }

  /**
   * The flags are checked in order, so the binary flag wins over the date flag when both are set;
   * all other values are written with toString, which needs a non-null value.
   */
  private void writeValue(DatabaseField field, FieldMapping mapping) throws IOException
  {
    // flag 0x40: binary value, flag 4: date value
    if ((mapping.getFlags() & 0x40) != 0)
    {
      if (serializer instanceof XmlSerializerV2)
      {
        ((XmlSerializerV2)serializer).writeBytes((byte[]) field.getValue());
      }
      else
      {
        // Other serializers get the bytes as a string decoded with the platform default charset.
        serializer.text(new String((byte[]) field.getValue()));
      }
    }
    else if ((mapping.getFlags() & 4) != 0)
    {
      // A VersitDate keeps its own UTC setting; a plain Date is always formatted with false.
      if (field.getValue() instanceof VersitDate)
      {
        serializer.text(VersitDateFormat.formatDateTime((java.util.Date) field.getValue(), ((VersitDate) field.getValue()).isUTC()));
      }
      else
      {
        serializer.text(VersitDateFormat.formatDateTime((java.util.Date) field.getValue(), false));
      }
    }
    else
    {
      serializer.text((field.getValue()).toString());
    }
  }

  /**
   * Expects the cursor at START_DOCUMENT, and the first next moves it to the root element. Each
   * child handler leaves the cursor on the event after its own end tag, so the loop sees the next
   * sibling or the root's end tag, and the final next must then reach END_DOCUMENT.
   */
  private Vector readFieldList() throws ContentCodecException, IOException, XmlPullParserException
  {
    Vector result = new Vector();
    parser.next();
    parser.require(XmlPullParser.START_TAG, null, elementsMap.getTagName(mappings[0].getTagCode()));
    parser.next();
    // Any event that is not a start tag ends the loop, including whitespace text between children,
    // after which the END_DOCUMENT check throws.
    while (parser.getEventType() == XmlPullParser.START_TAG)
    {
      // The extended container is expanded in place, so its fields join the result in document
      // order.
      if (parser.getName().equals(elementsMap.getTagName(99)))
      {
        readExtendedFields(result);
      }
      else
      {
        result.addElement(readField());
      }
    }
    parser.next();
    parser.require(XmlPullParser.END_DOCUMENT, null, null);
    return result;
  }

  /**
   * Entered on the container's start tag. Each entry must be an XName followed by an XVal, and the
   * name is matched only against mappings flagged as extended. On return the cursor is past the
   * container's end tag.
   */
  private void readExtendedFields(Vector result) throws ContentCodecException, IOException, XmlPullParserException
  {
    parser.next();
    while (parser.getEventType() == XmlPullParser.START_TAG)
    {
      if (!parser.getName().equals(elementsMap.getTagName(98)))
      {
        throw new ContentCodecException("expected XName element");
      }
      String xName = readText();
      if (xName == null)
      {
        throw new ContentCodecException("no name for extended element");
      }
      // readText leaves the cursor on XName's end tag, and this moves it to the XVal start tag.
      parser.next();
      FieldMapping mapping = null;

      for (int i = 0; i < mappings.length; i++)
      {
        if ((mappings[i].getFlags() & 0x80) == 0)
        {
          continue;
        }
        if (elementsMap.getTagName(mappings[i].getTagCode()).equals(xName))
        {
          mapping = mappings[i];
          break;
        }
      }

      if (mapping == null)
      {
        throw new ContentCodecException("unknown extended field: " + xName);
      }

      if (!parser.getName().equals(elementsMap.getTagName(97)))
      {
        throw new ContentCodecException("expected XVal element");
      }

      Object value = readValue(mapping);
      // Moves from XVal's end tag to the next XName start tag, or to the container's end tag,
      // which ends the loop.
      parser.next();

      if (value == null)
      {
        throw new ContentCodecException("no value for extended element");
      }

      result.addElement(new DatabaseFieldImpl(mapping.getFieldId(), value));
    }

    parser.next();
  }

  /**
   * Matches the current start tag's name against every mapping, extended or not, decodes the value
   * with the first match, then steps past the element's end tag.
   */
  private DatabaseField readField() throws ContentCodecException, IOException, XmlPullParserException
  {
    String name = parser.getName();
    Object value = null;
    int i = 0;

    DatabaseFieldImpl result = null;

    for (i = 0; i < mappings.length; i++)
    {
      if (!name.equals(elementsMap.getTagName(mappings[i].getTagCode())))
      {
        continue;
      }

      value = readValue(mappings[i]);
      if (value == null)
      {
        throw new ContentCodecException("no value for element: " + name);
      }

      result = new DatabaseFieldImpl(mappings[i].getFieldId(), value);
      break;

    }

    if (result == null)
    {
      throw new ContentCodecException("unknown element: " + name);
    }

    parser.next();
    return result;
  }

  /**
   * Entered on the element's start tag, and every branch returns with the cursor on its end tag.
   * An empty element has no TEXT event, so the require check throws XmlPullParserException.
   */
  private Object readValue(FieldMapping mapping) throws IOException, XmlPullParserException
  {
    Object value = null;

    // flag 0x40: binary value, flag 4: date value, flag 0x10: integer value
    if ((mapping.getFlags() & 0x40) != 0)
    {
      parser.next();
      parser.require(XmlPullParser.TEXT, null, null);
      if (parser instanceof XmlPullParserV2)
      {
        value = ((XmlPullParserV2)parser).getRawBytes();
      }
      else
      {
        // Other parsers fall back to the text's bytes in the platform default charset.
        value = parser.getText().getBytes();
      }
      parser.next();
    }
    else if ((mapping.getFlags() & 4) != 0)
    {
      value = VersitDateFormat.parseDate(readText(), false);
    }
    else if ((mapping.getFlags() & 0x10) != 0)
    {
      // Non-numeric text throws NumberFormatException, which decode does not wrap in
      // ContentCodecException.
      value = Integer.valueOf(readText());
    }
    else
    {
      value = readText();
    }
    return value;
  }

  /**
   * Moves from a start tag to its text, reads it and leaves the cursor on the element's end tag; a
   * child element in place of the text fails the TEXT check.
   */
  private String readText() throws IOException, XmlPullParserException
  {
    parser.next();
    parser.require(XmlPullParser.TEXT, null, null);
    String text = parser.getText();
    parser.next();
    return text;
  }

}
