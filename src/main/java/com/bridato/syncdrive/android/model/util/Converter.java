/*
 * Turns server text into numbers, dates and paths and back, and escapes text for URLs, XML and
 * search queries. When a parser fails it either throws ParseException (parseLong, parseSize,
 * parseDate) or falls back to a default or to the input as given (toInt, parseOrder, convertDate,
 * formatParameter), so callers choose a method by how a bad value should be handled. Every date
 * format object is built per call. Server formats are pinned to UTC and Locale.US, so device
 * settings never change how server text is read or written.
 */
package com.bridato.syncdrive.android.model.util;

import android.net.Uri;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

/**
 * Conversions between the text the servers send and expect and the values the app works with:
 * numbers, dates, sizes, paths, URL and query escaping.
 */
@Singleton
public class Converter {

    /** Date format of the DV and SNC servers, always UTC. */
    private static final String SERVER_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The server format with milliseconds, tried after the plain one fails.
     */
    private static final String SERVER_DATE_MILLIS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** Date format of the vault cache's timeline summaries (VaultCache). */
    private static final String CACHE_DATE_PATTERN = "dd/MM/yyyy hh:mm aa";

    /** Date format of the timeline's range queries, whose start VaultCache reads as day/month/year. */
    private static final String RANGE_DATE_PATTERN = "dd/MM/yyyy";

    /** Characters that the search server treats as syntax. */
    private static final String SEARCH_SPECIAL_CHARS = "\\+-!():^[]\"{}~*?|&/";

    /** Characters left as they are when a whole URL is encoded. */
    private static final String URL_ALLOWED_CHARS = ":/?&=%#@+,;!$'()*~";

    @Inject
    public Converter() {
    }

    /**
     * A new format is built on every call because SimpleDateFormat keeps parse state and is not
     * thread safe. UTC and Locale.US keep the result independent of the device's zone and
     * language.
     */
    private static SimpleDateFormat serverFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // ---- numbers

