/*
 * Holds a private map from string keys to any values, starting empty.
 */
package com.torsavio.android.JsonPojo;

import java.util.HashMap;
import java.util.Map;

public class Addres {

  private Map<String, Object> attributes = new HashMap<String, Object>();

}
