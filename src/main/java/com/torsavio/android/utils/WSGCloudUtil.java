/*
 * Writes parts of a contact as f1-prefixed XML fragments onto a StringBuilder that the caller
 * supplies. It also keeps a refresh timestamp in shared preferences. Each append method reads one
 * part of the contact and writes its elements in a fixed order. Most text values go through
 * appendElement, which HTML-encodes them, and each list entry gets a type attribute and an indx
 * attribute. No method opens or closes an enclosing element, so the caller owns the builder and
 * its outer structure. toQuotedIdList turns a list of objects into a quoted id string, and
 * updateRefreshTimestamp stores the time that isRefreshRequired later compares against.
 */
package com.torsavio.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsg.WsgConstants;
import com.torsavio.android.wsgModel.contactsCommonObjects.Address;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.Email;
import com.torsavio.android.wsgModel.contactsCommonObjects.Im;
import com.torsavio.android.wsgModel.contactsCommonObjects.Telephone;
import com.torsavio.android.wsgModel.contactsCommonObjects.WebPage;
import com.torsavio.android.wsgModel.groups.GroupContacts;
import com.torsavio.android.wsgModel.groups.Groups;

import java.util.List;

public class WSGCloudUtil implements WsgConstants {
	private static final String tag = WSGCloudUtil.class.getSimpleName();
	
	/**
	 * The favorite value is appended without encoding and is followed by a space, unlike the
	 * elements written through appendElement.
	 */
	public static void appendFavorite(Contact contact,StringBuilder request) {
		request.append("<f1:favorite>").append(contact.getFavorite())
				.append("</f1:favorite> ");
	}
	
	/**
	 * Appends startTag, tagValue and endTag to the request.
	 */
	private static void appendElement(StringBuilder request, String startTag,
			String endTag, String tagValue) {
		// If tagValue is null, encode returns null and StringBuilder.append writes the text null
		// between the tags. Most callers check TextUtils.isEmpty first; the preference elements
		// always pass a String.valueOf result.
		request.append(startTag).append(encode(tagValue)).append(endTag);
	}

	/**
	 * Encodes XML special characters of the given text.
	 */
	private static String encode(String value) {
		// TextUtils.htmlEncode escapes <, >, &, and both quote characters, so the result can sit
		// in element bodies and in the double-quoted type attributes.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	public static void appendTelephones(Contact contact, StringBuilder request) {

		List<Telephone> telephones = contact.getPhones();

		String type;
		// A null phone list throws NullPointerException in the for-each, and an empty list appends
		// nothing.
		for (Telephone telephone : telephones) {

			type = telephone.getType();
			// For type home and preferred 1 this writes <f1:tel type="home" indx="1" >. The type
			// is encoded but preferred is appended as is, and a null type is written as null.
			request.append("<f1:tel type=").append("\"").append(encode(type))
					.append("\"").append(" ").append("indx=").append("\"")
					.append(telephone.getPreferred()).append("\"").append(" ")
					.append(">");

			// tel number
			if (!TextUtils.isEmpty(telephone.getNumber())) {
				// An empty number leaves the tel element with no child, but its opening and
				// closing tags are still written.
				appendElement(request, "<f1:number>",
						"</f1:number>", telephone.getNumber());
			}
			request.append("</f1:tel>");
		}

	}

	public static void appendEmails(Contact contact, StringBuilder request) {
	
		List<Email> emails = contact.getEmails();
		String emailType;
		
		for(Email email : emails){
			
			emailType = email.getType();
			// Uses the same attribute layout as the telephone element; the type is encoded and
			// preferred becomes indx.
			request.append("<f1:email ").append("type=").append("\"").append(encode(emailType)).append("\"").append(" ")
			.append("indx=").append("\"").append(email.getPreferred()).append("\"").append(" ").append(">");
										  				        
			if (!TextUtils.isEmpty(email.getAddress())) {
				appendElement(request, "<f1:address>",
						"</f1:address>", email.getAddress());
			}

			// The preference element holds the sort order and is written even when the address
			// child was skipped.
			appendElement(request, "<f1:preference>",
					"</f1:preference>", String.valueOf(email.getSortOrder()));

			request.append("</f1:email>");
		}
						
	}
	
