/*
 * Tells which configuration source changed, including carrier and client together.
 */
package com.bridato.syncdrive.android.model.configuration;

public enum ConfigChangedType {
    NATIVE,
    CLIENT,
    CARRIER,
    CARRIER_AND_CLIENT
}
