/*
 * Declares class Purge, which has no fields or methods.
 */
package com.bridato.lcc.mm.user.useruid;

public class Purge {
}
