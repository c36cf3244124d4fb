/*
 * Declares a class with no fields or methods of its own.
 */
package com.bridato.syncdrive.android.ui.p2p.utils;

public class GeoInformation {
}
