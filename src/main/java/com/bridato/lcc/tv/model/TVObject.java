/*
 * Base of the TV model classes: it gives every subclass the TV namespace as kind and describes the
 * three root elements displayState, playbackState and mediaItem, so that a reader given a TVObject
 * as descriptor can pick the class to build. Any other name leaves the PropertyInfo untouched,
 * with a null name.
 */
package com.bridato.lcc.tv.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

/**
 * Base of the TV model classes; describes the root elements of the TV service's bodies.
 */
public class TVObject extends LCCObject {
  public TVObject() {
    super();
    this.kind = "http://tv.bridato.com/ns/1.0";
  }

  /**
   * Maps the root elements of the answers to their model classes.
   */
  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // There is no superclass call, so an unknown name keeps a null name, which
    // JSONModelSerializer.readRoot treats as "not a root element".
    if ("displayState".equals(propertyName)) {
      propertyInfo.name = "displayState";
      propertyInfo.type = "com.bridato.lcc.tv.model.DisplayState";
      propertyInfo.flags = 8;
    } else if ("playbackState".equals(propertyName)) {
      propertyInfo.name = "playbackState";
      propertyInfo.type = "com.bridato.lcc.tv.model.PlaybackState";
      propertyInfo.flags = 8;
    } else if ("mediaItem".equals(propertyName)) {
      propertyInfo.name = "mediaItem";
      propertyInfo.type = "com.bridato.lcc.tv.model.MediaItem";
      propertyInfo.flags = 8;
    }
  }
}
