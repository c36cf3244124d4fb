/*
 * Model of a stored object's content record, holding contentToken, checksum, size and contentType.
 * The serializer uses getChildNames to list the properties and putProperty to learn each name and
 * Java type. It calls addValue to set parsed values and getValue to read them back. Any name not
 * handled here falls through to OSGObject. For a property to round-trip, the same name must appear
 * in all four methods.
 */
package com.bridato.lcc.osg.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A stored object, known by its content token.
 */
public class Content extends OSGObject {
  protected String contentToken;
  protected String checksum;
  protected Long size;
  protected String contentType;

  public Content() {
    super();
    // path is set to the class's own name, and kind is the same namespace string that putProperty
    // writes into every PropertyInfo.
    this.path = "Content";
    this.kind = "http://osg.bridato.com/ns/1.0";
  }

  public final String getContentToken() {
    return contentToken;
  }

  public final String getChecksum() {
    return checksum;
  }

  public final Long getSize() {
    return size;
  }

  public final String getContentType() {
    return contentType;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("contentToken".equals(propertyName)) {
      // The casts require exactly String and Long; a size delivered as an Integer would throw
      // ClassCastException, so each cast must match the type putProperty declares for that name.
      this.contentToken = (String) value;
    } else if ("checksum".equals(propertyName)) {
      this.checksum = (String) value;
    } else if ("size".equals(propertyName)) {
      this.size = (Long) value;
    } else if ("contentType".equals(propertyName)) {
      this.contentType = (String) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("contentToken".equals(propertyName)) {
      return this.contentToken;
    } else if ("checksum".equals(propertyName)) {
      return this.checksum;
    } else if ("size".equals(propertyName)) {
      return this.size;
    } else if ("contentType".equals(propertyName)) {
      return this.contentType;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // label and namespace are written before the name check, so even for a name this class does
    // not know they carry this class's values when super.putProperty runs.
    propertyInfo.label = "com.bridato.lcc.osg.model.Content";
    propertyInfo.namespace = "http://osg.bridato.com/ns/1.0";
    if ("contentToken".equals(propertyName)) {
      propertyInfo.name = "contentToken";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("checksum".equals(propertyName)) {
      propertyInfo.name = "checksum";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("size".equals(propertyName)) {
      propertyInfo.name = "size";
      propertyInfo.type = "java.lang.Long";
      propertyInfo.flags = 8;
    } else if ("contentType".equals(propertyName)) {
      propertyInfo.name = "contentType";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * This order is the order in which getChildNames reports the properties.
   */
  private static final String[] propertyNames = {"contentToken","checksum","size","contentType"};

  @Override
  public String[] getChildNames() {
    return Content.propertyNames;
  }
}
