/*
 * An empty class with no fields or methods declared.
 */
package com.torsavio.android.SimpleDb;

public class StoreKeys {
}
