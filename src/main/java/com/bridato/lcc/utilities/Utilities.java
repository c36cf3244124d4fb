package com.bridato.lcc.utilities;

/**
 * 
 * Utility class
 */
public class Utilities {

}
