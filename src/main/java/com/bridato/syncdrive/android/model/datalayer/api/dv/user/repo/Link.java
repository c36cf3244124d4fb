/*
 * Immutable value for one server link: path, rel, content type and an optional width and height
 * kept as the strings received. The shorter constructors pass null for the size parts they lack.
 * getIntWidth and getIntHeight turn those strings into numbers through one shared parser that
 * answers -1 for anything unusable.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

/**
 * A link of a DV node: where a rendition (thumbnail, preview, stream) is found, what it is
 * (rel and mime type) and, for images, its size. Width and height stay as the server sent them.
 */
public class Link {

    private final String path;
    private final String rel;
    private final String contentType;
    private final String width;
    private final String height;

    public Link(String path, String rel, String contentType) {
        this(path, rel, contentType, null, null);
    }

    /**
     * Only the width is given; height stays null and getIntHeight answers -1.
     */
    public Link(String path, String rel, String contentType, String width) {
        this(path, rel, contentType, width, null);
    }

    public Link(String path, String rel, String contentType, String width, String height) {
        this.path = path;
        this.rel = rel;
        this.contentType = contentType;
        this.width = width;
        this.height = height;
    }

    public final String getPath() {
        return path;
    }

    public final String getRel() {
        return rel;
    }

    public final String getContentType() {
        return contentType;
    }

    public final String getWidth() {
        return width;
    }

    public final String getHeight() {
        return height;
    }

    /** The width as a number, or -1 when it is missing or not a number. */
    public final int getIntWidth() {
        return toInt(width);
    }

    public final int getIntHeight() {
        return toInt(height);
    }

    /**
     * Trims before parsing, so " 240 " gives 240. Null, "240px" or a value beyond int range gives
     * -1, and so does the string "-1" itself.
     */
    private static int toInt(String value) {
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a size
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        // Missing parts print as null, so a link without a height shows as 240xnull.
        return "Link{" + rel + ", " + contentType + ", " + width + "x" + height + ", " + path + "}";
    }
}
