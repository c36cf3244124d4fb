/*
 * Column names of the dataclass settings table, used by the settings class for its projection,
 * lookup selection and update values.
 */
package com.torsavio.android.sync.provider;

public interface Dataclasses$DataclassSettingsColumns {

	public static final String DIRTY = "dirty";

	public static final String DATACLASS_NAME = "dataclass_name";

	public static final String SYNC_SCHEDULE_RULE = "sync_schedule_rule";

	public static final String SYNC_URL = "sync_url";

	public static final String SYNC_AUTO = "sync_auto";

	public static final String ENABLED = "enabled";

	public static final String ACCOUNT_NAME = "account_name";
	
}
