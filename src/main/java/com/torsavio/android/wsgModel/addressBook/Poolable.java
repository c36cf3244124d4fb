/*
 * Declares a generic marker interface with no methods.
 */
package com.torsavio.android.wsgModel.addressBook;

public interface Poolable <T> {

}
