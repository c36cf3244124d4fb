/*
 * Holds the two lists of a content answer, the contents and the challenges, for the property-based
 * serializer. addValue routes each incoming element to one list by its property name, and getValue
 * hands back the whole list. putProperty describes each name as a Vector with its element class,
 * and getChildNames gives content before contentChallenge. Any other name goes to the superclass.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * The answer to a content query: the matching contents, or challenges to prove the content is held.
 */
public class Contents extends DVObject {
  /**
   * Both lists start empty and are filled independently; nothing here requires either one to be
   * non-empty.
   */
  protected Vector contents = new Vector();
  protected Vector contentChallenges = new Vector();

  public Contents() {
    super();
    this.path = "Contents";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  /**
   * Returns the live list, not a copy, so a caller's changes show in later getValue calls.
   */
  public final Vector getContents() {
    return contents;
  }

  public final Vector getContentChallenges() {
    return contentChallenges;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    // The names are matched exactly, so "contents" or "Content" fall through to the superclass
    // rather than landing in a list.
    if ("content".equals(propertyName)) {
      this.contents.addElement(value);
    } else if ("contentChallenge".equals(propertyName)) {
      this.contentChallenges.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("content".equals(propertyName)) {
      return this.contents;
    } else if ("contentChallenge".equals(propertyName)) {
      return this.contentChallenges;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.dv.model.Contents";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("content".equals(propertyName)) {
      propertyInfo.name = "content";
      propertyInfo.type = "java.util.Vector";
      // Only the list properties set typeOverride, pairing the Vector type with the class of its
      // elements.
      propertyInfo.typeOverride = "com.bridato.lcc.dv.model.Content";
      propertyInfo.flags = 8;
    } else if ("contentChallenge".equals(propertyName)) {
      propertyInfo.name = "contentChallenge";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.dv.model.ContentChallenge";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  private static final String[] propertyNames = {"content","contentChallenge"};

  @Override
  public String[] getChildNames() {
    return Contents.propertyNames;
  }
}
