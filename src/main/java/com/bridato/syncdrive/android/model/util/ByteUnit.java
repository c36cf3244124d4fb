/*
 * Pairs each unit's display abbreviation with its size in bytes. Divide a byte count by
 * getConversionUnit to convert, e.g. 5242880 / MEGA_BYTES gives 5.
 */
package com.bridato.syncdrive.android.model.util;

public enum ByteUnit {
    BYTES ("b" , 1),
    KILO_BYTES ("KB", 1024),
    MEGA_BYTES ("MB",1024*1024),
    GIGA_BYTES ("GB",1024*1024*1024);

    private String mUnit;
    private long mConvUnit;

    ByteUnit(String unit, long convUnit) {
        mUnit = unit;
        mConvUnit = convUnit;
    }

    public final String getAbbrv() {
        return mUnit;
    }

    public final long getConversionUnit() {
        return mConvUnit;
    }
}
