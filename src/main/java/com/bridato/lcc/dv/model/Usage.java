/*
 * Adds nothing to Linkable except its own path and kind values.
 */
package com.bridato.lcc.dv.model;

/**
 * A user's storage usage; its values are kept as they come.
 */
public class Usage extends Linkable {
  public Usage() {
    super();
    this.path = "Usage";
    this.kind = "http://dv.bridato.com/ns/1.0";
  }
}
