/*
 * Concrete subclass of the abstract hashtable handler with no added behavior, so the wrapper can
 * create an instance and also lock on it.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncPreferences;

class HashtableWrapper$HashtableHandlerDelegate extends HashtableHandler {

	HashtableWrapper$HashtableHandlerDelegate(Context context, LocalDescriptionHelper localDescHelper, Log logger, SyncPreferences preferences) {
		super(context, localDescHelper, logger, preferences);
	}
}
