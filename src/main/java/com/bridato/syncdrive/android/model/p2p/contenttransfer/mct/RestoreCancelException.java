/*
 * Checked exception adding no fields, constructors or methods to Exception.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

public class RestoreCancelException extends Exception {
}
