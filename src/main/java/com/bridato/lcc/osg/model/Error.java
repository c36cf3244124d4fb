/*
 * Model of one object store error with a numeric code and a message. Like the other model classes,
 * it handles its own two names in addValue, getValue and putProperty and hands every other name to
 * OSGObject.
 */
package com.bridato.lcc.osg.model;

import com.bridato.serialization.PropertyInfo;

/**
 * One error of the object store.
 */
public class Error extends OSGObject {
  protected Integer code;
  protected String message;

  /**
   * Sets path and kind after super(), so these values replace whatever the base constructor set.
   */
  public Error() {
    super();
    this.path = "Error";
    this.kind = "http://osg.bridato.com/ns/1.0";
  }

  public final Integer getCode() {
    return code;
  }

  public final String getMessage() {
    return message;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("code".equals(propertyName)) {
      // The value must already be an Integer; any other numeric type makes this cast throw, which
      // is why putProperty declares java.lang.Integer for "code".
      this.code = (Integer) value;
    } else if ("message".equals(propertyName)) {
      this.message = (String) value;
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
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Written first for every name, so an unknown name still gets this class's label and namespace
    // before the base class runs.
    propertyInfo.label = "com.bridato.lcc.osg.model.Error";
    propertyInfo.namespace = "http://osg.bridato.com/ns/1.0";
    if ("code".equals(propertyName)) {
      propertyInfo.name = "code";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else if ("message".equals(propertyName)) {
      propertyInfo.name = "message";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Both names must also be handled in addValue, getValue and putProperty.
   */
  private static final String[] propertyNames = {"code","message"};

  @Override
  public String[] getChildNames() {
    return Error.propertyNames;
  }
}
