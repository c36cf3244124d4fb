/*
 * Mutable pair of a content checksum and a local file path, both null until set, used to name
 * content in a DV request.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

/**
 * Names content by its checksum; the local path lets the content manager answer a server's
 * challenge from the file itself.
 */
public class ContentRequest {

    private String checksum;

    private String localPath;

    public final String getChecksum() {
        return checksum;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public final String getLocalPath() {
        return localPath;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
