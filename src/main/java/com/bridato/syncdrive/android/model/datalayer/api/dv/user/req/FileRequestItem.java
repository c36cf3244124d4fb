/*
 * Pairs a file name with its ContentType as two mutable fields; neither setter checks its
 * argument, so both may be null, which is also their starting value.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;

public class FileRequestItem {

    private String name;

    private ContentType contentType;

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final ContentType getContentType() {
        return this.contentType;
    }

    public final void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

}
