/*
 * Models one member of a share: fifteen single-valued fields plus a list of tags. The serializer
 * fills them through addValue and reads them back through getValue under the same element names.
 * Every element name maps to the field of the same name, except "tag", whose repeated values are
 * appended to tags. Only name, displayName, email, phoneNumber, contactId and groupGuid have
 * setters; the other fields are set only through addValue.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A member of a share: a contact, a group member or a user of the service.
 */
public class Member extends CSObject {
  /**
   * Every scalar field stays null when its element is missing from an answer.
   */
  protected String uid;
  protected String userUid;
  protected String name;
  protected String displayName;
  protected String firstName;
  protected String lastName;
  protected String email;
  protected String phoneNumber;
  protected String contactId;
  protected String groupGuid;
  protected String inviteKey;
  protected String membershipStatus;
  protected String permissions;
  /**
   * A Boolean object rather than a primitive, so a missing element (null) stays distinct from
   * false.
   */
  protected Boolean viewedSinceShareLastModified;
  /**
   * A nested object. putProperty types it as Response, so the serializer supplies a parsed
   * Response here rather than a string.
   */
  protected Response notificationResponse;
  /**
   * Created when the object is built, so getTags never returns null. It holds one String per tag
   * element, in the order they arrived.
   */
  protected Vector tags = new Vector();

