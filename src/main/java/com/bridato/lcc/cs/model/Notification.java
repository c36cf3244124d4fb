/*
 * Models a notification: one message string plus a list of recipient strings. It has a setter for
 * message, and getRecipients returns the object's own list, so a caller can fill one by hand. The
 * serializer can also fill it through addValue under the names "message" and "recipient".
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A message sent to the recipients of a share.
 */
public class Notification extends CSObject {
  protected String message;
  /**
   * Created when the object is built, so getRecipients never returns null and callers can add
   * recipients straight to it.
   */
  protected Vector recipients = new Vector();

  public Notification() {
    super();
    this.path = "Notification";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final String getMessage() {
    return message;
  }

  /**
   * Writes the same field addValue sets for "message", so whichever runs last wins.
   */
  public final void setMessage(String value) {
    this.message = value;
  }

  public final Vector getRecipients() {
    return recipients;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("message".equals(propertyName)) {
      this.message = (String) value;
    } else if ("recipient".equals(propertyName)) {
      // Each "recipient" child is appended in order, and duplicates are kept.
      this.recipients.addElement(value);
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("message".equals(propertyName)) {
      return this.message;
    } else if ("recipient".equals(propertyName)) {
      // Returns the whole recipients Vector for the singular name "recipient".
      return this.recipients;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.Notification";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("message".equals(propertyName)) {
      propertyInfo.name = "message";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("recipient".equals(propertyName)) {
      propertyInfo.name = "recipient";
      propertyInfo.type = "java.util.Vector";
      // The Vector holds Strings, the same type addValue appends for each recipient.
      propertyInfo.typeOverride = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Shared by all instances. "recipient" is the singular element name, not the field name
   * recipients.
   */
  private static final String[] propertyNames = {"message","recipient"};

  @Override
  public String[] getChildNames() {
    return Notification.propertyNames;
  }
}
