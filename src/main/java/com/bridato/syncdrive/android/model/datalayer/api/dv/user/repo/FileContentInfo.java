package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Carries a named content stream together with its type and key. consumed records whether the
 * stream has already been read, and request holds the HTTP request the stream belongs to, if any.
 */
public class FileContentInfo {
    private InputStream contentStream;

    private String name;

    private ContentType contentType;

    private String contentKey;

    /**
     * Stays false until setConsumed is called. This class never sets it on its own.
     */
    private boolean consumed = false;

    /**
     * Null until setRequest is called.
     */
    private HttpRequestBase request = null;

    public FileContentInfo(String name, ContentType contentType) {
        this.name = name;
        this.contentType = contentType;
    }

    /**
     * Gets content stream value
     *
     * @return value of content stream
     */
    public final InputStream getContentStream() {
        return contentStream;
    }

    /**
     * Sets the value of the content stream.
     *
     * @param contentStream A value for content stream
     */
    public final void setContentStream(InputStream contentStream) {
        this.contentStream = contentStream;
    }

    /**
     * Gets resource name
     *
     * @return resource name
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets resource name
     *
     * @param name resource name
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Gets content type
     *
     * @return content type
     */
    public final ContentType getContentType() {
        return contentType;
    }

    /**
     * Sets content type
     *
     * @param contentType content type
     */
    public final void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }


    /**
     * Sets resource content key
     *
     * @param contentKey content key
     */
    public final void setContentKey(String contentKey) {
        // There is no getter for the key in this class, so it can only be set here.
        this.contentKey = contentKey;
    }

    /**
     * @return true when file content stream has been consumed
     */
    public final boolean isConsumed() {
        return consumed;
    }

    /**
     * @param consumed Sets status of the resource content stream
     */
    public final void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public final void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    public final HttpRequestBase getRequest() {
        return request;
    }
}
