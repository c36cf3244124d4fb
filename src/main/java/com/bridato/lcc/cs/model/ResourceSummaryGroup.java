/*
 * Holds a tally for one kind of resource in a share: type and subType identify the group, count
 * gives its size, and sample holds one example Resource. Values are set and read by property name
 * through addValue, getValue and putProperty, which agree on four names and pass any other name to
 * CSObject.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * How many resources of one type and sub type a share holds, with one of them as sample.
 */
public class ResourceSummaryGroup extends CSObject {
  /**
   * None of these fields has a setter; all are filled through addValue.
   */
  protected String type;
  protected String subType;
  protected Integer count;
  protected Resource sample;

  public ResourceSummaryGroup() {
    super();
    this.path = "ResourceSummaryGroup";
    this.kind = "http://cloud.share.example/ns/1.0";
  }

  public final String getType() {
    return type;
  }

  public final String getSubType() {
    return subType;
  }

  public final Integer getCount() {
    return count;
  }

  public final Resource getSample() {
    return sample;
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("type".equals(propertyName)) {
      this.type = (String) value;
    } else if ("subType".equals(propertyName)) {
      this.subType = (String) value;
    } else if ("count".equals(propertyName)) {
      // count must arrive as an Integer; a Long or String value throws ClassCastException here.
      this.count = (Integer) value;
    } else if ("sample".equals(propertyName)) {
      // sample holds a single Resource, not a Vector, so a second "sample" value replaces the
      // first.
      this.sample = (Resource) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("type".equals(propertyName)) {
      return this.type;
    } else if ("subType".equals(propertyName)) {
      return this.subType;
    } else if ("count".equals(propertyName)) {
      return this.count;
    } else if ("sample".equals(propertyName)) {
      return this.sample;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    propertyInfo.label = "com.bridato.lcc.cs.model.ResourceSummaryGroup";
    propertyInfo.namespace = "http://cloud.share.example/ns/1.0";
    if ("type".equals(propertyName)) {
      propertyInfo.name = "type";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("subType".equals(propertyName)) {
      propertyInfo.name = "subType";
      propertyInfo.type = "java.lang.String";
      propertyInfo.flags = 8;
    } else if ("count".equals(propertyName)) {
      propertyInfo.name = "count";
      propertyInfo.type = "java.lang.Integer";
      propertyInfo.flags = 8;
    } else if ("sample".equals(propertyName)) {
      // Declared as the Resource class itself, matching the single-object field rather than a
      // Vector.
      propertyInfo.name = "sample";
      propertyInfo.type = "com.bridato.lcc.cs.model.Resource";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * Must list the same four names as the branches above; the array is shared by all instances.
   */
  private static final String[] propertyNames = {"type","subType","count","sample"};

  @Override
  public String[] getChildNames() {
    return ResourceSummaryGroup.propertyNames;
  }
}
