/*
 * Models one shared item as a set of named properties that are filled and read by name rather than
 * through fields. Parsed data arrives one property at a time through addValue, which casts and
 * stores it or appends it to links. getValue returns the same fields by name, putProperty
 * describes each name's Java type in a PropertyInfo, and getChildNames lists the names to visit.
 * All four must agree on the same thirteen names, so adding a property means changing each branch
 * and the array. Names not handled here go to the CSObject superclass in every dispatch.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * A shared item: a file, folder, playlist, contact or group.
 */
public class Resource extends CSObject {
  protected String uid;
  protected String resourceId;
  protected String name;
  protected String type;
  protected String subType;
  protected String mimeType;
  protected Long size;
  protected String contentToken;
  protected String contentUri;
  protected String itemUri;
  protected String location;
  protected Date lastModifiedDate;
  /**
   * Starts as an empty Vector rather than null, so getLinks never returns null; each "link" value
   * is appended and nothing in this class ever removes one.
   */
  protected Vector links = new Vector();

  /**
   * Sets the inherited path and kind before any property is filled; kind is the same namespace
   * string that putProperty writes.
   */
  public Resource() {
    super();
    this.path = "Resource";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  /**
   * uid and resourceId have no setters, so their values come only from addValue.
   */
  public final String getUid() {
    return uid;
  }

  public final String getResourceId() {
    return resourceId;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String value) {
    this.name = value;
  }

  public final String getType() {
    return type;
  }

  public final void setType(String value) {
    this.type = value;
  }

  public final String getSubType() {
    return subType;
  }

  public final void setSubType(String value) {
    this.subType = value;
  }

  public final String getMimeType() {
    return mimeType;
  }

  public final void setMimeType(String value) {
    this.mimeType = value;
  }

  public final Long getSize() {
    return size;
  }

  public final void setSize(Long value) {
    this.size = value;
  }

  public final String getContentToken() {
    return contentToken;
  }

  public final void setContentToken(String value) {
    this.contentToken = value;
  }

  public final String getContentUri() {
    return contentUri;
  }

  public final void setContentUri(String value) {
    this.contentUri = value;
  }

  /**
   * itemUri has a setter but no getter; its value is read back only through getValue("itemUri").
   */
  public final void setItemUri(String value) {
    this.itemUri = value;
  }

  public final String getLocation() {
    return location;
  }

  public final Date getLastModifiedDate() {
    return lastModifiedDate;
  }

  /**
   * Returns the live Vector, not a copy, so elements the caller adds or removes show up in this
   * object and in getValue("link").
   */
  public final Vector getLinks() {
    return links;
  }

  /**
   * Each branch casts the raw value to its field's type, so a value of the wrong class throws
   * ClassCastException, while null passes the cast and clears the field. A repeated scalar name
   * overwrites: "size" with Long 10 and then Long 20 leaves size at 20. Only "link" accumulates
   * values.
   */
  @Override
  public void addValue(String propertyName, Object value) {
    if ("uid".equals(propertyName)) {
      this.uid = (String) value;
    } else if ("resourceId".equals(propertyName)) {
      this.resourceId = (String) value;
    } else if ("name".equals(propertyName)) {
      this.name = (String) value;
    } else if ("type".equals(propertyName)) {
      this.type = (String) value;
    } else if ("subType".equals(propertyName)) {
      this.subType = (String) value;
    } else if ("mimeType".equals(propertyName)) {
      this.mimeType = (String) value;
    } else if ("size".equals(propertyName)) {
      // size must already be a Long; an Integer value fails this cast even though it holds a
      // number.
      this.size = (Long) value;
    } else if ("contentToken".equals(propertyName)) {
      this.contentToken = (String) value;
    } else if ("contentUri".equals(propertyName)) {
      this.contentUri = (String) value;
    } else if ("itemUri".equals(propertyName)) {
      this.itemUri = (String) value;
    } else if ("location".equals(propertyName)) {
      this.location = (String) value;
    } else if ("lastModifiedDate".equals(propertyName)) {
      // No parsing happens here; the value must already be a java.util.Date.
      this.lastModifiedDate = (Date) value;
    } else if ("link".equals(propertyName)) {
      // Vector accepts null, so a null value is appended as an element rather than ignored.
      this.links.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  /**
   * Mirrors addValue name for name; for "link" it returns the whole Vector, not the last element
   * added.
   */
  @Override
  public Object getValue(String propertyName) {
    if ("uid".equals(propertyName)) {
      return this.uid;
    } else if ("resourceId".equals(propertyName)) {
      return this.resourceId;
    } else if ("name".equals(propertyName)) {
      return this.name;
    } else if ("type".equals(propertyName)) {
      return this.type;
    } else if ("subType".equals(propertyName)) {
      return this.subType;
    } else if ("mimeType".equals(propertyName)) {
      return this.mimeType;
    } else if ("size".equals(propertyName)) {
      return this.size;
    } else if ("contentToken".equals(propertyName)) {
      return this.contentToken;
    } else if ("contentUri".equals(propertyName)) {
      return this.contentUri;
    } else if ("itemUri".equals(propertyName)) {
      return this.itemUri;
    } else if ("location".equals(propertyName)) {
      return this.location;
    } else if ("lastModifiedDate".equals(propertyName)) {
      return this.lastModifiedDate;
    } else if ("link".equals(propertyName)) {
      return this.links;
    } else {
      return super.getValue(propertyName);
    }
  }

  /**
   * Fills the caller's PropertyInfo in place and returns nothing. Label and namespace are written
   * before the dispatch, so they are already set when an unknown name falls through to the
   * superclass.
   */
  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.Resource";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("uid".equals(propertyName)) {
      propertyInfo.name = "uid";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("resourceId".equals(propertyName)) {
      propertyInfo.name = "resourceId";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("name".equals(propertyName)) {
      propertyInfo.name = "name";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("type".equals(propertyName)) {
      propertyInfo.name = "type";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("subType".equals(propertyName)) {
      propertyInfo.name = "subType";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("mimeType".equals(propertyName)) {
      propertyInfo.name = "mimeType";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("size".equals(propertyName)) {
      propertyInfo.name = "size";
      propertyInfo.type = "java.lang.Long";
      propertyInfo.flags = 8;
    } else if ("contentToken".equals(propertyName)) {
      propertyInfo.name = "contentToken";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("contentUri".equals(propertyName)) {
      propertyInfo.name = "contentUri";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("itemUri".equals(propertyName)) {
      propertyInfo.name = "itemUri";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("location".equals(propertyName)) {
      propertyInfo.name = "location";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("lastModifiedDate".equals(propertyName)) {
      propertyInfo.name = "lastModifiedDate";
      propertyInfo.type = "java.util.Date";
      propertyInfo.flags = 8;
    } else if ("link".equals(propertyName)) {
      // The declared type is the Vector; typeOverride names Link as the class of the elements it
      // holds.
      propertyInfo.name = "link";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.Link";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Spelling must match the string branches above. getChildNames returns this one shared array for
   * every instance, so callers must not modify it.
   */
  private static final String[] propertyNames = {"uid","resourceId","name","type","subType","mimeType","size","contentToken","contentUri","itemUri","location","lastModifiedDate","link"};

  @Override
  public String[] getChildNames() {
    return Resource.propertyNames;
  }
}
