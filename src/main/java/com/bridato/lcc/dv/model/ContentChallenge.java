/*
 * Holds a challenge's token, offset and length, filled by name through addValue. getValue,
 * putProperty and getChildNames cover the same three names.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * Asks for the hash of a range of the content, salted with the token.
 */
public class ContentChallenge extends DVObject {
  protected String token;
  /**
   * Offset is a Long and length an Integer; both stay null until a value arrives, and addValue
   * casts to exactly these classes.
   */
  protected Long offset;
  protected Integer length;

  public ContentChallenge() {
    super();
    this.path = "ContentChallenge";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  /**
   * Read-only from outside; the values are set only through addValue.
   */
  public final String getToken() {
    return token;
  }

  public final Long getOffset() {
    return offset;
  }

  public final Integer getLength() {
    return length;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("token".equals(propertyName)) {
      this.token = (String) value;
    } else if ("offset".equals(propertyName)) {
      // A numeric value of another class, such as an Integer offset, throws ClassCastException
      // here.
      this.offset = (Long) value;
    } else if ("length".equals(propertyName)) {
      this.length = (Integer) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("token".equals(propertyName)) {
      return this.token;
    } else if ("offset".equals(propertyName)) {
      return this.offset;
    } else if ("length".equals(propertyName)) {
      return this.length;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are set before the branch, so they are in place when an unknown name
    // falls through to the superclass.
    propertyInfo.label = "com.bridato.lcc.dv.model.ContentChallenge";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("token".equals(propertyName)) {
      propertyInfo.name = "token";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("offset".equals(propertyName)) {
      propertyInfo.name = "offset";
      propertyInfo.type = "java.lang.Long";
      propertyInfo.flags = 8;
    } else if ("length".equals(propertyName)) {
      propertyInfo.name = "length";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Gives the order of names that getChildNames returns. A new property needs an entry here and a
   * branch in each of the three methods above.
   */
  private static final String[] propertyNames = {"token","offset","length"};

  @Override
  public String[] getChildNames() {
    return ContentChallenge.propertyNames;
  }
}
