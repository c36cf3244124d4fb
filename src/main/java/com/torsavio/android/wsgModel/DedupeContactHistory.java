/*
 * Declares an empty type with no fields or methods of its own.
 */
package com.torsavio.android.wsgModel;

@SuppressWarnings("UnusedDeclaration")
public class DedupeContactHistory {
}
