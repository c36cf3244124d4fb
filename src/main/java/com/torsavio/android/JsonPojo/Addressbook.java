/*
 * Holds a private list of Addrbook entries, starting as an empty ArrayList.
 */
package com.torsavio.android.JsonPojo;

import java.util.ArrayList;
import java.util.List;

public class Addressbook {

  private List<Addrbook> addrbooks = new ArrayList<Addrbook>();

}
