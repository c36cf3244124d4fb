/*
 * Holds stateless static helpers for turning a parsed vCard into contacts rows. Builders fill
 * ContentValues for names, organizations and addresses. Translators map vCard type parameters, X-
 * property names and X-ABLabel labels to the provider's TYPE and PROTOCOL constants. Lookups map
 * those constants to field ids, and the ids index a SparseIntArray of per-field limits, for which
 * getDefaultLimits supplies an unlimited starting value. Empty or missing vCard values are left
 * out of every row rather than stored as empty strings.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.contacts;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;
import android.util.SparseIntArray;

import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.FormattedName;
import ezvcard.property.RawProperty;
import ezvcard.property.Title;
import ezvcard.util.PartialDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Maps vCard properties to contacts provider rows. Field ids are the contact fields of the SyncML
 * vCard codec (VersitCodecContacts), which the DB mapping's field limits are keyed by.
 */
public final class VcardContactUtil {

    /** X- properties that carry an instant messaging address. */
    public static final List<String> imPropertyNames = Arrays.asList("X-AIM", "X-MSN", "X-YAHOO",
            "X-SKYPE-USERNAME", "X-SKYPE", "X-QQ", "X-GOOGLE-TALK", "X-GTALK", "X-ICQ", "X-JABBER",
            "X-NETMEETING");

    /**
     * These fields have no type table of their own, so getDefaultLimits adds them by hand.
     */
    static final int FIELD_BIRTHDAY = 7;
    static final int FIELD_ANNIVERSARY = 12;

    /** Field ids of a phone, by Phone.TYPE. */
    private static final int[][] PHONE_FIELDS = {
            {Phone.TYPE_HOME, 29}, {Phone.TYPE_MOBILE, 30}, {Phone.TYPE_WORK, 27},
            {Phone.TYPE_FAX_WORK, 26}, {Phone.TYPE_FAX_HOME, 28}, {Phone.TYPE_PAGER, 31},
            {Phone.TYPE_OTHER, 32}, {Phone.TYPE_CALLBACK, 46}, {Phone.TYPE_CAR, 37},
            {Phone.TYPE_COMPANY_MAIN, 47}, {Phone.TYPE_ISDN, 48}, {Phone.TYPE_MAIN, 40},
            {Phone.TYPE_OTHER_FAX, 33}, {Phone.TYPE_RADIO, 39}, {Phone.TYPE_TELEX, 490},
            {Phone.TYPE_TTY_TDD, 491}, {Phone.TYPE_WORK_MOBILE, 35}, {Phone.TYPE_WORK_PAGER, 1100},
            {Phone.TYPE_ASSISTANT, 38}, {Phone.TYPE_MMS, 49}, {Phone.TYPE_CUSTOM, 43}};

    /**
     * Each pair is {provider type, field id}; lookup scans the pairs in order and returns the id
     * of the first matching type.
     */
    private static final int[][] EMAIL_FIELDS = {
            {Email.TYPE_HOME, 51}, {Email.TYPE_WORK, 52}, {Email.TYPE_OTHER, 50},
            {Email.TYPE_MOBILE, 53}, {Email.TYPE_CUSTOM, 54}};

    private static final int[][] ADDRESS_FIELDS = {
            {StructuredPostal.TYPE_HOME, 61}, {StructuredPostal.TYPE_WORK, 60},
            {StructuredPostal.TYPE_OTHER, 62}, {StructuredPostal.TYPE_CUSTOM, 63}};

    /**
     * Keyed by Im.PROTOCOL rather than a type, because getImProtocol produces protocols and
     * getImField looks them up here.
     */
    private static final int[][] IM_FIELDS = {
            {Im.PROTOCOL_AIM, 89}, {Im.PROTOCOL_GOOGLE_TALK, 93}, {Im.PROTOCOL_ICQ, 90},
            {Im.PROTOCOL_JABBER, 94}, {Im.PROTOCOL_MSN, 92}, {Im.PROTOCOL_QQ, 96},
            {Im.PROTOCOL_SKYPE, 95}, {Im.PROTOCOL_YAHOO, 91}, {Im.PROTOCOL_CUSTOM, 97}};

