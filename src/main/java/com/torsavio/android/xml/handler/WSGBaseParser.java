/*
 * Holds the static pull-parser helpers that the service response parsers extend.
 * readContactElement maps one child element of a contact onto a Contact and its phone, email, IM,
 * address, web page, endpoint, dedupe and group parts. It reads values with readText, readDate and
 * the attribute readers, and passes anything it does not recognise to skipElement. Each element
 * reader is entered on an element's START_TAG and returns with the parser on that element's
 * END_TAG, so a caller's loop of next() until END_TAG moves past it cleanly. readStatus instead
 * walks the rest of the document to its end, looking for code and msg elements, and the date
 * format and log are shared by every subclass.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsgModel.Status;
import com.torsavio.android.wsgModel.addressBook.Dedupe;
import com.torsavio.android.wsgModel.addressBook.EndpointAssoc;
import com.torsavio.android.wsgModel.addressBook.State;
import com.torsavio.android.wsgModel.contactsCommonObjects.Address;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.Email;
import com.torsavio.android.wsgModel.contactsCommonObjects.Im;
import com.torsavio.android.wsgModel.contactsCommonObjects.Telephone;
import com.torsavio.android.wsgModel.contactsCommonObjects.WebPage;
import com.torsavio.android.wsgModel.groups.GroupContacts;
import com.torsavio.android.wsgModel.groups.GroupOperation;
import com.torsavio.android.wsgModel.groups.Groups;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGBaseParser implements WSGApiFields, XMLHandlerConstant {
	protected final static String tag = WSGBaseParser.class.getSimpleName();
	protected static Log log = LogImpl.getInstance();
	/**
	 * The pattern expects a literal trailing Z, so the zone suffix is matched as text; the format's
	 * zone is set to UTC so that times are read as UTC. A SimpleDateFormat instance is not
	 * thread-safe and this one is shared by every parser.
	 */
	public static DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Called with the parser on a contact child's START_TAG; the element name picks one branch,
	 * and each branch leaves the parser on that child's END_TAG, with unknown names skipped whole.
	 * Boolean fields go through Boolean.parseBoolean, so empty or unexpected text gives false.
	 * Numeric children such as preference throw NumberFormatException when they are empty or
	 * non-numeric.
	 */
	protected static void readContactElement(XmlPullParser parser,
			Contact contact, GroupContacts groupContacts) throws IOException,
			XmlPullParserException {

		String nodeName = parser.getName();

		if (nodeName.equals("firstname"))
			contact.setGivenName(readText(parser));
		else if (nodeName.equals("lastname"))
			contact.setFamilyName(readText(parser));
		else if (nodeName.equals("middlename"))
			contact.setMiddleName(readText(parser));
		else if (nodeName.equals("nameprefix"))
			contact.setNamePrefix(readText(parser));
		else if (nodeName.equals("namesuffix"))
			contact.setNameSuffix(readText(parser));
		else if (nodeName.equals("nickname"))
			contact.setNickname(readText(parser));
		else if (nodeName.equals("birthday"))
			contact.setBirthday(readText(parser));
		else if (nodeName.equals("source"))
			contact.setSourceId(readText(parser));
		else if (nodeName.equals("account"))
			contact.setAccount(Boolean.parseBoolean(readText(parser)));
		else if (nodeName.equals("photo")) {
			// The ContentType attribute has to be read here, before readText moves the parser off
			// the start tag, because attribute values are only available on a START_TAG.
			contact.setPhotoContentType(getAttribute(parser, "ContentType"));
			contact.setPhoto(readText(parser));
		} else if (nodeName.equals("photoreference"))
			contact.setPhotoUri(readText(parser));
		else if (nodeName.equals("anniversary"))
			contact.setAnniversary(readText(parser));
		else if (nodeName.equals("spouse"))
			contact.setSpouse(readText(parser));
		else if (nodeName.equals("children")) {
			// Empty content gives null and adds nothing; otherwise the text is split on commas
			// without trimming, so "a,b" adds two children and "a, b" adds "a" and " b".
			String temp = readText(parser);
			if (temp != null) {
				String[] childList = temp.split(",");
				for (String child : childList) {
					contact.addChild(child);
				}
			}
		} else if (nodeName.equals("note"))
			contact.setNote(readText(parser));
		else if (nodeName.equals("orgname"))
			contact.setCompany(readText(parser));
		else if (nodeName.equals("orgunit"))
			contact.setDepartment(readText(parser));
		else if (nodeName.equals("jobtitle"))
			contact.setTitle(readText(parser));
		else if (nodeName.equals("profession"))
			contact.setJobDescription(readText(parser));
		else if (nodeName.equals("assistant"))
			contact.setAssistant(readText(parser));
		else if (nodeName.equals("gender"))
			contact.setGender(readText(parser));
		else if (nodeName.equals("relationship"))
			contact.setRelation(readText(parser));
		else if (nodeName.equals("maritalstatus"))
			contact.setMaritalStatus(readText(parser));
		else if (nodeName.equals("timezone"))
			contact.setTimeZone(readText(parser));
		else if (nodeName.equals("created"))
			contact.setCreatedDate(readDate(parser));
		else if (nodeName.equals("modified"))
			contact.setModifiedDate(readDate(parser));
		else if (nodeName.equals("incaseofemergency"))
			contact.setInCaseOfEmergency(Boolean.parseBoolean(readText(parser)));
		else if (nodeName.equals("favorite"))
			contact.setFavorite(Boolean.parseBoolean(readText(parser)));
		else if (nodeName.equals("tel")) {
			Telephone tel = new Telephone();
			// The type and indx attributes are read while the parser is still on the tel start
			// tag. A missing indx makes getIntAttribute throw NumberFormatException. The loop then
			// reads child elements until the tel END_TAG, skipping unknown ones; email, address
			// and webpage below follow the same pattern.
			parser.require(XmlPullParser.START_TAG, null, "tel");
			tel.setType(getAttribute(parser, "type"));
			tel.setPreferred(getIntAttribute(parser, "indx"));
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					nodeName = parser.getName();
					if (nodeName.equals("number"))
						tel.setNumber(readText(parser));
					else if (nodeName.equals("carrier"))
						tel.setCarrier(readText(parser));
					else if (nodeName.equals("userid"))
						tel.setUserId(readText(parser));
					else if (nodeName.equals("useridhidden"))
						tel.setUserIdHidden(Boolean.parseBoolean(readText(parser)));
					else if (nodeName.equals("preference"))
						tel.setSortOrder(Integer.parseInt(readText(parser)));
					else
						skipElement(parser);
				}
			}
			contact.addPhone(tel);
		} else if (nodeName.equals("email")) {
			Email email = new Email();
			parser.require(XmlPullParser.START_TAG, null, "email");
			email.setType(getAttribute(parser, "type"));
			email.setPreferred(getIntAttribute(parser, "indx"));
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					nodeName = parser.getName();
					if (nodeName.equals("address"))
						email.setAddress(readText(parser));
					else if (nodeName.equals("preference"))
						email.setSortOrder(Integer.parseInt(readText(parser)));
					else
						skipElement(parser);
				}
			}
			contact.addEmail(email);
		} else if (nodeName.equals("im")) {
			Im im = new Im();
			// Unlike tel and email, im reads no indx attribute, and its preference child sets the
			// preferred value rather than a sort order.
			parser.require(XmlPullParser.START_TAG, null, "im");
			im.setType(getAttribute(parser, "type"));
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					nodeName = parser.getName();
					if (nodeName.equals("address"))
						im.setAddress(readText(parser));
					else if (nodeName.equals("preference"))
						im.setPreferred(Integer.parseInt(readText(parser)));
					else
						skipElement(parser);
				}
			}
			contact.addIm(im);
		} else if (nodeName.equals("address")) {
			Address add = new Address();
			parser.require(XmlPullParser.START_TAG, null, "address");
			add.setType(getAttribute(parser, "type"));
			add.setPreferred(getIntAttribute(parser, "indx"));
			// Here the preference child sets the address id rather than a sort order, and
			// apartment fills the address label.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					nodeName = parser.getName();
					if (nodeName.equals("pobox"))
						add.setPoBox(readText(parser));
					else if (nodeName.equals("street"))
						add.setStreet(readText(parser));
					else if (nodeName.equals("apartment"))
						add.setAddressLabel(readText(parser));
					else if (nodeName.equals("city"))
						add.setCity(readText(parser));
					else if (nodeName.equals("state"))
						add.setRegion(readText(parser));
					else if (nodeName.equals("zipcode"))
						add.setPostalCode(readText(parser));
					else if (nodeName.equals("country"))
						add.setCountry(readText(parser));
					else if (nodeName.equals("preference"))
						add.setAddressId(Integer.parseInt(readText(parser)));
					else
						skipElement(parser);
				}
			}
			contact.addAddress(add);
		} else if (nodeName.equals("webpage")) {
			WebPage web = new WebPage();
			parser.require(XmlPullParser.START_TAG, null, "webpage");
			web.setType(getAttribute(parser, "type"));
			web.setPreferred(getIntAttribute(parser, "indx"));
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					nodeName = parser.getName();
					if (nodeName.equals("url"))
						web.setUrl(readText(parser));
					else if (nodeName.equals("preference"))
						web.setSortOrder(Integer.parseInt(readText(parser)));
					else
						skipElement(parser);
				}
			}
			contact.addWebPage(web);
		} else if (nodeName.equals("endpointassoc")) {
			EndpointAssoc endpointassoc = new EndpointAssoc();
			parser.require(XmlPullParser.START_TAG, null, "endpointassoc");
			// The state attribute is compared with each State constant's toString, and the
			// attribute is looked up again on every pass; no match, or a missing attribute, leaves
			// the state null.
			State[] stateValues = State.values();
			State state = null;
			for (State val : stateValues) {
				if (val.toString().equals(
						getAttribute(parser, "state"))) {
					state = val;
					break;
				}
			}
			endpointassoc.setState(state);
			endpointassoc.setId(getAttribute(parser, "id"));
			endpointassoc.setType(getAttribute(parser, "type"));
			endpointassoc.setEndpointName(getAttribute(parser, "name"));
			// Steps off the start tag. When the element has no content, as with a self-closing
			// tag, this lands on its END_TAG, which is where the caller's loop expects the parser
			// to be.
			parser.next();
			contact.addEndpointAssoc(endpointassoc);
		} else if (nodeName.equals("dedupe")) {
			parser.require(XmlPullParser.START_TAG, null, "dedupe");
			String temp = readText(parser);
			Dedupe dedupe = null;
			Dedupe[] dedupeValues = Dedupe.values();
			// Text that matches no Dedupe constant's toString, or empty content, leaves dedupe
			// null.
			for (Dedupe val : dedupeValues) {
				if (val.toString().equals(temp)) {
					dedupe = val;
					break;
				}
			}
			// Confirms that readText stopped on the dedupe END_TAG; if the parser is anywhere
			// else, this throws XmlPullParserException.
			parser.require(XmlPullParser.END_TAG, null, "dedupe");
			contact.setDedupe(dedupe);
		} else if (nodeName.equalsIgnoreCase("itemGuid")) {
			contact.setGuid(readText(parser));
			if (groupContacts != null) {
				groupContacts.setItemGuid(contact.getGuid());
			}
		} else if (nodeName.equals("recycle")) {
			contact.setDeleted(Boolean.parseBoolean(readText(parser)));
		} else if (nodeName.equals("groups")) {
			// One GroupOperation collects every group child of this element and then replaces the
			// contact's group operation as a whole.
			GroupOperation operation = new GroupOperation();
			Groups group;
			parser.require(XmlPullParser.START_TAG, null, "groups");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("group")) {
						group = new Groups();
						// Each group's attributes are copied by name, in any order, and unlisted
						// attributes are ignored. A version that is not an integer throws
						// NumberFormatException. skipElement then moves past the group's own
						// children to its END_TAG.
						int numAttr = parser.getAttributeCount();
						for (int i = 0; i < numAttr; i++) {
							String attrName = parser.getAttributeName(i);
							if (attrName.equals("id")) {
								group.setWsgId(parser.getAttributeValue(i));
							} else if (attrName.equals("version")) {
								group.setVersion(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if (attrName.equals("name")) {
								group.setName(parser.getAttributeValue(i));
							} else if (attrName.equals("type")) {
								group.setGroupType(parser.getAttributeValue(i));
							} else if (attrName.equals("addressbookname")) {
								group.setAccountName(parser.getAttributeValue(i));
							}
							else if (attrName.equalsIgnoreCase("itemGuid")) {
								group.setGuid(parser.getAttributeValue(i));
							}
						}
						skipElement(parser);
						operation.addGroup(group);
					} else {
						skipElement(parser);
					}
				}
			}
			contact.setGroupOperation(operation);
		}

		else
			skipElement(parser);
	}

	/**
	 * Parses the element's text with the shared dateFormat, so the text must include milliseconds
	 * and a literal trailing Z; a value without the .SSS part fails to parse and yields null. Like
	 * readText, it leaves the parser on the END_TAG.
	 */
	protected static Date readDate(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		Date date = null;
		// On empty content dateString is null, and the date is left null.
		String dateString = readText(parser);
		try {
			if (dateString != null)
				date = dateFormat.parse(dateString);
		} catch (ParseException e) {
			// Dates in another format are left as null.
		}
		return date;
	}

	/**
	 * Expects the parser on a START_TAG. With text content, it returns the text and nextTag moves
	 * to the END_TAG. With no content, next() already returns the END_TAG and null comes back, so
	 * either way the parser ends on the element's end tag.
	 */
	protected static String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = null;
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Throws NumberFormatException on empty content, because readText then returns null, and on
	 * non-numeric text.
	 */
	protected static int readInt(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		return Integer.parseInt(readText(parser));
	}

	/**
	 * Only text equal to true, ignoring case, gives true; empty content gives null text and
	 * therefore false.
	 */
	protected static boolean readBoolean(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		return Boolean.parseBoolean(readText(parser));
	}

	/**
	 * The null namespace matches an attribute that has no namespace, and a missing attribute
	 * returns null. This only works while the parser is on a START_TAG.
	 */
	protected static String getAttribute(XmlPullParser parser,
			String attributeName) {
		return parser.getAttributeValue(null, attributeName);
	}

	/**
	 * A missing or non-numeric attribute throws NumberFormatException.
	 */
	protected static int getIntAttribute(XmlPullParser parser,
			String attributeName) {
		return Integer.parseInt(getAttribute(parser, attributeName));
	}

	protected static boolean getBooleanAttribute(XmlPullParser parser,
			String attributeName) {
		return Boolean.parseBoolean(getAttribute(parser, attributeName));
	}

	/**
	 * Walks from the current event to the end of the document, filling the code and message from
	 * code and msg elements, matched without case; nextText reads each value and leaves the parser
	 * on that element's end tag. Parse and IO errors are logged, and the partly filled status is
	 * returned. A non-numeric code throws NumberFormatException, which escapes.
	 */
	protected static Status readStatus(XmlPullParser parser) throws SyncplatformServiceException {
		int event;
		Status status = new Status();
		String xmlTag = null;
		String code = null;
		try {
			event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				xmlTag = parser.getName();
				if (xmlTag != null) {
					if (event == XmlPullParser.START_TAG) {
						if (xmlTag.equalsIgnoreCase("code")) {
							// The raw code text is kept so that the check after msg can compare
							// it. A msg that arrives before any code is never checked, because
							// code is still null at that point.
							code = parser.nextText();
							status.setCode(Integer.valueOf(code));
						} else if (xmlTag.equalsIgnoreCase("msg")) {
							String msg = parser.nextText();
							status.setMessage(msg);

							// any code other than 4000 is reported as a service error
							if (code != null && !code.equals("4000")) {
								throw (new SyncplatformServiceException(
										Integer.parseInt(code), msg));
							}
						}
					}
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			log.errorWithException(
					tag,
					"PullParserException while parsing the Status ",
					e);
		} catch (IOException e) {
			log.errorWithException(tag,
					"IOException while parsing the Status ", e);
		}
		return status;
	}

	// Skips the current element together with all of its nested elements.
	protected static void skipElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// depth counts open elements. For <a><b/></a> entered at a, it goes 1, then 2 at b's
		// start, 1 at b's end and 0 at a's end, so the loop stops on a's own END_TAG, where
		// callers expect the parser. Text events leave depth unchanged.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

}
