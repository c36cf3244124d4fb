/*
 * Filled from one field element; missing or non-numeric id and limit attributes become 0.
 */
package com.bridato.syncdrive.android.model.nab.Util;

/**
 * A contact field of the mapping: its id, the number of values a contact may hold (0 for none),
 * and its value type ("Date_samsung", "Date_yyyyMMdd", ...).
 */
public class DBMappingXmlParser$Field {

    public int id;

    public int limit;

    public String valueType;
}