	public static void appendIms(Contact contact, StringBuilder request) {
		List<Im> ims = contact.getIms();

		String type;
		for (Im im : ims) {

			type = im.getType();
			
			// Starting tag
			request.append("<f1:im type=").append("\"").append(encode(type))
					.append("\"").append(" ").append("indx=").append("\"")
					.append(im.getPreferred()).append("\"").append(" ").append(">");

			// im address
			if (!TextUtils.isEmpty(im.getAddress())) {
				appendElement(request, "<f1:address>", "</f1:address>",
						im.getAddress());
			}

			// Here the preference element repeats getPreferred, which is the same value already
			// written in indx.
			appendElement(request, "<f1:preference>",
					"</f1:preference>", String.valueOf(im.getPreferred()));

			// Close tag
			request.append("</f1:im>");
		}
	}
	
	public static void appendWebPages(Contact contact, StringBuilder request){
		List<WebPage> webpages = contact.getWebPages();
		
		String type;
		for (WebPage webpage : webpages) {

			type = webpage.getType();
			
			// Starting tag
			request.append("<f1:webpage type=").append("\"").append(encode(type))
					.append("\"").append(" ").append("indx=").append("\"")
					.append(webpage.getPreferred()).append("\"").append(" ").append(">");

			// webpage
			if (!TextUtils.isEmpty(webpage.getUrl())) {
				appendElement(request, "<f1:url>", "</f1:url>",
						webpage.getUrl());
			}

			// As with email, the preference element holds the sort order.
			appendElement(request, "<f1:preference>",
					"</f1:preference>", String.valueOf(webpage.getSortOrder()));

			// Close tag
			request.append("</f1:webpage>");
		}
	}
	
	public static void appendRelationship(Contact contact, StringBuilder request){
		String relationship = contact.getRelation();
		if (!TextUtils.isEmpty(relationship)) {
			appendElement(request, "<f1:relationship>", "</f1:relationship>", relationship);
		}
	}

	public static void appendAddresses(Contact contact, StringBuilder request) {

		List<Address> addresses = contact.getAddresses();

		String type;
		for (Address address : addresses) {

			type = address.getType();
			// The type is lower-cased before it is encoded, so a null type throws
			// NullPointerException here instead of writing null. toLowerCase uses the default
			// locale.
			request.append("<f1:address type=").append("\"").append(encode(type.toLowerCase()))
					.append("\"").append(" ").append("indx=").append("\"")
					.append(address.getPreferred()).append("\"").append(" ")
					.append(">");

			// POBOX
			if (!TextUtils.isEmpty(address.getPoBox())) {
				// Children are written in a fixed order: pobox, city, state, zipcode, country,
				// apartment, street, then preference, each skipped when empty. For addresses,
				// preference carries getAddressId rather than a sort order.
				appendElement(request, "<f1:pobox>", "</f1:pobox>", address.getPoBox());
			}

			// CITY
			if (!TextUtils.isEmpty(address.getCity())) {
				appendElement(request, "<f1:city>", "</f1:city>", address.getCity());
			}

			// REGION
			if (!TextUtils.isEmpty(address.getRegion())) {
				// The region field is sent under the element name state.
				appendElement(request, "<f1:state>", "</f1:state>",
						address.getRegion());
			}

			// POSTAL CODE
			if (!TextUtils.isEmpty(address.getPostalCode())) {
				appendElement(request, "<f1:zipcode>",
						"</f1:zipcode>", address.getPostalCode());
			}

			// COUNTRY
			if (!TextUtils.isEmpty(address.getCountry())) {
				appendElement(request, "<f1:country>",
						"</f1:country>", address.getCountry());
			}

			// APARTMENT
			if (!TextUtils.isEmpty(address.getAddressLabel())) {
				// The address label is sent under the element name apartment.
				appendElement(request, "<f1:apartment>",
						"</f1:apartment>", address.getAddressLabel());
			}
		
			
			// STREET
			if (!TextUtils.isEmpty(address.getStreet())) {
				appendElement(request, "<f1:street>","</f1:street>", address.getStreet());
			}
			
			// PREFERENCE
			appendElement(request, "<f1:preference>",
					"</f1:preference>",
					String.valueOf(address.getAddressId()));

			// Add closing address tag
			request.append("</f1:address>");
		}

	}
	
