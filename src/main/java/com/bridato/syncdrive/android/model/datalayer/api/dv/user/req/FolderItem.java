/*
 * Declares a type with no fields or methods.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

public class FolderItem {
}
