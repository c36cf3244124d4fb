/*
 * Converts contact fields between the SyncML database shape and a flat stored shape, and holds a
 * few unrelated static helpers. On write, a name vector becomes one "first rest" string, an email
 * vector becomes one field per address, an organization container is reduced to its name, and
 * booleans become "1"/"0". The read side reverses these, and appendNameFieldIfNotExists fills in a
 * name or organization using one default name field built in the static initializer. The other
 * helpers parse HTTP date strings, prepend the id column to a projection, and read a customer
 * value from preferences or a bundled properties asset.
 */
package com.torsavio.android.sync.glue.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public final class Utils
{
    public static final String ID = "_id";
    public static final String PERSON_ID = "person";

    private static Preferences sessionPrefs;

    private static Properties fSystemInfoProperties;

    public static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";

    public static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";

    public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

    private static final String SYSTEM_INFO_FILE_NAME = "system.properties";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String GOOGLE_ACCOUNT = "GOOGLEACCOUNT";

    private Utils()
    {
    }

    /**
     * Splits at the first space: the text before it goes to id 3 and the rest to id 2, so "Anna
     * Maria Lopez" gives 3:"Anna" and 2:"Maria Lopez". Without a space, only one id 3 field
     * holding the whole string is added. Null is treated as "", which yields one id 3 field with
     * an empty value. Fields are appended to the vector passed in, and that same vector is
     * returned.
     */
    public static Vector<DatabaseField> convertFNameToName(String fNameValue, Vector<DatabaseField> namevalue)
    {
        if (null == fNameValue)
        {
            fNameValue = "";
        }
        int spacePos = fNameValue.indexOf(' ');

        if (spacePos >= 0)
        {
            namevalue.addElement(new DatabaseFieldImpl(3, fNameValue.substring(0, spacePos)));
            // The pre-increment skips the space itself, so the second part has no leading blank.
            namevalue.addElement(new DatabaseFieldImpl(2, fNameValue.substring(++spacePos)));
        }
        else
        {
            namevalue.addElement(new DatabaseFieldImpl(3, fNameValue));
        }

        return namevalue;
    }

    /**
     * Id 3 values are appended in vector order, while only the last non-null id 2 value is kept
     * and placed after a space. For example, [2:"Lopez", 3:"Anna"] gives "Anna Lopez". Several id
     * 3 values are joined with no separator, and an empty vector gives "".
     */
    public static String convertNameToFName(Vector<DatabaseField> namevalue)
    {
        StringBuilder sb = new StringBuilder();
        String lastName = null;

        for (int i = 0; i < namevalue.size(); i++)
        {
            DatabaseField element = namevalue.elementAt(i);
            if (element.getValue() == null)
            {
                continue;
            }

            switch (element.getId())
            {
            case 3:
                sb.append(element.getValue());
                break;
            case 2:
                lastName = element.getValue().toString();
                break;
            default:
                break;
            }
        }
        // The space is added only when an id 2 value exists, so a lone first part comes back with
        // no trailing blank.
        if (null != lastName)
        {
            sb.append(' ').append(lastName);
        }
        return sb.toString();
    }

    /**
     * Integer.parseInt also throws NumberFormatException for null, so null input is reported here
     * as IllegalArgumentException too.
     */
    public static int stringToInt(String value)
    {
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException exc)
        {
            throw new IllegalArgumentException("number format is incorrect: " + value);
        }
    }

    public static String intToString(int value)
    {
        return Integer.toString(value);
    }

    /**
     * Returns a list because one field can expand into several, as id 9 does. Unlisted ids pass
     * through as the same single object.
     */
    public static List<DatabaseField> convertDatabaseFieldToWrite(DatabaseField f)
    {
        List<DatabaseField> result = new ArrayList<DatabaseField>();
        switch (f.getId())
        {
        case 1:
            //TODO handle null value
            result.add(new DatabaseFieldImpl(1, convertNameToFName((Vector<DatabaseField>) f.getValue())));
            break;
        case 9:
            // Each address becomes its own id 9 field, in vector order.
            for (String email : (Vector<String>) f.getValue())
            {
                result.add(new DatabaseFieldImpl(9, email));
            }
            break;
        case 18:
            Vector<DatabaseField> subFields = (Vector<DatabaseField>) f.getValue();
            if (null != subFields)
            {
                // The scan runs backwards, so when several id 19 sub-fields exist the last one
                // wins. Only its value is written, in place of the id 18 container.
                for (int i = subFields.size() - 1; i >= 0; i--)
                {
                    if (subFields.elementAt(i).getId() == 19)
                    {
                        result.add(new DatabaseFieldImpl(19, subFields.elementAt(i).getValue()));
                        return result;
                    }
                }
            }
            // no organization name found: keep the original field
            result.add(f);
            break;
        case 86:
            // TRUE is written as "1", and FALSE or null as "0".
            result.add(new DatabaseFieldImpl(86, convertBooleanToString((Boolean) f.getValue())));
            break;
        case 87:
            result.add(new DatabaseFieldImpl(87, convertBooleanToString((Boolean) f.getValue())));
            break;
        default:
            result.add(f);
        }
        return result;
    }

    /**
     * Null in gives null out, and unlisted ids return the same object. Id 19 is wrapped into a new
     * id 18 vector with one sub-field, giving the container shape that the write side flattens
     * again.
     */
    public static DatabaseField convertDatabaseFieldToRead(DatabaseField field)
    {
        DatabaseField result = field;
        if (null == field)
        {
            result = null;
        }
        else
        {
            switch (field.getId())
            {
            case 1:
                Vector<DatabaseField> name = convertFNameToName((String) field.getValue(), new Vector<DatabaseField>());
                result = new DatabaseFieldImpl(1, name);
                break;
            case 19:
                Vector<DatabaseField> company = new Vector<DatabaseField>();
                company.add(new DatabaseFieldImpl(19, field.getValue()));
                result = new DatabaseFieldImpl(18, company);
                break;
            case 86:
                result = new DatabaseFieldImpl(86, convertStringToBoolean((String) field.getValue()));
                break;
            case 87:
                result = new DatabaseFieldImpl(87, convertStringToBoolean((String) field.getValue()));
                break;
            default:
                // do nothing
            }
        }
        return result;
    }

    /**
     * "true" in any letter case or "1" gives true, and anything else, null included, gives false.
     * The "1"/"0" written by convertBooleanToString therefore round-trips.
     */
    private static Boolean convertStringToBoolean(String value)
    {
        return "true".equalsIgnoreCase(value) || "1".equals(value);

    }

    private static String convertBooleanToString(Boolean value)
    {
        return Boolean.TRUE.equals(value) ? "1" : "0";
    }

    /**
     * Builds a new array one slot longer with ID first, so {"a","b"} becomes {"_id","a","b"}.
     */
    public static String[] addIDtoProjection(String[] projection)
    {
        String[] ret = new String[projection.length + 1];
        ret[0] = ID;
        System.arraycopy(projection, 0, ret, 1, projection.length);
        return ret;
    }

    /**
     * One instance is built once at class load, and its vector holds a single id 3 sub-field
     * "Unknown".
     */
    private static DatabaseField fDefaultNameField;

    static
    {
        Vector<DatabaseField> defaultName = new Vector<DatabaseField>();
        defaultName.add(new DatabaseFieldImpl(3, "Unknown"));
        fDefaultNameField = new DatabaseFieldImpl(1, defaultName);
    }

    /**
     * Sub-field ids whose presence counts as the contact already having a name.
     */
    private static int[] fSignNameSubfields = { 3, 2 };

    private static int[] fSignOrgSubfields = { 19 };

    /**
     * Returns true at the first sub-field whose id is in fieldIDs. The inner and outer breaks stop
     * both loops there. A record whose value is not a Vector gives false.
     */
    private static boolean checkSubfieldAvailability(int[] fieldIDs, DatabaseField record)
    {
        boolean result = false;
        if (record.getValue() instanceof Vector)
        {
            Vector<DatabaseField> names = (Vector<DatabaseField>) record.getValue();
            for (DatabaseField field : names)
            {
                for (int c = 0; c < fieldIDs.length; c++)
                {
                    if (field.getId() == fieldIDs[c])
                    {
                        result = true;
                        break;
                    }
                }
                if (result)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * An id 18 field with an id 19 sub-field, or an id 1 field with an id 3 or 2 sub-field, ends
     * the search as present. An id 1 field lacking them records its index, so the last such field
     * is remembered. If nothing is found, an existing id 1 vector gets "Unknown" appended. An id 1
     * field with a non-vector value is removed and replaced by the default at the end. With no id
     * 1 field, the default is appended.
     */
    public static void appendNameFieldIfNotExists(Vector<DatabaseField> record)
    {
        boolean nameExist = false;
        DatabaseField field = null;
        int idx = -1;
        for (int i = 0; i < record.size(); i++)
        {
            field = record.elementAt(i);
            if (18 == field.getId())
            {

                if (checkSubfieldAvailability(fSignOrgSubfields, field))
                {
                    nameExist = true;
                    break;

                }
            }
            else
            {
                if (1 == field.getId())
                {
                    if (checkSubfieldAvailability(fSignNameSubfields, field))
                    {
                        idx = i;
                        nameExist = true;
                        break;
                    }
                    idx = i;
                }
            }
        }
        if (!nameExist)
        {
            if (idx >= 0)
            {
                field = record.elementAt(idx);
                if (field.getValue() instanceof Vector)
                {
                    Vector<DatabaseField> name = (Vector<DatabaseField>) field.getValue();
                    // Copies the default's sub-fields into this record's own name vector instead
                    // of adding the default field itself.
                    name.addAll((Vector<DatabaseField>) fDefaultNameField.getValue());
                }
                else
                {

                    record.removeElementAt(idx);
                    record.add(fDefaultNameField);
                }
            }
            else
            {
                record.add(fDefaultNameField);
            }
        }
    }

    /**
     * Strips one pair of surrounding single quotes, then tries ASCTIME, RFC1036 and RFC1123 in
     * that order and returns the first successful parse. If all three fail, a ParseException with
     * offset 0 is thrown.
     */
    public static Date parseHttpDate(String dateValue) throws ParseException
    {
        if (dateValue == null)
        {
            throw new IllegalArgumentException("dateValue is null");
        }


        // The length check stops a lone "'" from counting as both the opening and the closing
        // quote.
        if (dateValue.length() > 1 && dateValue.startsWith("'") && dateValue.endsWith("'"))
        {
            dateValue = dateValue.substring(1, dateValue.length() - 1);
        }

        SimpleDateFormat simpleDateFormat = null;

        for (String dp : DEFAULT_PATTERNS)
        {
            // One formatter is created on the first pass, using the US locale for English day and
            // month names and GMT. Later passes only swap the pattern, keeping the time zone and
            // two-digit-year start.
            if (simpleDateFormat == null)
            {
                // Two-digit years, such as the RFC1036 "yy", are read within the hundred years
                // starting at the date set below, so "05" becomes 2005.
                simpleDateFormat = new SimpleDateFormat(dp, Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // the deprecated Date constructor counts years from 1900
                simpleDateFormat.set2DigitYearStart(new java.util.Date(2000 - 1900, 0, 0, 0, 0, 0));
            }
            else
            {
                simpleDateFormat.applyPattern(dp);
            }

            try
            {
                return simpleDateFormat.parse(dateValue);
            }
            catch (ParseException pe)
            {
                // Every failed pattern prints a stack trace before the next one is tried, so an
                // input matching only RFC1123 still logs two traces.
                pe.printStackTrace();
            }
        }
        throw new ParseException("", 0);
    }

    /**
     * The array order is the parse precedence. It is assigned during class initialization, before
     * parseHttpDate can run.
     */
    private static final String[] DEFAULT_PATTERNS = { PATTERN_ASCTIME, PATTERN_RFC1036, PATTERN_RFC1123};


    /**
     * Reads "customer" from the private "ch_prefs" preferences, and only when that is absent loads
     * the system.properties asset. A value found in the asset is not stored back, so each such
     * call reopens the asset and replaces fSystemInfoProperties. An IOException is printed, and
     * null is returned.
     */
    public static String getCustomer(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        String result = prefs.getString("customer", null);

        if (null == result)
        {
            InputStream is = null;
            try
            {
                is = context.getResources().getAssets().open(SYSTEM_INFO_FILE_NAME);
                fSystemInfoProperties = new Properties();
                fSystemInfoProperties.load(is);
                result = fSystemInfoProperties.getProperty("customer");
            }
            catch (IOException iox)
            {
                iox.printStackTrace();
            }
            finally
            {
                // The stream stays null if open threw, so only an opened stream is closed. A
                // failed close is printed and leaves the result unchanged.
                if (null != is)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException iox)
                    {
                        iox.printStackTrace();
                    }
                }
            }
        }
        return result;

    }
}
