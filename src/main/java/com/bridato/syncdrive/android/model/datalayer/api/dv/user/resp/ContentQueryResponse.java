package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

/**
 * Holds the location, URI and description item returned by a content query; the URI and
 * description item stay null until set.
 */
public class ContentQueryResponse extends ContentResponse {

    private DescriptionItem descriptionItem;

    /**
     * Starts as Location.NONE rather than null, so getLocation returns NONE until a location is
     * set.
     */
    private Location        location = Location.NONE;

    private String          uri;

    public final Location getLocation () {
        return location;
    }

    public final void setLocation (Location location) {
        this.location = location;
    }

    public final void setUri (String uri) {
        this.uri = uri;
    }

    public final String getUri () {
        return uri;
    }

    public final void setDescriptionItem (DescriptionItem descriptionItem) {
        this.descriptionItem = descriptionItem;
    }

    public final DescriptionItem getDescriptionItem () {
        return descriptionItem;
    }

    /**
     * Where the queried content already is: nowhere, on this device, in the user's account, or in
     * the store of another account (SAL) from where it can be linked without upload.
     */
    public enum Location {
        NONE, LOCAL, ACCOUNT, SAL
    }
}
