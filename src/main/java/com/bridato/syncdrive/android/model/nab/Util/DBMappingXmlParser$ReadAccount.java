package com.bridato.syncdrive.android.model.nab.Util;

/**
 * An account whose contacts are read.
 */
public class DBMappingXmlParser$ReadAccount extends DBMappingXmlParser$Account {
}
