/*
 * Model of a folder that holds child folders and files, plus a total count, on top of what
 * FolderItem provides. Child lists grow through addValue and are read back whole through getValue.
 * putProperty and getChildNames describe the properties and pass unknown names to FolderItem.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class Folder extends FolderItem {
  protected Long totalCount;
  protected Vector folders = new Vector();
  protected Vector files = new Vector();

  public Folder () {
    super();
    this.path = "Folder";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  @Override
  public final void addValue (String propertyName, Object value) {
    // A "folder" or "file" value is appended, not stored. For example, three file entries leave a
    // files vector of size three. totalCount must arrive as a Long, or the cast throws
    // ClassCastException.
    if ("totalCount".equals(propertyName)) {
      this.totalCount = (Long)value;
    } else if ("folder".equals(propertyName)) {
      this.folders.addElement(value);
    } else if ("file".equals(propertyName)) {
      this.files.addElement(value);
    } else {
      super.addValue(propertyName,value);
    }
  }

  @Override
  public final Object getValue (String propertyName) {
    if ("totalCount".equals(propertyName)) {
      return this.totalCount;
    } else if ("folder".equals(propertyName)) {
      return this.folders;
    } else if ("file".equals(propertyName)) {
      return this.files;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public final void putProperty (String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.dv.model.Folder";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("totalCount".equals(propertyName)) {
      propertyInfo.name = "totalCount";
      propertyInfo.type = "java.lang.Long";
      propertyInfo.flags = 16;
    } else if ("folder".equals(propertyName)) {
      propertyInfo.name = "folder";
      propertyInfo.type = "java.util.Vector";
      // The elements of folders are Folder again, so the tree can nest to any depth. totalCount
      // uses flags 16, where the two child lists use 8.
      propertyInfo.typeOverride = "com.bridato.lcc.dv.model.Folder";
      propertyInfo.flags = 8;
    } else if ("file".equals(propertyName)) {
      propertyInfo.name = "file";
      propertyInfo.type = "java.util.Vector";
      propertyInfo.typeOverride = "com.bridato.lcc.dv.model.File";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName,propertyInfo);
    }
  }
  /**
   * Twenty names: Folder's three, then the same seventeen names that File lists after its own.
   */
  private static final String[] propertyNames3 = {"totalCount","folder","file","name","parentPath","author","size","versionCreated","clientAttribute","systemAttribute","attachmentAttribute","changes",
      "attributesChanged","deleted","viewUid","repository","uri","shareAssociation","commentCount","link"};
  @Override
  public final String[] getChildNames () {
    return Folder.propertyNames3;
  }
}
