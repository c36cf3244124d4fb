/*
 * Immutable row of a versit tag table; a codec in the same package reads its name, field ids,
 * parameters and flag bits through package-private getters.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

/**
 * One row of a versit codec's tag table: property name, the database field id it maps to, the
 * field ids of its ';'-separated parts (empty for a single value), the property parameters that
 * must match, and the flag bits that tell the value's kind (list, date, date-time, recurrence,
 * integer, repeatable, binary, referenced, boolean).
 */
final class StaticTagEntry {
    private final String name;
    private final int fieldId;
    private final int[] subFieldIds;
    private final String[] params;
    private final int flags;

    /**
     * Both arrays are stored as given, not copied, and the getters return those same arrays, so a
     * caller must not change them once the table is built.
     */
    StaticTagEntry(String name, int fieldId, int[] subFieldIds, String[] params, int flags) {
        this.name = name;
        this.fieldId = fieldId;
        this.subFieldIds = subFieldIds;
        this.params = params;
        this.flags = flags;
    }

    String getName() {
        return name;
    }

    int getFieldId() {
        return fieldId;
    }

    int[] getSubFieldIds() {
        return subFieldIds;
    }

    String[] getParams() {
        return params;
    }

    int getFlags() {
        return flags;
    }
}
