/*
 * Base of the share service's model classes. Each subclass answers the serializer through
 * putProperty, addValue, getValue and getChildNames, and hands names it does not know to its
 * superclass. Here putProperty maps the root element names of answers to the fully qualified names
 * of their model classes, giving every one the same flags. The constructor sets kind, and every
 * subclass constructor sets the same kind again before setting its own path.
 */
package com.bridato.lcc.cs.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

/**
 * Base of the share service's model classes; describes the root elements of its answers.
 */
public class CSObject extends LCCObject {
  /**
   * kind holds the same namespace string that the subclasses' putProperty methods write into
   * propertyInfo.namespace.
   */
  public CSObject() {
    super();
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  /**
   * Maps the root elements of the answers to their model classes.
   */
  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Names outside this table leave propertyInfo untouched and are not passed on to LCCObject.
    // Subclasses send unknown names here, so a name such as "error" met inside a Count would also
    // resolve to Error. Types are given as class-name strings, so moving or renaming a model class
    // means changing its string here too.
    if ("share".equals(propertyName)) {
      propertyInfo.name = "share";
      propertyInfo.type = "com.bridato.lcc.cs.model.Share";
      propertyInfo.flags = 8;
    } else if ("shares".equals(propertyName)) {
      propertyInfo.name = "shares";
      propertyInfo.type = "com.bridato.lcc.cs.model.Shares";
      propertyInfo.flags = 8;
    } else if ("member".equals(propertyName)) {
      propertyInfo.name = "member";
      propertyInfo.type = "com.bridato.lcc.cs.model.Member";
      propertyInfo.flags = 8;
    } else if ("members".equals(propertyName)) {
      propertyInfo.name = "members";
      propertyInfo.type = "com.bridato.lcc.cs.model.Members";
      propertyInfo.flags = 8;
    } else if ("resource".equals(propertyName)) {
      propertyInfo.name = "resource";
      propertyInfo.type = "com.bridato.lcc.cs.model.Resource";
      propertyInfo.flags = 8;
    } else if ("resources".equals(propertyName)) {
      propertyInfo.name = "resources";
      propertyInfo.type = "com.bridato.lcc.cs.model.Resources";
      propertyInfo.flags = 8;
    } else if ("notification".equals(propertyName)) {
      propertyInfo.name = "notification";
      propertyInfo.type = "com.bridato.lcc.cs.model.Notification";
      propertyInfo.flags = 8;
    } else if ("response".equals(propertyName)) {
      propertyInfo.name = "response";
      propertyInfo.type = "com.bridato.lcc.cs.model.Response";
      propertyInfo.flags = 8;
    } else if ("count".equals(propertyName)) {
      propertyInfo.name = "count";
      propertyInfo.type = "com.bridato.lcc.cs.model.Count";
      propertyInfo.flags = 8;
    } else if ("shareAuth".equals(propertyName)) {
      propertyInfo.name = "shareAuth";
      propertyInfo.type = "com.bridato.lcc.cs.model.ShareAuth";
      propertyInfo.flags = 8;
    } else if ("errors".equals(propertyName)) {
      propertyInfo.name = "errors";
      propertyInfo.type = "com.bridato.lcc.cs.model.Errors";
      propertyInfo.flags = 8;
    } else if ("error".equals(propertyName)) {
      propertyInfo.name = "error";
      propertyInfo.type = "com.bridato.lcc.cs.model.Error";
      propertyInfo.flags = 8;
    } else if ("user".equals(propertyName)) {
      propertyInfo.name = "user";
      propertyInfo.type = "com.bridato.lcc.cs.model.User";
      propertyInfo.flags = 8;
    }
  }
}
