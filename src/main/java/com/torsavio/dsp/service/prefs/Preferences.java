package com.torsavio.dsp.service.prefs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A {@code Preferences} object represents a persistent node of data.
 *
 */
public class Preferences {
	
	/**
	 * Instantiates a Preference instance without name and service
	 * attributes set.
	 */
	public Preferences() {
		// An empty name and no service, so save() and load() do nothing on this instance.
		this("", null);
	}
	
	/**
	 * Builds a Preference instantiating the Hashtables and
	 * initializing the name and service attributes to the given
	 * instance values.
	 *
	 * @param name The Preferences instance name
	 * @param service The service to do the Preferences instance persistence.
	 */
	Preferences(String name, PreferencesService service) {
		this.name = name;
		this.service = service;
		values = new Hashtable<String, Object>();
		types = new Hashtable<String, Integer>();
	}
	
	/**
	 * Links the given key to the given value, and identifies the
	 * given type for the value object.
	 *
	 * @param key The preferences name
	 * @param value The preferences value
	 * @param type The preferences type
	 */
	public final void put(final String key, final Object value, final int type) {
		// Value and type go under the same key in two tables; the getters find the key in values
		// but its type in types, so both must always be updated together.
		if(values != null) {
			values.put(key, value);
		} // End of if
		if(types != null) {
			types.put(key, Integer.valueOf(type));
		} // End of if
	} // End of put
	
	/**
	 * Sets the identified of the given key with the given String value.
	 *
	 * @param key The preferences name.
	 * @param value The preferences value.
	 */
	public final void putString(String key, String value) {
		// Type codes are 0 String, 1 byte array, 2 boolean, 3 int, 4 long.
		// StreamPreferencesService writes and reads these same numbers, so changing one makes
		// stored nodes unreadable.
		put(key, value, 0);
	} // End of putString
	
	/**
	 * Sets the identified of the given key with the given Boolean value.
	 *
	 * @param key The preferences name.
	 * @param value The preferences value.
	 */
	public final void putBoolean(String key, boolean value) {
		put(key, Boolean.valueOf(value), 2);
	} // End of putBoolean
	
	/**
	 * Sets the identified of the given key with the given array of bytes
	 * object.
	 *
	 * @param key The preferences name.
	 * @param value The preferences value.
	 */
	public final void putBytes(String key, byte[] value) {
		put(key, value, 1);
	} // End of putBytes
	
	/**
	 * Sets the identified of the given key with the given integer value.
	 *
	 * @param key The preferences name.
	 * @param value The preferences value.
	 */
	public final void putInt(String key, int value) {
		put(key, Integer.valueOf(value), 3);
	}
	
	/**
	 * Sets the identified of the given key with the given long value.
	 *
	 * @param key The preferences name.
	 * @param value The preferences value.
	 */
	public final void putLong(String key, long value) {
		put(key, Long.valueOf(value), 4);
	} // End of putLong
	
	/**
	 * Returns the value mapped with the given key.
	 *
	 * @param key The preferences name to retrieve.
	 */
	public final Object getValue(String key) {
		return values.get(key);
	} // End of getValue
	
	/**
	 * @return The value mapped by the given key as a String object,
	 *		or if the key didn't have a mapping, the reserved value defaultValue.
	 */
	public final String getString(String key, String defaultValue) {
		// Gives defaultValue when the key is absent or was stored under another type code; after
		// putInt("n", 5), getString("n", "x") returns "x" rather than failing on the cast.
		return (String)(hasType(key, 0) ? getValue(key) : defaultValue);
	}
	
	/**
	 * @return The value mapped by the given key as a Boolean object,
	 *		or if the key didn't have a mapping, the reserved value defaultValue.
	 */
	public final boolean getBoolean(String key, boolean defaultValue) {
		return hasType(key, 2) ? ((Boolean)getValue(key)).booleanValue() : defaultValue;
	}
	
