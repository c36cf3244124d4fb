/*
 * Holds an action name and its extras in a form object streams can write. Each getBundle call
 * rebuilds a fresh Bundle from the bytes, so callers may change it without touching the stored
 * state.
 */
package com.bridato.syncdrive.android.ui.util;

import android.os.Bundle;
import android.os.Parcel;

import java.io.Serializable;

/**
 * The last screen's action and its extras, as ActivityStateHandler stores and replays them. The
 * bundle is kept as its marshalled parcel bytes, so the state can go through object streams.
 */
public class ActivityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String actionName;
    /**
     * Null when the constructor was given a null bundle.
     */
    private final byte[] bundleData;

    public ActivityState(String actionName, Bundle actionData) {
        this.actionName = actionName;
        this.bundleData = marshall(actionData);
    }

    public String getActionName() {
        return actionName;
    }

    /** A new copy of the stored extras; an empty bundle when none were stored. */
    public Bundle getBundle() {
        if (bundleData == null) {
            return new Bundle();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bundleData, 0, bundleData.length);
            // unmarshall leaves the read position at the end, so it is moved back to 0 before
            // reading.
            parcel.setDataPosition(0);
            // This class's loader lets the bundle resolve the app's own Parcelable classes.
            Bundle bundle = parcel.readBundle(ActivityState.class.getClassLoader());
            return bundle != null ? bundle : new Bundle();
        } finally {
            // Returns the Parcel to its pool, also when reading throws.
            parcel.recycle();
        }
    }

    private static byte[] marshall(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public String toString() {
        return "ActivityState[" + actionName + "]";
    }
}
