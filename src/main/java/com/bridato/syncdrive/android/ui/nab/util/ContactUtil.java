/*
 * Holds static tables from numeric ids to English display labels, all filled once by the static
 * block when the class loads, plus two helpers. isGroupReadOnly tells editable group accounts from
 * synced ones by the account name alone. getFormattedDate tries the year-less forms, then the full
 * forms, each through parse, and formats the first date that parses strictly; text that fits none
 * comes back unchanged.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Labels of contact fields. The *Map tables are keyed by the field ids of the contact vCard codec
 * (the cloud contact's fields); the *Mapping tables by the platform's type (or IM protocol)
 * values of the device's contacts.
 */
public class ContactUtil {

    /**
     * Codec-keyed tables: a get for an id not listed returns null, so no label is given for it.
     */
    public static final Map<Integer, String> emailMap = new HashMap<Integer, String>();
    public static final Map<Integer, String> phoneMap = new HashMap<Integer, String>();
    public static final Map<Integer, String> orgMap = new HashMap<Integer, String>();
    public static final Map<Integer, String> imMap = new HashMap<Integer, String>();
    public static final Map<Integer, String> websiteMap = new HashMap<Integer, String>();
    public static final Map<Integer, String> eventsMap = new HashMap<Integer, String>();

    /**
     * Platform-keyed tables: values with no entry, such as Phone.TYPE_CUSTOM or Email.TYPE_CUSTOM,
     * give null.
     */
    public static final Map<Integer, String> phoneMapping = new HashMap<Integer, String>();
    public static final Map<Integer, String> emailMapping = new HashMap<Integer, String>();
    public static final Map<Integer, String> addressMapping = new HashMap<Integer, String>();
    public static final Map<Integer, String> imMapping = new HashMap<Integer, String>();
    public static final Map<Integer, String> websiteMapping = new HashMap<Integer, String>();
    public static final Map<Integer, String> eventsMapping = new HashMap<Integer, String>();

    static {
        // HashMap keeps no order, so the order of the puts does not matter; a repeated key would
        // keep only the later label.
        emailMap.put(54, "Email");
        emailMap.put(51, "Home");
        emailMap.put(52, "Work");
        emailMap.put(50, "Other");
        emailMap.put(53, "Mobile");

        phoneMap.put(43, "Phone");
        // Several ids share one label, e.g. 29, 45 and 929 all give "Home", so a label cannot be
        // mapped back to a single id.
        phoneMap.put(29, "Home");
        phoneMap.put(45, "Home");
        phoneMap.put(929, "Home");
        phoneMap.put(27, "Work");
        phoneMap.put(44, "Work");
        phoneMap.put(927, "Work");
        phoneMap.put(30, "Mobile");
        phoneMap.put(34, "Mobile");
        phoneMap.put(35, "Work Mobile");
        phoneMap.put(935, "Work Mobile");
        phoneMap.put(26, "Work Fax");
        phoneMap.put(926, "Work Fax");
        phoneMap.put(28, "Home Fax");
        phoneMap.put(33, "Fax");
        phoneMap.put(32, "Voice");
        phoneMap.put(932, "Voice");
        phoneMap.put(31, "Pager");
        phoneMap.put(1100, "Work Pager");
        phoneMap.put(37, "Car");
        phoneMap.put(36, "SIM");
        phoneMap.put(40, "Main");
        phoneMap.put(38, "Assistant");
        phoneMap.put(39, "Radio");
        phoneMap.put(41, "Video");
        phoneMap.put(42, "VoIP");
        phoneMap.put(46, "Callback");
        phoneMap.put(47, "Company Main");
        phoneMap.put(48, "ISDN");
        phoneMap.put(49, "MMS");
        phoneMap.put(490, "Telex");
        phoneMap.put(491, "TTY TDD");

        orgMap.put(18, "Company");
        orgMap.put(21, "Title");

        imMap.put(88, "Chat");
        imMap.put(89, "AIM");
        imMap.put(90, "ICQ");
        imMap.put(91, "Yahoo");
        imMap.put(92, "MSN");
        imMap.put(93, "Google Talk");
        imMap.put(94, "Jabber");
        imMap.put(95, "Skype");
        imMap.put(96, "QQ");
        imMap.put(97, "Other");

        websiteMap.put(25, "Website");
        websiteMap.put(22, "Work");
        websiteMap.put(23, "Home");
        websiteMap.put(24, "Other");

        eventsMap.put(7, "Birthday");
        eventsMap.put(12, "Anniversary");

        // The labels are fixed English strings, not resources, so they do not follow the device's
        // language.
        phoneMapping.put(Phone.TYPE_HOME, "Home");
        phoneMapping.put(Phone.TYPE_MOBILE, "Mobile");
        phoneMapping.put(Phone.TYPE_WORK, "Work");
        phoneMapping.put(Phone.TYPE_FAX_WORK, "Work Fax");
        phoneMapping.put(Phone.TYPE_FAX_HOME, "Home Fax");
        phoneMapping.put(Phone.TYPE_PAGER, "Pager");
        phoneMapping.put(Phone.TYPE_OTHER, "Other");
        phoneMapping.put(Phone.TYPE_CALLBACK, "Callback");
        phoneMapping.put(Phone.TYPE_CAR, "Car");
        phoneMapping.put(Phone.TYPE_COMPANY_MAIN, "Company Main");
        phoneMapping.put(Phone.TYPE_ISDN, "ISDN");
        phoneMapping.put(Phone.TYPE_MAIN, "Main");
        phoneMapping.put(Phone.TYPE_OTHER_FAX, "Other Fax");
        phoneMapping.put(Phone.TYPE_RADIO, "Radio");
        phoneMapping.put(Phone.TYPE_TELEX, "Telex");
        phoneMapping.put(Phone.TYPE_TTY_TDD, "TTY TDD");
        phoneMapping.put(Phone.TYPE_WORK_MOBILE, "Work Mobile");
        phoneMapping.put(Phone.TYPE_WORK_PAGER, "Work Pager");
        phoneMapping.put(Phone.TYPE_ASSISTANT, "Assistant");
        phoneMapping.put(Phone.TYPE_MMS, "MMS");

        emailMapping.put(Email.TYPE_HOME, "Home");
        emailMapping.put(Email.TYPE_WORK, "Work");
        emailMapping.put(Email.TYPE_OTHER, "Other");
        emailMapping.put(Email.TYPE_MOBILE, "Mobile");

        addressMapping.put(StructuredPostal.TYPE_HOME, "Home");
        addressMapping.put(StructuredPostal.TYPE_WORK, "Work");
        addressMapping.put(StructuredPostal.TYPE_OTHER, "Other");

        // Keyed by Im protocol values, not by Im type values; Im.PROTOCOL_CUSTOM has no entry.
        imMapping.put(Im.PROTOCOL_AIM, "AIM");
        imMapping.put(Im.PROTOCOL_MSN, "MSN");
        imMapping.put(Im.PROTOCOL_YAHOO, "Yahoo");
        imMapping.put(Im.PROTOCOL_SKYPE, "Skype");
        imMapping.put(Im.PROTOCOL_QQ, "QQ");
        imMapping.put(Im.PROTOCOL_GOOGLE_TALK, "Google Talk");
        imMapping.put(Im.PROTOCOL_ICQ, "ICQ");
        imMapping.put(Im.PROTOCOL_JABBER, "Jabber");
        imMapping.put(Im.PROTOCOL_NETMEETING, "NetMeeting");

        websiteMapping.put(Website.TYPE_HOMEPAGE, "Homepage");
        websiteMapping.put(Website.TYPE_BLOG, "Blog");
        websiteMapping.put(Website.TYPE_PROFILE, "Profile");
        websiteMapping.put(Website.TYPE_HOME, "Home");
        websiteMapping.put(Website.TYPE_WORK, "Work");
        websiteMapping.put(Website.TYPE_FTP, "FTP");
        websiteMapping.put(Website.TYPE_OTHER, "Other");

        eventsMapping.put(Event.TYPE_ANNIVERSARY, "Anniversary");
        eventsMapping.put(Event.TYPE_OTHER, "Other");
        eventsMapping.put(Event.TYPE_BIRTHDAY, "Birthday");
    }

