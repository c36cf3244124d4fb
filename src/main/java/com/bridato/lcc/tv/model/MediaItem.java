/*
 * Models one item to show on the TV: a TVObject holding two string properties, contentToken and
 * mimeType. addValue, getValue and putProperty handle these two names and pass any other name to
 * TVObject. getChildNames lists them. Through this the serialization code reads and fills the item
 * by property name, and DisplayState holds it as its content.
 */
package com.bridato.lcc.tv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * An item to show on the TV: its content token and type.
 */
public class MediaItem extends TVObject {
  protected String contentToken;
  protected String mimeType;

  public MediaItem() {
    super();
    this.path = "MediaItem";
    this.kind = "http://tv.bridato.com/ns/1.0";
  }

  public final String getContentToken() {
    return contentToken;
  }

  public final void setContentToken(String value) {
    this.contentToken = value;
  }

  public final String getMimeType() {
    return mimeType;
  }

  public final void setMimeType(String value) {
    this.mimeType = value;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("contentToken".equals(propertyName)) {
      // The casts throw ClassCastException when the value is not a String.
      this.contentToken = (String) value;
    } else if ("mimeType".equals(propertyName)) {
      this.mimeType = (String) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("contentToken".equals(propertyName)) {
      return this.contentToken;
    } else if ("mimeType".equals(propertyName)) {
      return this.mimeType;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are set before the name check, so a name handed to TVObject arrives with
    // this class's values already filled in.
    propertyInfo.label = "com.bridato.lcc.tv.model.MediaItem";
    propertyInfo.namespace = "http://tv.bridato.com/ns/1.0";
    if ("contentToken".equals(propertyName)) {
      propertyInfo.name = "contentToken";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("mimeType".equals(propertyName)) {
      propertyInfo.name = "mimeType";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * getChildNames returns this array as it is, in this order. Every name added here needs a
   * matching case in addValue, getValue and putProperty.
   */
  private static final String[] propertyNames = {"contentToken","mimeType"};

  @Override
  public String[] getChildNames() {
    return MediaItem.propertyNames;
  }
}
