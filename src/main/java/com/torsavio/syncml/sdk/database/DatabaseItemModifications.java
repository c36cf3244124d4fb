/*
 * Empty final class with no fields or methods, so it holds no state.
 */
package com.torsavio.syncml.sdk.database;

public final class DatabaseItemModifications {
}
