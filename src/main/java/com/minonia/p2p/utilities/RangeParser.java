package com.minonia.p2p.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the range a request names in its content-range header.
 */
public class RangeParser {

	/**
	 * Allows spaces around each part and "=" or a space after the unit. An optional "/total"
	 * suffix is matched but ignored. A suffix range such as "bytes=-500" doesn't match.
	 */
	private static final Pattern RANGE = Pattern.compile("^\\s*(?:bytes\\s*[= ])?\\s*(\\d+)\\s*-\\s*(\\d*)\\s*(?:/.*)?$");

	/**
	 * Accepts "bytes=START-END", "bytes=START-" and the same without the unit; returns null for
	 * anything else or an end before the start.
	 */
	public static RangeParser$Range parse(String header) {
		if (header == null) {
			return null;
		}
		Matcher matcher = RANGE.matcher(header);
		if (!matcher.matches()) {
			return null;
		}
		try {
			long start = Long.parseLong(matcher.group(1));
			long end = matcher.group(2).length() == 0 ? -1 : Long.parseLong(matcher.group(2));
			if (end >= 0 && end < start) {
				return null;
			}
			return new RangeParser$Range(start, end);
		} catch (NumberFormatException e) {
			// A number with too many digits for a long ends up here and gives null instead of an
			// exception.
			return null;
		}
	}
}
