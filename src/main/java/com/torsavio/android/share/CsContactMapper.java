/*
 * Turns one cursor row at a time into a DatabaseField, or returns null when the row holds nothing
 * usable. Each mapper reads a type code and a value from fixed columns, skips null or empty values
 * through TextUtils.isEmpty, and picks a numeric field id with a switch. Addresses and names
 * become composite fields whose value is a Vector of part fields. Those parts come only from
 * non-empty columns, so a composite with no parts is never built. The caller must place the cursor
 * on a row of the matching kind first; the mappers keep no state and never move the cursor.
 */
package com.torsavio.android.share;

import android.database.Cursor;
import android.text.TextUtils;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.util.Vector;

// Maps rows of the contacts data table (columns data1..data10) to database fields.
public class CsContactMapper {

    /**
     * Nothing to set up; an instance is only needed for mapAddress, since every other mapper is
     * static.
     */
    public CsContactMapper() {
    }

    /**
     * Reads the address type from data2. Types 1, 2 and 3 give composite ids 61, 60 and 62. Any
     * other type, or a row whose part columns are all empty, gives null. Example: type 2 with only
     * data4 set yields field 60 holding one part with id 72.
     */
    public final DatabaseField mapAddress(final Cursor cursor) {
        DatabaseFieldImpl contactField = null;
        final int type = cursor.getInt(cursor.getColumnIndex("data2"));
        switch (type) {
            case 1:
                Vector<DatabaseField> homeParts = getAddressParts(cursor);
                if (homeParts.size() > 0) {
                    contactField = new DatabaseFieldImpl(61, homeParts);
                }
                break;
            case 2:
                final Vector<DatabaseField> workParts = getAddressParts(cursor);
                if (workParts.size() > 0) {
                    contactField = new DatabaseFieldImpl(60, workParts);
                }
                break;
            case 3:
                final Vector<DatabaseField> otherParts = getAddressParts(cursor);
                if (otherParts.size() > 0) {
                    contactField = new DatabaseFieldImpl(62, otherParts);
                }
                break;
            default:
                break;
        }
        return contactField;
    }

    /**
     * Collects data4, data5, data7, data9 and data10 in that order as parts with ids 72, 70, 73,
     * 75 and 76, skipping null or empty columns. The returned vector may be empty but is never
     * null, and data6 and data8 are not read.
     */
    private static Vector<DatabaseField> getAddressParts(final Cursor cursor) {
        final Vector<DatabaseField> partVector = new Vector<DatabaseField>();
        String value = cursor.getString(cursor.getColumnIndex("data4"));
        if (!TextUtils.isEmpty(value)) {
            partVector.addElement(new DatabaseFieldImpl(72, value));
        }
        value = cursor.getString(cursor.getColumnIndex("data5"));
        if (!TextUtils.isEmpty(value)) {
            partVector.addElement(new DatabaseFieldImpl(70, value));
        }
        value = cursor.getString(cursor.getColumnIndex("data7"));
        if (!TextUtils.isEmpty(value)) {
            partVector.addElement(new DatabaseFieldImpl(73, value));
        }
        value = cursor.getString(cursor.getColumnIndex("data9"));
        if (!TextUtils.isEmpty(value)) {
            partVector.addElement(new DatabaseFieldImpl(75, value));
        }
        value = cursor.getString(cursor.getColumnIndex("data10"));
        if (!TextUtils.isEmpty(value)) {
            partVector.addElement(new DatabaseFieldImpl(76, value));
        }
        return partVector;
    }

    /**
     * Email rows take the type from data2 and the address from data1. Types 1, 2, 3 and 4 map to
     * ids 51, 52, 50 and 53. An empty address, or any other type, returns null.
     */
    public static DatabaseField mapEmail(final Cursor cursor) {
        DatabaseFieldImpl result = null;

        final int type = cursor.getInt(cursor.getColumnIndex("data2"));
        final String address = cursor.getString(cursor.getColumnIndex("data1"));
        if (!TextUtils.isEmpty(address)) {
            switch (type) {
                case 1:
                    result = new DatabaseFieldImpl(51, address);
                    break;
                case 2:
                    result = new DatabaseFieldImpl(52, address);
                    break;
                case 3:
                    result = new DatabaseFieldImpl(50, address);
                    break;
                case 4:
                    result = new DatabaseFieldImpl(53, address);
                    break;
                default:
                    result = null;
                    break;
            }
        }

        return result;
    }

