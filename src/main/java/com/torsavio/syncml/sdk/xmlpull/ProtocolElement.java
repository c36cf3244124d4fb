/*
 * Immutable description of one element, built by ElementsMap subclasses and returned by their
 * lookups. All fields are final and set once; the four-argument constructor makes a non-flag
 * element.
 */
package com.torsavio.syncml.sdk.xmlpull;

/**
 * One element of a protocol: its id (the number codecs use to name it), its WBXML tag code, its
 * name, its group (the WBXML code page and XML namespace) and whether it is an empty flag element
 * such as Final, which WBXML writes without content.
 */
public final class ProtocolElement {
    private final int id;
    private final byte code;
    private final String name;
    private final byte group;
    private final boolean flagged;

    public ProtocolElement(int id, int code, String name, int group) {
        this(id, code, name, group, false);
    }

    public ProtocolElement(int id, int code, String name, int group, boolean flagged) {
        this.id = id;
        // Code and group are narrowed to byte here, and values above 127 wrap to negatives. Codes
        // belong below 0x40 so the WBXML CONTENT bit can be ORed in.
        this.code = (byte) code;
        this.name = name;
        // The group must be 0, 1 or 2 for ElementsMap to accept the element.
        this.group = (byte) group;
        this.flagged = flagged;
    }

    public int getId() {
        return id;
    }

    public byte getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public byte getGroup() {
        return group;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
