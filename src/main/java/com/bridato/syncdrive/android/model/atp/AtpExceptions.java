/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpExceptions {
}
