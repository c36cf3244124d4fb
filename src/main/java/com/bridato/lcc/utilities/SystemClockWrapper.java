/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.bridato.lcc.utilities;

public class SystemClockWrapper {
}
