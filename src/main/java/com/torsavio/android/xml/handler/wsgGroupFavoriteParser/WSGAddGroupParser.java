/*
 * Turns a groups-add-response document into a GroupOperation holding one Groups object per status
 * element. parseAddGroup moves to the root tag and delegates to parseAddGroupResponse, which reads
 * each status's code, msg, group attributes and modifiedcontacts contact list into that Groups.
 * Both methods log XML and IO errors through LOG and return what they have, so a failure
 * mid-document yields a partly filled result rather than an exception.
 */
package com.torsavio.android.xml.handler.wsgGroupFavoriteParser;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgModel.groups.GroupContacts;
import com.torsavio.android.wsgModel.groups.GroupOperation;
import com.torsavio.android.wsgModel.groups.Groups;
import com.torsavio.android.xml.handler.WSGBaseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGAddGroupParser extends WSGBaseParser {

    private static final String TAG = WSGAddGroupParser.class.getSimpleName();
    private static Log LOG = LogImpl.getInstance();

    public static GroupOperation parseAddGroup(XmlPullParser parser) {
        LOG.debug(TAG, "WSGAddGroupParser start ");
        // Replaced by the result of parseAddGroupResponse when nextTag succeeds; stays empty if
        // nextTag throws.
        GroupOperation groupOperation = new GroupOperation();
        try {
			parser.nextTag();
			// parseAddGroupResponse catches its own XML and IO errors, so the catches here only
			// see a failure of nextTag.
			groupOperation = parseAddGroupResponse(parser);
		} catch (XmlPullParserException e) {
            LOG.errorWithException(TAG, "XML Error during parsing", e);
		} catch (IOException e) {
            LOG.errorWithException(TAG, "IO Error during parsing", e);
		}
        LOG.debug(TAG, "WSGAddGroupParser end ");
		return groupOperation;
    }

    private static GroupOperation parseAddGroupResponse(
            XmlPullParser parser) {
        GroupOperation groupOperation = new GroupOperation();

        try {
			// Any other root tag throws here, and the method returns the empty GroupOperation.
			parser.require(parser.START_TAG, null, "groups-add-response");
			while (parser.next() != parser.END_TAG) {
				if (parser.getEventType() != parser.START_TAG)
					continue;

				if (parser.getName().equals("status")) { // parse status
					// One Groups object per status element, added as soon as it is made; code, msg
					// and group all write into it, msg being kept in the photo URL field.
					Groups groups = new Groups();
					groupOperation.addGroup(groups);
					parser.require(parser.START_TAG, null, "status");
					while (parser.next() != parser.END_TAG) {
						if (parser.getEventType() != parser.START_TAG)
							continue;

						String name = parser.getName();
						if (name.equals("code")) { // parse code
							// A code that is not an integer makes Integer.parseInt throw
							// NumberFormatException, which neither the catches here nor those in
							// parseAddGroup handle, so it leaves both methods.
							groups.setStatusCode(Integer.parseInt(readText(parser)));
						}
						else if (name.equals("msg")) { // parse msg
							groups.setPhotoUrl(readText(parser));
						}
						else if (name.equals("group")) { // parse group
							if (parser.getName().equals("group")) {
								int c = parser.getAttributeCount();
								for (int i = 0; i < c; i++) {
									String attribute = parser
											.getAttributeName(i);
									if (attribute.equals("id")) {
										// The group attributes fill the same Groups as the
										// status's code and msg; a version attribute that is not
										// an integer throws just as the code does.
										groups.setWsgId(parser
												.getAttributeValue(i));
									}
									else if (attribute.equals("type")) {
										groups.setGroupType(parser
												.getAttributeValue(i));
									}
									else if (attribute.equals("version")) {
										groups.setVersion(Integer
												.parseInt(parser
														.getAttributeValue(i)));
									}
									else if (attribute.equals("name")) {
										groups.setName(parser
												.getAttributeValue(i));
									}
									else if (attribute.equals("addressbookname")) {
										groups.setAccountName(parser
												.getAttributeValue(i));
									}
									else if (attribute.equals("itemGuid")) {
										groups.setGuid(parser
												.getAttributeValue(i));
									}
								}
							}
                            // Skipping after the attributes are read leaves the group's children
                            // unread and lets this loop continue at status level.
                            skipElement(parser);
						}
						else if (name.equals("modifiedcontacts")) { // parse modified contacts
							parser.require(parser.START_TAG, null,
									"modifiedcontacts");
							while (parser.next() != parser.END_TAG) {
								if (parser.getEventType() != parser.START_TAG)
									continue;

								// A GroupContacts is made for each child but added only when the
								// child is a contact; its id attribute goes to the guid field.
								GroupContacts groupContacts = new GroupContacts();
								if (parser.getName().equals("contact")) {
									int c = parser.getAttributeCount();
									for (int i = 0; i < c; i++) {
										String attribute = parser
												.getAttributeName(i);
										if (attribute.equals("id")) {
											groupContacts
													.setGuid(parser
															.getAttributeValue(i));
										}
										else if (attribute.equals("version")) {
											groupContacts
													.setVersion(Integer
															.parseInt(parser
																	.getAttributeValue(i)));
										}
									}
									groups.addContact(groupContacts);
								}
                                // Runs for contact and non-contact children alike, so nested
                                // content of a contact is never read.
                                skipElement(parser);
							}
						}
						else { // DO NOTHING ELEMENTS THAT WE DO NOT PROCESS
                            skipElement(parser);
						}
					}
				}
                else { //we are not handling other elements right now
                    skipElement(parser);
                }
			}
		} catch (XmlPullParserException e) {
            LOG.errorWithException(TAG, "XML Error during parsing", e);
		} catch (IOException e) {
            LOG.errorWithException(TAG, "IO Error during parsing", e);
        }

        return groupOperation;
    }
}
