/*
 * Groups four private lists, of Tel, Endpointassoc, Email and Addres objects, each starting as an
 * empty ArrayList.
 */
package com.torsavio.android.JsonPojo;

import java.util.ArrayList;
import java.util.List;

public class Contact {

  private List<Tel> tels = new ArrayList<Tel>();
  private List<Endpointassoc> endpointAssocs = new ArrayList<Endpointassoc>();
  private List<Email> emails = new ArrayList<Email>();
  private List<Addres> addresses = new ArrayList<Addres>();

}
