/*
 * Models one error from the share service: an Integer code and message and source strings.
 * addValue, getValue and putProperty switch on the same three element names. Any other name goes
 * to CSObject, which can still resolve root element names.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * One error of the share service.
 */
public class Error extends CSObject {
  /**
   * Each field stays null when its element is missing from the answer.
   */
  protected Integer code;
  protected String message;
  protected String source;

  public Error() {
    super();
    this.path = "Error";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final Integer getCode() {
    return code;
  }

  public final String getMessage() {
    return message;
  }

  public final String getSource() {
    return source;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("code".equals(propertyName)) {
      // The casts follow the types putProperty declares. For example, a code that was not parsed
      // as an Integer throws ClassCastException here.
      this.code = (Integer) value;
    } else if ("message".equals(propertyName)) {
      this.message = (String) value;
    } else if ("source".equals(propertyName)) {
      this.source = (String) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("code".equals(propertyName)) {
      return this.code;
    } else if ("message".equals(propertyName)) {
      return this.message;
    } else if ("source".equals(propertyName)) {
      return this.source;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // label and namespace are written first, so they apply even when CSObject handles the name.
    propertyInfo.label = "com.bridato.lcc.cs.model.Error";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("code".equals(propertyName)) {
      propertyInfo.name = "code";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else if ("message".equals(propertyName)) {
      propertyInfo.name = "message";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("source".equals(propertyName)) {
      propertyInfo.name = "source";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Returned by getChildNames for every instance. The order and spelling must agree with the three
   * switches.
   */
  private static final String[] propertyNames = {"code","message","source"};

  @Override
  public String[] getChildNames() {
    return Error.propertyNames;
  }
}
