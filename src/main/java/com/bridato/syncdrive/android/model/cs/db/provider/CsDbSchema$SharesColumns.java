/*
 * Empty marker interface that the shares schema class implements.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

public interface CsDbSchema$SharesColumns {

}
