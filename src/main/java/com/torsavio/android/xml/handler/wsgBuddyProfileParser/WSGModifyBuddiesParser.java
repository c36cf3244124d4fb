/*
 * Parses a buddies-modify-response document into BuddyUsers, one entry per child of each
 * MODIFY-STATUS element. For a buddie child it fills a BuddyUser from the attributes of a nested
 * buddy element and from code and msg children, which give the per-buddy result code and text. The
 * list is kept in the public static field result, which each call replaces, so the returned object
 * and the field are the same until the next call. Errors are printed and the partial list
 * returned.
 */
package com.torsavio.android.xml.handler.wsgBuddyProfileParser;

import com.torsavio.android.wsgModel.buddyProfile.BuddyUser;
import com.torsavio.android.wsgModel.buddyProfile.BuddyUsers;
import com.torsavio.android.xml.handler.WSGBaseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGModifyBuddiesParser extends WSGBaseParser {
    /**
     * Shared by all callers; each call to parseModifyBuddies replaces it with a new list.
     */
    static public BuddyUsers result;

    static public BuddyUsers parseModifyBuddies(XmlPullParser parser) {
        result = new BuddyUsers();
        try {
            parser.nextTag();
            parser.require(parser.START_TAG, null, "buddies-modify-response");
            while (parser.next() != parser.END_TAG) {
                if (parser.getEventType() != parser.START_TAG)
                    continue;
                getAttribute(parser, "userid");
                if (parser.getName().equals("MODIFY-STATUS")) {
                    parser.require(parser.START_TAG, null, "MODIFY-STATUS");
                    while (parser.next() != parser.END_TAG) {
                        if (parser.getEventType() != parser.START_TAG)
                            continue;
                        // Created for each child of MODIFY-STATUS and added at the end of this
                        // loop body, whichever branch below is taken.
                        BuddyUser buddyItem = new BuddyUser();
                        if (parser.getName().equals("buddie")) {
                            parser.require(parser.START_TAG, null, "buddie");
                            // This loop ends at the first END_TAG at buddie level, so each
                            // recognised child has to be consumed fully before next() runs again.
                            while (parser.next() != parser.END_TAG) {
                                if (parser.getEventType() == parser.START_TAG) {
                                    String name = parser.getName();
                                    if (name.equals("buddy")) {
                                        // The buddy element is skipped after reading its
                                        // attributes.
                                        int c = parser.getAttributeCount();
                                        for (int i = 0; i < c; ++i) {
                                            String attribute = parser
                                                    .getAttributeName(i);
                                            if (attribute.equals("status")) {
                                                buddyItem.setStatus(parser.getAttributeValue(i));
                                            } else if (attribute.equals("userid")) {
                                                buddyItem.setUserId(parser.getAttributeValue(i));
                                            } else if (attribute.equals("contactid")) {
                                                buddyItem.setWsgId(parser.getAttributeValue(i));
                                            } else if (attribute.equals("buddyuserid")) {
                                                buddyItem.setBuddyUserId(parser.getAttributeValue(i));
                                            }
                                        }
                                        skipElement(parser);
                                    } else if (name.equals("code")) {// parse code
                                        // readInt gives the per-buddy result code, and msg below
                                        // gives its text.
                                        buddyItem.setResultCode(readInt(parser));
                                    } else if (name.equals("msg")) { // parse msg
                                        buddyItem.setStatusText(readText(parser));
                                    } else { // DO NOTHING ELEMENTS THAT WE DO NOT PROCESS
                                        skipElement(parser);
                                    }
                                }
                            }// end of Buddie
                        } else {
                            skipElement(parser);
                        }
                        result.addUser(buddyItem);
                    }
                } else {  // we are not using this either
                    skipElement(parser);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
