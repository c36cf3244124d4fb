/*
 * Holds a byte count with its value in one ByteUnit and formats the pair as text. truncateSize
 * picks the unit and divides. The two setForceNoBytesOrKBytes setters can then move a count that
 * sits in BYTES or KILO_BYTES over to MEGA_BYTES. toString prints whatever value and unit are
 * current at that moment.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import com.bridato.syncdrive.android.model.util.ByteUnit;

import java.text.DecimalFormat;

/**
 * A byte count shown in the largest unit that keeps its value at 1 or more, e.g. "1.5 GB". The
 * display can drop decimals, and can show counts under a megabyte in MB instead of bytes or KB.
 */
public class UnitValuePair {

    private final long bytes;
    private double value;
    private ByteUnit unit;
    private boolean forceNoDecimals;
    private boolean forceNoBytesOrKBytes;
    private boolean forceNoBytesOrKBytesZero;

    private UnitValuePair(long bytes, double value, ByteUnit unit) {
        this.bytes = bytes;
        this.value = value;
        this.unit = unit;
    }

    /**
     * Walks ByteUnit.values() in declaration order and keeps the last unit whose conversion value
     * the count reaches. A count of one and a half times a unit's conversion value therefore gives
     * 1.5 in that unit. If no unit's value is reached, BYTES is kept.
     */
    public static UnitValuePair truncateSize(long bytes) {
        ByteUnit unit = ByteUnit.BYTES;
        for (ByteUnit candidate : ByteUnit.values()) {
            if (bytes >= candidate.getConversionUnit()) {
                unit = candidate;
            }
        }
        return new UnitValuePair(bytes, (double) bytes / unit.getConversionUnit(), unit);
    }

    /** The count in bytes. */
    public long getByte() {
        return bytes;
    }

    /** The count in {@link #getUnit()}. */
    public double getValue() {
        return value;
    }

    public ByteUnit getUnit() {
        return unit;
    }

    public void setForceNoDecimals(boolean forceNoDecimals) {
        this.forceNoDecimals = forceNoDecimals;
    }

    /** Counts under a megabyte are shown as a fraction of a megabyte. */
    public void setForceNoBytesOrKBytes(boolean forceNoBytesOrKBytes) {
        this.forceNoBytesOrKBytes = forceNoBytesOrKBytes;
        toMegaBytes();
    }

    /** Counts under a megabyte are shown as 0 MB. */
    public void setForceNoBytesOrKBytesZero(boolean forceNoBytesOrKBytesZero) {
        this.forceNoBytesOrKBytesZero = forceNoBytesOrKBytesZero;
        toMegaBytes();
    }

    /**
     * Only a BYTES or KILO_BYTES unit is changed, and the zero flag wins over the fraction flag.
     * Once the unit is MEGA_BYTES, later setter calls do nothing, and setting a flag back to false
     * never restores the old unit. So setting the fraction flag first and then the zero flag still
     * leaves the fraction shown.
     */
    private void toMegaBytes() {
        if (unit == ByteUnit.BYTES || unit == ByteUnit.KILO_BYTES) {
            if (forceNoBytesOrKBytesZero) {
                value = 0;
                unit = ByteUnit.MEGA_BYTES;
            } else if (forceNoBytesOrKBytes) {
                value = (double) bytes / ByteUnit.MEGA_BYTES.getConversionUnit();
                unit = ByteUnit.MEGA_BYTES;
            }
        }
    }

    @Override
    public String toString() {
        String number;
        if (forceNoDecimals) {
            // Math.round rounds halves up to a long, so a value of 1.5 prints as "2".
            number = String.valueOf(Math.round(value));
        } else {
            // Keeps at most two decimals and drops trailing zeros, so 1.50 prints as "1.5" and 2.0
            // as "2". The decimal separator follows the default locale.
            number = new DecimalFormat("0.##").format(value);
        }
        return number + " " + unit.getAbbrv();
    }
}
