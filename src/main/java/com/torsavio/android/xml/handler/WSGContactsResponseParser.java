/*
 * Builds AddressBook objects from an ab-response-get document. parseAddressBooks walks the root's
 * children, sending addrbook elements to parseAddressBook and f1account wrappers to
 * parseF1Account, which reads the addrbook inside. An address book takes its counts and name from
 * attributes, its changes from parseChanges and its contacts from parseContact, which hands each
 * child to readContactElement. Each method starts on its element's START_TAG and ends on its
 * END_TAG, and XML or IO errors stop the walk in parseAddressBooks, which logs them and returns
 * the books read so far.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgModel.addressBook.AddressBook;
import com.torsavio.android.wsgModel.addressBook.Change;
import com.torsavio.android.wsgModel.addressBook.Contacts;
import com.torsavio.android.wsgModel.addressBook.Operation;
import com.torsavio.android.wsgModel.addressBook.Operations;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.MetaData;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGContactsResponseParser extends WSGBaseParser {
	private final static String contactsResponseTag = WSGContactsResponseParser.class
			.getSimpleName();
	private static Log contactsResponseLog = LogImpl.getInstance();

	public static ArrayList<AddressBook> parseAddressBooks(XmlPullParser parser) {
		contactsResponseLog
				.debug(contactsResponseTag, "readWSGContactsResponse begin ");
		ArrayList<AddressBook> addressBooks = new ArrayList<AddressBook>();
		try {
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "ab-response-get");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String nodeName = parser.getName();
					if (nodeName.equals("addrbook")) {
						addressBooks.add(parseAddressBook(parser));
					} else if (nodeName.equals("f1account")) {
						// parseF1Account returns null when the wrapper holds no addrbook, so the
						// list can contain null entries.
						addressBooks.add(parseF1Account(parser));
					} else {
						skipElement(parser);
					}
				}
			}
		} catch (XmlPullParserException e) {
			contactsResponseLog.errorWithException(contactsResponseTag,
					"XML Error during parsing", e);
		} catch (IOException e) {
			contactsResponseLog.errorWithException(contactsResponseTag,
					"IO Error during parsing", e);
		}
		contactsResponseLog.debug(contactsResponseTag, "readWSGContactsResponse end ");

		return addressBooks;
	}

	private static AddressBook parseAddressBook(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		AddressBook addressBook = new AddressBook();
		parser.require(XmlPullParser.START_TAG, null, "addrbook");
		// Both itemcount and recycleitemcount are required. A missing one throws
		// NumberFormatException, which the catch blocks in parseAddressBooks do not handle.
		addressBook.setTotalCount(getIntAttribute(parser, "itemcount"));
		addressBook.setPendingCount(getIntAttribute(parser, "recycleitemcount"));
		// A book named default gets an empty sync token, and any other name becomes the token
		// itself. A missing name attribute gives null, and the equals call then throws
		// NullPointerException.
		String temp = getAttribute(parser, "name");
		if (!temp.equals("default")) {
			addressBook.setSyncToken(temp);
		} else {
			addressBook.setSyncToken("");
		}
		addressBook.setCursor(getAttribute(parser, "groups-modified"));
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String nodeName = parser.getName();
				if (nodeName.equals("changes")) {
					addressBook.setCurrentChange(parseChanges(parser));
				} else if (nodeName.equals("created")) {
					addressBook.setStartDate(readDate(parser));
				} else if (nodeName.equals("modified")) {
					addressBook.setEndDate(readDate(parser));
				} else if (nodeName.equals("contacts")) {
					Contacts contacts = new Contacts();
					parser.require(XmlPullParser.START_TAG, null, "contacts");
					// The contacts itemcount is required in the same way. meta children set
					// partial-data and the content length, and content-len must hold integer text.
					contacts.setItemCount(getIntAttribute(parser, "itemcount"));
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							nodeName = parser.getName();
							if (nodeName.equals("meta")) {
								MetaData met = new MetaData();
								parser.require(XmlPullParser.START_TAG, null,
										"meta");
								while (parser.next() != XmlPullParser.END_TAG) {
									if (parser.getEventType() == XmlPullParser.START_TAG) {
										nodeName = parser.getName();
										if (nodeName.equals("partial-data"))
											met.setPartialData(readBoolean(parser));
										else if (nodeName.equals("content-len"))
											met.setContentLength(readInt(parser));
										else
											skipElement(parser);
									}
								}
								contacts.setMetaData(met);
							} else if (nodeName.equals("contact")) {
								contacts.addContact(parseContact(parser));
							} else
								skipElement(parser);
						}
					}
					addressBook.setContacts(contacts);
				} else
					skipElement(parser);
			}
		}
		return addressBook;
	}

	private static AddressBook parseF1Account(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		AddressBook addressBook = null;
		parser.require(XmlPullParser.START_TAG, null, "f1account");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("addrbook")) {
					// If there are several addrbook children, each one replaces the last, so only
					// the final book is returned.
					addressBook = parseAddressBook(parser);
				} else {
					skipElement(parser);
				}
			}
		}
		return addressBook;
	}

	private static Change parseChanges(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		Change change = new Change();
		parser.require(XmlPullParser.START_TAG, null, "changes");

		try {
			// Unlike the address book counts, a missing itemcount here is caught and logged, and
			// the total is left unset.
			change.setTotal(getIntAttribute(parser, "itemcount"));
		} catch (NumberFormatException e) {
			contactsResponseLog
					.errorWithException(contactsResponseTag,
							"NumberFormatException while readingChanges and this exception happend because server might not have sent itemcount",
							e);
		}

		try {
			// A missing serverdatetime leaves the change date unset.
			String serverDateTime = getAttribute(parser, "serverdatetime");
			if (serverDateTime != null) {
				change.setChangeDate(dateFormat.parse(serverDateTime));
			}
		} catch (ParseException e) {
			// A server time in another format is left unset.
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				final String nodeName = parser.getName();
				// adds, dels and mods are read the same way: a required itemcount attribute, then
				// each contact child through parseContact. This gives one Operation per element,
				// added in document order.
				if (nodeName.equals("adds")) {
					Operation adds = new Operation();
					adds.setOperationType(Operations.ADDS);
					parser.require(XmlPullParser.START_TAG, null, "adds");
					adds.setItemCount(getIntAttribute(parser, "itemcount"));
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("contact")) {
								adds.addContact(parseContact(parser));
							} else {
								skipElement(parser);
							}
						}
					}
					change.addOperation(adds);
				} else if (nodeName.equals("dels")) {
					Operation dels = new Operation();
					dels.setOperationType(Operations.DELS);
					parser.require(XmlPullParser.START_TAG, null, "dels");
					dels.setItemCount(getIntAttribute(parser, "itemcount"));
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("contact")) {
								dels.addContact(parseContact(parser));
							} else {
								skipElement(parser);
							}
						}
					}
					change.addOperation(dels);
				} else if (nodeName.equals("mods")) {
					Operation mods = new Operation();
					mods.setOperationType(Operations.MODS);
					parser.require(XmlPullParser.START_TAG, null, "mods");
					mods.setItemCount(getIntAttribute(parser, "itemcount"));
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("contact")) {
								mods.addContact(parseContact(parser));
							} else {
								skipElement(parser);
							}
						}
					}
					change.addOperation(mods);
				} else
					skipElement(parser);
			}
		}
		return change;
	}

	/**
	 * Reads the version, recycle flag and id from the contact's attributes, then passes each child
	 * start tag to readContactElement. No GroupContacts is passed, so an itemGuid child sets only
	 * the contact's own guid.
	 */
	private static Contact parseContact(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		Contact contact = Contact.obtain(contactsResponseLog);
		parser.require(XmlPullParser.START_TAG, null, "contact");
		try {
			contact.setVersion(getIntAttribute(parser, "version"));
		} catch (NumberFormatException e) {
			// a missing or invalid version leaves the contact's version unset
		}

		try {
			// A missing recycle attribute parses as false, the same value the catch block sets.
			contact.setDeleted(getBooleanAttribute(parser, "recycle"));
		} catch (Exception e) {
			contact.setDeleted(false);
		}

		contact.setWsgId(getAttribute(parser, "id"));
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				readContactElement(parser, contact, null);
			}
		}
		return contact;
	}

}
