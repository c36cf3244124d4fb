package com.torsavio.dsp.service.prefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * The {@code PreferencesService} is the class to retrieve
 * {@code Preferences} instances.
 * <p>
 * This service allows the access to preferences objects which can be subsequently
 * stored persistently.
 *
 */
public abstract class PreferencesService {
	
	/**
	 * Returns a {@code Preferences} object containing the values from the
	 * persistence storage associated to the given preferences name.
	 * If there is no such a storage associated with the given name,
	 * a new {@code Preferences} instance is created and returned for
	 * later persistent storage of the preferences object's values.
	 *
	 * @param name The desired preferences to retrieve from persistent
	 *		storage. If the name does not exists, then it is taken as
	 *		a new valid name.
	 * @return The {@code Preferences} object either already in use or
	 *		newly created with the given name and loaded from the
	 *		preferences data storage.
	 * @throw IOException Reading the persisted preferences failed.
	 */
	public final Preferences getPreferences(String name) throws IOException {
		// Instances are cached through weak references, so the same name returns the same object
		// while some caller still holds it. Once it has been collected, a fresh instance is
		// created and reloaded from storage, and changes never saved are gone.
		WeakReference WRprefs;
		Preferences prefs = null;
		// Has the preferences been get before?
		if((WRprefs = (WeakReference)entries.get(name)) != null) {
			// Yes, reuse the preferences if still existing.
			prefs = (Preferences)WRprefs.get();
		} // End of if
		// Cannot find the preferences, then create a new one.
		if(prefs == null) {
			// No, create a new one because it doesn't exists.
			prefs = new Preferences(name, this);
			// Read the preferences values from the persistent storage.
			prefs.load();
			// Re-map the preferences name with the newly get preferences instance.
			entries.put(name, (Object)(new WeakReference(prefs)));
		} // End of if
		// If load throws, the new instance is not cached and the exception reaches the caller.
		return prefs;
	} // End of getPreferences
	
	/**
	 * Returns whether the given preferences node exists in the persistance
	 * facility.
	 *
	 * @param name The persisted preferences to query information from.
	 * @return Whether the queried name exists or not in the persistent
	 *		storage.
	 */
	public abstract boolean exists(String name);
	
	/**
	 * The specialized classes must introduce here the mechanisms to
	 * store each Preferences instance.
	 *
	 * @param preferences The Preferences instance to store.
	 */
	protected abstract void writePreferences(Preferences preferences) throws IOException;
	
	/**
	 * Rename the given old preferences node name by the given new
	 * preferences node name.
	 *
	 * @param oldname The old preferences node to rename.
	 * @param newname The new preferences node name for the old preferences node.
	 */
	public abstract void rename(String oldname, String newname) throws IOException;
	
	/**
	 * The specialized classes must introduce here the mechanisms to
	 * read the information into the given preferences instance.
	 */
	protected abstract void readPreferences(Preferences preferences) throws IOException;
	
	/**
	 * Builds a new {@code PreferencesService} instance.
	 */
	protected PreferencesService() {
		// Maps a name to a WeakReference to its Preferences. This class never removes an entry; a
		// cleared reference is simply replaced on the next lookup of that name.
		entries = new Hashtable();
	} // End of PreferencesService
	
	/**
	 * Maps each preferences name to a weak reference of its
	 * {@code Preferences} instance.
	 */
	protected Hashtable entries;
	
} // End of class PreferencesService.
