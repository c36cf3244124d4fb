/*
 * Holds the list of content challenge responses for the property-based serializer. The serializer
 * feeds each element in through addValue, reads the whole list back through getValue, learns the
 * child name from getChildNames and asks putProperty to describe it. Any name this class does not
 * handle is passed to the superclass in each of these methods.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * The answers to the content challenges of a query.
 */
public class ContentChallengeResponses extends DVObject {
  /**
   * Starts empty and only grows. Each addValue under the element name appends, so repeated or
   * duplicate responses are all kept in arrival order.
   */
  protected Vector contentChallengeResponses = new Vector();

  public ContentChallengeResponses() {
    super();
    this.path = "ContentChallengeResponses";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  public final Vector getContentChallengeResponses() {
    return contentChallengeResponses;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    // The match is exact and case-sensitive, so a plural or capitalised name falls through to the
    // superclass.
    if ("contentChallengeResponse".equals(propertyName)) {
      this.contentChallengeResponses.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("contentChallengeResponse".equals(propertyName)) {
      return this.contentChallengeResponses;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are written before the name is checked, so they are set on every call,
    // including those passed to the superclass.
    propertyInfo.label = "com.bridato.lcc.dv.model.ContentChallengeResponses";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("contentChallengeResponse".equals(propertyName)) {
      propertyInfo.name = "contentChallengeResponse";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.dv.model.ContentChallengeResponse";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  private static final String[] propertyNames = {"contentChallengeResponse"};

  @Override
  public String[] getChildNames() {
    return ContentChallengeResponses.propertyNames;
  }
}
