/*
 * Immutable triple of element id, field id and flag bits that never changes after construction;
 * the listed flag values are distinct bits, so more than one can be set in flags at the same time.
 */
package com.torsavio.syncml.sdk.datacodecs.xml;

/**
 * Ties an element of an XML content format to a database field: the element id in the codec's
 * elements map, the field id, and the flags that tell how the value is written (0x04 date,
 * 0x10 integer, 0x40 binary, 0x80 extension field).
 */
public final class FieldMapping {
    private final int tagCode;
    private final int fieldId;
    private final int flags;

    public FieldMapping(int tagCode, int fieldId, int flags) {
        this.tagCode = tagCode;
        this.fieldId = fieldId;
        this.flags = flags;
    }

    public int getTagCode() {
        return tagCode;
    }

    public int getFieldId() {
        return fieldId;
    }

    public int getFlags() {
        return flags;
    }
}