	/**
	 * @return The value mapped by the given key as an array of bytes,
	 *		or if the key didn't have a mapping, the reserved value defaultValue.
	 */
	public final byte[] getBytes(String key, byte[] defaultValue) {
		return hasType(key, 1) ? (byte[])getValue(key) : defaultValue;
	} // End of getBytes
	
	/**
	 * @return The value mapped by the given key as an Integer object,
	 *		or if the key didn't have a mapping, the reserved value defaultValue.
	 */
	public final int getInt(String key, int defaultValue) {
		return hasType(key, 3) ? ((Integer)getValue(key)).intValue() : defaultValue;
	} // End of getInt
	
	/**
	 * @return The value mapped by the given key as a Long object,
	 *		or if the key didn't have a mapping, the reserved value defaultValue.
	 */
	public final long getLong(String key, long defaultValue) {
		return hasType(key, 4) ? ((Long)getValue(key)).longValue() : defaultValue;
	} // End of getLong
	
	/**
	 * Returns whether the given key has a mapped value with the given type
	 * in the preferences.
	 *
	 * @param key The preferences name to retrieve.
	 * @param type The preferences value type to identify.
	 */
	private boolean hasType(final String key, final int type) {
		// contains is checked first because getType throws IllegalArgumentException for a key with
		// no recorded type.
		return contains(key) && type == getType(key);
	} // End of hasType
	
	/**
	 * Returns whether the key has a mapped value in the preferences.
	 *
	 * @param key The preferences name to retrieve.
	 */
	public final boolean contains(final String key) {
		return values.containsKey(key);
	} // End of contains
	
	/**
	 * Removes a value from this Preferences instance.
	 *
	 * @param key The preferences name to remove.
	 */
	public final void remove(final String key) {
		// Both tables lose the key so a later put of another type starts clean.
		values.remove(key);
		types.remove(key);
	} // End of remove
	
	/**
	 * Store the information of this Preference into its associated
	 * persistence facility.
	 */
	public final void save() throws IOException {
		// A Preferences built with the public constructor has no service, so save only changes
		// memory.
		if(service != null) {
			service.writePreferences(this);
		} // End of if
	} // End of save
	
	/**
	 * Reads the persisted node information of this Preference instance and
	 * upload all its raw values.
	 */
	public final void load() throws IOException {
		if(service != null) {
			service.readPreferences(this);
		} // End of if
	} // End of load
	
	/**
	 * Clear all information contained in this Preference instance.
	 */
	public final void clear() {
		values.clear();
		types.clear();
	} // End of clear
	
	/**
	 * Returns the name of this Preferences instance.
	 * @return The name of this Preferences instance.
	 */
	public final String getName() {
		return name;
	} // End of getName
	
	/**
	 * Gets the internal identification keys of this Preferences
	 * node.
	 * @return The set of keys representing the identified values.
	 */
	public final Enumeration keys() {
		// Enumerates the keys of the value table; writePreferences looks up a type for each one
		// and throws if a key has none.
		return values.keys();
	} // End of keys
	
	/**
	 * Returns the type of the key given.
	 * Throws IllegalArgumentException if the key is missing.
	 *
	 * @return The value type of the identified key.
	 */
	public final int getType(final String key) {
		final Object type;
		if((type = types.get(key)) == null) {
			// Thrown when the key has no type, whether or not it has a value.
			throw(new IllegalArgumentException());
		} // End of if
		return((Integer)type).intValue();
	} // End of getType
	
	/**
	 * Number of stored values; writePreferences writes it as the entry count before the entries.
	 */
	public final int size() {
		return (values.size());
	} // End of size
	
	/**
	 * Stores the correct types of the values contained in this
	 * instance.
	 */
	private Hashtable<String, Integer> types;
	
	/**
	 * The actual set of values contained in this Preferences
	 * instance.
	 */
	private Hashtable<String, Object> values;
	
	/**
	 * Stores the service to save and restore the information
	 * from Hashtables values.
	 */
	private PreferencesService service;
	
	/**
	 * Identifies this Preferences instance.
	 */
	private String name;
	
} // End of Preferences class.
