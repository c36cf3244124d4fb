/*
 * Root class for the playlist models: it sets the shared kind and fills in the property info that
 * maps a playlistDefinition root to PlaylistDefinition.
 */
package com.bridato.lcc.dv.ext.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

/**
 * Base of the playlist model classes; describes the root elements of their answers.
 */
public class DVExtObject extends LCCObject {
  public DVExtObject() {
    super();
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  /**
   * Maps the root elements of the answers to their model classes.
   */
  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Any other name leaves propertyInfo as it was; the superclass is not asked.
    if ("playlistDefinition".equals(propertyName)) {
      propertyInfo.name = "playlistDefinition";
      propertyInfo.type = "com.bridato.lcc.dv.ext.model.PlaylistDefinition";
      propertyInfo.flags = 8;
    }
  }
}