	public static void appendNote(Contact contact, StringBuilder request) {
		String note = contact.getNote();
		if (!TextUtils.isEmpty(note)) {
			appendElement(request, "<f1:note>", "</f1:note>", note);
		}

	}

	public static void appendNickname(Contact contact, StringBuilder request) {

		String nickname = contact.getNickname();
		if (!TextUtils.isEmpty(nickname)) {
			appendElement(request, "<f1:nickname>",
					"</f1:nickname>", nickname);
		}

	}

	public static void appendAnniversary(Contact contact, StringBuilder request) {
		String anniversary = contact.getAnniversary();
		if (!TextUtils.isEmpty(anniversary)) {
			appendElement(request, "<f1:anniversary>",
					"</f1:anniversary>", anniversary);
		}
	}

	public static void appendBirthday(Contact contact, StringBuilder request) {
		String birthdate = contact.getBirthday();
		// The birthday string is sent as stored, without any date reformatting.
		if (!TextUtils.isEmpty(birthdate)) {
			appendElement(request, "<f1:birthday>",
					"</f1:birthday>", birthdate);
		}
	}

	/**
	 * Groups are refreshed from the cloud only while contacts sync is on.
	 */
	public static boolean isGroupSyncEnabled(Context context) {
		return ContentProviderUtils.isContactsSyncEnabled(context);
	}

	/**
	 * Writes orgname, jobtitle, profession and orgunit in that order. getTitle goes to jobtitle,
	 * getJobDescription to profession and getDepartment to orgunit.
	 */
	public static void appendOrganization(Contact contact, StringBuilder request) {

		String company = contact.getCompany();
		String jobtitle = contact.getTitle();
		String profession = contact.getJobDescription();
		String department = contact.getDepartment();

		if (!TextUtils.isEmpty(company)) {
			appendElement(request, "<f1:orgname>", "</f1:orgname>",
					company);
		}

		if (!TextUtils.isEmpty(jobtitle)) {
			appendElement(request, "<f1:jobtitle>",
					"</f1:jobtitle>", jobtitle);
		}

		if (!TextUtils.isEmpty(profession)) {
			appendElement(request, "<f1:profession>", "</f1:profession>",
					profession);
		}

		if (!TextUtils.isEmpty(department)) {
			appendElement(request, "<f1:orgunit>", "</f1:orgunit>",
					department);
		}

	}

