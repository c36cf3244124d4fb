/*
 * Maps between three keys for each protocol element: its name, its WBXML tag code within its
 * group, and the numeric id codecs use. A subclass creates the hashtables and sets version, then
 * calls register for each element. The lookups read those tables; each group's namespace is fixed
 * here, and group 0's depends on version. Lookups by id or name return null or a default for
 * unknown keys, while lookups by tag code throw IllegalArgumentException.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.util.Hashtable;

/**
 * Tables of a protocol's elements, filled by a subclass through register. Group 0 holds the
 * protocol's own elements, group 1 the meta information (MetInf) and group 2 the device
 * information (DevInf); each group is one WBXML code page and one XML namespace. Each group is
 * looked up by name, by WBXML tag code and by id; elementsByCode finds any element by id.
 */
public abstract class ElementsMap {
    /** Protocol major version: 1 for SyncML 1.1, 2 for SyncML 1.2. */
    protected int version;

    /**
     * Group 0 tables. A subclass must create them, and elementsByCode, before registering any
     * group-0 element.
     */
    protected Hashtable elementsByName;
    protected Hashtable elementsByTag;
    /**
     * Keyed by id across all groups, so ids must be unique over the whole map. Otherwise a later
     * register replaces the earlier element here, while both stay in their own group tables.
     */
    protected Hashtable elementsByCode;
    protected Hashtable elementsById;

    /**
     * Group 1 tables, left null when the map has no such group; register then throws
     * IllegalStateException for group-1 elements, and the same holds for group 2.
     */
    protected Hashtable paramsByName;
    protected Hashtable paramsByTag;
    protected Hashtable paramsById;

    protected Hashtable devInfByName;
    protected Hashtable devInfByTag;
    protected Hashtable devInfById;

    protected ElementsMap() {
    }

    @SuppressWarnings("unchecked")
    protected final void register(ProtocolElement element) {
        // Tables are chosen by the element's group; a group whose name table is null counts as
        // absent.
        Hashtable[] tables = tablesOf(element.getGroup());
        if (tables == null) {
            throw new IllegalStateException("no tables for group " + element.getGroup());
        }
        // Within a group, a second element with the same name or code replaces the first in that
        // table only.
        tables[0].put(element.getName(), element);
        tables[1].put(Byte.valueOf(element.getCode()), element);
        tables[2].put(Integer.valueOf(element.getId()), element);
        elementsByCode.put(Integer.valueOf(element.getId()), element);
    }

    /** Name, tag and id tables of a group, or null when the map has no such group. */
    private Hashtable[] tablesOf(byte group) {
        switch (group) {
            case 0:
                return elementsByName == null ? null : new Hashtable[] {elementsByName, elementsByTag, elementsById};
            case 1:
                return paramsByName == null ? null : new Hashtable[] {paramsByName, paramsByTag, paramsById};
            case 2:
                return devInfByName == null ? null : new Hashtable[] {devInfByName, devInfByTag, devInfById};
            default:
                return null;
        }
    }

    private ProtocolElement byId(int id) {
        return elementsByCode == null ? null : (ProtocolElement) elementsByCode.get(Integer.valueOf(id));
    }

    /**
     * Name of the element with this id, or null when the map has none (an element of a later
     * protocol version, for example).
     */
    public final String getTagName(int id) {
        // Looks up elementsByCode, so an element of any group is found from its id alone.
        ProtocolElement element = byId(id);
        return element == null ? null : element.getName();
    }

    /**
     * Group (code page) of the element with this id; 0 for the protocol's own elements, which
     * need no namespace of their own.
     */
    public final byte getTagCode(int id) {
        // Returns the group, not the WBXML code. An unknown id gives 0, the same as a protocol
        // element, so getNamespaceUriForTag then yields the protocol namespace.
        ProtocolElement element = byId(id);
        return element == null ? 0 : element.getGroup();
    }

    /** XML namespace of a group. */
    public final String getNamespaceUri(byte group) {
        switch (group) {
            case 0:
                // Only group 0's namespace depends on version, so maps of versions 1 and 2
                // disagree on it but share the other two.
                return version >= 2 ? "SYNCML:SYNCML1.2" : "SYNCML:SYNCML1.1";
            case 1:
                return "syncml:metinf";
            case 2:
                return "syncml:devinf";
            default:
                return null;
        }
    }

    /**
     * Example: an id registered in group 1 gives "syncml:metinf", while an unregistered id falls
     * back to group 0's namespace.
     */
    public final String getNamespaceUriForTag(int id) {
        return getNamespaceUri(getTagCode(id));
    }

    /** Group whose namespace this is, or -1. */
    public final byte getGroup(String namespaceUri) {
        // Compares against groups 0 to 2 in order, so on a version-2 map "SYNCML:SYNCML1.1"
        // matches nothing and gives -1.
        for (byte group = 0; group < 3; group++) {
            if (namespaceUri.equals(getNamespaceUri(group))) {
                return group;
            }
        }
        return -1;
    }

    /** The element of a group with this name, or null. */
    public final ProtocolElement getElement(String name, byte group) {
        Hashtable[] tables = tablesOf(group);
        return tables == null ? null : (ProtocolElement) tables[0].get(name);
    }

    private ProtocolElement byTag(byte code, byte group) {
        Hashtable[] tables = tablesOf(group);
        // Tag codes are boxed as Byte, matching the keys register stores.
        ProtocolElement element = tables == null ? null : (ProtocolElement) tables[1].get(Byte.valueOf(code));
        if (element == null) {
            throw new IllegalArgumentException("unknown tag code " + code + " in code page " + group);
        }
        return element;
    }

    /**
     * Name of the element with this WBXML tag code in a code page; throws IllegalArgumentException
     * for an unknown code.
     */
    public final String getTagNameByCode(byte code, byte group) {
        return byTag(code, group).getName();
    }

    public final boolean isFlagged(byte code, byte group) {
        return byTag(code, group).isFlagged();
    }

    public final int getVersion() {
        return version;
    }
}