    /**
     * Private constructor: every member is static.
     */
    private VcardContactUtil() {
    }

    /**
     * The name the contact is shown under: the formatted name, or else given and family name.
     * Compared with the display names already on the device.
     */
    public static String getContactKey(VCard vcard) {
        FormattedName formattedName = vcard.getFormattedName();
        // An empty FN falls through to the structured name instead of giving an empty key.
        if (formattedName != null && !TextUtils.isEmpty(formattedName.getValue())) {
            return formattedName.getValue();
        }
        ezvcard.property.StructuredName name = vcard.getStructuredName();
        if (name == null) {
            return null;
        }
        // Example: given "Ann" and family "Lee" give "Ann Lee"; only a family name gives "Lee";
        // neither gives null.
        StringBuilder key = new StringBuilder();
        if (!TextUtils.isEmpty(name.getGiven())) {
            key.append(name.getGiven());
        }
        if (!TextUtils.isEmpty(name.getFamily())) {
            if (key.length() > 0) {
                key.append(' ');
            }
            key.append(name.getFamily());
        }
        return key.length() > 0 ? key.toString() : null;
    }

    /**
     * StructuredName values from N and FN; null when the card has neither.
     */
    public static ContentValues buildNameValues(VCard vcard) {
        ContentValues values = new ContentValues();
        FormattedName formattedName = vcard.getFormattedName();
        if (formattedName != null && !TextUtils.isEmpty(formattedName.getValue())) {
            values.put(StructuredName.DISPLAY_NAME, formattedName.getValue());
        }
        ezvcard.property.StructuredName name = vcard.getStructuredName();
        if (name != null) {
            putIfNotEmpty(values, StructuredName.GIVEN_NAME, name.getGiven());
            putIfNotEmpty(values, StructuredName.FAMILY_NAME, name.getFamily());
            // Several additional names, prefixes or suffixes are joined with spaces; a null or
            // empty list leaves the column out.
            putIfNotEmpty(values, StructuredName.MIDDLE_NAME, join(name.getAdditionalNames(), " "));
            putIfNotEmpty(values, StructuredName.PREFIX, join(name.getPrefixes(), " "));
            putIfNotEmpty(values, StructuredName.SUFFIX, join(name.getSuffixes(), " "));
        }
        // Returning null instead of an empty set lets callers tell a card with no name apart and
        // skip the name row.
        return values.size() > 0 ? values : null;
    }

    /**
     * Organization row values from the first ORG and TITLE; either may be null.
     */
    public static ContentValues buildOrganizationValues(ezvcard.property.Organization org, Title title) {
        ContentValues values = new ContentValues();
        // TYPE is always set, so the result is never empty, even when both arguments are null; a
        // caller that wants to skip empty organizations must look at the other columns.
        values.put(Organization.TYPE, Organization.TYPE_WORK);
        if (org != null) {
            List<String> units = org.getValues();
            if (units.size() > 0) {
                putIfNotEmpty(values, Organization.COMPANY, units.get(0));
            }
            if (units.size() > 1) {
                // Example: ORG "Example Co;Sales;East" gives company "Example Co" and department
                // "Sales, East".
                putIfNotEmpty(values, Organization.DEPARTMENT, join(units.subList(1, units.size()), ", "));
            }
        }
        if (title != null) {
            putIfNotEmpty(values, Organization.TITLE, title.getValue());
        }
        return values;
    }

