/*
 * Scans a profile response for its first contact element and builds a Contact from it. The version
 * and id come from that element's attributes through the inherited getAttribute, and each child
 * element goes to the inherited readContactElement, which fills the same Contact.
 */
package com.torsavio.android.xml.handler.wsgBuddyProfileParser;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.xml.handler.WSGBaseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGGetProfileParser extends WSGBaseParser {
    private static final String TAG = WSGGetProfileParser.class.getSimpleName();
    private static final Log LOG = LogImpl.getInstance();

    /**
     * Reads the user's own contact from a profile response: the first contact element at any depth,
     * with its version and id attributes and its children read like any other contact. Returns null
     * when there is none; parse errors are logged and the contact read so far is returned.
     */
    public static Contact parseProfile(XmlPullParser parser) {
        Contact contact = null;
        try {
            int event = parser.getEventType();
            // The scan stops as soon as a contact has been built, so later contact elements are
            // never read.
            while (event != XmlPullParser.END_DOCUMENT && contact == null) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("contact")) {
                    contact = Contact.obtain(LOG);
                    String version = getAttribute(parser, "version");
                    // A missing version attribute leaves the contact's version untouched; a
                    // non-numeric one throws NumberFormatException, which is not caught here.
                    if (version != null) {
                        contact.setVersion(Integer.parseInt(version));
                    }
                    contact.setWsgId(getAttribute(parser, "id"));
                    // The loop ends at the first END_TAG event seen at this level, which is the
                    // contact's own end tag only as long as each child was read through its end.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            readContactElement(parser, contact, null);
                        }
                    }
                }
                // This also runs after a contact was read, moving past its end tag before the loop
                // condition ends the scan.
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            LOG.errorWithException(TAG, "XML Error during parsing", e);
        } catch (IOException e) {
            LOG.errorWithException(TAG, "IO Error during parsing", e);
        }
        return contact;
    }
}
