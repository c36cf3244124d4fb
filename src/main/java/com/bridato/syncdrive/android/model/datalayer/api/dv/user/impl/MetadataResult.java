/*
 * A plain holder with package-private accessors that its creator fills with the temporary metadata
 * file's path and the upload's checksum; both stay null until set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

/**
 * The file-create metadata written for an upload: the temporary file holding it and the checksum
 * of the uploaded file.
 */
class MetadataResult {

    private String filePath;
    private String checksum;

    final String getFilePath() {
        return filePath;
    }

    final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    final String getChecksum() {
        return checksum;
    }

    final void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