    /**
     * A complete StructuredPostal row, MIME type included.
     */
    public static ContentValues buildAddressValues(Address address) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        String type = address.getParameters().getType();
        // With no TYPE parameter the address is filed as TYPE_OTHER, which also keeps
        // getAddressType from receiving null.
        values.put(StructuredPostal.TYPE, type == null ? StructuredPostal.TYPE_OTHER : getAddressType(type));
        putIfNotEmpty(values, StructuredPostal.POBOX, address.getPoBox());
        // The vCard extended address part goes into the neighborhood column.
        putIfNotEmpty(values, StructuredPostal.NEIGHBORHOOD, address.getExtendedAddress());
        putIfNotEmpty(values, StructuredPostal.STREET, address.getStreetAddress());
        putIfNotEmpty(values, StructuredPostal.CITY, address.getLocality());
        putIfNotEmpty(values, StructuredPostal.REGION, address.getRegion());
        putIfNotEmpty(values, StructuredPostal.POSTCODE, address.getPostalCode());
        putIfNotEmpty(values, StructuredPostal.COUNTRY, address.getCountry());
        // The address LABEL, its printable form, fills the formatted address column.
        putIfNotEmpty(values, StructuredPostal.FORMATTED_ADDRESS, address.getLabel());
        return values;
    }

    public static List<String> getPropertyNames(List<RawProperty> rawValues) {
        List<String> names = new ArrayList<String>();
        for (RawProperty property : rawValues) {
            // Uppercased with Locale.US, so "x-aim" matches the uppercase entries of
            // imPropertyNames whatever the device language is.
            names.add(property.getPropertyName().toUpperCase(Locale.US));
        }
        return names;
    }

    /**
     * The keys that are among the given names, each once.
     */
    public static List<String> filterKeys(List<String> keys, List<String> names) {
        List<String> filtered = new ArrayList<String>();
        for (String key : keys) {
            // The result keeps the order of keys, not of names, and a key listed twice is added
            // only once.
            if (names.contains(key) && !filtered.contains(key)) {
                filtered.add(key);
            }
        }
        return filtered;
    }

    /**
     * Values of the X-ANDROID-CUSTOM properties, such as "vnd.android.cursor.item/nickname;Bob;...".
     */
    public static List<String> getCustomValues(List<RawProperty> rawValues) {
        List<String> values = new ArrayList<String>();
        for (RawProperty property : rawValues) {
            // The name is compared ignoring case; custom properties without a value are dropped.
            if ("X-ANDROID-CUSTOM".equalsIgnoreCase(property.getPropertyName()) && property.getValue() != null) {
                values.add(property.getValue());
            }
        }
        return values;
    }

    /**
     * The last segment of a MIME type written as a path: "nickname" for
     * "vnd.android.cursor.item/nickname".
     */
    public static String getMimeSubtype(Uri mimeType) {
        return mimeType.getLastPathSegment();
    }

    /**
     * The birthday as yyyy-MM-dd, or --MM-dd when it has no year; the text form when it is not a
     * date.
     */
    public static String getBirthdayValue(Birthday birthday) {
        if (birthday.getDate() != null) {
            // SimpleDateFormat uses the device's default time zone here, so the date is the one
            // seen in that zone.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday.getDate());
        }
        PartialDate partialDate = birthday.getPartialDate();
        // A partial date needs both month and day. Example: month 3 and day 9 with no year give
        // "--03-09"; with year 1980 they give "1980-03-09".
        if (partialDate != null && partialDate.getMonth() != null && partialDate.getDate() != null) {
            if (partialDate.getYear() != null) {
                return String.format(Locale.US, "%04d-%02d-%02d", partialDate.getYear(), partialDate.getMonth(),
                        partialDate.getDate());
            }
            return String.format(Locale.US, "--%02d-%02d", partialDate.getMonth(), partialDate.getDate());
        }
        // Text-only birthdays, and partial dates that lack a month or a day, fall through to
        // getText, which may return null.
        return birthday.getText();
    }

    /**
     * The date pattern of a DB mapping value type (Date_yyyyMMdd, Date_MMddyyyy...).
     */
    public static String getDatePattern(String valueType) {
        // Example: Date_MMddyyyy gives "MM/dd/yyyy", with slashes; Date_samsung, unknown types and
        // null all fall back to "yyyy-MM-dd".
        if ("Date_yyyyMMdd".equals(valueType)) {
            return "yyyyMMdd";
        }
        if ("Date_MMddyyyy".equals(valueType)) {
            return "MM/dd/yyyy";
        }
        if ("Date_3339".equals(valueType)) {
            return "yyyy-MM-dd'T'HH:mm:ss'Z'";
        }
        return "yyyy-MM-dd";
    }

    /**
     * Event.TYPE of an X-ABLabel such as "_$!<Anniversary>!$_".
     */
    public static int getEventType(String label) {
        String name = labelName(label);
        // Compared in lowercase, so "_$!<Anniversary>!$_" and "anniversary" map the same way; a
        // null label gives TYPE_OTHER.
        if ("anniversary".equals(name)) {
            return Event.TYPE_ANNIVERSARY;
        }
        if ("birthday".equals(name)) {
            return Event.TYPE_BIRTHDAY;
        }
        return Event.TYPE_OTHER;
    }

    /**
     * Relation.TYPE of an X-ABLabel such as "_$!<Mother>!$_".
     */
    public static int getRelationType(String label) {
        String name = labelName(label);
        // names and types are parallel arrays, where entry i of one pairs with entry i of the
        // other, so any new relation must go into both at the same position.
        String[] names = {"assistant", "brother", "child", "domestic partner", "father", "friend", "manager",
                "mother", "parent", "partner", "referred by", "relative", "sister", "spouse"};
        int[] types = {Relation.TYPE_ASSISTANT, Relation.TYPE_BROTHER, Relation.TYPE_CHILD,
                Relation.TYPE_DOMESTIC_PARTNER, Relation.TYPE_FATHER, Relation.TYPE_FRIEND, Relation.TYPE_MANAGER,
                Relation.TYPE_MOTHER, Relation.TYPE_PARENT, Relation.TYPE_PARTNER, Relation.TYPE_REFERRED_BY,
                Relation.TYPE_RELATIVE, Relation.TYPE_SISTER, Relation.TYPE_SPOUSE};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return types[i];
            }
        }
        // Labels that match no entry, such as "_$!<Cousin>!$_" or a null label, become
        // TYPE_CUSTOM.
        return Relation.TYPE_CUSTOM;
    }

    /**
     * Phone.TYPE of a TEL type parameter (CELL, HOME, WORK, FAX...).
     */
    public static int getPhoneType(String vcardType) {
        if (vcardType == null) {
            // A TEL with no type parameter is filed as TYPE_OTHER.
            return Phone.TYPE_OTHER;
        }
        // Uppercased, so "cell", "Cell" and "CELL" all match.
        String type = vcardType.toUpperCase(Locale.US);
        if (type.equals("CELL") || type.equals("MOBILE")) {
            return Phone.TYPE_MOBILE;
        }
        if (type.equals("HOME")) {
            return Phone.TYPE_HOME;
        }
        if (type.equals("WORK")) {
            return Phone.TYPE_WORK;
        }
        if (type.equals("FAX")) {
            // A plain FAX carries no home or work hint, so it maps to TYPE_OTHER_FAX.
            return Phone.TYPE_OTHER_FAX;
        }
        if (type.equals("PAGER")) {
            return Phone.TYPE_PAGER;
        }
        if (type.equals("CAR")) {
            return Phone.TYPE_CAR;
        }
        if (type.equals("ISDN")) {
            return Phone.TYPE_ISDN;
        }
        if (type.equals("MAIN") || type.equals("X-MAIN")) {
            return Phone.TYPE_MAIN;
        }
        if (type.equals("MSG") || type.equals("X-MMS")) {
            // MSG, the vCard message type, is treated the same as X-MMS.
            return Phone.TYPE_MMS;
        }
        if (type.equals("X-ASSISTANT")) {
            return Phone.TYPE_ASSISTANT;
        }
        if (type.equals("X-CALLBACK")) {
            return Phone.TYPE_CALLBACK;
        }
        if (type.equals("X-RADIO")) {
            return Phone.TYPE_RADIO;
        }
        if (type.equals("X-TELEX")) {
            return Phone.TYPE_TELEX;
        }
        if (type.equals("TEXTPHONE") || type.equals("X-TTY-TDD")) {
            return Phone.TYPE_TTY_TDD;
        }
        if (type.equals("X-COMPANY-MAIN")) {
            return Phone.TYPE_COMPANY_MAIN;
        }
        // Unknown types, VOICE for example, fall back to TYPE_OTHER.
        return Phone.TYPE_OTHER;
    }

    public static int getPhoneField(int phoneType) {
        // Types missing from PHONE_FIELDS get 43, the same id that TYPE_CUSTOM maps to.
        return lookup(PHONE_FIELDS, phoneType, 43);
    }

    /**
     * Email.TYPE of an EMAIL type parameter (HOME, WORK, CELL...).
     */
    public static int getEmailType(String vcardType) {
        if (vcardType == null) {
            return Email.TYPE_OTHER;
        }
        String type = vcardType.toUpperCase(Locale.US);
        if (type.equals("HOME")) {
            return Email.TYPE_HOME;
        }
        if (type.equals("WORK")) {
            return Email.TYPE_WORK;
        }
        if (type.equals("CELL") || type.equals("MOBILE")) {
            return Email.TYPE_MOBILE;
        }
        // Any other value, INTERNET or PREF for example, becomes TYPE_OTHER.
        return Email.TYPE_OTHER;
    }

    public static int getEmailField(int emailType) {
        // Unlisted types share 54, the id of TYPE_CUSTOM.
        return lookup(EMAIL_FIELDS, emailType, 54);
    }

    /**
     * StructuredPostal.TYPE of an ADR type parameter.
     */
    public static int getAddressType(String vcardType) {
        // Unlike the other type mappers, this one does not accept null; buildAddressValues checks
        // for null before calling it.
        String type = vcardType.toUpperCase(Locale.US);
        if (type.equals("HOME")) {
            return StructuredPostal.TYPE_HOME;
        }
        if (type.equals("WORK")) {
            return StructuredPostal.TYPE_WORK;
        }
        return StructuredPostal.TYPE_OTHER;
    }

    public static int getAddressField(int addressType) {
        // Unlisted types share 63, the id of TYPE_CUSTOM.
        return lookup(ADDRESS_FIELDS, addressType, 63);
    }

    /**
     * Im.PROTOCOL of an X- property name (X-AIM, X-SKYPE-USERNAME...) or of an IMPP scheme (aim,
     * xmpp, skype, msnim, ymsgr...).
     */
    public static int getImProtocol(String key) {
        if (key == null) {
            return Im.PROTOCOL_CUSTOM;
        }
        String name = key.toUpperCase(Locale.US);
        if (name.startsWith("X-")) {
            // Example: "X-SKYPE-USERNAME" becomes "SKYPE-USERNAME", which starts with SKYPE; IMPP
            // schemes such as "xmpp" have no X- prefix and are matched as they are.
            name = name.substring(2);
        }
        // Prefix tests accept longer variants such as "AIM-ID", while QQ, ICQ, JABBER and
        // NETMEETING must match exactly.
        if (name.startsWith("AIM")) {
            return Im.PROTOCOL_AIM;
        }
        if (name.startsWith("MSN")) {
            return Im.PROTOCOL_MSN;
        }
        if (name.startsWith("YAHOO") || name.equals("YMSGR")) {
            return Im.PROTOCOL_YAHOO;
        }
        if (name.startsWith("SKYPE")) {
            return Im.PROTOCOL_SKYPE;
        }
        if (name.equals("QQ")) {
            return Im.PROTOCOL_QQ;
        }
        // Both "GOOGLE-TALK" from X-GOOGLE-TALK and "GTALK" from X-GTALK reach Google Talk.
        if (name.startsWith("GOOGLE") || name.equals("GTALK")) {
            return Im.PROTOCOL_GOOGLE_TALK;
        }
        if (name.equals("ICQ")) {
            return Im.PROTOCOL_ICQ;
        }
        if (name.equals("JABBER") || name.equals("XMPP")) {
            return Im.PROTOCOL_JABBER;
        }
        if (name.equals("NETMEETING")) {
            return Im.PROTOCOL_NETMEETING;
        }
        // NETMEETING returns a protocol that IM_FIELDS does not list, so getImField gives it the
        // custom field id.
        return Im.PROTOCOL_CUSTOM;
    }

    public static int getImField(int protocol) {
        // Unlisted protocols share 97, the id of PROTOCOL_CUSTOM.
        return lookup(IM_FIELDS, protocol, 97);
    }

    /**
     * Website.TYPE of a URL type parameter.
     */
    public static int getWebsiteType(String vcardType) {
        if (vcardType == null) {
            return Website.TYPE_OTHER;
        }
        String type = vcardType.toUpperCase(Locale.US);
        if (type.equals("HOME")) {
            return Website.TYPE_HOME;
        }
        if (type.equals("WORK")) {
            return Website.TYPE_WORK;
        }
        if (type.equals("HOMEPAGE")) {
            return Website.TYPE_HOMEPAGE;
        }
        if (type.equals("BLOG")) {
            return Website.TYPE_BLOG;
        }
        if (type.equals("PROFILE")) {
            return Website.TYPE_PROFILE;
        }
        if (type.equals("FTP")) {
            return Website.TYPE_FTP;
        }
        // Null and unknown types, such as a URL marked PREF, become TYPE_OTHER.
        return Website.TYPE_OTHER;
    }

    /**
     * The limit of every field that restores rows with a limit check, before the DB mapping's own
     * limits replace them. No mapping limit means no cap.
     */
    public static SparseIntArray getDefaultLimits() {
        SparseIntArray limits = new SparseIntArray();
        // Every field id of the four tables, plus birthday and anniversary, starts at
        // Integer.MAX_VALUE, so without a mapping limit no count can reach its cap.
        for (int[][] fields : new int[][][] {PHONE_FIELDS, EMAIL_FIELDS, ADDRESS_FIELDS, IM_FIELDS}) {
            for (int[] field : fields) {
                // An id that appeared in two tables would just be written twice with the same
                // value.
                limits.put(field[1], Integer.MAX_VALUE);
            }
        }
        limits.put(FIELD_BIRTHDAY, Integer.MAX_VALUE);
        limits.put(FIELD_ANNIVERSARY, Integer.MAX_VALUE);
        return limits;
    }

    /**
     * Linear scan; the first matching key wins, and the fallback is returned when none matches.
     */
    private static int lookup(int[][] table, int key, int fallback) {
        for (int[] entry : table) {
            if (entry[0] == key) {
                return entry[1];
            }
        }
        return fallback;
    }

    /**
     * "anniversary" for "_$!<Anniversary>!$_", the lowercased label itself otherwise.
     */
    private static String labelName(String label) {
        if (label == null) {
            // Null becomes "", which matches no known label.
            return "";
        }
        String name = label;
        if (name.startsWith("_$!<") && name.endsWith(">!$_")) {
            // Strips the four-character wrappers on each side: "_$!<Mother>!$_" becomes "Mother"
            // and then "mother".
            name = name.substring(4, name.length() - 4);
        }
        return name.trim().toLowerCase(Locale.US);
    }

    private static String join(List<String> parts, String separator) {
        // An empty list joins to "", which putIfNotEmpty then skips like null.
        return parts == null ? null : TextUtils.join(separator, parts);
    }

    private static void putIfNotEmpty(ContentValues values, String key, String value) {
        // Null and "" are both skipped, so missing vCard parts never produce empty columns.
        if (!TextUtils.isEmpty(value)) {
            values.put(key, value);
        }
    }
}
