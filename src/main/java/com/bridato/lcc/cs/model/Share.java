/*
 * Models one share as named properties: scalar details, the owner and sharer as User objects, and
 * four Vectors of members, resources, summary groups and links. Parsed data comes in one property
 * at a time through addValue, which overwrites scalars and appends to the Vectors. getValue reads
 * the same names back, putProperty gives each name its Java type, and getChildNames lists the
 * twenty-three names in order. Every dispatch passes unknown names to the CSObject superclass, and
 * any new property must be added to all four places.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * A share: what is shared (resources), with whom (members), and its state.
 */
public class Share extends CSObject {
  /**
   * Only name, visibility and status have setters; every other field can be filled only through
   * addValue.
   */
  protected String uid;
  protected String name;
  protected String title;
  protected String visibility;
  protected Integer status;
  protected String contentToken;
  protected Date creationDate;
  protected Date expirationDate;
  /**
   * expiresIn and expirationDate are stored separately; nothing here derives one from the other or
   * checks that they agree.
   */
  protected Integer expiresIn;
  protected Date lastModifiedDate;
  protected Date inboundLastModifiedDate;
  protected String notificationMessage;
  protected String permissions;
  protected String publicInviteKey;
  /**
   * A Boolean object, so null, meaning the value was never set, stays distinct from false.
   */
  protected Boolean viewedSinceShareLastModified;
  /**
   * The two totals are stored as received and not computed from members or resources, so nothing
   * here keeps them equal to those Vectors' sizes.
   */
  protected Integer totalMemberCount;
  protected Integer totalResourceCount;
  /**
   * owner and sharer are separate User objects; nothing here links them or checks whether they are
   * the same user.
   */
  protected User owner;
  protected User sharer;
  /**
   * All four Vectors start empty rather than null and only grow, one element per addValue call
   * with the singular name.
   */
  protected Vector members = new Vector();
  protected Vector resources = new Vector();
  protected Vector resourceSummaryGroups = new Vector();
  protected Vector links = new Vector();

