/*
 * A mutable description of one cached file. getName and getDirectory are worked out from path when
 * not set directly, and setRelativePath builds a new path under the current folder. The ETag and
 * Last-Modified strings are kept non-null by their initial values and setters.
 */
package com.bridato.syncdrive.android.model.manager.dto;

import java.io.File;

/**
 * A file kept in the download or preview cache: its name (the cache key), where it is, its size,
 * and the ETag and Last-Modified values that let a download be resumed or skipped.
 */
public class FileCacheInfo {

    private String name;
    private String path;
    private long size;
    /**
     * Both start as "" and their setters turn null into "", so getEtag and getLastModified never
     * return null.
     */
    private String etag = "";
    private String lastModified = "";

    /** The cache key; the file name of the path unless set otherwise. */
    public final String getName() {
        // Example: with name unset and path "/cache/a.jpg", this returns "a.jpg". With both unset
        // it returns null.
        return name != null ? name : path != null ? new File(path).getName() : null;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    /** The folder of the file, ending with a separator. */
    public final String getDirectory() {
        String parent = path != null ? new File(path).getParent() : null;
        // Example: "/cache/a.jpg" gives parent "/cache", returned as "/cache/". A bare "a.jpg" has
        // no parent, so the result is null. A parent of "/" already ends with the separator and is
        // returned unchanged.
        return parent == null ? null : parent.endsWith("/") ? parent : parent + "/";
    }

    /** Places the file at the given path below its current folder. */
    public final void setRelativePath(String relativePath) {
        String directory = getDirectory();
        // Example: path "/cache/a.jpg" and "b/c.jpg" give "/cache/b/c.jpg". With no folder, the
        // relative path becomes the whole path. getName follows the new path unless a name was
        // set.
        this.path = directory != null ? directory + relativePath : relativePath;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final String getEtag() {
        return etag;
    }

    public final void setEtag(String etag) {
        this.etag = etag != null ? etag : "";
    }

    public final String getLastModified() {
        return lastModified;
    }

    public final void setLastModified(String lastModified) {
        this.lastModified = lastModified != null ? lastModified : "";
    }
}
