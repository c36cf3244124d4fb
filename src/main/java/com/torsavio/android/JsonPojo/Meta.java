/*
 * An empty class with no fields or methods, holding no data.
 */
package com.torsavio.android.JsonPojo;

public class Meta {

}
