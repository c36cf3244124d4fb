/*
 * Collects one page of Share entries and its links, built one element at a time. addValue appends
 * each "share" or "link" value to its Vector, getValue and the getters return those Vectors, and
 * putProperty declares both as Vectors with their element classes.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A page of shares.
 */
public class Shares extends CSObject {
  /**
   * Both Vectors start empty rather than null and only grow; nothing here removes entries.
   */
  protected Vector shares = new Vector();
  protected Vector links = new Vector();

  public Shares() {
    super();
    this.path = "Shares";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  /**
   * Returns the live Vector, so caller changes alter this page.
   */
  public final Vector getShares() {
    return shares;
  }

  public final Vector getLinks() {
    return links;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("share".equals(propertyName)) {
      // No type check happens on append, so any object, including null, lands in shares.
      this.shares.addElement(value);
    } else if ("link".equals(propertyName)) {
      this.links.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("share".equals(propertyName)) {
      return this.shares;
    } else if ("link".equals(propertyName)) {
      return this.links;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.Shares";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("share".equals(propertyName)) {
      propertyInfo.name = "share";
      propertyInfo.type = "java.util.Vector";
      // typeOverride names Share as the class of this Vector's elements.
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.Share";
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

  private static final String[] propertyNames = {"share","link"};

  @Override
  public String[] getChildNames() {
    return Shares.propertyNames;
  }
}
