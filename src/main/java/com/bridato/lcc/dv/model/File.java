/*
 * Model of a stored file that adds checksums, extension, content token, two content-state Booleans
 * and a list of attributes to what FolderItem provides. addValue and getValue dispatch on property
 * name and hand unknown names to FolderItem. putProperty gives each property's name, type and
 * flags for serialization. getChildNames lists File's own names, then the ones it leaves to
 * FolderItem.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class File extends FolderItem {
  protected String checksum;
  protected String extension;
  /**
   * The vector is created with the object so addValue can append to it at once. getFileAttributes
   * returns this same vector, not a copy, so changes made through it show in the object.
   */
  protected Vector fileAttributes = new Vector();
  public final String getChecksum() {
    return checksum;
  }

  public final void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  public final Vector getFileAttributes() {
    return fileAttributes;
  }

  public final void setContentToken(String contentToken) {
    this.contentToken = contentToken;
  }

  protected String contentToken;
  protected Boolean contentAccessible;
  protected String baseChecksum;
  protected Boolean contentChanged;

  public File () {
    super();
    this.path = "File";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  @Override
  public final void addValue (String propertyName, Object value) {
    // Scalar properties replace the stored value and cast it, throwing ClassCastException on a
    // wrong type. "fileAttribute" appends instead: two fileAttribute values give a vector of two.
    if ("checksum".equals(propertyName)) {
      this.checksum = (String)value;
    } else if ("extension".equals(propertyName)) {
      this.extension = (String)value;
    } else if ("fileAttribute".equals(propertyName)) {
      this.fileAttributes.addElement(value);
    } else if ("contentToken".equals(propertyName)) {
      this.contentToken = (String)value;
    } else if ("contentAccessible".equals(propertyName)) {
      this.contentAccessible = (Boolean)value;
    } else if ("baseChecksum".equals(propertyName)) {
      this.baseChecksum = (String)value;
    } else if ("contentChanged".equals(propertyName)) {
      this.contentChanged = (Boolean)value;
    } else {
      super.addValue(propertyName,value);
    }
  }

  @Override
  public final Object getValue (String propertyName) {
    if ("checksum".equals(propertyName)) {
      return this.checksum;
    } else if ("extension".equals(propertyName)) {
      return this.extension;
    } else if ("fileAttribute".equals(propertyName)) {
      // The singular name returns the whole vector, so reads and writes are not symmetric: one
      // value goes in, and the list comes out.
      return this.fileAttributes;
    } else if ("contentToken".equals(propertyName)) {
      return this.contentToken;
    } else if ("contentAccessible".equals(propertyName)) {
      return this.contentAccessible;
    } else if ("baseChecksum".equals(propertyName)) {
      return this.baseChecksum;
    } else if ("contentChanged".equals(propertyName)) {
      return this.contentChanged;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public final void putProperty (String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are set first, so a name passed on to FolderItem arrives with File's
    // label already in place.
    propertyInfo.label = "com.bridato.lcc.dv.model.File";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("checksum".equals(propertyName)) {
      propertyInfo.name = "checksum";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("extension".equals(propertyName)) {
      propertyInfo.name = "extension";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("fileAttribute".equals(propertyName)) {
      // Declared as a Vector, with typeOverride naming Attribute as the type of each element.
      // Every File property uses flags 8.
      propertyInfo.name = "fileAttribute";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.dv.model.Attribute";
      propertyInfo.flags = 8;
    } else if ("contentToken".equals(propertyName)) {
      propertyInfo.name = "contentToken";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("contentAccessible".equals(propertyName)) {
      propertyInfo.name = "contentAccessible";
      propertyInfo.type = "java.lang.Boolean";
      propertyInfo.flags = 8;
    } else if ("baseChecksum".equals(propertyName)) {
      propertyInfo.name = "baseChecksum";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("contentChanged".equals(propertyName)) {
      propertyInfo.name = "contentChanged";
      propertyInfo.type = "java.lang.Boolean";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName,propertyInfo);
    }
  }
  /**
   * Twenty-four names: File's seven, then seventeen that this class does not handle itself and
   * that getValue and putProperty pass to FolderItem.
   */
  private static final String[] propertyNames2 = {"checksum","extension","fileAttribute","contentToken","contentAccessible","baseChecksum","contentChanged","name",
      "parentPath","author","size","versionCreated","clientAttribute","systemAttribute","attachmentAttribute","changes","attributesChanged","deleted","viewUid","repository","uri","shareAssociation",
      "commentCount","link"};
  @Override
  public final String[] getChildNames () {
    // The same static array is returned each time, so a caller that changes an element changes it
    // for every File.
    return File.propertyNames2;
  }
}
