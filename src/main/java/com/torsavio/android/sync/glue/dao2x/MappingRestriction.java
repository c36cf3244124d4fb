/*
 * Holds one column name and value pair that narrows a mapping item, plus an access-data flag that
 * defaults to false.
 */
package com.torsavio.android.sync.glue.dao2x;

public class MappingRestriction {
    private String fColumnName;
    private String fValue;
    /**
     * Position of the column in a projection, set by MappingProcessor2 during init; it stays zero
     * until then.
     */
    private int fColumnIndex;
    private boolean fAccessData;

    public MappingRestriction(String pColumnName, String pValue) {
        this(pColumnName, pValue, false);
    }

    public MappingRestriction(String pColumnName, String pValue, boolean pAccessData) {
        fColumnName = pColumnName;
        fValue = pValue;
        fAccessData = pAccessData;
    }

    public String getColumnName() {
        return fColumnName;
    }

    public String getValue() {
        return fValue;
    }

    public int getColumnIndex() {
        return fColumnIndex;
    }

    public void setColumnIndex(int pColumnIndex) {
        fColumnIndex = pColumnIndex;
    }

    public boolean isAccessData() {
        return fAccessData;
    }

    public void setAccessData(boolean pAccessData) {
        fAccessData = pAccessData;
    }
}
