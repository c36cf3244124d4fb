/*
 * Models a count answer holding one Integer, which the serializer fills and reads through the name
 * switches in addValue, getValue and putProperty.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * The number of shares.
 */
public class Count extends CSObject {
  /**
   * Stays null until addValue receives "value".
   */
  protected Integer value;

  public Count() {
    super();
    this.path = "Count";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final Integer getValue() {
    return value;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("value".equals(propertyName)) {
      // putProperty declares java.lang.Integer for this name. A value of any other type makes this
      // cast throw ClassCastException.
      this.value = (Integer) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("value".equals(propertyName)) {
      return this.value;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // label and namespace are set before the name check, so even names passed on to CSObject come
    // back with Count's label.
    propertyInfo.label = "com.bridato.lcc.cs.model.Count";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("value".equals(propertyName)) {
      propertyInfo.name = "value";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * One array is shared by all instances and returned as it is by getChildNames, so it must not be
   * changed. Its names must match those the switches above accept.
   */
  private static final String[] propertyNames = {"value"};

  @Override
  public String[] getChildNames() {
    return Count.propertyNames;
  }
}
