/*
 * Built only through truncateSize, which picks the ByteUnit and divides the byte count by it. The
 * value and unit are then fixed, and two display flags, both off by default, shape toString.
 */
package com.bridato.syncdrive.android.model.util;

import java.util.Locale;

/**
 * A byte count expressed in the largest unit that keeps the value at 1 or more, e.g. 1.5 (MB).
 */
public class UnitValuePair {

    private final double value;

    private final ByteUnit unit;

    private boolean showUnit;

    private boolean roundValue;

    private UnitValuePair(double value, ByteUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static UnitValuePair truncateSize(long bytes) {
        ByteUnit unit = ByteUnit.BYTES;
        // Scans every ByteUnit in declaration order and keeps the last one whose conversion unit
        // does not exceed bytes; if none qualifies, BYTES stays.
        for (ByteUnit candidate : ByteUnit.values()) {
            if (bytes >= candidate.getConversionUnit()) {
                unit = candidate;
            }
        }
        return new UnitValuePair((double) bytes / unit.getConversionUnit(), unit);
    }

    public final double getValue() {
        return value;
    }

    public final ByteUnit getUnit() {
        return unit;
    }

    public final void setShowUnit(boolean showUnit) {
        this.showUnit = showUnit;
    }

    /** Shows the value without decimals. */
    public final void setRoundValue(boolean roundValue) {
        this.roundValue = roundValue;
    }

    /** The value with one decimal (none for bytes or when rounded), then the unit if shown. */
    @Override
    public String toString() {
        // Example: 1.5 shows as "2" when rounded (Math.round rounds half up) and as "1.5"
        // otherwise; the default locale may use a comma instead.
        String text = (roundValue || unit == ByteUnit.BYTES) ? String.valueOf(Math.round(value))
                : String.format(Locale.getDefault(), "%.1f", value);
        return showUnit ? text + " " + unit.getAbbrv() : text;
    }
}
