/*
 * Model of what the store holds about an object: content token, content type, size, checksum and
 * creation time. The serializer learns each property's type from putProperty, sets values through
 * addValue and reads them through getValue, in the order given by getChildNames. Unknown names go
 * to OSGObject. created has no getter and is readable only through getValue.
 */
package com.bridato.lcc.osg.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;

/**
 * What the store holds about an object.
 */
public class Metadata extends OSGObject {
  protected String contentToken;
  protected String contentType;
  protected Long size;
  protected String checksum;
  /**
   * Set only through addValue("created", ...), which expects a Date object.
   */
  protected Date created;

  public Metadata() {
    super();
    this.path = "Metadata";
    this.kind = "http://osg.bridato.com/ns/1.0";
  }

  public final String getContentToken() {
    return contentToken;
  }

  public final String getContentType() {
    return contentType;
  }

  public final Long getSize() {
    return size;
  }

  public final String getChecksum() {
    return checksum;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("contentToken".equals(propertyName)) {
      this.contentToken = (String) value;
    } else if ("contentType".equals(propertyName)) {
      this.contentType = (String) value;
    } else if ("size".equals(propertyName)) {
      // The value must be a Long, matching the java.lang.Long type declared in putProperty; an
      // Integer would throw ClassCastException.
      this.size = (Long) value;
    } else if ("checksum".equals(propertyName)) {
      this.checksum = (String) value;
    } else if ("created".equals(propertyName)) {
      // Cast to Date, so the serializer has to turn the JSON text into a Date before calling this
      // method, as the java.util.Date type in putProperty tells it to.
      this.created = (Date) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("contentToken".equals(propertyName)) {
      return this.contentToken;
    } else if ("contentType".equals(propertyName)) {
      return this.contentType;
    } else if ("size".equals(propertyName)) {
      return this.size;
    } else if ("checksum".equals(propertyName)) {
      return this.checksum;
    } else if ("created".equals(propertyName)) {
      return this.created;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Set before the name check, so they apply to every name, including those passed on to the
    // base class.
    propertyInfo.label = "com.bridato.lcc.osg.model.Metadata";
    propertyInfo.namespace = "http://osg.bridato.com/ns/1.0";
    if ("contentToken".equals(propertyName)) {
      propertyInfo.name = "contentToken";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("contentType".equals(propertyName)) {
      propertyInfo.name = "contentType";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("size".equals(propertyName)) {
      propertyInfo.name = "size";
      propertyInfo.type = "java.lang.Long";
      propertyInfo.flags = 8;
    } else if ("checksum".equals(propertyName)) {
      propertyInfo.name = "checksum";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("created".equals(propertyName)) {
      propertyInfo.name = "created";
      propertyInfo.type = "java.util.Date";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Five names, matching the five branches of addValue, getValue and putProperty; the property
   * order here differs from the one in Content.
   */
  private static final String[] propertyNames = {"contentToken","contentType","size","checksum","created"};

  @Override
  public String[] getChildNames() {
    return Metadata.propertyNames;
  }
}
