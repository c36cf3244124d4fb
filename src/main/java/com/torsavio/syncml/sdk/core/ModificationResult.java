/*
 * Holds the status code and item id reported for one add, delete or replace; isSuccess accepts 200
 * and 201 and treats every other code as failure.
 */
package com.torsavio.syncml.sdk.core;

class ModificationResult
{
    private int status;

    private String itemId;

    public final int getStatus()
    {
        return this.status;
    }

    public final void setStatus(int status)
    {
        this.status = status;
    }

    public final boolean isSuccess()
    {
        return (this.status == 200) || (this.status == 201);
    }

    public final String getItemId()
    {
        return this.itemId;
    }

    public final void setItemId(String itemId)
    {
        this.itemId = itemId;
    }
}
