/*
 * Declares an interface with no methods, used only as a type.
 */
package com.minonia.p2p.containers;

public interface RestoreDetails {
}
