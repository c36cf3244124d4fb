/*
 * Declares an empty public class with no fields or methods.
 */
package com.torsavio.android.utils;

public class TokenUtils {
	
}
