/*
 * Checked exception raised when the tariff listing returns HTTP 404.
 */
package com.bridato.syncdrive.android.model.tariffs;

public class ListAvailableTariffsRequest$ProductsNotFoundException extends Exception
{
    private static final long serialVersionUID = -874220182960114260L;
}
