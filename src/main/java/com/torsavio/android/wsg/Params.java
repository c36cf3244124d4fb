/*
 * Declares no members of its own and only inherits WsgConstants.
 */
package com.torsavio.android.wsg;

public interface Params extends WsgConstants{

}
