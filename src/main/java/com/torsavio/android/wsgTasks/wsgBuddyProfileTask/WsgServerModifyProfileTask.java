/*
 * Builds an XML profile-modify document from the Contact passed under the "profilecontact" param
 * and sends it as a PUT to the account's profile path. addHeaders stores the contact and collects
 * each non-empty simple field as an escaped element in profileXml. It then adds the address,
 * telephone, email, IM, relationship and web page sections. Finally it wraps everything in a
 * profile-operations-request with MODIFY replace="true" and appends that to the inherited
 * requestBody. The private append helpers all read contact and write into profileXml, so they
 * depend on addHeaders having set both first.
 */
package com.torsavio.android.wsgTasks.wsgBuddyProfileTask;

import android.text.TextUtils;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgModel.contactsCommonObjects.Address;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.Email;
import com.torsavio.android.wsgModel.contactsCommonObjects.Im;
import com.torsavio.android.wsgModel.contactsCommonObjects.Telephone;
import com.torsavio.android.wsgModel.contactsCommonObjects.WebPage;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;

import java.util.Hashtable;

public class WsgServerModifyProfileTask extends WsgServerAbstractTask {

    /**
     * Set by addHeaders from the "profilecontact" param and null until then. The section helpers
     * read it, so they must not run earlier.
     */
    private Contact contact;
    /**
     * Replaced by a new builder on each addHeaders call. It holds only the inner profile elements
     * and is copied into requestBody after every section is appended.
     */
    private StringBuilder profileXml;

    public WsgServerModifyProfileTask(WsgService service, WsgServerManager manager,
                                      Hashtable<String, Object> params) {
        super(service, manager, params);
    }

