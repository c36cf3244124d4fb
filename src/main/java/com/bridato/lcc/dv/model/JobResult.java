/*
 * Holds what a finished job made as a single nested Files object for the property-based
 * serializer. addValue stores it, getValue reads it back and putProperty describes its type. All
 * other names go to the superclass.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * What a finished job made.
 */
public class JobResult extends DVObject {
  /**
   * Null until a files value is added. Unlike the list classes, a second value replaces the first.
   */
  protected Files files;

  public JobResult() {
    super();
    this.path = "JobResult";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  public final Files getFiles() {
    return files;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("files".equals(propertyName)) {
      // The cast throws ClassCastException if the value is not a Files object.
      this.files = (Files) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("files".equals(propertyName)) {
      return this.files;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.dv.model.JobResult";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("files".equals(propertyName)) {
      propertyInfo.name = "files";
      // A single nested object, so the type alone names its class and no typeOverride is set.
      propertyInfo.type = "com.bridato.lcc.dv.model.Files";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  private static final String[] propertyNames = {"files"};

  @Override
  public String[] getChildNames() {
    return JobResult.propertyNames;
  }
}
