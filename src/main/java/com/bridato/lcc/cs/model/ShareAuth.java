/*
 * Holds the single token for access to a share, set and read by name through addValue, getValue
 * and putProperty, with any other name going to CSObject.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * The token that gives access to a share.
 */
public class ShareAuth extends CSObject {
  /**
   * The token has no setter; addValue("token") is the only way it is filled.
   */
  protected String token;

  public ShareAuth() {
    super();
    this.path = "ShareAuth";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final String getToken() {
    return token;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("token".equals(propertyName)) {
      // A non-String value throws ClassCastException; null clears the token.
      this.token = (String) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("token".equals(propertyName)) {
      return this.token;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.ShareAuth";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("token".equals(propertyName)) {
      propertyInfo.name = "token";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Only one name is listed, so a caller walking the child names sees just "token" from this
   * class.
   */
  private static final String[] propertyNames = {"token"};

  @Override
  public String[] getChildNames() {
    return ShareAuth.propertyNames;
  }
}
