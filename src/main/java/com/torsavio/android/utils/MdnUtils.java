/*
 * Holds only a log tag built from the class name and declares no methods.
 */
package com.torsavio.android.utils;

public class MdnUtils {

	private static final String tag = MdnUtils.class.getSimpleName();


}
