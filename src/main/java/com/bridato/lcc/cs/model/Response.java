/*
 * Carries a status number and an Error for one reply, set and read by name through the same
 * addValue, getValue and putProperty dispatch as the other model classes, with unknown names going
 * to CSObject.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A member's answer to a share notification.
 */
public class Response extends CSObject {
  /**
   * Neither field has a setter; both are filled only through addValue.
   */
  protected Integer status;
  protected Error error;

  public Response() {
    super();
    this.path = "Response";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final Integer getStatus() {
    return status;
  }

  public final Error getError() {
    return error;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("status".equals(propertyName)) {
      // The value must be an Integer; null passes the cast and leaves status null.
      this.status = (Integer) value;
    } else if ("error".equals(propertyName)) {
      // putProperty declares this property as com.bridato.lcc.cs.model.Error, so this cast expects
      // that class.
      this.error = (Error) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("status".equals(propertyName)) {
      return this.status;
    } else if ("error".equals(propertyName)) {
      return this.error;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.Response";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("status".equals(propertyName)) {
      propertyInfo.name = "status";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else if ("error".equals(propertyName)) {
      propertyInfo.name = "error";
      propertyInfo.type = "com.bridato.lcc.cs.model.Error";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Must stay in step with the two names handled above.
   */
  private static final String[] propertyNames = {"status","error"};

  @Override
  public String[] getChildNames() {
    return Response.propertyNames;
  }
}
