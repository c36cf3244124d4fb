/*
 * Mutable holder for one DataStore entry of the device information. Every field starts as null or
 * false and is filled only through its setter, and no setter copies the value it is given.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One DataStore of the device information: its source URI, content types, and the fields the
 * database supports for each content type.
 */
public class SyncMLDevInfoDatastore {
    private String source;
    private String displayName;
    /**
     * Raw Vector kept by reference, so later changes to the vector passed to setContentTypes show
     * up here.
     */
    private Vector contentTypes;
    /**
     * The array is kept by reference, exactly as it was passed in.
     */
    private int[] syncCapabilities;
    private boolean hierarchical;
    /**
     * Maps each content type to the database fields supported for it; kept by reference and null
     * until setSupportedFields is called.
     */
    private Hashtable<ContentType, Vector<DatabaseSupportedField>> supportedFields;

    public SyncMLDevInfoDatastore() {
    }

    public final String getSource() {
        return source;
    }

    public final void setSource(String source) {
        this.source = source;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final Vector getContentTypes() {
        return contentTypes;
    }

    public final void setContentTypes(Vector contentTypes) {
        this.contentTypes = contentTypes;
    }

    public final void setSyncCapabilities(int[] syncCapabilities) {
        this.syncCapabilities = syncCapabilities;
    }

    public final void setHierarchical(boolean hierarchical) {
        this.hierarchical = hierarchical;
    }

    public final Hashtable<ContentType, Vector<DatabaseSupportedField>> getSupportedFields() {
        return supportedFields;
    }

    public final void setSupportedFields(Hashtable<ContentType, Vector<DatabaseSupportedField>> supportedFields) {
        this.supportedFields = supportedFields;
    }
}