  public Member() {
    super();
    this.path = "Member";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final String getUid() {
    return uid;
  }

  public final String getUserUid() {
    return userUid;
  }

  public final String getName() {
    return name;
  }

  /**
   * The setters write the same fields addValue writes. A later addValue for the same name
   * therefore overwrites a value set here, and the reverse also holds.
   */
  public final void setName(String value) {
    this.name = value;
  }

  public final String getDisplayName() {
    return displayName;
  }

  public final void setDisplayName(String value) {
    this.displayName = value;
  }

  public final String getFirstName() {
    return firstName;
  }

  public final String getLastName() {
    return lastName;
  }

  public final String getEmail() {
    return email;
  }

  public final void setEmail(String value) {
    this.email = value;
  }

  public final String getPhoneNumber() {
    return phoneNumber;
  }

  /**
   * Despite its name, this writes phoneNumber, the field read by getPhoneNumber and by the
   * "phoneNumber" element.
   */
  public final void setNumber(String value) {
    this.phoneNumber = value;
  }

  public final String getContactId() {
    return contactId;
  }

  public final void setContactId(String value) {
    this.contactId = value;
  }

  public final String getGroupGuid() {
    return groupGuid;
  }

  public final void setGroupGuid(String value) {
    this.groupGuid = value;
  }

  public final String getInviteKey() {
    return inviteKey;
  }

  public final String getMembershipStatus() {
    return membershipStatus;
  }

  public final String getPermissions() {
    return permissions;
  }

  public final Boolean getViewedSinceShareLastModified() {
    return viewedSinceShareLastModified;
  }

  public final Response getNotificationResponse() {
    return notificationResponse;
  }

  /**
   * Returns the member's own Vector, so changes a caller makes show up in this member and in
   * getValue("tag").
   */
  public final Vector getTags() {
    return tags;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    // Each scalar name overwrites its field, so if an answer repeats an element the last value
    // wins. Only "tag" accumulates.
    if ("uid".equals(propertyName)) {
      this.uid = (String) value;
    } else if ("userUid".equals(propertyName)) {
      this.userUid = (String) value;
    } else if ("name".equals(propertyName)) {
      this.name = (String) value;
    } else if ("displayName".equals(propertyName)) {
      this.displayName = (String) value;
    } else if ("firstName".equals(propertyName)) {
      this.firstName = (String) value;
    } else if ("lastName".equals(propertyName)) {
      this.lastName = (String) value;
    } else if ("email".equals(propertyName)) {
      this.email = (String) value;
    } else if ("phoneNumber".equals(propertyName)) {
      this.phoneNumber = (String) value;
    } else if ("contactId".equals(propertyName)) {
      this.contactId = (String) value;
    } else if ("groupGuid".equals(propertyName)) {
      this.groupGuid = (String) value;
    } else if ("inviteKey".equals(propertyName)) {
      this.inviteKey = (String) value;
    } else if ("membershipStatus".equals(propertyName)) {
      this.membershipStatus = (String) value;
    } else if ("permissions".equals(propertyName)) {
      this.permissions = (String) value;
    } else if ("viewedSinceShareLastModified".equals(propertyName)) {
      // putProperty declares java.lang.Boolean for this name; a value of any other type makes the
      // cast throw ClassCastException.
      this.viewedSinceShareLastModified = (Boolean) value;
    } else if ("notificationResponse".equals(propertyName)) {
      // The value must already be a Response object, since putProperty names that class as its
      // type.
      this.notificationResponse = (Response) value;
    } else if ("tag".equals(propertyName)) {
      // Appended without a type check; the element type comes only from the typeOverride in
      // putProperty.
      this.tags.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    // Mirrors addValue name for name, except that "tag" returns the whole tags Vector rather than
    // a single tag.
    if ("uid".equals(propertyName)) {
      return this.uid;
    } else if ("userUid".equals(propertyName)) {
      return this.userUid;
    } else if ("name".equals(propertyName)) {
      return this.name;
    } else if ("displayName".equals(propertyName)) {
      return this.displayName;
    } else if ("firstName".equals(propertyName)) {
      return this.firstName;
    } else if ("lastName".equals(propertyName)) {
      return this.lastName;
    } else if ("email".equals(propertyName)) {
      return this.email;
    } else if ("phoneNumber".equals(propertyName)) {
      return this.phoneNumber;
    } else if ("contactId".equals(propertyName)) {
      return this.contactId;
    } else if ("groupGuid".equals(propertyName)) {
      return this.groupGuid;
    } else if ("inviteKey".equals(propertyName)) {
      return this.inviteKey;
    } else if ("membershipStatus".equals(propertyName)) {
      return this.membershipStatus;
    } else if ("permissions".equals(propertyName)) {
      return this.permissions;
    } else if ("viewedSinceShareLastModified".equals(propertyName)) {
      return this.viewedSinceShareLastModified;
    } else if ("notificationResponse".equals(propertyName)) {
      return this.notificationResponse;
    } else if ("tag".equals(propertyName)) {
      return this.tags;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // label and namespace are set before the switch, so they are also present when CSObject
    // handles the name.
    propertyInfo.label = "com.bridato.lcc.cs.model.Member";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("uid".equals(propertyName)) {
      propertyInfo.name = "uid";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("userUid".equals(propertyName)) {
      propertyInfo.name = "userUid";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("name".equals(propertyName)) {
      propertyInfo.name = "name";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("displayName".equals(propertyName)) {
      propertyInfo.name = "displayName";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("firstName".equals(propertyName)) {
      propertyInfo.name = "firstName";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("lastName".equals(propertyName)) {
      propertyInfo.name = "lastName";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("email".equals(propertyName)) {
      propertyInfo.name = "email";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("phoneNumber".equals(propertyName)) {
      propertyInfo.name = "phoneNumber";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("contactId".equals(propertyName)) {
      propertyInfo.name = "contactId";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("groupGuid".equals(propertyName)) {
      propertyInfo.name = "groupGuid";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("inviteKey".equals(propertyName)) {
      propertyInfo.name = "inviteKey";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("membershipStatus".equals(propertyName)) {
      propertyInfo.name = "membershipStatus";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("permissions".equals(propertyName)) {
      propertyInfo.name = "permissions";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("viewedSinceShareLastModified".equals(propertyName)) {
      propertyInfo.name = "viewedSinceShareLastModified";
      propertyInfo.type = "java.lang.Boolean";
      propertyInfo.flags = 8;
    } else if ("notificationResponse".equals(propertyName)) {
      // The type string names the Response model class, which is what makes addValue's cast to
      // Response hold.
      propertyInfo.name = "notificationResponse";
      propertyInfo.type = "com.bridato.lcc.cs.model.Response";
      propertyInfo.flags = 8;
    } else if ("tag".equals(propertyName)) {
      // Declared as a Vector with String elements, matching addValue appending each tag value to
      // tags.
      propertyInfo.name = "tag";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Returned by getChildNames for every instance. "tag" is the singular element name, not the
   * field name tags, and every entry must match a case in the switches above.
   */
  private static final String[] propertyNames = {"uid","userUid","name","displayName","firstName","lastName","email","phoneNumber","contactId","groupGuid","inviteKey","membershipStatus","permissions","viewedSinceShareLastModified","notificationResponse","tag"};

  @Override
  public String[] getChildNames() {
    return Member.propertyNames;
  }
}