	/**
	 * Writes firstname, lastname, prefixname, namesuffix and middlename in that order, so
	 * middlename comes last and not between the first and last names.
	 */
	public static void appendName(Contact contact, StringBuilder request) {
		String firstName = contact.getGivenName();
		String lastName = contact.getFamilyName();
		String prefname = contact.getNamePrefix();
		String suffixname = contact.getNameSuffix();
		String middlename = contact.getMiddleName();

		if (!TextUtils.isEmpty(firstName)) {
			appendElement(request, "<f1:firstname>",
					"</f1:firstname>", firstName);
		}

		if (!TextUtils.isEmpty(lastName)) {
			appendElement(request, "<f1:lastname>", "</f1:lastname>",
					lastName);
		}

		if (!TextUtils.isEmpty(prefname)) {
			appendElement(request, "<f1:prefixname>", "</f1:prefixname>",
					prefname);
		}

		if (!TextUtils.isEmpty(suffixname)) {
			appendElement(request, "<f1:namesuffix>", "</f1:namesuffix>",
					suffixname);
		}

		if (!TextUtils.isEmpty(middlename)) {
			appendElement(request, "<f1:middlename>",
					"</f1:middlename>", middlename);
		}

	}
	/**
	 * Joins the ids of the entries into a single-quoted, comma-separated string, for example [5,
	 * 7] gives '5','7'. GroupContacts and Groups give getGuid, Contact gives getWsgId, and any
	 * other entry gives its String.valueOf form, so a null entry becomes null.
	 */
	public static String toQuotedIdList(List<?> list) {
        StringBuilder sb = new StringBuilder();
    
    	// Copying the list into an array gives the loop an index, which it needs to spot the last
    	// entry.
    	Object[] groupIdsArray = list.toArray(new Object[list.size()]);
    	// An empty list still yields two quote characters, which reads as a single empty id.
    	sb.append("'");
    	
    	for (int i = 0; i < groupIdsArray.length; i++) {
            if(groupIdsArray[i] instanceof GroupContacts) {
            	sb.append(String.valueOf(((GroupContacts)groupIdsArray[i]).getGuid()));
            } else if(groupIdsArray[i] instanceof Contact) {
            	sb.append(String.valueOf(((Contact)groupIdsArray[i]).getWsgId()));
            } else if(groupIdsArray[i] instanceof Groups) {
            	sb.append(String.valueOf(((Groups)groupIdsArray[i]).getGuid()));
            } else {
            	sb.append(String.valueOf(groupIdsArray[i]));
            }    
            
            // The separator is written between entries only, never after the last one.
            if(i < groupIdsArray.length-1) {
            	sb.append("','");
            }
    	}

    	sb.append("'");
    	return sb.toString();
    }
	
	
	/**
	 * Stores the wall-clock time in milliseconds under refresh_timestamp in the private ch_prefs
	 * file, the same file and key that isRefreshRequired reads.
	 */
	public static void updateRefreshTimestamp(Context context) {
		
		long currentTime = System.currentTimeMillis();
		
		// persist the last refresh timestamp
		SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor pEditor = prefs.edit();
		pEditor.putLong("refresh_timestamp", currentTime);
		// commit writes synchronously, so a later isRefreshRequired call sees the new value.
		pEditor.commit();
		Log.d(tag, "updateWSGContactRefreshTimestamp :: added currentTime :: " + currentTime);
		
	}
	
	
	/**
	 * Returns whether at least two minutes have passed since the
	 * stored refresh timestamp.
	 */
	public static boolean isRefreshRequired(Context context){
		boolean retVal = false;
		
		long currentTime = System.currentTimeMillis();
		
		SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
				
    	// A missing timestamp defaults to 0, so the first check reports true because the
    	// difference is the whole current epoch time.
    	long lastUpdateTime =  prefs.getLong("refresh_timestamp", 0);
    	Log.d(tag, "isWSGContactRefreshRequired :: stored timeStamp (ms)is " + lastUpdateTime);
    	long difftime = currentTime -  lastUpdateTime;	
    	// Example: a difference of 150000 ms gives diffInSec 30 and diffInMin (149970/1000)/60 =
    	// 2, so the result is true. A difference of 119999 ms gives diffInSec 59 and diffInMin 1,
    	// so the result is false. A clock set backwards gives a negative value and false.
    	long diffInSec = difftime / 1000 % 60;
    	long diffInMin = (difftime - diffInSec) / 1000 / 60;

    	Log.d(tag, "isWSGContactRefreshRequired :: stored time(min) is " + diffInMin + "  >= 2 ? " );
    	if (diffInMin >= 2){//refresh  accounts time out
    		retVal = true;
    	}      	
        
    	return retVal;
	}
 
}
