/*
 * Declares class Part, which has no fields or methods.
 */
package com.bridato.lcc.multipart;

public class Part {
}
