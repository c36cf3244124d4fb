/*
 * Holds the token, checksum and size of uploaded content. addValue fills it by name and getValue
 * reads it back. putProperty describes each name and getChildNames lists them, so all four must
 * agree when a property is added.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * Uploaded content, known by its token.
 */
public class Content extends DVObject {
  protected String contentToken;
  protected String checksum;
  /**
   * Size is a Long object, so it stays null when the answer has no size instead of reading as
   * zero.
   */
  protected Long size;

  public Content() {
    super();
    this.path = "Content";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  /**
   * Only getters exist; the values reach this object through addValue.
   */
  public final String getContentToken() {
    return contentToken;
  }

  public final String getChecksum() {
    return checksum;
  }

  public final Long getSize() {
    return size;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    // Each value is cast without a check, so a size that arrives as an Integer throws
    // ClassCastException.
    if ("contentToken".equals(propertyName)) {
      this.contentToken = (String) value;
    } else if ("checksum".equals(propertyName)) {
      this.checksum = (String) value;
    } else if ("size".equals(propertyName)) {
      this.size = (Long) value;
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
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are set before the branch, so an unknown name reaches the superclass
    // with these already filled in.
    propertyInfo.label = "com.bridato.lcc.dv.model.Content";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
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
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  private static final String[] propertyNames = {"contentToken","checksum","size"};

  @Override
  public String[] getChildNames() {
    return Content.propertyNames;
  }
}
