/*
 * Reads a preferences-get-response document from an XmlPullParser into one BuddyPreference.
 * parsePreference walks the root, f1account, preferences and attributes levels in nested loops,
 * each ending at the END_TAG of its own element. It passes every attribute element to
 * parseAttributes, which reads the paired values and then skips the element; elements off that
 * path are skipped whole. XML or IO errors are printed and the partly filled BuddyPreference is
 * still returned, so callers get an object even for a broken response.
 */
package com.torsavio.android.xml.handler.wsgBuddyProfileParser;

import com.torsavio.android.wsgModel.buddyProfile.BuddyPreference;
import com.torsavio.android.xml.handler.WSGBaseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGBuddyPreferenceParser extends WSGBaseParser {

    public static BuddyPreference parsePreference(XmlPullParser parser) {
        BuddyPreference myPreference = new BuddyPreference();
        String userid;
        try {
            // Moves from the document start to the first tag, which require then checks is
            // preferences-get-response; any other root throws and lands in the catch below.
            parser.nextTag();
            parser.require(parser.START_TAG, null, "preferences-get-response");
            while (parser.next() != parser.END_TAG) {
                if (parser.getEventType() != parser.START_TAG)
                    continue;
                // Runs for each child of the root, before its name is checked, so the label ends
                // up as the userid read from the last child processed.
                userid = getAttribute(parser, "userid");
                myPreference.setLabel(userid);
                if (parser.getName().equals("f1account")) {
                    parser.require(parser.START_TAG, null, "f1account");
                    while (parser.next() != parser.END_TAG) {
                        if (parser.getEventType() != parser.START_TAG)
                            continue;
                        if (parser.getName().equals("preferences")) {
                            parser.require(parser.START_TAG, null, "preferences");
                            while (parser.next() != parser.END_TAG) {
                                if (parser.getEventType() != parser.START_TAG)
                                    continue;
                                if (parser.getName().equals("attributes")) {
                                    parser.require(parser.START_TAG, null, "attributes");
                                    while (parser.next() != parser.END_TAG) {
                                        // Unlike the outer levels, non-start events here fall
                                        // through the if rather than using continue; the effect is
                                        // the same.
                                        if (parser.getEventType() == parser.START_TAG) {
                                            if (parser.getName().equals("attribute")) {
                                                parseAttributes(parser, myPreference);
                                            } else {
                                                skipElement(parser);
                                            }
                                        }
                                    } // end of attributes
                                } else { //we are not handling other elements right now
                                    skipElement(parser);
                                }
                            } //end of preferences
                        } else { //we are not using this for now
                            skipElement(parser);
                        }
                    }   //end of f1account
                } else {  // we are not using this either
                    skipElement(parser);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myPreference;
    }

    // Attributes come as key/value pairs: a value naming the setting is followed by the setting's value
    private static void parseAttributes(XmlPullParser parser, BuddyPreference myPreference)
            throws IOException, XmlPullParserException {

        int c = parser.getAttributeCount();
        for (int i = 0; i < c; ++i) {
            // Values are matched, not names: with attribute values "enable.buddy.sync" at index 0
            // and "0" at index 1, i moves to 1, visibleInt becomes 0 and visibility is set false;
            // the loop's own ++i then takes i to 2.
            if (parser.getAttributeValue(i).equals("enable.buddy.sync")) {
                ++i;
                int visibleInt = 1;
                // A value Integer.parseInt rejects, such as "yes", is swallowed and leaves the
                // default 1, so visibility stays on.
                try {
                    visibleInt = Integer.parseInt(parser.getAttributeValue(i));
                } catch (Exception e) {
                }
                if (visibleInt == 1) {
                    myPreference.setVisibleToBuddies(true);
                } else {
                    myPreference.setVisibleToBuddies(false);
                }
            } else if (parser.getAttributeValue(i)
                    .equals("nab.account.id.hidden")) {
                // The ++i consumes the next value as the setting; Boolean.parseBoolean gives true
                // only for "true" in any letter case, so "1" or "yes" give false.
                myPreference.setAllowRequests(Boolean.parseBoolean(parser
                        .getAttributeValue(++i)));
            }
        }
        // The element is skipped only after its attributes are read; the caller's attributes loop
        // relies on this to go on with the next sibling.
        skipElement(parser);
    }
}