    /**
     * Phone rows take the type from data2 and the number from data1. Twelve types are kept: 1
     * gives 29, 2 gives 30, 3 gives 27, 4 gives 26, 5 gives 28, 7 gives 32, 8 gives 46, 9 gives
     * 37, 10 gives 47, 13 gives 33, 14 gives 39 and 19 gives 38. Types 6, 11, 12, 15 to 18 and
     * anything above 19 return null.
     */
    public static DatabaseField mapPhone(final Cursor cursor) {
        DatabaseFieldImpl result = null;

        final int type = cursor.getInt(cursor.getColumnIndex("data2"));
        final String number = cursor.getString(cursor.getColumnIndex("data1"));
        if (!TextUtils.isEmpty(number)) {
            switch (type) {
                case 1:
                    result = new DatabaseFieldImpl(29, number);
                    break;
                case 2:
                    result = new DatabaseFieldImpl(30, number);
                    break;
                case 3:
                    result = new DatabaseFieldImpl(27, number);
                    break;
                case 4:
                    result = new DatabaseFieldImpl(26, number);
                    break;
                case 5:
                    result = new DatabaseFieldImpl(28, number);
                    break;
                case 7:
                    result = new DatabaseFieldImpl(32, number);
                    break;
                case 8:
                    result = new DatabaseFieldImpl(46, number);
                    break;
                case 9:
                    result = new DatabaseFieldImpl(37, number);
                    break;
                case 10:
                    result = new DatabaseFieldImpl(47, number);
                    break;
                case 13:
                    result = new DatabaseFieldImpl(33, number);
                    break;
                case 14:
                    result = new DatabaseFieldImpl(39, number);
                    break;
                case 19:
                    result = new DatabaseFieldImpl(38, number);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * IM rows: the protocol is read from data5, not data2, and protocol 0 (AIM) has a field of
     * its own.
     */
    public static DatabaseField mapIm(final Cursor cursor) {
        DatabaseFieldImpl result = null;

        // Protocols 0 through 7 map in order to ids 89, 92, 91, 95, 96, 93, 90 and 94; any other
        // protocol value returns null even when the address is set.
        final int type = cursor.getInt(cursor.getColumnIndex("data5"));
        final String address = cursor.getString(cursor.getColumnIndex("data1"));
        if (!TextUtils.isEmpty(address)) {
            switch (type) {
                case 0:
                    result = new DatabaseFieldImpl(89, address);
                    break;
                case 1:
                    result = new DatabaseFieldImpl(92, address);
                    break;
                case 2:
                    result = new DatabaseFieldImpl(91, address);
                    break;
                case 3:
                    result = new DatabaseFieldImpl(95, address);
                    break;
                case 4:
                    result = new DatabaseFieldImpl(96, address);
                    break;
                case 5:
                    result = new DatabaseFieldImpl(93, address);
                    break;
                case 6:
                    result = new DatabaseFieldImpl(90, address);
                    break;
                case 7:
                    result = new DatabaseFieldImpl(94, address);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Website rows: the types 22, 23 and 24 are used as the field id unchanged; any other type
     * gives null.
     */
    public static DatabaseField mapWebsite(final Cursor cursor) {
        DatabaseFieldImpl result = null;

        final int type = cursor.getInt(cursor.getColumnIndex("data2"));
        final String url = cursor.getString(cursor.getColumnIndex("data1"));

        // The type comes from data2 and the URL from data1; an empty URL returns null before the
        // type is looked at.
        if (!TextUtils.isEmpty(url)) {
            switch (type) {
                case 22:
                    result = new DatabaseFieldImpl(22, url);
                    break;
                case 23:
                    result = new DatabaseFieldImpl(23, url);
                    break;
                case 24:
                    result = new DatabaseFieldImpl(24, url);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Only event types 3 (birthday) and 1 (anniversary) are kept, as field ids 7 and 12
     * respectively.
     */
    public static DatabaseField mapEvent(final Cursor cursor) {
        DatabaseFieldImpl result = null;

        final int type = cursor.getInt(cursor.getColumnIndex("data2"));
        // The date text from data1 is passed on as is, without parsing or reformatting, and an
        // empty date returns null whatever the type.
        final String date = cursor.getString(cursor.getColumnIndex("data1"));

        if (!TextUtils.isEmpty(date)) {
            switch (type) {
                case 3:
                    result = new DatabaseFieldImpl(7, date);
                    break;
                case 1:
                    result = new DatabaseFieldImpl(12, date);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Name rows turn data2 into a part with id 3 and data3 into a part with id 2, wrapped in
     * composite field 1. Example: an empty data2 with data3 set yields field 1 holding one part
     * with id 2, and both empty yields null.
     */
    public static DatabaseField mapName(final Cursor cursor) {
        DatabaseFieldImpl result = null;

        final String firstName = cursor.getString(cursor.getColumnIndex("data2"));
        final String lastName = cursor.getString(cursor.getColumnIndex("data3"));

        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            final Vector<DatabaseField> partVector = new Vector<DatabaseField>();

            if (!TextUtils.isEmpty(firstName)) {
                partVector.addElement(new DatabaseFieldImpl(3, firstName));
            }

            if (!TextUtils.isEmpty(lastName)) {
                partVector.addElement(new DatabaseFieldImpl(2, lastName));
            }

            // The outer check already guarantees at least one part was added, so the composite is
            // built whenever this point is reached.
            if (partVector.size() > 0) {
                result = new DatabaseFieldImpl(1, partVector);
            }
        }
        return result;
    }

    /**
     * Copies a non-empty data1 value into a single field with id 11, and returns null otherwise.
     */
    public static DatabaseField mapNickname(final Cursor cursor) {

        final String note = cursor.getString(cursor.getColumnIndex("data1"));
        DatabaseFieldImpl result = null;
        if (!TextUtils.isEmpty(note)) {
            result = new DatabaseFieldImpl(11, note);
        }

        return result;
    }

    /**
     * Same shape as mapNickname but with field id 8: a non-empty data1 becomes the field value,
     * while an empty or null one gives null.
     */
    public static DatabaseField mapNote(final Cursor cursor) {

        final String company = cursor.getString(cursor.getColumnIndex("data1"));
        DatabaseFieldImpl result = null;
        if (!TextUtils.isEmpty(company)) {
            result = new DatabaseFieldImpl(8, company);
        }

        return result;
    }

}
