/*
 * Empty class with no fields or methods.
 */
package com.minonia.p2p.containers;

public class FilesTally {

}
