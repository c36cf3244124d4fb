/*
 * Base type of both account kinds, holding the account type attribute.
 */
package com.bridato.syncdrive.android.model.nab.Util;

/**
 * A contacts account named in the mapping, by its account type.
 */
public abstract class DBMappingXmlParser$Account {

    public String type;
}
