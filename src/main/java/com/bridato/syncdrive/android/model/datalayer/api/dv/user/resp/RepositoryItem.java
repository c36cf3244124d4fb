/*
 * Holds the name and size of one repository entry as a plain mutable bean filled through its
 * setters.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

public class RepositoryItem {

    private String name;

    private long   size;

    public final String getName () {
        return name;
    }

    public final void setName (String name) {
        this.name = name;
    }

    public final void setSize (long size) {
        this.size = size;
    }
}
