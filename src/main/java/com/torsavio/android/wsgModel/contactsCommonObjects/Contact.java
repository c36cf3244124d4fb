/*
 * Represents one address-book contact in memory and converts it into ContentValues rows: one for
 * the contact itself and one per data kind, such as name, nickname, organization, relation, events
 * and note. Instances come from a shared pool through obtain and go back through reset, which
 * clears the fields it lists and then hands the object to the pool. Both toNameValues and
 * toContentValues fill displayName from the name parts when it is empty and keep the result in the
 * field, so later row builds reuse it. Each per-kind builder returns null, or an empty list for
 * events, when it has nothing beyond the mimetype.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

import android.content.ContentValues;
import android.text.TextUtils;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.wsgModel.addressBook.Dedupe;
import com.torsavio.android.wsgModel.addressBook.EndpointAssoc;
import com.torsavio.android.wsgModel.addressBook.ObjectPoolFactory;
import com.torsavio.android.wsgModel.addressBook.Poolable;
import com.torsavio.android.wsgModel.groups.GroupOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Contact implements Poolable<Contact> {
	// sync status
    private boolean pendingSync;

    private Date createdDate;
    private Date modifiedDate;
    private boolean deleted;
    private boolean hidden;
    private Dedupe dedupe;
    private GroupOperation groupOperation;

    private String customRingtone;

    // user's own profile
    private boolean profile;

    private boolean dirty;

    // buddy
    private String buddyUserId;
    private String buddyUserStatus;

    /**
     * Shared by every thread that creates contacts; obtain locks on this object around acquire.
     */
    private static final ObjectPoolFactory<Contact> pool = new ObjectPoolFactory<Contact>("PC");

    static {
    	// Runs once when the class loads, so the size limit is in place before the first obtain.
    	pool.setMaxSize(200);
    }

    /**
     * Private, so new instances are made only by obtain when the pool yields none.
     */
    private Contact() {
    }

    /**
     * Returns a pooled instance when acquire supplies one, and otherwise a new Contact. Concurrent
     * obtain calls take turns on the pool lock. A pooled object carries whatever state reset left
     * on it.
     */
    public static Contact obtain(Log log) {
       Contact p;
       synchronized (pool) {
       	   p = pool.acquire(log);
       	   if (p == null) {
       		   p = new Contact();
       	   }
       }
       return p;
    }

    public static void recycle(Log log) {
    	pool.clear(log);
    }

    /**
     * Returns the contact to its blank state and then releases it to the pool, so the caller must
     * not use aContact afterwards. Lists get new ArrayList instances instead of being cleared. A
     * list that a caller took earlier from getPhones or getEmails therefore keeps its entries and
     * is no longer linked to this contact.
     */
    public static void reset(final Contact aContact) {
   	   aContact.version = 0;
   	   aContact.wsgId = null;
       aContact.givenName = null;
       aContact.familyName = null;
       aContact.middleName = null;
       aContact.namePrefix = null;
       aContact.nameSuffix = null;
       aContact.nickname = null;

       aContact.birthday = null;
       aContact.phoneticGivenName = null;
       aContact.phoneticFamilyName = null;
       aContact.phoneticMiddleName = null;
       aContact.photoUri = null;
       aContact.photoId = 0;
       aContact.anniversary = null;
       aContact.lookupKey = null;

       aContact.categories = new ArrayList<String>();

       aContact.note = null;

       aContact.company = null;
       aContact.department = null;
       aContact.title = null;
       aContact.jobDescription = null;

       aContact.sortKey = null;

       aContact.sipAddress = null;
       aContact.relation = null;
       aContact.customRingtone = null;

       aContact.sourceId = null;
       aContact.createdDate = null;
       aContact.modifiedDate = null;
       aContact.deleted = false;
       aContact.favorite = false;
       aContact.hidden = false;

       aContact.phones = new ArrayList<Telephone>();
       aContact.emails = new ArrayList<Email>();
       aContact.ims = new ArrayList<Im>();
       aContact.addresses = new ArrayList<Address>();
       aContact.webPages = new ArrayList<WebPage>();
       aContact.endpointAssocs = new ArrayList<EndpointAssoc>();
       aContact.dedupe = null;
       aContact.guid = null;
       aContact.pendingSync = false;
       aContact.displayName = null;
       aContact.profile = false;
       aContact.buddyUserId = null;
       aContact.buddyUserStatus = null;
       aContact.groupOperation = null;
       aContact.account = false;
       aContact.photo = null;
       aContact.photoContentType = null;
       aContact.spouse = null;
       aContact.children = new ArrayList<String>();
       aContact.assistant = null;
       aContact.gender = null;
       aContact.maritalStatus = null;
       aContact.timeZone = null;
       aContact.inCaseOfEmergency = false;
       // Release comes last so that the object is fully cleared before it is back in the pool for
       // another obtain.
       pool.release(aContact);
    }

    private String note;

    private String phoneticGivenName;

    private String phoneticFamilyName;

    private String phoneticMiddleName;

    private String namePrefix;

    private String nameSuffix;

    private String sipAddress;

    public final void setSipAddress(final String aSipAddress){
        this.sipAddress = aSipAddress;
    }

    private String relation;

    /**
     * Defaults to 0, which reset restores; toContentValues writes it on every call.
     */
    private int version;

    private String sourceId;