  public Share() {
    super();
    this.path = "Share";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final String getUid() {
    return uid;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String value) {
    this.name = value;
  }

  public final String getTitle() {
    return title;
  }

  public final String getVisibility() {
    return visibility;
  }

  public final void setVisibility(String value) {
    this.visibility = value;
  }

  public final Integer getStatus() {
    return status;
  }

  public final void setStatus(Integer value) {
    this.status = value;
  }

  public final String getContentToken() {
    return contentToken;
  }

  public final Date getCreationDate() {
    return creationDate;
  }

  public final Date getExpirationDate() {
    return expirationDate;
  }

  public final Integer getExpiresIn() {
    return expiresIn;
  }

  public final Date getLastModifiedDate() {
    return lastModifiedDate;
  }

  public final Date getInboundLastModifiedDate() {
    return inboundLastModifiedDate;
  }

  public final String getNotificationMessage() {
    return notificationMessage;
  }

  public final String getPermissions() {
    return permissions;
  }

  public final String getPublicInviteKey() {
    return publicInviteKey;
  }

  public final Boolean getViewedSinceShareLastModified() {
    return viewedSinceShareLastModified;
  }

  public final Integer getTotalMemberCount() {
    return totalMemberCount;
  }

  public final Integer getTotalResourceCount() {
    return totalResourceCount;
  }

  public final User getOwner() {
    return owner;
  }

  public final User getSharer() {
    return sharer;
  }

  /**
   * These Vector getters return the live collections, so changes made by callers are seen by
   * getValue as well.
   */
  public final Vector getMembers() {
    return members;
  }

  public final Vector getResources() {
    return resources;
  }

  public final Vector getResourceSummaryGroups() {
    return resourceSummaryGroups;
  }

  public final Vector getLinks() {
    return links;
  }

  /**
   * Casts each value to its field's type; a wrong class throws ClassCastException, and null clears
   * a scalar field. Scalars keep the last value given: "status" with 1 and then 2 leaves status at
   * 2. Collection names append instead: two "member" calls give members a size of 2.
   */
  @Override
  public void addValue(String propertyName, Object value) {
    if ("uid".equals(propertyName)) {
      this.uid = (String) value;
    } else if ("name".equals(propertyName)) {
      this.name = (String) value;
    } else if ("title".equals(propertyName)) {
      this.title = (String) value;
    } else if ("visibility".equals(propertyName)) {
      this.visibility = (String) value;
    } else if ("status".equals(propertyName)) {
      this.status = (Integer) value;
    } else if ("contentToken".equals(propertyName)) {
      this.contentToken = (String) value;
    } else if ("creationDate".equals(propertyName)) {
      this.creationDate = (Date) value;
    } else if ("expirationDate".equals(propertyName)) {
      this.expirationDate = (Date) value;
    } else if ("expiresIn".equals(propertyName)) {
      this.expiresIn = (Integer) value;
    } else if ("lastModifiedDate".equals(propertyName)) {
      this.lastModifiedDate = (Date) value;
    } else if ("inboundLastModifiedDate".equals(propertyName)) {
      this.inboundLastModifiedDate = (Date) value;
    } else if ("notificationMessage".equals(propertyName)) {
      this.notificationMessage = (String) value;
    } else if ("permissions".equals(propertyName)) {
      this.permissions = (String) value;
    } else if ("publicInviteKey".equals(propertyName)) {
      this.publicInviteKey = (String) value;
    } else if ("viewedSinceShareLastModified".equals(propertyName)) {
      // The value must already be a Boolean; a String such as "true" throws here.
      this.viewedSinceShareLastModified = (Boolean) value;
    } else if ("totalMemberCount".equals(propertyName)) {
      this.totalMemberCount = (Integer) value;
    } else if ("totalResourceCount".equals(propertyName)) {
      this.totalResourceCount = (Integer) value;
    } else if ("owner".equals(propertyName)) {
      this.owner = (User) value;
    } else if ("sharer".equals(propertyName)) {
      this.sharer = (User) value;
    } else if ("member".equals(propertyName)) {
      // No check is made that value is a Member; any object, including null, is appended.
      this.members.addElement(value);
    } else if ("resource".equals(propertyName)) {
      this.resources.addElement(value);
    } else if ("resourceSummaryGroup".equals(propertyName)) {
      this.resourceSummaryGroups.addElement(value);
    } else if ("link".equals(propertyName)) {
      this.links.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  /**
   * Returns the same objects addValue stored; for the four collection names it returns the whole
   * Vector.
   */
  @Override
  public Object getValue(String propertyName) {
    if ("uid".equals(propertyName)) {
      return this.uid;
    } else if ("name".equals(propertyName)) {
      return this.name;
    } else if ("title".equals(propertyName)) {
      return this.title;
    } else if ("visibility".equals(propertyName)) {
      return this.visibility;
    } else if ("status".equals(propertyName)) {
      return this.status;
    } else if ("contentToken".equals(propertyName)) {
      return this.contentToken;
    } else if ("creationDate".equals(propertyName)) {
      return this.creationDate;
    } else if ("expirationDate".equals(propertyName)) {
      return this.expirationDate;
    } else if ("expiresIn".equals(propertyName)) {
      return this.expiresIn;
    } else if ("lastModifiedDate".equals(propertyName)) {
      return this.lastModifiedDate;
    } else if ("inboundLastModifiedDate".equals(propertyName)) {
      return this.inboundLastModifiedDate;
    } else if ("notificationMessage".equals(propertyName)) {
      return this.notificationMessage;
    } else if ("permissions".equals(propertyName)) {
      return this.permissions;
    } else if ("publicInviteKey".equals(propertyName)) {
      return this.publicInviteKey;
    } else if ("viewedSinceShareLastModified".equals(propertyName)) {
      return this.viewedSinceShareLastModified;
    } else if ("totalMemberCount".equals(propertyName)) {
      return this.totalMemberCount;
    } else if ("totalResourceCount".equals(propertyName)) {
      return this.totalResourceCount;
    } else if ("owner".equals(propertyName)) {
      return this.owner;
    } else if ("sharer".equals(propertyName)) {
      return this.sharer;
    } else if ("member".equals(propertyName)) {
      return this.members;
    } else if ("resource".equals(propertyName)) {
      return this.resources;
    } else if ("resourceSummaryGroup".equals(propertyName)) {
      return this.resourceSummaryGroups;
    } else if ("link".equals(propertyName)) {
      return this.links;
    } else {
      return super.getValue(propertyName);
    }
  }

  /**
   * Label and namespace are written first, so they are set even when the name falls through to the
   * superclass.
   */
  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.Share";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("uid".equals(propertyName)) {
      propertyInfo.name = "uid";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("name".equals(propertyName)) {
      propertyInfo.name = "name";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("title".equals(propertyName)) {
      propertyInfo.name = "title";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("visibility".equals(propertyName)) {
      propertyInfo.name = "visibility";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("status".equals(propertyName)) {
      propertyInfo.name = "status";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else if ("contentToken".equals(propertyName)) {
      propertyInfo.name = "contentToken";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("creationDate".equals(propertyName)) {
      propertyInfo.name = "creationDate";
      propertyInfo.type = "java.util.Date";
      propertyInfo.flags = 8;
    } else if ("expirationDate".equals(propertyName)) {
      propertyInfo.name = "expirationDate";
      propertyInfo.type = "java.util.Date";
      propertyInfo.flags = 8;
    } else if ("expiresIn".equals(propertyName)) {
      propertyInfo.name = "expiresIn";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else if ("lastModifiedDate".equals(propertyName)) {
      propertyInfo.name = "lastModifiedDate";
      propertyInfo.type = "java.util.Date";
      propertyInfo.flags = 8;
    } else if ("inboundLastModifiedDate".equals(propertyName)) {
      propertyInfo.name = "inboundLastModifiedDate";
      propertyInfo.type = "java.util.Date";
      propertyInfo.flags = 8;
    } else if ("notificationMessage".equals(propertyName)) {
      propertyInfo.name = "notificationMessage";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("permissions".equals(propertyName)) {
      propertyInfo.name = "permissions";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("publicInviteKey".equals(propertyName)) {
      propertyInfo.name = "publicInviteKey";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("viewedSinceShareLastModified".equals(propertyName)) {
      propertyInfo.name = "viewedSinceShareLastModified";
      propertyInfo.type = "java.lang.Boolean";
      propertyInfo.flags = 8;
    } else if ("totalMemberCount".equals(propertyName)) {
      propertyInfo.name = "totalMemberCount";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else if ("totalResourceCount".equals(propertyName)) {
      propertyInfo.name = "totalResourceCount";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else if ("owner".equals(propertyName)) {
      // owner and sharer both declare the User class as a single object, not a Vector.
      propertyInfo.name = "owner";
      propertyInfo.type = "com.bridato.lcc.cs.model.User";
      propertyInfo.flags = 8;
    } else if ("sharer".equals(propertyName)) {
      propertyInfo.name = "sharer";
      propertyInfo.type = "com.bridato.lcc.cs.model.User";
      propertyInfo.flags = 8;
    } else if ("member".equals(propertyName)) {
      // Each of the four Vector properties sets typeOverride to the class of its elements: Member,
      // Resource, ResourceSummaryGroup and Link.
      propertyInfo.name = "member";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.Member";
      propertyInfo.flags = 8;
    } else if ("resource".equals(propertyName)) {
      propertyInfo.name = "resource";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.Resource";
      propertyInfo.flags = 8;
    } else if ("resourceSummaryGroup".equals(propertyName)) {
      propertyInfo.name = "resourceSummaryGroup";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.ResourceSummaryGroup";
      propertyInfo.flags = 8;
    } else if ("link".equals(propertyName)) {
      propertyInfo.name = "link";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.Link";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Order and spelling must match the branches above; this one array is shared by all instances
   * and must not be modified.
   */
  private static final String[] propertyNames = {"uid","name","title","visibility","status","contentToken","creationDate","expirationDate","expiresIn","lastModifiedDate","inboundLastModifiedDate","notificationMessage","permissions","publicInviteKey","viewedSinceShareLastModified","totalMemberCount","totalResourceCount","owner","sharer","member","resource","resourceSummaryGroup","link"};

  @Override
  public String[] getChildNames() {
    return Share.propertyNames;
  }
}
