/*
 * Holds the answer to a challenge as a token and a response string. It can be filled through its
 * setters or by name through addValue, and getValue, putProperty and getChildNames cover the same
 * two names.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * The answer to one content challenge.
 */
public class ContentChallengeResponse extends DVObject {
  protected String token;
  protected String response;

  public ContentChallengeResponse() {
    super();
    this.path = "ContentChallengeResponse";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  public final String getToken() {
    return token;
  }

  /**
   * The setters and addValue write the same fields, so whichever runs last wins.
   */
  public final void setToken(String value) {
    this.token = value;
  }

  public final String getResponse() {
    return response;
  }

  public final void setResponse(String value) {
    this.response = value;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    // Values are cast to String without a check; a value of any other class throws
    // ClassCastException.
    if ("token".equals(propertyName)) {
      this.token = (String) value;
    } else if ("response".equals(propertyName)) {
      this.response = (String) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("token".equals(propertyName)) {
      return this.token;
    } else if ("response".equals(propertyName)) {
      return this.response;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are set before the branch, so they are already filled in when an unknown
    // name goes to the superclass.
    propertyInfo.label = "com.bridato.lcc.dv.model.ContentChallengeResponse";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("token".equals(propertyName)) {
      propertyInfo.name = "token";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("response".equals(propertyName)) {
      propertyInfo.name = "response";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * One array is shared by all instances through getChildNames, and it must list exactly the names
   * the three methods above handle.
   */
  private static final String[] propertyNames = {"token","response"};

  @Override
  public String[] getChildNames() {
    return ContentChallengeResponse.propertyNames;
  }
}
