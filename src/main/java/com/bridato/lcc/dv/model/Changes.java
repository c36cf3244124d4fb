/*
 * Adds no properties of its own; it only sets its path and kind and leaves every value to
 * Linkable.
 */
package com.bridato.lcc.dv.model;

/**
 * Changes of an item; its values are kept as they come.
 */
public class Changes extends Linkable {
  public Changes() {
    super();
    this.path = "Changes";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }
}
