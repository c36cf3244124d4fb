/*
 * Copies every property of a cookie into final fields, so the copy can go through Java
 * serialization even when the source cookie is not Serializable. Each getter returns the copied
 * field. Only isExpired computes its result, from the stored expiry date.
 */
package com.bridato.lcc.platform.android;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;

/**
 * A copy of a cookie that can be written with object streams.
 */
class SerializableCookie implements Cookie, Serializable {
    /**
     * A fixed value lets a stored copy still be read after the class is recompiled, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final String comment;
    private final String commentURL;
    private final Date expiryDate;
    private final boolean persistent;
    private final String domain;
    private final String path;
    private final int[] ports;
    private final boolean secure;
    private final int version;

    /**
     * Each getter of the source is read once. Nulls are kept as they are.
     */
    SerializableCookie(Cookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        comment = cookie.getComment();
        commentURL = cookie.getCommentURL();
        expiryDate = cookie.getExpiryDate();
        persistent = cookie.isPersistent();
        domain = cookie.getDomain();
        path = cookie.getPath();
        ports = cookie.getPorts();
        secure = cookie.isSecure();
        version = cookie.getVersion();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getCommentURL() {
        return commentURL;
    }

    @Override
    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int[] getPorts() {
        return ports;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public int getVersion() {
        return version;
    }

    /**
     * A cookie with no expiry date never expires. Otherwise it counts as expired from the exact
     * millisecond of its expiry onward. Example: with expiry 1000, date 1000 gives true and date
     * 999 gives false.
     */
    @Override
    public boolean isExpired(Date date) {
        return expiryDate != null && expiryDate.getTime() <= date.getTime();
    }
}
