/*
 * Mutable description of one upload, filled through setters. It holds the local path, target
 * repository name, content type, file size and checksum, plus what the file-create metadata points
 * to. Every field starts null or 0.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;

import java.util.List;

/**
 * A file being uploaded: where it is, which repository it goes to, and what the file-create
 * metadata refers to (uploaded chunk tokens or the single content request).
 */
public class FileRequestItemMetadata {

    private String filePath;
    private String repoName;
    private ContentType contentType;
    /**
     * Held alongside contentRequest; nothing here makes the two exclusive, so whoever builds the
     * metadata decides which one is set.
     */
    private List<String> contentTokens;
    private ContentCreateRequest contentRequest;
    private long fileSize;
    private String checksum;

    public final String getFilePath() {
        return filePath;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final String getRepoName() {
        return repoName;
    }

    public final void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public final ContentType getContentType() {
        return contentType;
    }

    public final void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public final List<String> getContentTokens() {
        return contentTokens;
    }

    /**
     * Stores the list reference as given, so later changes to that list show through the getter.
     */
    public final void setContentTokens(List<String> contentTokens) {
        this.contentTokens = contentTokens;
    }

    public final ContentCreateRequest getContentRequest() {
        return contentRequest;
    }

    public final void setContentRequest(ContentCreateRequest contentRequest) {
        this.contentRequest = contentRequest;
    }

    public final void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
