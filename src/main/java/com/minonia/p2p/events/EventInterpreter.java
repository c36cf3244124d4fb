/*
 * Declares a public class in the events package with no fields or methods.
 */
package com.minonia.p2p.events;

public class EventInterpreter
{
}
