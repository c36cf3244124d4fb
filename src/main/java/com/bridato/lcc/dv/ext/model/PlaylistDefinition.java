/*
 * Holds a playlist definition that the serializer reads and fills by property name. addValue
 * stores an incoming value by name, getValue reads it back, putProperty describes each name's
 * type, and getChildNames lists the names. All four must cover the same six properties. The
 * repeated names item, label and tag each append to a Vector, while the other names replace a
 * single field.
 */
package com.bridato.lcc.dv.ext.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * A playlist as it is created: its name, items, labels and tags.
 */
public class PlaylistDefinition extends DVExtObject {
  protected String name;
  protected String description;
  /**
   * The three vectors start empty and have no setters. Their getters therefore never return null,
   * and callers edit the lists through the returned Vector itself.
   */
  protected Vector items = new Vector();
  protected Vector labels = new Vector();
  protected Vector tags = new Vector();
  protected Date date;

  public PlaylistDefinition() {
    super();
    this.path = "PlaylistDefinition";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  public final String getName() {
    return name;
  }

  public final void setName(String value) {
    this.name = value;
  }

  public final String getDescription() {
    return description;
  }

  public final void setDescription(String value) {
    this.description = value;
  }

  /**
   * Returns the live Vector, not a copy, so changes made through it show up in getValue.
   */
  public final Vector getItems() {
    return items;
  }

  public final Vector getLabels() {
    return labels;
  }

  public final Vector getTags() {
    return tags;
  }

  public final Date getDate() {
    return date;
  }

  public final void setDate(Date value) {
    this.date = value;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("name".equals(propertyName)) {
      this.name = (String) value;
    } else if ("description".equals(propertyName)) {
      this.description = (String) value;
    } else if ("item".equals(propertyName)) {
      this.items.addElement(value);
    } else if ("label".equals(propertyName)) {
      this.labels.addElement(value);
    } else if ("tag".equals(propertyName)) {
      this.tags.addElement(value);
    } else if ("date".equals(propertyName)) {
      this.date = (Date) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    // For item, label and tag this returns the whole Vector, not one element.
    if ("name".equals(propertyName)) {
      return this.name;
    } else if ("description".equals(propertyName)) {
      return this.description;
    } else if ("item".equals(propertyName)) {
      return this.items;
    } else if ("label".equals(propertyName)) {
      return this.labels;
    } else if ("tag".equals(propertyName)) {
      return this.tags;
    } else if ("date".equals(propertyName)) {
      return this.date;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are set before the branch, so they are already filled in when an unknown
    // name falls through to the superclass.
    propertyInfo.label = "com.bridato.lcc.dv.ext.model.PlaylistDefinition";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("name".equals(propertyName)) {
      propertyInfo.name = "name";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("description".equals(propertyName)) {
      propertyInfo.name = "description";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("item".equals(propertyName)) {
      // The singular names item, label and tag describe a Vector whose elements are typed as
      // String through typeOverride.
      propertyInfo.name = "item";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("label".equals(propertyName)) {
      propertyInfo.name = "label";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("tag".equals(propertyName)) {
      propertyInfo.name = "tag";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("date".equals(propertyName)) {
      propertyInfo.name = "date";
      propertyInfo.type = "java.util.Date";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * One array is shared by every instance and returned as is by getChildNames, so callers must not
   * change it. A new property needs an entry here and a branch in each of the three methods above.
   */
  private static final String[] propertyNames = {"name","description","item","label","tag","date"};

  @Override
  public String[] getChildNames() {
    return PlaylistDefinition.propertyNames;
  }
}
