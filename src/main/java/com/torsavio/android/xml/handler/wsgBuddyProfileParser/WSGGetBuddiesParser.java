/*
 * Builds a BuddyUsers list from a buddies-get-response document. parseBuddies descends the root,
 * f1account and buddies levels in nested loops. Each buddy element becomes a BuddyUser, filled
 * from its attributes and from its created and modified children, and is added to the result;
 * other elements are skipped whole. Along the way it sets the result's cursor from a userid
 * attribute and its total count from itemcount. Parse or IO errors are printed and whatever was
 * collected so far is returned.
 */
package com.torsavio.android.xml.handler.wsgBuddyProfileParser;

import com.torsavio.android.wsgModel.buddyProfile.BuddyUser;
import com.torsavio.android.wsgModel.buddyProfile.BuddyUsers;
import com.torsavio.android.xml.handler.WSGBaseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGGetBuddiesParser extends WSGBaseParser {

    static public BuddyUsers parseBuddies(XmlPullParser parser) {
        BuddyUsers result = new BuddyUsers();
        String userid;
        try {
            parser.nextTag();
            parser.require(parser.START_TAG, null, "buddies-get-response");
            while (parser.next() != parser.END_TAG) {
                if (parser.getEventType() != parser.START_TAG)
                    continue;
                // Read for every child of the root, so the cursor holds the value from the last
                // child processed.
                userid = getAttribute(parser, "userid");
                result.setCursor(userid);
                if (parser.getName().equals("f1account")) {
                    parser.require(parser.START_TAG, null, "f1account");
                    while (parser.next() != parser.END_TAG) {
                        if (parser.getEventType() != parser.START_TAG)
                            continue;
                        // Set for every child of f1account before its name is checked, so the
                        // total comes from the last such child, whether it is buddies or not.
                        result.setTotalCount(getIntAttribute(parser, "itemcount"));
                        if (parser.getName().equals("buddies")) {
                            parser.require(parser.START_TAG, null, "buddies");
                            while (parser.next() != parser.END_TAG) {
                                if (parser.getEventType() != parser.START_TAG)
                                    continue;
                                // Made before the name check; the skip branch below uses continue
                                // without adding it, so only buddy elements reach the list.
                                BuddyUser myuser = new BuddyUser();
                                if (parser.getName().equals("buddy")) {
                                    int attributeCount = parser.getAttributeCount();
                                    // Attribute names map onto fields, with contactid going to the
                                    // WSG id; unknown names are ignored.
                                    for (int i = 0; i < attributeCount; i++) {
                                        String attribute = parser.getAttributeName(i);
                                        if (attribute.equals("status")) {
                                            myuser.setStatus(parser.getAttributeValue(i));
                                        } else if (attribute.equals("userid")) {
                                            myuser.setUserId(parser.getAttributeValue(i));
                                        } else if (attribute.equals("contactid")) {
                                            myuser.setWsgId(parser.getAttributeValue(i));
                                        } else if (attribute.equals("buddyuserid")) {
                                            myuser.setBuddyUserId(parser.getAttributeValue(i));
                                        }
                                    }
                                } else {
                                    skipElement(parser);
                                    continue;
                                }

                                parser.require(parser.START_TAG, null, "buddy");
                                // Depth of the buddy start tag, used below to tell its own end tag
                                // apart from those of nested elements.
                                int buddyDepth = parser.getDepth();
                                // An END_TAG alone does not end the loop, because meta is entered
                                // rather than skipped: with buddy at depth 4, the end tag of meta
                                // is at depth 5 and the loop goes on, while the buddy end tag at
                                // depth 4 stops it. This lets created and modified be found inside
                                // meta as well as directly under buddy.
                                while (parser.next() != parser.END_TAG || parser.getDepth() > buddyDepth) {
                                    if (parser.getEventType() != parser.START_TAG)
                                        continue;
                                    String name = parser.getName();
                                    if (name.equals("created")) { // parse created
                                        myuser.setCreated(readText(parser));
                                    } else if (name.equals("modified")) { // parse modified
                                        myuser.setModified(readText(parser));
                                    } else if (name.equals("meta")) {
                                        // meta is not skipped, the loop goes on into its children
                                    } else { // DO NOTHING ELEMENTS THAT WE DO NOT PROCESS
                                        skipElement(parser);
                                    }
                                } //end of buddy
                                // Added only once the buddy's own end tag is reached, so the user
                                // carries every field read above.
                                result.addUser(myuser);
                            } //end of buddies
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
        return result;
    }
}
