/*
 * Adds the account name, read from the write-account element's name attribute.
 */
package com.bridato.syncdrive.android.model.nab.Util;

/**
 * The account new contacts are written to, by name and type.
 */
public class DBMappingXmlParser$WriteAccount extends DBMappingXmlParser$Account {

    public String name;
}
