/*
 * Empty public class with no fields or methods, so it holds no state.
 */
package com.bridato.lcc.mm.cc.user.useruid.messages;

public class Counts { }
