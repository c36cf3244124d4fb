/*
 * Computes an int checksum of a database item by adding up per-field hashes, each scaled by the
 * field id, and recursing into fields whose value is a list of fields. Because fields are combined
 * by addition at each level, their order does not change the result, and overflow wraps silently.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Enumeration;
import java.util.Vector;

public class HashcodeCalc implements ChecksumCalculation
{

  private static final String TAG = HashcodeCalc.class.getSimpleName();

  /**
   * Starts at 17 and adds one term per field. A non-empty Vector of DatabaseField adds the field
   * id times the nested sum, while an empty Vector, or one holding other values, goes through
   * hashField.
   */
  private int hashFields(Enumeration fields)
  {
    int hashcode = 17;
    while (fields.hasMoreElements())
    {
      DatabaseField field = (DatabaseField) fields.nextElement();

      // skip field 86 when its value is false, and always skip field 501
      if (((field.getId() == 86) && (field.getValue().equals(Boolean.FALSE))) || (field.getId() == 501))
      {
        continue;
      }

      if (field.getValue() instanceof Vector)
      {
        Vector fieldset = (Vector) field.getValue();
        if (!fieldset.isEmpty())
        {
          if (fieldset.elementAt(0) instanceof DatabaseField)
          {
            hashcode += field.getId() * hashFields(fieldset.elements());
          }
          else
          {
            hashcode += hashField(field);
          }
        }
        else
        {
          hashcode += hashField(field);
        }
      }
      else
      {
        hashcode += hashField(field);
      }
    }

    return hashcode;
  }

  private static int hashField(DatabaseField field)
  {
    int hashcode = 17;

    Object value = field.getValue();
    int hash = value.hashCode();

    if (value instanceof byte[])
    {
      byte[] bytes = (byte[]) value;
      hashcode = 17;
      for (int i = 0; i < bytes.length; i++)
      {
        // Example: bytes {1, 2} with id 3 give 17, then 31*17+1 = 528, then 31*528+2 = 16370, then
        // times 3 = 49110.
        hashcode = ((31 * hashcode) + bytes[i]);
      }

      hashcode *= field.getId();
    }
    else if (value instanceof Vector)
    {
      hashcode = 17;
      Enumeration ve = ((Vector) value).elements();
      while (ve.hasMoreElements())
      {
        // Each element adds its hash plus one, so element order does not matter here, and an empty
        // Vector gives 17 times the id.
        hashcode += ve.nextElement().hashCode() + 1;
      }
      hashcode *= field.getId();
    }
    else
    {
      hashcode = field.getId() * hash;
    }


    return hashcode;
  }

  @Override
  public int calculate(DatabaseItem item)
  {
    return hashFields(item.getFields().elements());
  }

  @Override
  public int calculatePhotoField(DatabaseItem item)
  {
    return hashField(item.getPhotoField());
  }

}
