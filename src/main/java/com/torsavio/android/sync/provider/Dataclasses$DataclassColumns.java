/*
 * Name column of the dataclass table, matched by name lookups.
 */
package com.torsavio.android.sync.provider;

public interface Dataclasses$DataclassColumns {

	public static final String NAME = "name";
}
