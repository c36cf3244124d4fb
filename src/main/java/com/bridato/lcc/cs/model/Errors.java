/*
 * Collects the error children of an answer into a Vector of Error objects, in document order.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * The errors the share service answered with.
 */
public class Errors extends CSObject {
  /**
   * Created when the object is built, so getErrors never returns null; an answer with no error
   * children leaves it empty.
   */
  protected Vector errors = new Vector();

  public Errors() {
    super();
    this.path = "Errors";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final Vector getErrors() {
    return errors;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("error".equals(propertyName)) {
      // Every "error" child is appended, so order follows the answer and duplicates are kept.
      this.errors.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("error".equals(propertyName)) {
      // The singular name "error" returns the whole Vector, the same object getErrors returns.
      return this.errors;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.Errors";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("error".equals(propertyName)) {
      propertyInfo.name = "error";
      propertyInfo.type = "java.util.Vector";
      // type marks the property as a Vector, and typeOverride names the class of each element.
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.Error";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  private static final String[] propertyNames = {"error"};

  @Override
  public String[] getChildNames() {
    return Errors.propertyNames;
  }
}
