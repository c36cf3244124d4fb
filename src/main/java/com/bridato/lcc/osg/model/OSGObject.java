/*
 * Base of the object store's model classes. It sets the shared kind. Its putProperty maps the root
 * member names of an answer ("content", "metadata", "errors") to the model classes the serializer
 * should build for them. Subclasses pass unknown names up to this method.
 */
package com.bridato.lcc.osg.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

/**
 * Base of the object store's model classes; describes the root members of its answers.
 */
public class OSGObject extends LCCObject {
  public OSGObject() {
    super();
    // Subclass constructors call this first and then set kind to the same value again.
    this.kind = "http://osg.bridato.com/ns/1.0";
  }

  /**
   * Maps the root elements of the answers to their model classes.
   */
  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // A name other than these three leaves propertyInfo untouched; subclasses reach this method
    // for any name they do not handle.
    if ("content".equals(propertyName)) {
      propertyInfo.name = "content";
      propertyInfo.type = "com.bridato.lcc.osg.model.Content";
      propertyInfo.flags = 8;
    } else if ("metadata".equals(propertyName)) {
      propertyInfo.name = "metadata";
      propertyInfo.type = "com.bridato.lcc.osg.model.Metadata";
      propertyInfo.flags = 8;
    } else if ("errors".equals(propertyName)) {
      propertyInfo.name = "errors";
      propertyInfo.type = "com.bridato.lcc.osg.model.Errors";
      propertyInfo.flags = 8;
    }
  }
}
