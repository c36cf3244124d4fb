/*
 * Checked exception raised when ordering a tariff returns HTTP 404.
 */
package com.bridato.syncdrive.android.model.tariffs;

public class OrderTariffRequest$InvalidProductException extends Exception
{
    private static final long serialVersionUID = 6012484248451400919L;
}
