/*
 * Declares an empty class with no fields or methods.
 */
package com.bridato.syncdrive.android.model.datalayer.api.sng.resp;

public class SnsAuthToken {

}
