/*
 * Serializable copy of a content-service error: an int code, a message and a source, set only
 * through the constructor and read through getters. CsDtoBuilder.buildError fills it and skips
 * source errors that have no code.
 */
package com.bridato.syncdrive.android.model.cs.dto;

import java.io.Serializable;

public class Error
implements Serializable {
    private static final long serialVersionUID = 1L;
    private int mCode;
    private String mMessage;
    private String mSource;

    /**
     * The no-argument form leaves the code at 0 and both strings null.
     */
    public Error() {
    }

    public Error(int code, String message, String source) {
        this.mCode = code;
        this.mMessage = message;
        this.mSource = source;
    }

    public String getMessage() {
        return this.mMessage;
    }

    public int getCode() {
        return this.mCode;
    }

    public String getSource() {
        return this.mSource;
    }
}
