/*
 * Parses shared-contact and shared-group XML responses from a pull parser into Contact and
 * GroupOperation objects. Each public entry point moves to the root tag, checks its name, and then
 * sends each child tag to a handler: contact and contacts elements go to the contact helpers,
 * status goes to parseStatus, and any other element goes to skipElement. When a group is known,
 * parseContactElement also builds GroupContacts entries into one list that all of that group's
 * contacts share, and it stores that list on the group. XmlPullParserException and IOException are
 * logged rather than thrown, so callers get whatever was built before the failure.
 */
package com.torsavio.android.xml.handler.wsgSharedContactOrGroup;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsgModel.Status;
import com.torsavio.android.wsgModel.addressBook.Contacts;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.MetaData;
import com.torsavio.android.wsgModel.groups.GroupContacts;
import com.torsavio.android.wsgModel.groups.GroupOperation;
import com.torsavio.android.wsgModel.groups.Groups;
import com.torsavio.android.xml.handler.WSGBaseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WSGSharedContactOrGroupParser extends WSGBaseParser {
	private static final String TAG = WSGSharedContactOrGroupParser.class.getSimpleName();
	private static Log log = LogImpl.getInstance();
	
	/**
	 * Returns the last contact element parsed. It returns null if there is none, or if parsing
	 * fails before the first contact completes.
	 */
	public  static Contact parseSharedContact(XmlPullParser parser){
		
		Contact result = null;
		Contact contact = null;
		try{
			//accumulating parsed data elements into a single contact
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "extshare-contact-get-resp" );
						
			// The loop stops at the root's end tag only because every child start tag is fully
			// consumed by its handler before the next call to next().
			while(parser.next() != parser.END_TAG){
				if( parser.getEventType() != parser.START_TAG )
					continue;
				String name = parser.getName();
				if(name.equals( "contact" )){
					// A null group and a null list mean no GroupContacts entry is built for this
					// contact.
					contact = parseContactElement(parser, null, null);
					result = contact;
				}else if (name.equalsIgnoreCase("status")) {
	                parseStatus(parser);
	            } else {
	                skipElement(parser);
	            }
			}
		} catch (XmlPullParserException exception) {
			log.errorWithException( TAG, "XML Error during parsing", exception );
		} catch (IOException exception) {
			log.errorWithException( TAG, "IO Error during parsing", exception );
		}
		return result;
	}

	/**
	 * Reads the code and msg children and consumes the element up to its end tag. Errors are
	 * caught here so the caller's loop can go on.
	 */
	private static void parseStatus(XmlPullParser parser) {
		Status status = new Status();

		try {
			parser.require(XmlPullParser.START_TAG, null, "status");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equalsIgnoreCase("code")) {
					// The code text must be an integer, or Integer.valueOf throws
					// NumberFormatException, which is not caught here.
					status.setCode(Integer.valueOf(parser.nextText()).intValue());
				} else if (name.equalsIgnoreCase("msg")) {
					status.setMessage(parser.nextText());
				} else {
					skipElement(parser);
				}
			}
		} catch (XmlPullParserException exception) {
			log.errorWithException(TAG, "XML Error during parsing",
					exception);
		} catch (IOException exception) {
			log.errorWithException(TAG, "IO Error during parsing",
					exception);
		}
	}
	
	
	/**
	 * Always returns a GroupOperation, even after an error, holding the groups and contacts added
	 * before the failure.
	 */
	public static GroupOperation parseGroupOperation(XmlPullParser parser){
		GroupOperation wsgGroupOperation = new GroupOperation();
		Groups group = null;
		try{
			
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "extshare-group-get-resp" );
			
			while(parser.next() != parser.END_TAG || "group".equals(parser.getName())){
				if( parser.getEventType() != parser.START_TAG )
					continue;
				String name = parser.getName();
				if(name.equals( "group" )){
					// Only attributes are read from the group element; its body is not consumed
					// here. The main loop then sees any children as ordinary tags and passes over
					// the group end tag.
					group = new Groups();
					// Attribute names must match exactly, with case, and unknown ones are ignored.
					// A non-numeric version throws NumberFormatException, which is not caught.
					int attributeCount = parser.getAttributeCount();
					for (int i = 0; i < attributeCount; i++) {
						String attributeName = parser.getAttributeName(i);
						if (attributeName.equals("id")) {
							group.setWsgId(parser.getAttributeValue(i));
						} else if (attributeName.equals("version")) {
							group.setVersion(Integer.parseInt(parser.getAttributeValue(i)));
						} else if (attributeName.equals("type")) {
							group.setGroupType(parser.getAttributeValue(i));
						} else if (attributeName.equals("name")) {
							group.setName(parser.getAttributeValue(i));
						} else if (attributeName.equals("addressbookname")) {
							group.setAccountName(parser.getAttributeValue(i));
						} else if (attributeName.equals("itemGuid")) {
							group.setGuid(parser.getAttributeValue(i));
						}
					}
					// The group variable keeps the latest group, so a following contacts element
					// is linked to it.
					wsgGroupOperation.addGroup(group);
				}else if(name.equals( "contacts" )){
					// If contacts comes before any group element, group is null and no
					// GroupContacts entries are built.
					Contacts groupContacts = parseContacts(parser, group);
					wsgGroupOperation.setContacts(groupContacts); 
				} else if (name.equalsIgnoreCase("status")) {
	                parseStatus(parser);
	            } else {
	                skipElement(parser);
	            }
			}
		} catch (XmlPullParserException exception) {
			log.errorWithException( TAG, "XML Error during parsing", exception );
		} catch (IOException exception) {
			log.errorWithException( TAG, "IO Error during parsing", exception );
		}
		return wsgGroupOperation;
	
	}
	
	
		
	/**
	 * listGC is created only when a group is given, and that one list is shared by every contact
	 * in this element.
	 */
	private static Contacts parseContacts(XmlPullParser parser, Groups group) {
		log.debug(TAG, "readWSGSharedContactsParser start ");
		Contacts contacts = new Contacts();
		List<GroupContacts> listGC = null;
		try {
			if(group != null){
				listGC = new ArrayList<GroupContacts>();
			}
			parser.require(XmlPullParser.START_TAG, null, "contacts");
			contacts.setVersion(getIntAttribute(parser, "itemcount"));
			
			while (parser.next() != XmlPullParser.END_TAG) {
						
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("meta")) {
					contacts.setMetaData(parseMetaData(parser));
				} else if(name.equals("contact")) {
					contacts.addContact(parseContactElement(parser, group, listGC));
				} else {
					skipElement(parser);
				}
			}
		} catch (XmlPullParserException exception) {
			log.errorWithException(TAG, "XML Error during parsing",exception);
		} catch (IOException exception) {
			log.errorWithException(TAG, "IO Error during parsing",exception);
		}
		return contacts;
	}
	
	/**
	 * Expects the parser at a contact start tag and returns with it at that element's end tag.
	 */
	private static Contact parseContactElement(XmlPullParser parser, Groups group, List<GroupContacts> listGC) throws IOException, XmlPullParserException
	{		
		Contact contact = Contact.obtain( log );
		parser.require(XmlPullParser.START_TAG, null, "contact");
		GroupContacts gc = null;
		if(group != null){
			gc = new GroupContacts();
		}
		
		// contact version
		try{
			// A non-numeric version is ignored, leaving whatever version obtain gave. The
			// GroupContacts contact id is read from the same version attribute.
			contact.setVersion(getIntAttribute(parser, "version"));
			if(gc != null){
				gc.setContactId(getIntAttribute(parser, "version"));
			}
		}catch(NumberFormatException e){
			
		}
		
		boolean isRecycle = false;
		
		// contact recycle
		try{
			// Any failure while reading recycle sets pending sync to false.
			isRecycle = getBooleanAttribute(parser, "recycle");
			contact.setPendingSync( isRecycle );
		}catch (Exception e) {
			contact.setPendingSync( false );
		}
		
		// contact guid
		contact.setWsgId( getAttribute(parser, "id"));
		if(gc != null){
			gc.setGuid(getAttribute(parser, "id"));
		}
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			// Each child start tag goes to the base class reader, which fills both the contact and
			// gc.
			readContactElement( parser, contact, gc);

		}
		// Each contact appends its gc to the shared list and sets the list on the group again; for
		// example, three contacts leave the group holding three entries.
		if(group != null){
			if(listGC != null){
				listGC.add(gc);
				group.setContacts(listGC);
			}
		}
		return contact;
		
	}
	
	
	
	/**
	 * Reads partial-data and content-len into the MetaData and skips every other child element.
	 */
	private static MetaData parseMetaData(XmlPullParser parser) throws IOException, XmlPullParserException {
		String name;
		MetaData result;
		
		result = new MetaData();
		parser.require(XmlPullParser.START_TAG, null, "meta");
		while(parser.next() != parser.END_TAG){
			if( parser.getEventType() != parser.START_TAG )
				continue;
			name = parser.getName();
			if(name.equals("partial-data")) {
				result.setPartialData(readBoolean( parser ));
			}else if(name.equals("content-len")){
				result.setContentLength(readInt( parser ));
			}else{
				skipElement(parser);
			}
		}
		
		return result;
		
	}
}
