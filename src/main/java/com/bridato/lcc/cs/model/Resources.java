/*
 * Collects one page of Resource entries and its links, built one element at a time. addValue
 * appends each "resource" or "link" value to its Vector, getValue and the getters return those
 * same Vectors, and putProperty declares both as Vectors with their element classes.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A page of the resources of a share.
 */
public class Resources extends CSObject {
  /**
   * The element name is the singular "resource"; each addValue call adds one entry, and both
   * Vectors start empty, never null.
   */
  protected Vector resources = new Vector();
  protected Vector links = new Vector();

  public Resources() {
    super();
    this.path = "Resources";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  /**
   * Returns the live Vector, so caller changes alter this page.
   */
  public final Vector getResources() {
    return resources;
  }

  public final Vector getLinks() {
    return links;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("resource".equals(propertyName)) {
      // No type check happens on append; any object passed here lands in resources.
      this.resources.addElement(value);
    } else if ("link".equals(propertyName)) {
      this.links.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("resource".equals(propertyName)) {
      return this.resources;
    } else if ("link".equals(propertyName)) {
      return this.links;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.Resources";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("resource".equals(propertyName)) {
      propertyInfo.name = "resource";
      propertyInfo.type = "java.util.Vector";
      // typeOverride names Resource as the class of this Vector's elements.
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.Resource";
      propertyInfo.flags = 8;
    } else if ("link".equals(propertyName)) {
      propertyInfo.name = "link";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.Link";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  private static final String[] propertyNames = {"resource","link"};

  @Override
  public String[] getChildNames() {
    return Resources.propertyNames;
  }
}
