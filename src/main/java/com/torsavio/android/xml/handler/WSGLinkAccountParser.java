/*
 * Walks a pull parser over a link-account response up to the end of the document and fills one
 * LinkAccount from the text of the code, msg, token and label elements, at whatever depth they
 * appear.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgModel.LinkAccount;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGLinkAccountParser extends WSGBaseParser {
	private static final String TAG = WSGLinkAccountParser.class.getSimpleName();
	private static final Log LOG = LogImpl.getInstance();

	/**
	 * Reads a link-account response: code (the WSG success code 4000 becomes link code 0), msg
	 * (kept as the provider name, which callers report on failure), token and label. Other elements
	 * are passed over; parse errors are logged and what was read is returned.
	 */
	public static LinkAccount parseLinkAccount(XmlPullParser parser) {
		LinkAccount linkAccount = new LinkAccount();
		try {
			// Parsing begins at the parser's current event, so a caller may hand over a parser
			// that is already positioned inside the document.
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("code")) {
						// nextText leaves the parser on the element's end tag; " 4000 " trims to
						// 4000 and becomes 0, and 4101 stays 4101. A code that is not an integer
						// throws NumberFormatException out of this method, since only XML and I/O
						// errors are caught.
						int code = Integer.parseInt(parser.nextText().trim());
						linkAccount.setLinkCode(code == 4000 ? 0 : code);
					} else if (name.equals("msg")) {
						linkAccount.setProviderName(parser.nextText());
					} else if (name.equals("token")) {
						linkAccount.setLinkToken(parser.nextText());
					} else if (name.equals("label")) {
						linkAccount.setLinkLabel(parser.nextText());
					}
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			LOG.errorWithException(TAG, "XML Error during parsing", e);
		} catch (IOException e) {
			LOG.errorWithException(TAG, "IO Error during parsing", e);
		}
		return linkAccount;
	}
}