    /** 0 for null, empty or non-numeric text. */
    public final int toInt(String value) {
        // Null and "" both give 0. Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2"
        // or "abc" give 0 through the caught NumberFormatException.
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A number as the server writes it; null or non-numeric text is a ParseException. */
    public static long parseLong(String value) throws ParseException {
        // Unlike toInt, bad input throws: null and "x" both become a ParseException at offset 0,
        // which parseOrder turns into its default of 0.
        if (value == null) {
            throw new ParseException("number is null", 0);
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ParseException(value, 0);
        }
    }

    /** Position of a playlist element; 0 when the text is not a number. */
    public static int parseOrder(String value) {
        try {
            // Delegating to parseLong sends null and non-numeric text into the catch; the long
            // result is narrowed to int.
            return (int) parseLong(value);
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Size in bytes as the server writes it. */
    public final long parseSize(String value) throws ParseException {
        // Same rules as parseLong: " 1024 " gives 1024, while null or "1 KB" throw ParseException.
        if (value == null) {
            throw new ParseException("size is null", 0);
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ParseException(value, 0);
        }
    }

    // ---- dates

    /** Reads a server date, with or without milliseconds, or a vault cache summary's month. */
    public final Date parseDate(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("date is null", 0);
        }
        // The text is trimmed once and tried against three formats in turn. "2020-05-01T10:00:00Z"
        // matches the first. "2020-05-01T10:00:00.250Z" matches only the second, because the first
        // fails at the dot where it expects the literal Z. A summary month such as "01/05/2020
        // 10:00 AM" matches only the third. The caller sees the ParseException from the last
        // attempt.
        String text = value.trim();
        try {
            return serverFormat(SERVER_DATE_PATTERN).parse(text);
        } catch (ParseException e) {
            try {
                return serverFormat(SERVER_DATE_MILLIS_PATTERN).parse(text);
            } catch (ParseException notServer) {
                // the month a vault cache summary names, in local time
                return new SimpleDateFormat(CACHE_DATE_PATTERN, Locale.US).parse(text);
            }
        }
    }

    /** A date in the server's format. */
    public final String convert(Date date) {
        // Null gives null, not "". Other dates give the plain server form in UTC without
        // milliseconds, for example "2020-05-01T10:00:00Z".
        return date == null ? null : serverFormat(SERVER_DATE_PATTERN).format(date);
    }

    /**
     * A date as the timeline's range queries take it (dd/MM/yyyy, the form VaultCache reads a range's
     * start in); with monthStart set it is moved to the first of its month, the start of a one-month
     * range. The day is taken in the zone the text is written in: local time for a vault cache
     * summary's month, UTC for a server date. Text that is no date is returned as is.
     */
    public final String convertDate(String date, boolean monthStart) {
        try {
            // A null date throws inside parseDate before date.contains is reached, so it comes
            // back as null through the catch.
            Date parsed = parseDate(date);
            // Only the vault cache's format contains "/". A slash therefore tells which parser
            // matched, and so which zone the parsed instant must be read back in; reading a UTC
            // server date in local time could move it by a day.
            TimeZone zone = date.contains("/") ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC");
            // Example: "2021-03-15T23:30:00Z" gives "15/03/2021". With monthStart the calendar is
            // set to 1 March 00:00 UTC, which gives "01/03/2021".
            if (monthStart) {
                Calendar calendar = Calendar.getInstance(zone, Locale.US);
                calendar.setTime(parsed);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                parsed = calendar.getTime();
            }
            SimpleDateFormat format = new SimpleDateFormat(RANGE_DATE_PATTERN, Locale.US);
            // Formatting in the same zone as the calendar keeps the first of the month from
            // showing as the last day of the month before.
            format.setTimeZone(zone);
            return format.format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /** Range parameter of a search: dates in the server's format, anything else as it is. */
    public final String formatParameter(String value) {
        try {
            // A date in any form that parseDate reads comes out in the server form, so a summary
            // month's local time is rewritten in UTC. Other text, such as a plain number, is only
            // trimmed, and null comes back as null.
            return convert(parseDate(value));
        } catch (ParseException e) {
            return value == null ? null : value.trim();
        }
    }

    public static String formatDate(Date date) {
        // These three display formatters use the device's default locale and zone, and give "" for
        // null, unlike convert(Date), which gives null.
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public final String formatDateTime(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    public final String formatTime(Date date) {
        return date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /** A play time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public final String formatDuration(int millis) {
        // Negative input is clamped to 0, and integer division keeps whole seconds only: 125999 ms
        // gives 125 s, shown as "2:05".
        long seconds = Math.max(0, millis) / 1000L;
        return formatSeconds(seconds);
    }

    /**
     * A duration given in seconds as text, formatted like formatDuration(int); text that is no
     * number is shown as it is, and null as "".
     */
    public final String formatDuration(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Example: "3725" gives "1:02:05" and " 90 " gives "1:30" after trimming, while "n/a"
            // comes back unchanged.
            return formatSeconds(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static String formatSeconds(long seconds) {
        // Example: 3725 s splits into 1 h, 2 min and 5 s. Hours are shown only when nonzero, and
        // minutes are unpadded when hours are absent, so 65 s is "1:05" and 3600 s is "1:00:00".
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    // ---- sizes

    /** A size in the largest unit that keeps it at 1 or more, e.g. "1.5 MB". */
    public static String formatSize(long bytes) {
        UnitValuePair pair = UnitValuePair.truncateSize(bytes);
        pair.setShowUnit(true);
        return pair.toString();
    }

    public final UnitValuePair toUnitValuePair(long bytes) {
        return UnitValuePair.truncateSize(bytes);
    }

    // ---- text

    /** Trims a configured value; null stays null. */
    public final String convert(String value) {
        return value == null ? null : value.trim();
    }

    /** Text of an XML element or attribute without surrounding white space; null stays null. */
    public final String convertString(String value) {
        return value == null ? null : value.trim();
    }

    /** A search query with its white space collapsed. */
    public final String convertQuery(String query) {
        // Example: "  red \t  car " becomes "red car"; each inner run of spaces, tabs or newlines
        // turns into one space.
        return query == null ? null : query.trim().replaceAll("\\s+", " ");
    }

    public static String convertStreamToString(InputStream inputStream) throws IOException {
        // IOUtils.toString reads to the end of the stream but does not close it, so the caller
        // still owns the stream and must close it.
        return inputStream == null ? null : IOUtils.toString(inputStream, "UTF-8");
    }

    public final String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Each of the five XML special characters becomes its entity, so "a<b & 'c'" gives "a&lt;b
        // &amp; &apos;c&apos;". Input must not be escaped already, because "&amp;" would become
        // "&amp;amp;".
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes the search server's syntax characters with a backslash, and the spaces too when
     * escapeSpaces is set, so that the text is matched as one term.
     */
    public final String escapeSearchText(String text, boolean escapeSpaces) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The backslash is itself in the set, so it gets escaped too. Example: "a+b c" gives
            // "a\+b\ c" with escapeSpaces and "a\+b c" without it.
            if (SEARCH_SPECIAL_CHARS.indexOf(c) >= 0 || (escapeSpaces && c == ' ')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // ---- URLs and paths

    /**
     * Encodes query pairs ("name=value&") or a path for a URL: the separators "=", "&" and "/"
     * stay as they are, besides letters, digits and "-_.!~*'()".
     */
    public static String encode(String value) {
        // Example: "name=a b&dir=/x y" gives "name=a%20b&dir=/x%20y". Every other character
        // outside the kept set, non-ASCII included, becomes %XX escapes of its UTF-8 bytes.
        return value == null ? null : Uri.encode(value, "=&/");
    }

    /** Encodes a whole URL, leaving its structure (scheme, slashes, query, escapes) in place. */
    public static String encodeUrl(String url) {
        // Because "%" is kept, escapes already in the URL stay as they are and are not encoded
        // twice; a space still becomes "%20".
        return url == null ? null : Uri.encode(url, URL_ALLOWED_CHARS);
    }

    /** Encodes a path as one query value, the slashes included. */
    public final String encodePath(String path) {
        // With no characters kept, "/a b" becomes "%2Fa%20b", so the whole path survives as one
        // parameter value.
        return path == null ? null : Uri.encode(path);
    }

    /** Encodes a location, keeping its slashes and colons. */
    public final String encodeUri(String uri) {
        return uri == null ? null : Uri.encode(uri, "/:");
    }

    public final String encodeFilter(String filter) {
        return filter == null ? null : Uri.encode(filter);
    }

    /** Encodes a query value. */
    public final String urlEncode(String value) {
        return value == null ? null : Uri.encode(value);
    }

    /**
     * Encodes a value; with formEncoding set as a form field (spaces as "+"), otherwise as a URL
     * value (spaces as "%20").
     */
    public final String urlEncode(String value, boolean formEncoding) {
        // Example: "a b&c" gives "a%20b%26c" as a URL value and "a+b%26c" with form encoding.
        if (value == null) {
            return null;
        }
        if (!formEncoding) {
            return Uri.encode(value);
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return Uri.encode(value);
        }
    }

    /**
     * Uri.decode turns %XX sequences back into UTF-8 characters but leaves "+" as it is, so
     * form-encoded spaces are not restored.
     */
    public final String decodeUrl(String value) {
        return value == null ? null : Uri.decode(value);
    }

    public final String convertPath(String path) {
        return decodeUrl(path);
    }

    public final String convertFileName(String fileName) {
        return decodeUrl(fileName);
    }

    /**
     * A folder path in plain form: the value of a "path=" parameter decoded, doubled slashes
     * collapsed, with a leading slash and no trailing one. An empty path is the root, "/".
     */
    public final String normalizePath(String path) {
        if (path == null) {
            return "/";
        }
        String p = path;
        // Everything after the first "path=" is taken, later parameters included. Example:
        // "list?path=%2Fa%2F%2Fb%2F" decodes to "/a//b/", collapses to "/a/b/", then drops the
        // trailing slash to give "/a/b".
        int index = p.indexOf("path=");
        if (index >= 0) {
            p = p.substring(index + "path=".length());
        }
        p = decodeUrl(p).trim().replaceAll("/{2,}", "/");
        // A leading slash is added, so "a/b" gives "/a/b" and "" gives "/". The length check below
        // keeps the root "/" from losing its only slash.
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** Collapses doubled slashes in a URL, outside its scheme part. */
    public static String normalizeUrl(String url) {
        return url == null ? null : url.replaceAll("(?<!:)/{2,}", "/");
    }

    public static Path toPath(String path) {
        return path == null ? null : new Path(path);
    }
}
