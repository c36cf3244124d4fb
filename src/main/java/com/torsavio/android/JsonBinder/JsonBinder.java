/*
 * Generic class over a type T that declares no fields or methods.
 */
package com.torsavio.android.JsonBinder;

public class JsonBinder <T> {
}
