/*
 * Declares no members; only the default constructor exists.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

public class MctConstants {
}