//===============================================================================

	// address
	private List<Address> addresses = new ArrayList<Address>();

	public final List<Address> getAddresses() {
		return addresses;
	}

	public final void addAddress(final Address aAddress) {
		addresses.add(aAddress);
	}

	// anniversary
	private String anniversary;

	public final String getAnniversary() {
		return anniversary;
	}

	public final void setAnniversary(final String aAnniversary) {
		this.anniversary = aAnniversary;
	}

	private String sortKey;

	public final void setSortKey(final String aSortKey) {
		this.sortKey = aSortKey;
	}

	// birthday
	private String birthday;

	public final String getBirthday() {
		return birthday;
	}

	public final void setBirthday(final String aBirthday) {
		this.birthday = aBirthday;
	}

	// categories
	private List<String> categories = new ArrayList<String>();

	public final void addCategory(final String aCategoryId) {
		this.categories.add(aCategoryId);
	}

	public final void setCreatedDate(final Date aCreatedDate){
		this.createdDate = aCreatedDate;
	}

    public final void setHidden(final boolean aHidden){
       this.hidden = aHidden;
    }

	public final void setDedupe(final Dedupe aDedupe){
		this.dedupe = aDedupe;
	}

    private String lookupKey;

    public final void setLookupKey(final String aLookupKey){
       lookupKey = aLookupKey;
    }

    // emails
    private List<Email> emails = new ArrayList<Email>();

    public final List<Email> getEmails() {
    	return emails;
    }

    public final void addEmail(final Email aEmail) {
        emails.add(aEmail);
    }

    private List<EndpointAssoc> endpointAssocs = new ArrayList<EndpointAssoc>();

    public final void addEndpointAssoc(final EndpointAssoc aCAssoc) {
    	this.endpointAssocs.add(aCAssoc);
    }

    // favorite mark
    private boolean favorite;

   public final boolean getFavorite() {
      return favorite;
   }

   public final void setFavorite(final boolean aFavorite) {
      this.favorite = aFavorite;
   }

   private String nickname;

   private String givenName;

   public final String getGivenName() {
    return givenName;
   }

   public final void setGivenName(final String aGivenName) {
	   givenName = aGivenName;
   }

   private String wsgId;

   public final String getWsgId() {
      return wsgId;
   }

   public final void setWsgId(final String aWsgId) {
      this.wsgId = aWsgId;
   }

    private List<Im> ims = new ArrayList<Im>();

    public final List<Im> getIms() {
       return ims;
    }

    public final void addIm(final Im aIm) {
    	ims.add(aIm);
    }

    public final void setDeleted(final boolean aDeleted) {
		deleted = aDeleted;
	}

    private String guid;

    public final String getGuid() {
		return guid;
	}

	public final void setGuid(final String aGuid) {
		guid = aGuid;
	}

    private String title;

	public final String getTitle() {
		return title;
	}

	public final void setTitle(final String aTitle) {
		this.title = aTitle;
	}

	private String familyName;

	public final String getFamilyName() {
	    return familyName;
	}

	public final void setFamilyName(final String aFamilyName) {
	    this.familyName = aFamilyName;
	}

	public final void setCustomRingtone(final String aCustomRingtone) {
		this.customRingtone = aCustomRingtone;
	}

	private String middleName;

	public final String getMiddleName() {
	    return middleName;
	}

	public final void setMiddleName(final String aMiddleName) {
	   this.middleName = aMiddleName;
	}

	public final void setModifiedDate(final Date aModifiedDate){
		this.modifiedDate = aModifiedDate;
	}

	public final String getNamePrefix() {
	    return namePrefix;
	}

	public final void setNamePrefix(final String aNamePrefix) {
	    this.namePrefix = aNamePrefix;
	}

	public final String getNameSuffix() {
	    return nameSuffix;
	}

	public final void setNameSuffix(final String aNameSuffix) {
	    this.nameSuffix = aNameSuffix;
	}

	public final String getNickname() {
	    return nickname;
	}

	public final void setNickname(final String aNickName) {
	    this.nickname = aNickName;
	}

	public final String getNote() {
	    return note;
	}

	public final void setNote(final String aNote) {
	    this.note = aNote;
	}

	private String company;

	public final String getCompany() {
	    return company;
	}

	public final void setCompany(final String aCompany) {
	    this.company = aCompany;
	}

	private String department;

	public final String getDepartment() {
	    return department;
	}

	public final void setDepartment(final String aDepartment) {
	    this.department = aDepartment;
	}

	private String jobDescription;

	public final String getJobDescription() {
	    return jobDescription;
	}

	public final void setJobDescription(final String aJobDescription) {
	    this.jobDescription = aJobDescription;
	}

	public final String getRelation() {
	    return relation;
	}

	public final void setRelation(final String aRelation) {
	    this.relation = aRelation;
	}

	public final String getPhoneticGivenName() {
	    return phoneticGivenName;
	}

	public final void setPhoneticGivenName(final String aphoneticGivenName) {
	    this.phoneticGivenName = aphoneticGivenName;
	}

	public final String getPhoneticFamilyName() {
	    return phoneticFamilyName;
	}

	public final void setPhoneticFamilyName(final String aphoneticFamilyName) {
	    this.phoneticFamilyName = aphoneticFamilyName;
	}

	public final void setPhoneticMiddleName(final String aphoneticMiddleName) {
	    this.phoneticMiddleName = aphoneticMiddleName;
	}

	// phones
	private List<Telephone> phones = new ArrayList<Telephone>();

	public final List<Telephone> getPhones() {
		return phones;
	}

	/**
	 * Stores the given list itself rather than a copy, so later addPhone calls append to the
	 * caller's list. aPhones must not be null: addPhone, and the phone fallback in
	 * toContentValues, call methods on it.
	 */
	public final void setPhones(final List<Telephone> aPhones) {
		this.phones = aPhones;
	}

	public final void addPhone(final Telephone aPhone) {
	    this.phones.add(aPhone);
	}

	private String displayName;

	public final String getSourceId() {
		return sourceId;
	}

	public final void setSourceId(final String aSourceId) {
		sourceId = aSourceId;
	}

	// WSG profile details that have no row of their own
	private boolean account;
	private String photo;
	private String photoContentType;
	private String spouse;
	private List<String> children = new ArrayList<String>();
	private String assistant;
	private String gender;
	private String maritalStatus;
	private String timeZone;
	private boolean inCaseOfEmergency;

	public final void setAccount(final boolean aAccount) {
		this.account = aAccount;
	}

	public final void setPhoto(final String aPhoto) {
		this.photo = aPhoto;
	}

	public final void setPhotoContentType(final String aPhotoContentType) {
		this.photoContentType = aPhotoContentType;
	}

	public final void setSpouse(final String aSpouse) {
		this.spouse = aSpouse;
	}

	public final void addChild(final String aChild) {
		this.children.add(aChild);
	}

	public final void setAssistant(final String aAssistant) {
		this.assistant = aAssistant;
	}

	public final void setGender(final String aGender) {
		this.gender = aGender;
	}

	public final void setMaritalStatus(final String aMaritalStatus) {
		this.maritalStatus = aMaritalStatus;
	}

	public final void setTimeZone(final String aTimeZone) {
		this.timeZone = aTimeZone;
	}

	public final void setInCaseOfEmergency(final boolean aInCaseOfEmergency) {
		this.inCaseOfEmergency = aInCaseOfEmergency;
	}

	public final int getVersion() {
		return version;
	}

	public final void setVersion(final int aVersion) {
		this.version = aVersion;
	}

	// web website
	private List<WebPage> webPages = new ArrayList<WebPage>();

	public final List<WebPage> getWebPages(){
		return webPages;
	}

	public final void addWebPage(final WebPage aPage){
	    this.webPages.add(aPage);
	}

	private String photoUri = null;

	public final void setPhotoUri(final String aPhotoUri) {
		this.photoUri = aPhotoUri;
	}

	public final boolean getPendingSync(){
		return pendingSync;
	}

	public final void setPendingSync(final boolean aPendingSync){
		this.pendingSync = aPendingSync;
	}

    public final void markAsProfile(final boolean aProfile) {
        this.profile = true;
    }

    public final void clearDirty(final boolean aDirty) {
        this.dirty = false;
    }

	private int photoId;

	public final int getPhotoId() {
	   return photoId;
    }

	public final GroupOperation getGroupOperation(){
		return groupOperation;
	}

	public final void setGroupOperation(final GroupOperation groupOperation){
		this.groupOperation = groupOperation;
	}

	/**
	 * Builds the name row. Given name goes to data2, family name to data3, prefix to data4, middle
	 * name to data5, suffix to data6 and the display name to data1. It returns null when nothing
	 * was added, because the mimetype alone leaves size at 1.
	 */
	public final ContentValues toNameValues() {
		ContentValues vals = new ContentValues();

		vals.put("mimetype", "vnd.vcast.cursor.item/name");

		if (!TextUtils.isEmpty(givenName)) {
		   vals.put("data2", givenName);
		}
		if (!TextUtils.isEmpty(familyName)) {
		   vals.put("data3", familyName);
		}
		if (!TextUtils.isEmpty(namePrefix)) {
		   vals.put("data4", namePrefix);
		}
		if (!TextUtils.isEmpty(nameSuffix)) {
		   vals.put("data6", nameSuffix);
		}
		if (!TextUtils.isEmpty(middleName)) {
		   vals.put("data5", middleName);
		}

		// Stores the built name in the displayName field. toContentValues reuses it, and later
		// changes to the name parts do not refresh it until reset clears displayName.
		if (TextUtils.isEmpty(displayName)) {
			displayName = buildDisplayName(namePrefix, givenName, middleName, familyName, nameSuffix, true, false, true);
		}
		
		if (!TextUtils.isEmpty(displayName)) {
			vals.put("data1", displayName);
		}
		
		if (vals.size() > 1) {
		   return vals;
		} else {
		   return null;
		}
	}

	/**
	 * Uses the same size test as toNameValues: the result is null unless a nickname is set.
	 */
	public final ContentValues toNicknameValues() {
		ContentValues vals = new ContentValues();
		vals.put("mimetype", "vnd.vcast.cursor.item/nickname");
		if (!TextUtils.isEmpty(nickname)) {
			vals.put("data1", nickname);
		}
		if (vals.size() > 1) {
			return vals;
		} else {
			return null;
		}
	}

	/**
	 * Company goes to data1, title to data4, department to data5 and job description to data6. The
	 * result is null when all four are empty.
	 */
	public final ContentValues toOrganizationValues() {
		ContentValues vals = new ContentValues();
		vals.put("mimetype", "vnd.vcast.cursor.item/organization");
		if (!TextUtils.isEmpty(company)) {
			vals.put("data1", company);
		}
		if (!TextUtils.isEmpty(title)) {
			vals.put("data4", title);
		}
		if (!TextUtils.isEmpty(jobDescription)) {
			vals.put("data6", jobDescription);
		}
		if (!TextUtils.isEmpty(department)) {
			vals.put("data5", department);
		}
		if (vals.size() > 1) {
			return vals;
		} else {
			return null;
		}
	}

	/**
	 * Null when relation is empty, so callers must check before inserting.
	 */
	public final ContentValues toRelationValues() {
		ContentValues vals = new ContentValues();
		vals.put("mimetype", "vnd.vcast.cursor.item/relation");
		if (!TextUtils.isEmpty(relation)) {
			vals.put("data1", relation);
		}
		if (vals.size() > 1) {
			return vals;
		} else {
			return null;
		}
	}

	/**
	 * Emits up to two rows, the anniversary first with data2 set to 1 and the birthday with data2
	 * set to 3. Each row carries the raw date string unchanged in data1. With neither date set,
	 * the list is empty rather than null.
	 */
	public final List<ContentValues> toEventValues() {
		List<ContentValues> list = new ArrayList<ContentValues>();
		if (!TextUtils.isEmpty(this.anniversary)) {
			ContentValues vals = new ContentValues();
			vals.put("mimetype", "vnd.vcast.cursor.item/contact_event");
			vals.put("data2", 1);
			vals.put("data1", this.anniversary);
			list.add(vals);
		}
		if (!TextUtils.isEmpty(this.birthday)) {
			ContentValues vals = new ContentValues();
			vals.put("mimetype", "vnd.vcast.cursor.item/contact_event");
			vals.put("data2", 3);
			vals.put("data1", this.birthday);
			list.add(vals);
		}
		return list;
	}

	/**
	 * Null when the note is empty, like the other single-field builders.
	 */
	public final ContentValues toNoteValues() {
		ContentValues vals = new ContentValues();

		vals.put("mimetype", "vnd.vcast.cursor.item/note");

		if (!TextUtils.isEmpty(note)) {
			vals.put("data1", note);
		}

		if (vals.size() > 1) {
			return vals;
		} else {
			return null;
		}
	}

	/**
	 * Builds the contact-level row. Booleans become 1 or 0, review_pending is always 0 and
	 * photo_id is written even when it is 0. photo_uri and the display names are added only when
	 * non-empty.
	 */
	public final ContentValues toContentValues() {
	    ContentValues vals = new ContentValues();

		vals.put("wsgid", wsgId);
		vals.put("guid", guid);
		vals.put("favoriate", favorite ? 1 : 0);
		vals.put("profile", profile ? 1 : 0);
		vals.put("dirty", dirty ? 1 : 0);
		vals.put("buddy_user_id", buddyUserId);
		vals.put("buddy_user_status", buddyUserStatus);
        vals.put("version", version);
		vals.put("review_pending", 0);


        // Same caching as in toNameValues, so whichever builder runs first fixes displayName for
        // both.
        if (TextUtils.isEmpty(displayName)) {
        	displayName = buildDisplayName(namePrefix, givenName, middleName, familyName, nameSuffix, true, false, true);
        }

         if (!TextUtils.isEmpty(displayName)) {
	        vals.put("display_name", displayName);
	     }

        // The alternate name swaps the given and family names. For example, prefix Dr., given Ana,
        // family Ruiz and suffix Jr. give display_name "Dr. Ana Ruiz, Jr." and display_name_alt
        // "Dr. Ruiz Ana, Jr.".
        String displayNameAlt = buildDisplayName(namePrefix, familyName, middleName, givenName, nameSuffix, true, false, true);

        if (!TextUtils.isEmpty(displayNameAlt)) {
          vals.put("display_name_alt", displayNameAlt);
    	}
         
    	// set displayname as company name if displayname is empty
    	if (TextUtils.isEmpty(displayName)) {
	        if (!TextUtils.isEmpty(this.company)) {
				vals.put("display_name", this.company);
				vals.put("display_name_alt", this.company);
			} else {
			    if (phones.size() > 0) {
	        		vals.put("display_name", phones.get(0).getNumber());
	        		vals.put("display_name_alt", phones.get(0).getNumber());
	        	} else {
	        		if (emails.size() > 0) {
	        			vals.put("display_name", emails.get(0).getAddress());
	        			vals.put("display_name_alt", emails.get(0).getAddress());
	        		} else {
	        			vals.put("display_name", "");
	        			vals.put("display_name_alt", "");
				   }
				}
    		}
		}

    	if (!TextUtils.isEmpty(photoUri)) {
    	    vals.put("photo_uri", photoUri);
    	}
    	
		vals.put("photo_id", photoId);

       return vals;
	}

	/**
	 * Trims each part and joins the non-empty ones in the order given. Prefix, first, middle and
	 * last are separated by single spaces, and a comma plus a space comes before the suffix. If
	 * only one part is present, it is returned trimmed with no joining. If all parts are null or
	 * blank, the result is null.
	 */
	private static String buildDisplayName(final String namePrefix, final String givenName,
			final String middleName, final String familyName,
			final String namesuffix, final boolean displayOder, final boolean alternativeDesign, final boolean allowEmptyName) {
		String aprefix = namePrefix == null ? null : namePrefix.trim();
		String girstName = givenName == null ? null : givenName.trim();
		String middlename = middleName == null ? null : middleName.trim();
		String lastName = familyName == null ? null : familyName.trim();
		String suffix = namesuffix == null ? null : namesuffix.trim();
		// set once more than one name part is present
		boolean multipleParts = false;
		String displayName = null;
		boolean prefix = !TextUtils.isEmpty(aprefix);
		boolean first = !TextUtils.isEmpty(girstName);
		boolean middle = !TextUtils.isEmpty(middlename);
		boolean last = !TextUtils.isEmpty(lastName);
		boolean suf = !TextUtils.isEmpty(suffix);

		
		// This first pass keeps only the first present part and notes whether a second one exists.
		// The builder below runs only in that multi-part case; for example, a given name of "  Ana
		// " alone returns "Ana".
		if (prefix) {
			displayName = aprefix;
		}
		
		if (first) {
		   if (displayName != null) {
			   multipleParts = true;
			} else {
			   displayName = girstName;
		    }
		}
		
		if (middle) {
		   if (displayName != null) {
			   multipleParts = true;
		    } else {
			   displayName = middlename;
		    }
		}
		
		if (last) {
			if (displayName != null) {
				multipleParts = true;
			} else {
				displayName = lastName;
			}
		}
		
		if (suf) {
			if (displayName != null) {
				multipleParts = true;
			} else {
				displayName = suffix;
			}
		}
				
		if (multipleParts) {
			StringBuilder name = new StringBuilder();
			if (prefix) {
				name.append(aprefix);
			} 
			if (first) {
				if (prefix) {
					name.append(' ');
				}
				name.append(girstName);
			} 
		    if (middle) {
				if (prefix || first) {
					name.append(' ');
				}
				name.append(middlename);
			}
			if (last) {
				if (prefix || first || middle) {
					name.append(' ');
				}
				name.append(lastName);
			} 
			if (suf) {
				// When the suffix is present and multipleParts is set, some earlier part must
				// exist, so the comma separator is always written in that case.
				if (prefix || last || middle || first) {
					name.append(',').append(' ');
				}
				name.append(suffix);
			} 
			
			displayName = name.toString();
		}
		
		return displayName;
	}
}
