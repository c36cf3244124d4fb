/*
 * Serializable description of one purchasable offer, built from a listing response. Every field
 * starts as an empty string, but the constructor and setters store whatever they are given,
 * including null. The product id and the Mondrian product name are the two values sent when
 * ordering.
 */
package com.bridato.syncdrive.android.model.tariffs;

import java.io.Serializable;

public class Tariff implements Serializable
{
    private static final long serialVersionUID = 5646758150095446760L;
    
    protected String mProductName = "";
    protected String mProductId = "";
    protected String mShortDescription = "";
    protected String mSubscriptionPrice = "";
    protected String mCapacity = "";
    /**
     * Sent as productName by OrderTariffRequest, in place of mProductName.
     */
    protected String mMondrianProductName = "";
    /**
     * Holds only the first entry of the offer's interval array.
     */
    protected String mSubscriptionInterval = "";

    public Tariff(String name, String productId)
    {
        mProductName = name;
        mProductId = productId;
    }
    
    public String getProductName()
    {
        return mProductName;
    }
    
    public String getProductId()
    {
        return mProductId;
    }

    @Override
    public String toString()
    {
        // For example, id "p1" and name "Basic" give "p1: Basic".
        return mProductId + ": " + mProductName;
    }

    public void setShortDescription(String short_desc)
    {
        mShortDescription = short_desc;
    }

    public String getShortDescription()
    {
        return mShortDescription;
    }

    public void setSubscriptionPrice(String price)
    {
        mSubscriptionPrice = price;
    }

    public String getSubscriptionPrice()
    {
        return mSubscriptionPrice;
    }

    public void setCapacity(String cap)
    {
        mCapacity = cap;
    }

    public String getCapacity()
    {
        return mCapacity;
    }

    public void setMondrianProductName(String pName)
    {
        mMondrianProductName = pName;
    }

    public String getMondrianProductName()
    {
        return mMondrianProductName;
    }

    public void setSubscriptionInterval(String si)
    {
        mSubscriptionInterval = si;
    }

    public String getSubscriptionInterval()
    {
        return mSubscriptionInterval;
    }

}