    @Override
    public final void addHeaders() {
        // The param must hold a Contact; any other type makes this cast throw ClassCastException.
        contact = (Contact)super.getParam("profilecontact");
        profileXml = new StringBuilder();
        // getGivenName feeds firstname, getFamilyName feeds lastname, getNamePrefix feeds
        // prefixname, getNameSuffix feeds namesuffix and getMiddleName feeds middlename.
        String familyName = contact.getGivenName();
        String gender = contact.getFamilyName();
        String prifix = contact.getNamePrefix();
        String suffix = contact.getNameSuffix();
        String aboutMe = contact.getMiddleName();

        // TextUtils.isEmpty is true for null as well as "", so an absent field produces no element
        // at all rather than an empty one.
        if (!TextUtils.isEmpty(familyName)) {
            appendTag(profileXml,"<f1:firstname>", "</f1:firstname>", familyName);
        }
        if (!TextUtils.isEmpty(gender)) {
            appendTag(profileXml,"<f1:lastname>", "</f1:lastname>", gender);
        }
        if (!TextUtils.isEmpty(prifix)) {
            appendTag(profileXml,"<f1:prefixname>", "</f1:prefixname>", prifix);
        }
        if (!TextUtils.isEmpty(suffix)) {
            appendTag(profileXml,"<f1:namesuffix>", "</f1:namesuffix>", suffix);
        }
        if (!TextUtils.isEmpty(aboutMe)) {
            appendTag(profileXml,"<f1:middlename>", "</f1:middlename>", aboutMe);
        }
        String nickname = contact.getNickname();
        if (!TextUtils.isEmpty(nickname)) {
            appendTag(profileXml,"<f1:nickname>", "</f1:nickname>", nickname);
        }
        // The photo text comes from getPhoneticFamilyName and is escaped. Both photo and
        // photoreference are written only when getPhotoId is nonzero and that text is non-null, so
        // an empty but non-null text still emits them. For example, id 7 with text "abc" gives
        // <f1:photo status="success" ContentType="image/jpeg"
        // >abc</f1:photo><f1:photoreference>7</f1:photoreference>.
        final String photo = contact.getPhoneticFamilyName();
        final int photoReference = contact.getPhotoId();
        if (photoReference != 0 && photo != null) {
            profileXml.append("<f1:photo status=\"").append("success\" ContentType=\"")
                      .append("image/jpeg\" >").append(escapeXml(photo)).append("</f1:photo>");
            profileXml.append("<f1:photoreference>").append(photoReference).append("</f1:photoreference>");
        }
        String organization = contact.getCompany();
        // getTitle feeds jobtitle and getJobDescription feeds profession. Company and department
        // map to orgname and orgunit.
        String profession = contact.getTitle();
        String jobTitle = contact.getJobDescription();
        String orgUnit = contact.getDepartment();
        if (!TextUtils.isEmpty(organization)) {
            appendTag(profileXml, "<f1:orgname>", "</f1:orgname>", organization);
        }
        if (!TextUtils.isEmpty(profession)) {
            appendTag(profileXml, "<f1:jobtitle>", "</f1:jobtitle>", profession);
        }
        if (!TextUtils.isEmpty(jobTitle)) {
            appendTag(profileXml, "<f1:profession>", "</f1:profession>", jobTitle);
        }
        if (!TextUtils.isEmpty(orgUnit)) {
            appendTag(profileXml, "<f1:orgunit>", "</f1:orgunit>", orgUnit);
        }

        // Anniversary and birthday strings are escaped and sent as given; nothing here parses or
        // reformats them as dates.
        String mAnniversary = contact.getAnniversary();
        String mBirthday = contact.getBirthday();
        if (!TextUtils.isEmpty(mAnniversary)) {
            appendTag(profileXml, "<f1:anniversary>", "</f1:anniversary>", mAnniversary);
        }
        if (!TextUtils.isEmpty(mBirthday)) {
            appendTag(profileXml, "<f1:birthday>", "</f1:birthday>", mBirthday);
        }
        String noteValue = contact.getNote();
        if (!TextUtils.isEmpty(noteValue)) {
            appendTag(profileXml,"<f1:note>", "</f1:note>", noteValue);
         }
        // The list sections follow in a fixed order: addresses, telephones, emails, IMs, then
        // relationship, then web pages. Each list section emits nothing for an empty list.
        appendAddresses();

        appendTelephones();
        appendEmails();
        appendIms();
        String relation = contact.getRelation();
        if (!TextUtils.isEmpty(relation)) {
            appendTag(profileXml,"<f1:relationship>", "</f1:relationship>", relation);
        }
        appendWebPages();

        final String profile = profileXml.toString();
        // Encloses the collected elements in a MODIFY with replace="true" inside the profile
        // element, and appends the result to the inherited requestBody.
        super.requestBody.append("<f1:profile-operations-request xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 ProfileOperationsRequest.xsd\" ")
                       .append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:MODIFY replace=\"true\">")
                       .append("<f1:profile>").append(profile).append("</f1:profile></f1:MODIFY></f1:profile-operations-request>");
    }

    /**
     * Writes the start tag, the escaped value, then the end tag. The tags are written raw, so
     * callers pass complete tag text.
     */
    private static void appendTag(final StringBuilder profileXml, final String startTag,
                                  final String endTag, final String attribute) {
        profileXml.append(startTag).append(escapeXml(attribute)).append(endTag);
    }

    /**
     * String.valueOf turns null into "null", then htmlEncode escapes <, >, &, ' and ". For
     * example, "A&B" becomes "A&amp;B".
     */
    protected static String escapeXml(final Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
    private void appendTelephones() {
        // For example, type "mobile", preferred 1 and number "555&1" give <f1:tel type="mobile"
        // indx="1" ><f1:number>555&amp;1</f1:number></f1:tel>. The number element is dropped when
        // the number is empty.
        for(Telephone phone : contact.getPhones()) {
            final String mType = phone.getType();
            profileXml.append("<f1:tel type=\"").append(escapeXml(mType))
                      .append("\" indx=\"").append(phone.getPreferred()).append("\" >");
            if (!TextUtils.isEmpty(phone.getNumber())) {
                appendTag(profileXml,"<f1:number>", "</f1:number>", phone.getNumber());
            }
            profileXml.append("</f1:tel>");
        }
    }

    private void appendEmails() {
        // indx carries getPreferred while preference carries getSortOrder. The preference element
        // is always written, even when the address is empty.
        for (Email email : contact.getEmails()) {
            final String mType = email.getType();
            profileXml.append("<f1:email type=\"").append(escapeXml(mType)).append("\" indx=\"")
                      .append(email.getPreferred()).append("\" >");
            if (!TextUtils.isEmpty(email.getAddress())) {
                appendTag(profileXml, "<f1:address>", "</f1:address>", email.getAddress());
            }
            appendTag(profileXml, "<f1:preference>","</f1:preference>", String.valueOf(email.getSortOrder()));
            profileXml.append("</f1:email>");
        }
    }

    private void appendIms() {
        // Unlike emails, the IM preference element repeats getPreferred, so indx and preference
        // always carry the same value.
        for (Im im: contact.getIms()) {
            final String mType = im.getType();
            profileXml.append("<f1:im type=\"").append(escapeXml(mType)).append("\" indx=\"")
                      .append(im.getPreferred()).append("\" >");
            if (!TextUtils.isEmpty(im.getAddress())) {
                appendTag(profileXml, "<f1:address>", "</f1:address>", im.getAddress());
            }
            appendTag(profileXml, "<f1:preference>", "</f1:preference>", String.valueOf(im.getPreferred()));
            profileXml.append("</f1:im>");
        }
    }

    private void appendWebPages() {
        // Web pages follow the email pattern: the url element appears only when non-empty, and
        // preference comes from getSortOrder.
        for (WebPage webPage : contact.getWebPages()) {
            final String mType = webPage.getType();
            profileXml.append("<f1:webpage type=\"").append(escapeXml(mType)).append("\" indx=\"")
                      .append(webPage.getPreferred()).append("\" >");
            if (!TextUtils.isEmpty(webPage.getUrl())) {
                appendTag(profileXml,"<f1:url>", "</f1:url>", webPage.getUrl());
            }
            appendTag(profileXml,"<f1:preference>", "</f1:preference>", String.valueOf(webPage.getSortOrder()));
            profileXml.append("</f1:webpage>");
        }
    }

    /**
     * Address types are lower-cased before escaping; a null type becomes the text "null", as for
     * the other sections.
     */
    private void appendAddresses() {
        // Each address lists only its non-empty parts, in the order pobox, city, state, zipcode,
        // country, apartment, street. getRegion fills state and getAddressLabel fills apartment.
        for (Address address : contact.getAddresses()) {
            final String mType = address.getType();
            profileXml.append("<f1:address type=\"").append(escapeXml(mType != null ? mType.toLowerCase() : null))
                      .append("\" indx=\"").append(address.getPreferred()).append("\" >");
            if (!TextUtils.isEmpty(address.getPoBox())) {
                appendTag(profileXml ,"<f1:pobox>", "</f1:pobox>", address.getPoBox());
             }
            if (!TextUtils.isEmpty(address.getCity())) {
                appendTag(profileXml ,"<f1:city>", "</f1:city>", address.getCity());
            }
            if (!TextUtils.isEmpty(address.getRegion())) {
                appendTag(profileXml,"<f1:state>", "</f1:state>", address.getRegion());
            }
            if (!TextUtils.isEmpty(address.getPostalCode())) {
                appendTag(profileXml,"<f1:zipcode>", "</f1:zipcode>", address.getPostalCode());
            }
            if (!TextUtils.isEmpty(address.getCountry())) {
                appendTag(profileXml,"<f1:country>", "</f1:country>", address.getCountry());
            }
            if (!TextUtils.isEmpty(address.getAddressLabel())) {
                appendTag(profileXml,"<f1:apartment>", "</f1:apartment>", address.getAddressLabel());
            }
            if (!TextUtils.isEmpty(address.getStreet())) {
                appendTag(profileXml,"<f1:street>", "</f1:street>", address.getStreet());
            }
            // The address preference element carries getAddressId and is written for every
            // address, even one with no other parts.
            appendTag(profileXml,"<f1:preference>", "</f1:preference>",String.valueOf(address.getAddressId()));
            profileXml.append("</f1:address>");
        }
    }

    @Override
    public final void buildRequest() {
        // For example, an accountName of "acct1" yields a PUT to
        // "/wsg/public/nab/v1/acct1/profile".
        prepareRequest("PUT", "/wsg/public/nab/v1/" + accountName + "/profile");
    }
}
