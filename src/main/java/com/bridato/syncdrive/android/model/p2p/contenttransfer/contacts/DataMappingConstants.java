/*
 * Declares an interface with no constants and no methods.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.contacts;

public interface DataMappingConstants {
}
