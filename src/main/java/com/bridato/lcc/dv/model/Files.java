/*
 * Keeps a list of File elements for the property-based serializer. addValue appends each file
 * element, getValue returns the list, and putProperty describes it as a Vector of File. Other
 * names go to the superclass.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A list of files, as sent to create files and as answered.
 */
public class Files extends DVObject {
  /**
   * Filled only by appending, in arrival order. JobResult holds one Files object as its files
   * value.
   */
  protected Vector files = new Vector();

  public Files() {
    super();
    this.path = "Files";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  public final Vector getFiles() {
    return files;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    // Each call adds one element; a name other than exactly "file" never reaches this list.
    if ("file".equals(propertyName)) {
      this.files.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("file".equals(propertyName)) {
      return this.files;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.dv.model.Files";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("file".equals(propertyName)) {
      propertyInfo.name = "file";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.dv.model.File";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  private static final String[] propertyNames = {"file"};

  @Override
  public String[] getChildNames() {
    return Files.propertyNames;
  }
}
