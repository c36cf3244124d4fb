/*
 * Converts dates to and from one fixed UTC pattern, returning an empty string or null for missing
 * input instead of throwing.
 */
package com.minonia.p2p.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text for the wire and the database: UTC with fixed-width fields, such as
 * 2014-03-07T09:05:00.000Z, so that the strings sort in time order and read the same on both
 * devices.
 */
public class Utils {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Builds a new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps
	 * the digits ASCII.
	 */
	private static SimpleDateFormat newFormat() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		// The pattern prints a literal Z, so the zone must be UTC for the text to be right.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * An empty string for a null date.
	 */
	public static String formatDate(Date date) {
		return date == null ? "" : newFormat().format(date);
	}

	/**
	 * Null for null, empty or unreadable text.
	 */
	public static Date parseDate(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			return newFormat().parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
