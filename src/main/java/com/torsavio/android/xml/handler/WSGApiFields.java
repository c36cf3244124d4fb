/*
 * Marker interface that adds no members to those inherited from Params.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.android.wsg.Params;

public interface WSGApiFields extends Params {

}
