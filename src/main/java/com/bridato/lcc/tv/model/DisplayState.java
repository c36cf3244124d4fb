/*
 * Models what the TV displays: a TVObject whose one child, content, is a MediaItem. addValue,
 * getValue and putProperty handle "content" and pass every other name to TVObject, and
 * getChildNames lists it. Through these the serialization code reads and fills the object by
 * property name.
 */
package com.bridato.lcc.tv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * What the TV shows.
 */
public class DisplayState extends TVObject {
  protected MediaItem content;

  public DisplayState() {
    super();
    this.path = "DisplayState";
    this.kind = "http://tv.bridato.com/ns/1.0";
  }

  public final MediaItem getContent() {
    return content;
  }

  /**
   * Sets the same field that getContent reads.
   */
  public final void setMediaItem(MediaItem value) {
    this.content = value;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("content".equals(propertyName)) {
      // The cast throws ClassCastException for a value that is not a MediaItem.
      this.content = (MediaItem) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("content".equals(propertyName)) {
      return this.content;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are set before the name check, so a name handed to TVObject arrives with
    // this class's values already filled in.
    propertyInfo.label = "com.bridato.lcc.tv.model.DisplayState";
    propertyInfo.namespace = "http://tv.bridato.com/ns/1.0";
    if ("content".equals(propertyName)) {
      propertyInfo.name = "content";
      propertyInfo.type = "com.bridato.lcc.tv.model.MediaItem";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Each name here has a case in addValue, getValue and putProperty.
   */
  private static final String[] propertyNames = {"content"};

  @Override
  public String[] getChildNames() {
    return DisplayState.propertyNames;
  }
}
