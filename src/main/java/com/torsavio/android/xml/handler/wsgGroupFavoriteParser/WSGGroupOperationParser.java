/*
 * Parses a groups-operation-response document into one GroupOperation listing the result of each
 * add-contact, delete-contact and delete-group step. parseGroupOperation walks the root's children
 * and hands each of the three status containers to parseOperationStatus along with its tag name.
 * That method adds one Groups per status element, filled from the status attributes, its code and
 * msg, a nested group's attributes and a modifiedcontacts list, and records the container name in
 * it. All results go into the single GroupOperation passed down, and XML and IO errors are logged
 * rather than thrown.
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

public class WSGGroupOperationParser extends WSGBaseParser {
	
	private static final String TAG = WSGGroupOperationParser.class.getSimpleName();
	private static Log LOG = LogImpl.getInstance();

	public static GroupOperation parseGroupOperation(XmlPullParser parser) {
		GroupOperation groupOperation = new GroupOperation();
		try {
			parser.nextTag();

			// The inner try catches errors in the body loop, the outer one only those of nextTag;
			// either way the GroupOperation built so far is returned.
			try {
				parser.require(parser.START_TAG, null,
						"groups-operation-response");
				while (parser.next() != parser.END_TAG) {
					if (parser.getEventType() != parser.START_TAG)
						continue;

					String name = parser.getName();

					if (name.equals("add-contact-status")) {
						// parseOperationStatus adds its results straight into groupOperation and
						// hands the same object back.
						parseOperationStatus(parser, "add-contact-status", groupOperation);
					}
					else if (name.equals("delete-contact-status")) {
						parseOperationStatus(parser, "delete-contact-status", groupOperation);
					}
					else if (name.equals("delete-group-status")) {
						parseOperationStatus(parser, "delete-group-status", groupOperation);
					}
					else { // other elements are skipped
                        skipElement(parser);
					}
				}
			} catch (XmlPullParserException e) {
                LOG.errorWithException(TAG, "XML Error during parsing", e);
			} catch (IOException e) {
                LOG.errorWithException(TAG, "IO Error during parsing", e);
            }
		} catch (XmlPullParserException e) {
            LOG.errorWithException(TAG, "XML Error during parsing", e);
		} catch (IOException e) {
            LOG.errorWithException(TAG, "IO Error during parsing", e);
        }
		return groupOperation;
	}

	private static GroupOperation parseOperationStatus(XmlPullParser parser,
			String tagName, GroupOperation groupOperation) {
		try {
			// The caller passes the name it has just matched, so this check holds for every call
			// made from parseGroupOperation.
			parser.require(parser.START_TAG, null, tagName);
			while (parser.next() != parser.END_TAG) {
				if (parser.getEventType() != parser.START_TAG)
					continue;
				// Made for every child but added only for status elements, at the end of the
				// status branch.
				Groups group = new Groups();
				if (parser.getName().equals("status")) {
					int c = parser.getAttributeCount();
					for (int i = 0; i < c; i++) {
						String attribute = parser.getAttributeName(i);
						// Here the id comes from the groupid attribute; a nested group element's
						// id and version, read below, overwrite these values.
						if (attribute.equals("groupid")) {
							group.setWsgId(parser.getAttributeValue(i));
						} else if (attribute.equals("version")) {
							group.setVersion(Integer.parseInt(parser
									.getAttributeValue(i)));
						}
					}
					parser.require(parser.START_TAG, null, "status");	
					while (parser.next() != parser.END_TAG) {
						if (parser.getEventType() != parser.START_TAG)
							continue;
						String name = parser.getName();

						if (name.equals("code")) { // parse code
							// A code that is not an integer throws NumberFormatException, which
							// neither catch handles, so it leaves parseGroupOperation too.
							group.setStatusCode(Integer.parseInt(readText(parser)));
						}
						else if (name.equals("msg")) { // parse msg
							// The msg text is kept in the photo URL field, as in
							// WSGAddGroupParser.
							group.setPhotoUrl(readText(parser));
						}
						else if (name.equals("group")) { // parse group
							if (parser.getName().equals("group")) {
								int cn = parser.getAttributeCount();
								for (int i = 0; i < cn; i++) {
									String attribute = parser
											.getAttributeName(i);
									if (attribute.equals("id")) {
										group.setWsgId(parser
												.getAttributeValue(i));
									}
									else if (attribute.equals("type")) {
										group.setGroupType(parser
												.getAttributeValue(i));
									}
									else if (attribute.equals("version")) {
										group.setVersion(Integer.parseInt(parser
												.getAttributeValue(i)));
									}
									else if (attribute.equals("name")) {
										group.setName(parser
												.getAttributeValue(i));
									}
									else if (attribute.equals("addressbookname")) {
										group.setAccountName(parser
												.getAttributeValue(i));
									}
									else if (attribute.equals("itemGuid")) {
										group.setGuid(parser
												.getAttributeValue(i));
									}
								}
							}
                            // Skipped once its attributes are read, so this loop resumes at status
                            // level.
                            skipElement(parser);
						}
						else if (name.equals("modifiedcontacts")) { // parse modified contacts
							parser.require(parser.START_TAG, null,
									"modifiedcontacts");
							while (parser.next() != parser.END_TAG) {
								if (parser.getEventType() != parser.START_TAG)
									continue;
								GroupContacts groupContacts = new GroupContacts();
								if (parser.getName().equals("contact")) {
									int cx = parser.getAttributeCount();
									for (int i = 0; i < cx; i++) {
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
									
									// Each contact is attached to the status's Groups, carrying
									// its guid from id and its version.
									group.addContact(groupContacts);
								}
                                skipElement(parser);
							}
						}
						else { // DO NOTHING ELEMENTS THAT WE DO NOT PROCESS
                            skipElement(parser);
						}
					}
					// Stores the container name, for example delete-group-status, so each result
					// records which kind of operation it reports.
					group.setLastModified(tagName);
					groupOperation.addGroup(group);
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

		// Returns the same object it was given.
		return groupOperation;
	}

}
