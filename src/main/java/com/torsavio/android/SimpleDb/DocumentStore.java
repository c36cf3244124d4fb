/*
 * Generic interface over a value type V that declares no methods.
 */
package com.torsavio.android.SimpleDb;

public interface  DocumentStore<V>  {
}
