/*
 * Holds the item path of a command and maps the child named path to its own field through the
 * property methods.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A command on an item of the vault, which the item's path names.
 */
public class Command extends DVObject {
  /**
   * The child named path is stored here because path is already the inherited field, which the
   * constructor sets to Command.
   */
  protected String itemPath;

  public Command() {
    super();
    this.path = "Command";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  @Override
  public void addValue(String propertyName, Object value) {
    // Matching on path, here and in getValue, reads and writes itemPath and never the inherited
    // path field.
    if ("path".equals(propertyName)) {
      this.itemPath = (String) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("path".equals(propertyName)) {
      return this.itemPath;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.dv.model.Command";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    // A cast failure is not possible here only if the value arrives as a String; addValue casts
    // without a check.
    if ("path".equals(propertyName)) {
      propertyInfo.name = "path";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  private static final String[] propertyNames = {"path"};

  @Override
  public String[] getChildNames() {
    return Command.propertyNames;
  }
}
