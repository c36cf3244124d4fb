/*
 * Serializable rel and href pair copied from a content-service link, fixed after construction; the
 * no-argument form, used as CsDtoBuilder's list template, leaves both null.
 */
package com.bridato.syncdrive.android.model.cs.dto;

import java.io.Serializable;

public class Link
implements Serializable {
    private static final long serialVersionUID = 1L;
    private String mRel;
    private String mHref;

    public Link() {
    }

    public Link(String rel, String href) {
        this.mRel = rel;
        this.mHref = href;
    }

    public String getRel() {
        return this.mRel;
    }

    public String getHref() {
        return this.mHref;
    }
}
