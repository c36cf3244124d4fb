/*
 * Result of a tariff listing: the nonce, the footer flag, and the tariffs in the order they were
 * added.
 */
package com.bridato.syncdrive.android.model.tariffs;

import java.util.ArrayList;

public class TariffsContainer
{
    /**
     * Stays "" until setNonce is called.
     */
    protected String nonce = "";
    
    protected boolean showFooter = false;
    
    protected ArrayList<Tariff> tariffs = new ArrayList<Tariff>();
    
    public final void setNonce(String nonceValue)
    {
        nonce = nonceValue;
    }
    
    public final String getNonce()
    {
        return nonce;
    }

    public final void setShowFooter(boolean showFooter)
    {
        this.showFooter = showFooter;
    }
    
    public final boolean getShowFooter()
    {
        return showFooter;
    }

    public final int getTariffCount()
    {
        return tariffs.size();
    }
    
    public final void addTariff(Tariff tariffInstance)
    {
        tariffs.add(tariffInstance);
    }
    
    /**
     * index must be between 0 and getTariffCount() - 1, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public final Tariff getTariff(int index)
    {
        return tariffs.get(index);
    }
}
