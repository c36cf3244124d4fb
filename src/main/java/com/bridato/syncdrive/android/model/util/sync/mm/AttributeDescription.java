/*
 * Immutable value holding one column-to-attribute mapping. All four fields are public and final
 * and are set once by the constructor, so a description can be shared freely between readers of
 * the table.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Maps a column of a platform message table to the short attribute name a message carries on the
 * server. Columns newer than the running platform (minVersion) are left out.
 */
public class AttributeDescription {

    public enum DBType {
        STRING,
        INT,
        LONG
    }

    public final String columnName;

    public final DBType dbType;

    public final int minVersion;

    public final String attributeName;

    public AttributeDescription(String columnName, DBType dbType, int minVersion, String attributeName) {
        this.columnName = columnName;
        this.dbType = dbType;
        this.minVersion = minVersion;
        this.attributeName = attributeName;
    }
}
