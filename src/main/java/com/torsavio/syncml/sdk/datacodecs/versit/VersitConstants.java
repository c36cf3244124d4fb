/*
 * Declares an empty final class with no fields or methods.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

public final class VersitConstants {}