    /** Date forms of a vCard date value, with and without the year. */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};
    /**
     * '-' is not a pattern letter, so the two leading hyphens that stand in the year's place are
     * matched literally.
     */
    private static final String[] NO_YEAR_PATTERNS = {"--MM-dd", "--MMdd"};

    /**
     * Groups can be edited only in the phone's own account; an account named by an email address
     * (a Google account whose contacts are synced in) is read-only.
     */
    public static boolean isGroupReadOnly(String accountName) {
        // A null or empty name gives false, so the group counts as editable; any name with '@'
        // anywhere in it gives true.
        return !TextUtils.isEmpty(accountName) && accountName.contains("@");
    }

    /**
     * A vCard date such as "1980-03-15", "19800315" or "--03-15" in the device's medium date form
     * (month and day only when the value has no year). A value in no known form is returned as it
     * is.
     */
    public static String getFormattedDate(String date) {
        // Both null and "" come back unchanged, so a null input still gives null.
        if (TextUtils.isEmpty(date)) {
            return date;
        }
        // Only the trimmed copy is parsed; the fallback at the end returns the original text,
        // spaces included.
        String value = date.trim();
        // Trace for "--03-15": "--MM-dd" parses it in the formatter's default year, and it is
        // shown as "March 15" in English. "1980-03-15" fails both forms here, since its text
        // starts with digits, and goes on to the loop below.
        for (String pattern : NO_YEAR_PATTERNS) {
            Date parsed = parse(value, pattern);
            if (parsed != null) {
                // "MMMM" gives the full month name in the device locale, and the pattern has no
                // year field, so the default year never shows.
                return new SimpleDateFormat("MMMM d", Locale.getDefault()).format(parsed);
            }
        }
        // Trace: "1980-03-15" fails the first form at the missing 'T' and parses with
        // "yyyy-MM-dd"; "19800315" parses only with "yyyyMMdd". SimpleDateFormat.parse needs a
        // match only at the start of the text, so text after a full date is ignored.
        for (String pattern : DATE_PATTERNS) {
            Date parsed = parse(value, pattern);
            if (parsed != null) {
                // The medium style in the device locale, e.g. "Mar 15, 1980" in US English; any
                // time of day parsed by the first form is dropped.
                return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(parsed);
            }
        }
        // e.g. "15/03/1980" fits no form and is returned as given.
        return date;
    }

    private static Date parse(String value, String pattern) {
        // Locale.US keeps the parsing of digits independent of the device's locale; a new
        // formatter per call means none is shared between threads, since SimpleDateFormat holds
        // parse state.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing rejects out-of-range fields: "1980-13-01" fails instead of rolling over
        // into January 1981, and the next pattern is tried.
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            // null tells the loops in getFormattedDate to try the next pattern.
            return null;
        }
    }
}
