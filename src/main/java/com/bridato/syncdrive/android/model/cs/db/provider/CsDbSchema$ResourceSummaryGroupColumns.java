/*
 * Empty marker interface that the resource summary groups schema class implements.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

public interface CsDbSchema$ResourceSummaryGroupColumns {
}
