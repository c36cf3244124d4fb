/*
 * Models a link carrying a rel string and an href string, read and written by the serializer under
 * those two names.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A link to a related page, such as the next or previous one.
 */
public class Link extends CSObject {
  /**
   * Both fields stay null when the answer leaves them out.
   */
  protected String rel;
  protected String href;

  public Link() {
    super();
    this.path = "Link";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final String getRel() {
    return rel;
  }

  public final String getHref() {
    return href;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("rel".equals(propertyName)) {
      this.rel = (String) value;
    } else if ("href".equals(propertyName)) {
      // A repeated rel or href overwrites the earlier value, so the last one wins.
      this.href = (String) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("rel".equals(propertyName)) {
      return this.rel;
    } else if ("href".equals(propertyName)) {
      return this.href;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.Link";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    // Both properties here carry flags 16, while every other property in these model classes
    // carries 8.
    if ("rel".equals(propertyName)) {
      propertyInfo.name = "rel";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 16;
    } else if ("href".equals(propertyName)) {
      propertyInfo.name = "href";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 16;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Shared by all instances. Order and spelling must match the switches above.
   */
  private static final String[] propertyNames = {"rel","href"};

  @Override
  public String[] getChildNames() {
    return Link.propertyNames;
  }
}
