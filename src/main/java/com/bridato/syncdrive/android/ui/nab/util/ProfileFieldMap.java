/*
 * Constants for contact profile fields: string labels name field sections, and int indexes number
 * the subtypes within each section.
 */
package com.bridato.syncdrive.android.ui.nab.util;

public interface ProfileFieldMap {

	    String ADDRESS = "Address";
		String NOTES = "Notes";
		String NICKNAME = "Nickname";
		String RELATIONSHIP = "Relationship";
		/**
		 * Relationship subtypes, numbered 0 to 7.
		 */
		int REL_ASSISTANT = 0;
		int REL_BROTHER = 1;
		int REL_CHILD = 2;
		int REL_DOMESTIC = 3;
		int REL_FATHER = 4;
		int REL_MANAGER = 5;
		int REL_MOTHER = 6;
		int REL_OTHER= 7;
		String INTERNET_CALL = "Internet Call";
		
		int EVENT_BIRTHDAY = 0;
		int EVENT_ANNIVERSARY = 1;
		int EVENT_OTHER = 2;
		String EVENTS = "Events";
		
		/**
		 * Address, email and website types each reuse 0 to 2, so a value has meaning only together
		 * with its field group.
		 */
		int ADDRESS_HOME  = 0;
		int ADDRESS_WORK = 1;
		int ADDRESS_OTHER = 2;
		int EMAIL_HOME = 0;
		int EMAIL_WORK = 1;
		int EMAIL_OTHER = 2;
		int WEBSITE_HOME = 0;
		int WEBSITE_WORK = 1;
		int WEBSITE_OTHER = 2;
		String WEBSITE = "Website";
		String IM = "IM";
		/**
		 * IM services run 0 to 6 and phone types 0 to 7, each group again counted from zero.
		 */
		int IM_AIM = 0;
		int IM_MSN = 1;
		int IM_YAHOO = 2;
		int IM_SKYPE = 3;
		int IM_GOOGLE = 4;
		int IM_ICQ = 5;
		int IM_JABBER = 6;
		int PHONE_HOME = 0;
		int PHONE_MOBILE = 1;
		int PHONE_WORK = 2;
		int PHONE_WORK_FAX = 3;
		int PHONE_HOME_FAX = 4;
		int PHONE_PAGER = 5;
		int PHONE_OTHER = 6;
		int PHONE_CALLBACK = 7;
   
	}
