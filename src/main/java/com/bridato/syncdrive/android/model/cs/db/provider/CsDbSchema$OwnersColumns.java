/*
 * Empty marker interface that the owners schema class implements.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

public interface CsDbSchema$OwnersColumns {

}
