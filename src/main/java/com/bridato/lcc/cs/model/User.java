/*
 * Holds the identity and contact details of one user, all as Strings, set and read by property
 * name. addValue stores each known name, getValue returns it, putProperty declares every one as
 * java.lang.String, and anything else goes to CSObject.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A user of the service: the owner or sharer of a share.
 */
public class User extends CSObject {
  /**
   * There are no setters; every field is filled only through addValue.
   */
  protected String uid;
  protected String firstName;
  protected String lastName;
  protected String email;
  protected String phoneNumber;

  public User() {
    super();
    this.path = "User";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final String getUid() {
    return uid;
  }

  public final String getFirstName() {
    return firstName;
  }

  public final String getLastName() {
    return lastName;
  }

  public final String getEmail() {
    return email;
  }

  public final String getPhoneNumber() {
    return phoneNumber;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    // Each value is cast to String; a wrong class throws ClassCastException, and a repeated name
    // replaces the earlier value.
    if ("uid".equals(propertyName)) {
      this.uid = (String) value;
    } else if ("firstName".equals(propertyName)) {
      this.firstName = (String) value;
    } else if ("lastName".equals(propertyName)) {
      this.lastName = (String) value;
    } else if ("email".equals(propertyName)) {
      this.email = (String) value;
    } else if ("phoneNumber".equals(propertyName)) {
      this.phoneNumber = (String) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    // Returns the stored String, or null if that name was never added.
    if ("uid".equals(propertyName)) {
      return this.uid;
    } else if ("firstName".equals(propertyName)) {
      return this.firstName;
    } else if ("lastName".equals(propertyName)) {
      return this.lastName;
    } else if ("email".equals(propertyName)) {
      return this.email;
    } else if ("phoneNumber".equals(propertyName)) {
      return this.phoneNumber;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.User";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    // Every branch here declares the same java.lang.String type; the branches differ only in the
    // property name.
    if ("uid".equals(propertyName)) {
      propertyInfo.name = "uid";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("firstName".equals(propertyName)) {
      propertyInfo.name = "firstName";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("lastName".equals(propertyName)) {
      propertyInfo.name = "lastName";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("email".equals(propertyName)) {
      propertyInfo.name = "email";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("phoneNumber".equals(propertyName)) {
      propertyInfo.name = "phoneNumber";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Must list the same five names as the branches above; the array is shared by all instances.
   */
  private static final String[] propertyNames = {"uid","firstName","lastName","email","phoneNumber"};

  @Override
  public String[] getChildNames() {
    return User.propertyNames;
  }
}
