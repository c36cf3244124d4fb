/*
 * Model object holding a name and its element text, which are read and written by property name.
 * addValue and getValue dispatch on that name and hand any other name to DVObject. putProperty
 * describes each property for serialization, and getChildNames lists the two names this class
 * handles itself.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

public class Attribute extends DVObject {
  protected String name;
  public final String getName() {
    return name;
  }

  public final String getElementText() {
    return elementText;
  }

  protected String elementText;

  public Attribute () {
    super();
    this.path = "Attribute";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }

  @Override
  public final void addValue (String propertyName, Object value) {
    // A value that is not a String fails the cast with a ClassCastException.
    if ("name".equals(propertyName)) {
      this.name = (String)value;
    } else if ("elementText".equals(propertyName)) {
      this.elementText = (String)value;
    } else {
      super.addValue(propertyName,value);
    }
  }

  @Override
  public final Object getValue (String propertyName) {
    if ("name".equals(propertyName)) {
      return this.name;
    } else if ("elementText".equals(propertyName)) {
      return this.elementText;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public final void putProperty (String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are set before the branch, so a name passed on to DVObject keeps this
    // class's label. name gets flags 16 and elementText gets 32, unlike the 8 that DVObject uses
    // for every entry.
    propertyInfo.label = "com.bridato.lcc.dv.model.Attribute";
    propertyInfo.namespace = "http://dv.bridato.com/ns/1.0";
    if ("name".equals(propertyName)) {
      propertyInfo.name = "name";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 16;
    } else if ("elementText".equals(propertyName)) {
      propertyInfo.name = "elementText";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 32;
    } else {
      super.putProperty(propertyName,propertyInfo);
    }
  }
  private static final String[] propertyNames = {"name","elementText"};
  @Override
  public final String[] getChildNames () {
    // The same static array is returned on every call, so changing an element changes it for every
    // Attribute.
    return Attribute.propertyNames;
  }
}
