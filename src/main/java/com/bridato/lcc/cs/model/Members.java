/*
 * Models a page of share members. Member children become Member objects and link children become
 * Link objects, each appended in order to its own Vector. The element names are singular and the
 * getters return the whole lists.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * The members of a share.
 */
public class Members extends CSObject {
  /**
   * Both Vectors are created when the object is built, so neither getter ever returns null; a page
   * without members or links leaves them empty.
   */
  protected Vector members = new Vector();
  protected Vector links = new Vector();

  public Members() {
    super();
    this.path = "Members";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final Vector getMembers() {
    return members;
  }

  public final Vector getLinks() {
    return links;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("member".equals(propertyName)) {
      // Children are appended in the order they arrive, and duplicates are kept.
      this.members.addElement(value);
    } else if ("link".equals(propertyName)) {
      this.links.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    // The singular names return the whole Vector, the same object the matching getter returns.
    if ("member".equals(propertyName)) {
      return this.members;
    } else if ("link".equals(propertyName)) {
      return this.links;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.Members";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("member".equals(propertyName)) {
      propertyInfo.name = "member";
      propertyInfo.type = "java.util.Vector";
      // typeOverride gives the element class for each Vector: Member for "member", and Link for
      // "link" below.
      propertyInfo.typeOverride = "com.bridato.lcc.cs.model.Member";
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

  /**
   * Shared by all instances. The names must be the singular element names the switches accept.
   */
  private static final String[] propertyNames = {"member","link"};

  @Override
  public String[] getChildNames() {
    return Members.propertyNames;
  }
}
