/*
 * Wraps a single Vector field, items, which the constructor initialises empty.
 */
package com.bridato.lcc.multipart;

import java.util.Vector;

public class Parts {
	private Vector items;

    public Parts() {
        items = new Vector();
    }
}
