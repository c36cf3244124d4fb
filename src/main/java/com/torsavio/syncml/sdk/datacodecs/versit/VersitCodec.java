/*
 * Converts between versit-style text records and lists of database fields, driven by a table of
 * static tag entries. Each entry maps a property name and parameter list to a field id, optional
 * sub-field ids and kind flags. Decoding unfolds lines and splits each into name, parameters and
 * value. It then finds the table entry with the same name and parameters and turns the value into
 * typed field values. Encoding finds each field's entry and writes one line of name, parameters,
 * encoding options and escaped value, while convert describes which table tags the given database
 * fields support. Flags from setOptions apply to all later calls, and referenceCounts is set only
 * during one encode call.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.core.SupportedField$FieldOccurrences;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.RecurrencePattern;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.utils.BufferedReader;
import com.torsavio.syncml.sdk.utils.StringReader;
import com.torsavio.syncml.sdk.utils.StringTokenizerStrict;
import com.torsavio.syncml.sdk.utils.VersitCodecRecurrence;
import com.torsavio.syncml.sdk.utils.VersitDate;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

public abstract class VersitCodec
  implements ContentCodec
{
  /**
   * Order matters, since decoding and encoding both use the first entry that matches.
   */
  private StaticTagEntry[] tagTable;
  /**
   * Codec options from setOptions: bit 0x1 enables X-REF2 handling for repeated referenced tags,
   * and bit 0x2 is passed to date parsing for date-only tags.
   */
  private int flags;
  /**
   * Counts lines written per name-and-parameters string so that the second one can be marked
   * X-REF2; it is non-null only while encode or encodeWithSize runs.
   */
  private Hashtable<String, Integer> referenceCounts;
  
  protected VersitCodec(StaticTagEntry[] table)
  {
    tagTable = table;
  }
  
  /**
   * Called first in convert, so anything a subclass adds comes before the table-derived fields.
   */
  protected void addExtraFields(Vector fields) {}
  
  /**
   * Builds one SupportedField per distinct tag name whose entry's field id appears among the given
   * DatabaseSupportedField items, merging entries that share a name; results follow Hashtable key
   * order, not table order.
   */
  @Override
  public final Vector convert(Vector fields)
  {
    Hashtable vfields = new Hashtable();
    Hashtable outputValues = new Hashtable();
    Hashtable maxLengths = new Hashtable();
    Hashtable maxOccurances = new Hashtable();
    Hashtable restrictions = new Hashtable();
    Hashtable searchables = new Hashtable();
    
    Vector<SupportedField> result = new Vector();
    
    addExtraFields(result);
    
    int i = 0;
    int j = 0;
    for (i = tagTable.length; j < i; j++)
    {
      DatabaseSupportedField field = findSupportedField(fields, tagTable[j].getFieldId());
      if (field != null)
      {
        Vector p = (Vector)vfields.get(tagTable[j].getName());
        if (p == null) {
          p = new Vector();
        }
        // Each entry's parameter array becomes one allowed value-list choice under the shared
        // name.
        if (tagTable[j].getParams().length != 0)
        {
          p.addElement(tagTable[j].getParams());
          // repeatable referenced tags also accept a second occurrence marked X-REF2
          if (((tagTable[j].getFlags() & 0x100) != 0) && (
            (tagTable[j].getFlags() & 0x20) != 0) && ((flags & 0x1) != 0))
          {
        	  String[] q = new String[tagTable[j].getParams().length + 1];
        	  System.arraycopy(tagTable[j].getParams(), 0, q, 0, tagTable[j].getParams().length);
        	  
        	  q[(q.length - 1)] = "X-REF2";
        	  p.addElement(q);
          }
        }
        if ((tagTable[j].getSubFieldIds().length != 0) && 
          (field.getValues().length != 0))
        {
          // The default value lists the positions, within the entry's sub-field ids, of the
          // supported values; e.g. sub-field ids {10,11,12} and values {12,10} give "2,0".
          int[] vmap = field.getValues();
          StringBuilder buffer = new StringBuilder();
          
          int m = 0;
          for (int n = vmap.length; m < n; m++)
          {
            int k = -1;
            int l = 0;
            for (int m1 = tagTable[j].getSubFieldIds().length; l < m1; l++) {
              if (vmap[m] == tagTable[j].getSubFieldIds()[l])
              {
                k = l;
                break;
              }
            }
            if (k != -1)
            {
              buffer.append(k);
              if (m + 1 < n) {
                buffer.append(',');
              }
            }
          }
          outputValues.put(tagTable[j].getName(), buffer.toString());
        }
        vfields.put(tagTable[j].getName(), p);
        
        // The first non-zero bit count recorded for a name is kept; later entries fill it in only
        // while it is missing or zero.
        Integer k = (Integer)maxLengths.get(tagTable[j].getName());
        if ((k == null) || (k.intValue() == 0)) {
          k = field.getBits();
        }
        maxLengths.put(tagTable[j].getName(), k);
        
        // Only the first entry's isSearchable value is kept, and it is later passed to
        // setRequired.
        Boolean q = (Boolean)restrictions.get(tagTable[j].getName());
        if (q == null) {
          restrictions.put(tagTable[j].getName(), field.isSearchable());
        }
        // Counts on parametrised entries become per-parameter occurrence options; on bare entries
        // they set the name's maximum occurrences, and the last such entry wins.
        if (field.getCount() > 0) {
          if (tagTable[j].getParams().length != 0)
          {
            SupportedField$FieldOccurrences o = new SupportedField$FieldOccurrences(tagTable[j].getParams(), field
                .getCount());
            Vector v = (Vector)searchables.get(tagTable[j].getName());
            if (v == null) {
              v = new Vector();
            }
            v.addElement(o);
            searchables.put(tagTable[j].getName(), v);
          }
          else
          {
            maxOccurances.put(tagTable[j].getName(), Integer.valueOf(field.getCount()));
          }
        }
      }
    }
    Enumeration en = vfields.keys();
    while (en.hasMoreElements())
    {
      String key = (String)en.nextElement();
      SupportedField sfield = new SupportedField();
      sfield.setName(key);
      
      Vector values = (Vector)vfields.get(key);
      if (values != null)
      {
        // Parameter arrays are deduplicated by their comma-joined text, so an X-REF2 variant stays
        // distinct from its base array.
        Hashtable uq = new Hashtable();
        Enumeration vi = values.elements();
        while (vi.hasMoreElements())
        {
          StringBuilder hash = new StringBuilder();
          String[] ver = (String[])vi.nextElement();
          for (int q = 0; q < ver.length; q++)
          {
            hash.append(ver[q]);
            if (q + 1 < ver.length) {
              hash.append(',');
            }
          }
          uq.put(hash.toString(), ver);
        }
        Vector exported = new Vector();
        Enumeration qe = uq.elements();
        while (qe.hasMoreElements()) {
          exported.addElement(qe.nextElement());
        }
        if (exported.size() > 0) {
          sfield.setValueList(exported);
        }
      }
      String defaultValue = (String)outputValues.get(key);
      if (defaultValue != null) {
        sfield.setDefaultValue(defaultValue);
      }
      Integer iv = (Integer)maxLengths.get(key);
      if ((iv != null) && (iv.intValue() != 0)) {
        sfield.setMaxLength(iv.intValue());
      }
      Boolean b = (Boolean)restrictions.get(key);
      if (b != null) {
        sfield.setRequired(b.booleanValue());
      }
      Integer io = (Integer)maxOccurances.get(key);
      if ((io != null) && (io.intValue() != 0)) {
        sfield.setMaxOccurrences(io.intValue());
      }
      Vector v = (Vector)searchables.get(key);
      if (v != null) {
        sfield.setOptions(v);
      }
      result.addElement(sfield);
    }
    return result;
  }
  
  /**
   * Linear search that returns the first supported field whose tag equals the table entry's field
   * id, or null.
   */
  private static DatabaseSupportedField findSupportedField(Vector fields, int tag)
  {
    Enumeration vfields = fields.elements();
    while (vfields.hasMoreElements())
    {
      DatabaseSupportedField sf = (DatabaseSupportedField)vfields.nextElement();
      if (sf.getTag() == tag) {
        return sf;
      }
    }
    return null;
  }
  
  /**
   * Returns one field for each unfolded line that matches a table entry; lines without a colon,
   * without a matching entry or with an unsupported charset are skipped. A non-numeric integer
   * value (IllegalArgumentException) or a truncated =XX escape (StringIndexOutOfBoundsException)
   * is rethrown as ContentCodecException.
   */
  @Override
  public final Vector<DatabaseField> decode(byte[] input)
    throws ContentCodecException
  {
    Vector<DatabaseField> result = new Vector();
    
    BufferedReader stream = new BufferedReader(new StringReader(input));
    try
    {
      String line = readUnfoldedLine(stream);
      while (line != null)
      {
        VersitCodec$ParsedLine pline = parseLine(line);
        if (pline != null) {
          try
          {
            DatabaseField field=null;
            // A photo-state UNCHANGED line bypasses the table and decodes to a marker field with
            // id -111 and an empty value.
            if ((pline.getName().toString().equals("X-F1-PHOTO-STATE")) && (pline.getValue().toString().equals("UNCHANGED"))) {
              field = new DatabaseFieldImpl(-111, "");
            } else {
              field = matchStaticTag(pline.getName(), pline.getParams(), pline.getValue(), pline.getOptions());
            }
            if (field != null) {
              result.addElement(field);
            }
          }
          catch (UnsupportedEncodingException uee) {}
        }
        line = readUnfoldedLine(stream);
      }
    }
    catch (IOException ioe)
    {
      throw new ContentCodecException("failed to decode", ioe);
    }
    catch (IllegalArgumentException iae)
    {
      throw new ContentCodecException("failed to decode", iae);
    }
    catch (StringIndexOutOfBoundsException sioe)
    {
      throw new ContentCodecException("failed to decode", sioe);
    }
    return result;
  }
  
  // Reads one logical line, joining folded and soft-broken continuation lines; null at end of input.
  private static String readUnfoldedLine(BufferedReader stream)
    throws IOException
  {
    StringBuilder result = new StringBuilder();
    String line = stream.readLine();
    boolean contin = false;
    boolean finished = false;
    boolean anyRead = false;
    while (line != null)
    {
      anyRead = true;
      int pos = 0;
      if (!contin) {
        // Once any physical line of this logical line contains ;ENCODING=QUOTED-PRINTABLE, a
        // trailing '=' counts as a soft break for that line and every following one.
        contin = line.contains(new VersitCodec$VersitOptions(1).toString());
      }
      // Leading spaces and tabs are removed from every physical line, including the first, so
      // folding whitespace never reaches the value.
      while ((pos < line.length()) && 
        ((line.charAt(pos) == '\040') || (line.charAt(pos) == '\t'))) {
        pos++;
      }
      boolean eol = true;
      // On a soft break the '=' is dropped and the next physical line is appended without peeking,
      // e.g. "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" then "cd" gives
      // "NOTE;ENCODING=QUOTED-PRINTABLE:abcd".
      if ((contin) && (line.length() > 0) && (line.charAt(line.length() - 1) == '='))
      {
        eol = false;
        result.append(line.substring(pos, line.length() - 1));
      }
      else
      {
        result.append(line.substring(pos));
      }
      if (eol)
      {
        // Peeks one character: a space or tab means the next line is a fold that joins this one;
        // anything else, including end of input (-1), ends the logical line, and reset leaves the
        // character unread.
        stream.mark(2);
        int next = stream.read();
        if ((next != 32) && (next != 9)) {
          finished = true;
        }
        stream.reset();
      }
      if (finished) {
        break;
      }
      line = stream.readLine();
    }
    // Null only when no line was left, so an empty line still comes back as an empty string.
    return anyRead ? result.toString() : null;
  }
  
  /**
   * A fresh table for each call restarts X-REF2 counting for each encoded record.
   */
  @Override
  public byte[] encode(Vector fields)
  {
    referenceCounts = new Hashtable();
    String result = formatFields(fields);
    referenceCounts = null;
    return result.getBytes();
  }
  
  /**
   * Concatenates each field's lines in input order; each element must be a DatabaseFieldImpl or
   * the cast fails.
   */
  private String formatFields(Vector fields)
  {
    StringBuilder buffer = new StringBuilder();
    Enumeration efields = fields.elements();
    while (efields.hasMoreElements())
    {
      DatabaseFieldImpl field = (DatabaseFieldImpl)efields.nextElement();
      buffer.append(formatField(field));
    }
    return buffer.toString();
  }
  
  /**
   * Writes the lines for one field using the first table entry with its id; a field with no entry
   * produces nothing.
   */
  private String formatField(DatabaseField field)
  {
    StringBuilder result = new StringBuilder();
    // Working copy of the sub-fields, consumed by removeFieldById so that the field's own vector
    // is not shortened; a plain field is wrapped so that the lookup by its own id finds it.
    Vector values = new Vector();
    if ((field.getValue() instanceof Vector))
    {
      Vector orig = (Vector)field.getValue();
      Enumeration ve = orig.elements();
      while (ve.hasMoreElements()) {
        values.addElement(ve.nextElement());
      }
    }
    else
    {
      values.addElement(field);
    }
    int i = 0;
    for (int j = tagTable.length; i < j; i++) {
      if (tagTable[i].getFieldId() == field.getId())
      {
        String d;
        // Repeatable entries (0x20) write one line per pass, each pass consuming sub-fields from
        // the copy, until encodeValues returns null on an empty copy; other entries write at most
        // one line.
        do
        {
          d = null;
          VersitCodec$VersitOptions options = new VersitCodec$VersitOptions();
          // Without sub-field ids, the value is looked up by the field's own id.
          int[] vmap = { field.getId() };
          if (tagTable[i].getSubFieldIds().length > 0) {
            vmap = tagTable[i].getSubFieldIds();
          }
          try
          {
            d = encodeValues(
              values, 
              vmap, 
              tagTable[i].getFlags(), options);
          }
          catch (UnsupportedEncodingException uee) {}
          if (d != null)
          {
            String fieldName = appendParams(tagTable[i].getName(), tagTable[i].getParams());
            
            result.append(fieldName);
            // Written only after encodeValues has run, because escaping decides which encoding and
            // charset parameters this line needs.
            result.append(options.toString());
            // With codec flag 0x1, the second line written for the same name and parameters of a
            // referenced tag (0x100) is marked X-REF2; the first, third and later lines are not.
            if (((tagTable[i].getFlags() & 0x100) != 0) && ((flags & 0x1) != 0))
            {
              Integer cnt = referenceCounts.get(fieldName);
              if (cnt == null) {
                cnt = Integer.valueOf(0);
              }
              cnt = Integer.valueOf(cnt.intValue() + 1);
              referenceCounts.put(fieldName, cnt);
              if (cnt.intValue() == 2) {
                result.append(";X-REF2");
              }
            }
            result.append(':');
            // Each line reads name;params;options:value followed by CRLF, with the trailing empty
            // components removed.
            result.append(stripTrailingSemicolons(d));
            result.append("\r\n");
          }
        } while (((tagTable[i].getFlags() & 0x20) != 0) && 
          (d != null));
        break;
      }
    }
    return result.toString();
  }
  
  /**
   * Works like encode, except that for type 3 a photo-state UNCHANGED line follows the first
   * field's output.
   */
  @Override
  public byte[] encodeWithSize(Vector fields, int fieldType)
  {
    referenceCounts = new Hashtable();
    String result = formatFieldsOfType(fields, fieldType);
    referenceCounts = null;
    return result.getBytes();
  }
  
  private String formatFieldsOfType(Vector fields, int type)
  {
    StringBuilder buffer = new StringBuilder();
    Enumeration e1 = fields.elements();
    boolean write1 = false;
    while (e1.hasMoreElements())
    {
      DatabaseFieldImpl field = (DatabaseFieldImpl)e1.nextElement();
      buffer.append(formatField(field));
      // write1 makes the marker appear once, right after the first field, even if that field
      // produced no lines.
      if ((!write1) && (type == 3))
      {
        write1 = true;
        buffer.append("X-F1-PHOTO-STATE:UNCHANGED\r\n");
      }
    }
    return buffer.toString();
  }
  
  /**
   * Removes trailing semicolons left by empty trailing components but keeps one escaped by a
   * backslash: "a;b;;" becomes "a;b", "a\;;" becomes "a\;", ";;" becomes empty, and a line with no
   * trailing semicolon comes back unchanged.
   */
  private static String stripTrailingSemicolons(String line)
  {
    int i = line.length();
    char c = '\000';
    while (--i >= 0)
    {
      c = line.charAt(i);
      if (c != ';') {
        break;
      }
    }
    // keep a semicolon that is escaped by a preceding backslash
    if ((c == '\\') && (i + 1 != line.length())) {
      i++;
    }
    if (i + 1 != line.length())
    {
      i++;
      return line.substring(0, i);
    }
    return line;
  }
  
  /**
   * Escapes the UTF-8 bytes of a value and records in options which parameters the line needs:
   * CHARSET when any character took more than one byte, and QUOTED-PRINTABLE when any byte was
   * hex-escaped.
   */
  private static String escapeQuotedPrintable(String s, VersitCodec$VersitOptions options)
    throws UnsupportedEncodingException
  {
    StringBuilder result = new StringBuilder();
    byte[] array = s.getBytes("UTF-8");
    if (s.length() != array.length) {
      options.addFlag(2);
    }
    int length = 0;
    for (int j = 0; j < array.length; j++)
    {
      int b = array[j];
      // Control bytes, '=' and every non-ASCII byte (negative as a signed byte) become =XX in
      // upper-case hex, e.g. 'é' gives =C3=A9 and a line feed gives =0A.
      if ((b < 32) || (b > 126) || (b == 61))
      {
        options.addFlag(1);
        result.append('=');
        result.append(((b & 0xFF) < 16 ? "0" + Integer.toHexString(b & 0xFF) : Integer.toHexString(b & 0xFF))
          .toUpperCase());
        
        length += 3;
      }
      else
      {
        // Semicolon and backslash get a backslash in front so they are not read as component
        // separators.
        if ((b == 59) || (b == 92))
        {
          result.append('\\');
          
          length++;
        }
        result.append((char)b);
        
        length++;
      }
      // After more than 60 output characters a CRLF plus tab fold is inserted, unless the next
      // byte is a space or tab, which unfolding in readUnfoldedLine would strip.
      if (length > 60) {
        if ((j + 1 < array.length) && (array[(j + 1)] != 32) && (array[(j + 1)] != 9))
        {
          result.append("\r\n\t");
          
          length = 0;
        }
      }
    }
    // Each encoded line feed is then written as a semicolon.
    return result.toString().replaceAll("=0A", ";");
  }
  
  /**
   * Produces one ';'-separated component per vmap slot and leaves a slot empty when its sub-field
   * is missing; e.g. vmap {10,11,12} with only 10 and 12 present gives "x;;z". Returns null only
   * when no values remain, which ends the repeat loop in formatField.
   */
  private String encodeValues(Vector values, int[] vmap, int tagKind, VersitCodec$VersitOptions options)
    throws UnsupportedEncodingException
  {
    if (values.isEmpty()) {
      return null;
    }
    StringBuilder result = new StringBuilder();
    
    int i = 0;
    for (int j = vmap.length; i < j; i++)
    {
      Object obj = null;
      // List tags (0x1) encode the whole remaining vector in every slot instead of taking one
      // sub-field by id.
      if ((tagKind & 0x1) == 0) {
        obj = removeFieldById(values, vmap[i]);
      } else {
        obj = values;
      }
      if (obj != null) {
        result.append(encodeObject(obj, tagKind, options));
      }
      if (i + 1 < j) {
        result.append(';');
      }
    }
    return result.toString();
  }
  
  /**
   * For list tags every element is encoded and joined with ';'; otherwise the single value is
   * encoded.
   */
  private static String encodeObject(Object obj, int tagKind, VersitCodec$VersitOptions options)
    throws UnsupportedEncodingException
  {
    StringBuilder result = new StringBuilder();
    if ((tagKind & 0x1) != 0)
    {
      Vector v = (Vector)obj;
      Enumeration ev = v.elements();
      while (ev.hasMoreElements())
      {
        obj = ev.nextElement();
        result.append(encodeSingle(obj, tagKind, options));
        if (ev.hasMoreElements()) {
          result.append(';');
        }
      }
    }
    else
    {
      result.append(encodeSingle(obj, tagKind, options));
    }
    return result.toString();
  }
  
  /**
   * Binary tags (0x40) expect a byte array and are written as base64 with the BASE64 option. All
   * other kinds are first rendered as text by kind (date, date-time, recurrence, integer,
   * upper-cased boolean, plain string) and then escaped.
   */
  private static String encodeSingle(Object obj, int tagKind, VersitCodec$VersitOptions options)
	    throws UnsupportedEncodingException
	  {
	    String result = "";
	    if ((tagKind & 0x40) != 0)
	    {
	      options.addFlag(4);
	      byte[] ba = (byte[])obj;
	      if (options.hasFlag(4))
	      {
	        options.addFlag(4);
	        result = new String(Base64.encode(ba));
	      }
	      else
	      {
	        result = new String(ba);
	      }
	    }
	    else
	    {
	      String value = null;
	      if ((tagKind & 0x2) != 0)
	      {
	        // A VersitDate keeps its own UTC choice; any other Date is formatted as local time.
	        if ((obj instanceof VersitDate)) {
	          value = VersitDateFormat.formatDate((Date)obj, ((VersitDate)obj).isUTC());
	        } else {
	          value = VersitDateFormat.formatDate((Date)obj, false);
	        }
	      }
	      else if ((tagKind & 0x4) != 0)
	      {
	        if ((obj instanceof VersitDate)) {
	          value = VersitDateFormat.formatDateTime((Date)obj, ((VersitDate)obj).isUTC());
	        } else {
	          value = VersitDateFormat.formatDateTime((Date)obj, false);
	        }
	      }
	      else if ((tagKind & 0x8) != 0) {
	        value = VersitCodecRecurrence.encodeRecurrence((RecurrencePattern)obj);
	      } else if ((tagKind & 0x10) != 0) {
	        value = obj.toString();
	      } else if ((tagKind & 0x800) != 0) {
	        value = obj.toString().toUpperCase();
	      } else {
	        value = (String)obj;
	      }
	      result = escapeQuotedPrintable(value, options);
	    }
	    return result;
	  }
  
  /**
   * Removes the first field with the given id from the working copy and returns its value; a
   * missing id and a field whose value is null both yield null.
   */
  private static Object removeFieldById(Vector fields, int tag)
  {
    int i = 0;
    for (int j = fields.size(); i < j; i++)
    {
      DatabaseField field = (DatabaseField)fields.elementAt(i);
      if (field.getId() == tag)
      {
        fields.removeElementAt(i);
        return field.getValue();
      }
    }
    return null;
  }
  
  /**
   * Joins name and parameters with ';', e.g. "TEL" with {"HOME","VOICE"} gives "TEL;HOME;VOICE".
   */
  private static String appendParams(String name, String[] params)
  {
    if (params.length == 0) {
      return name;
    }
    StringBuilder result = new StringBuilder(name);
    String[] allParams = params;
    int i = allParams.length;
    for (int j = 0; j < i; j++)
    {
    	String param = allParams[j];
    	result.append(';');
    	result.append(param);
    }
    return result.toString();
  }
  
  /**
   * Replaces all codec flags at once; the new flags affect later decode and encode calls.
   */
  @Override
  public final void setOptions(int opts)
  {
    flags = opts;
  }
  
  /**
   * Finds the first table entry with the same name and exactly the same parameters in the same
   * order, after parseLine has moved encoding and charset parameters out; if no entry matches, it
   * returns null.
   */
  private DatabaseField matchStaticTag(StringBuffer name, Vector params, StringBuffer value, VersitCodec$VersitOptions options)
    throws UnsupportedEncodingException
  {
    DatabaseField result = null;
    int j;
    for (int i = 0; i < tagTable.length; i++) {
      if (tagTable[i].getName().equals(name.toString()))
      {
        int matches = 0;
        String[] mp = tagTable[i].getParams();
        if (params.size() == mp.length)
        {
          matches = 1;
          for (j = 0; j < mp.length; j++) {
            if (!params.elementAt(j).equals(mp[j]))
            {
              matches = 0;
              break;
            }
          }
        }
        if (matches != 0) {
          // An empty value still yields a field for the entry, with a null value.
          if (value.length() == 0)
          {
            return new DatabaseFieldImpl(tagTable[i].getFieldId(), null);
          }
          if (tagTable[i].getSubFieldIds().length == 0) {
            return createField(tagTable[i].getFieldId(), tagTable[i].getFlags(), options, value.toString());
          }
          // Compound values are split by StringTokenizerStrict on ';' with '\' as escape, and
          // token q goes to sub-field id q; empty tokens are skipped and tokens beyond the
          // sub-field count are ignored.
          Vector subvalues = new Vector();
          StringTokenizerStrict st = new StringTokenizerStrict(value.toString(), ';', '\\');
          String[] v = new String[tagTable[i].getSubFieldIds().length];
          for (int q = 0; (q < tagTable[i].getSubFieldIds().length) && 
            (st.hasMoreTokens()); q++)
          {
            String token = st.nextToken();
            if (token.length() != 0)
            {
              DatabaseField sField = createField(tagTable[i].getSubFieldIds()[q], tagTable[i].getFlags(), options, token);
              
              v[q] = token;
              if (sField != null) {
                subvalues.addElement(sField);
              }
            }
          }
          // A compound field whose tokens produced no sub-field keeps a null value rather than an
          // empty vector.
          if (subvalues.isEmpty()) {
            subvalues = null;
          }
          return new DatabaseFieldImpl(tagTable[i].getFieldId(), subvalues);
        }
      }
    }
    return result;
  }
  
  /**
   * Returns null for an empty value; list tags (0x1) decode and type each ';'-separated token into
   * a vector, and other tags decode and type the whole value.
   */
  private DatabaseField createField(int fieldid, int fieldType, VersitCodec$VersitOptions options, String line) throws UnsupportedEncodingException {
	  DatabaseFieldImpl result = null;
	  if ((line != null) && (line.length() != 0)) {
		  if ((fieldType & 0x1) != 0) {
			  Vector vvalues = new Vector();
			  StringTokenizerStrict st = new StringTokenizerStrict(line, ';', '\\');
			  while (st.hasMoreTokens()) {
				  vvalues.addElement(toTypedValue(decodeValue(st.nextToken(), options, fieldType), fieldType));
			  }
			  result = new DatabaseFieldImpl(fieldid, vvalues);
		  } else {
			  result = new DatabaseFieldImpl(fieldid, toTypedValue(decodeValue(line, options, fieldType), fieldType));
		  }
	  }
	  return result;
  }
  
  /**
   * Dates go through VersitDateFormat, with codec flag 0x2 passed for date-only tags, and 0x10
   * uses Integer.valueOf, whose NumberFormatException decode reports as ContentCodecException. A
   * boolean is true only for "true" in any case, binary (0x40) keeps whatever decodeValue
   * returned, and other kinds stay strings.
   */
  private Object toTypedValue(Object value, int type) {
	  Object typed = value;
	  String v = null;
	  if (value != null) {
		  v = value.toString();
	  }
	  if ((type & 0x2) != 0) {
		  typed = VersitDateFormat.parseDate(v, (flags & 0x2) != 0);
	  } else if ((type & 0x4) != 0) {
		  typed = VersitDateFormat.parseDate(v, false);
	  } else if ((type & 0x8) != 0) {
		  typed = VersitCodecRecurrence.decodeRecurrence(v);
	  } else if ((type & 0x10) != 0) {
		  typed = Integer.valueOf(v);
	  } else if ((type & 0x800) != 0) {
		  if (v != null) {
			  typed = Boolean.valueOf(v.toLowerCase().equals(String.valueOf(true)));
		  }
	  } else if ((type & 0x40) == 0) {
		  typed = v;
	  }
	  return typed;
  }
  
  /**
   * With the BASE64 option, the value is base64-decoded to bytes for binary tags and to a String
   * otherwise. Without it, backslash escapes are removed, =XX becomes one byte under
   * QUOTED-PRINTABLE, and the bytes are read as UTF-8, so "=C3=A9" gives "é" and "a\;b" gives
   * "a;b".
   */
  private static Object decodeValue(String value, VersitCodec$VersitOptions options, int type) throws UnsupportedEncodingException {
	  Object result = value;
	  if (options.hasFlag(4)) {
		  if ((type & 0x40) != 0)
		  {
			  result = Base64.decode(value);
		  }
		  else
		  {
			  value = new String(Base64.decode(value));
			  result = value;
		  }
	  } else if ((value != null) && (value.length() != 0)) {
		  byte[] barr = new byte[value.length()];
		  int i = 0;
		  int j = 0;
		  for (; i < value.length(); i++) {
			  byte ch = (byte)value.charAt(i);
			  if ((ch == 92) && (i < value.length() - 1))
			  {
				  i++;
				  ch = (byte)value.charAt(i);
			  }
			  else if ((ch == 61) && (options.hasFlag(1)))
			  {
				  // A '=' needs two hex digits after it; fewer characters raise
				  // StringIndexOutOfBoundsException, which decode reports as
				  // ContentCodecException.
				  String cn = value.substring(i + 1, i + 3);
				  ch = (byte)Integer.valueOf(cn, 16).intValue();
				  i += 2;
			  }
			  barr[(j++)] = ch;
	    }
	    value = new String(barr, 0, j, "UTF-8");
	    result = value;
	  }
	  return result;
	}
  
  /**
   * Splits at the first ':' into name and raw value, so any later colons stay in the value; a line
   * without ':' returns null and is skipped.
   */
  private VersitCodec$ParsedLine parseLine(String line)
  {
    Vector params = new Vector();
    StringBuffer value = new StringBuffer();
    StringBuffer name = new StringBuffer();
    VersitCodec$VersitOptions options = new VersitCodec$VersitOptions();
    
    int index = line.indexOf(':');
    if (index == -1) {
      return null;
    }
    value.append(line.substring(index + 1));
    StringTokenizerStrict st = new StringTokenizerStrict(line.substring(0, index), ';');
    name.append(st.nextToken());
    while (st.hasMoreTokens())
    {
      String param = st.nextToken();
      // Recognised encoding and charset parameters become options and are left out of table
      // matching. With codec flag 0x1, any X-REF2 parameter is dropped too, so a second occurrence
      // matches the same entry as the first.
      if ((!options.applyParameter(param)) && ((!param.startsWith("X-REF2")) || ((flags & 0x1) == 0))) {
        params.addElement(param);
      }
    }
    return new VersitCodec$ParsedLine(name, params, value, options);
  }
}
