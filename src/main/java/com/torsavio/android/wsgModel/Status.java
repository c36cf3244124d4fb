/*
 * Pairs an integer code with a message; the code defaults to 0 and the message to null until set.
 */
package com.torsavio.android.wsgModel;

@SuppressWarnings("UnusedDeclaration")
public class Status {

    private int code;
    private String message;

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setMessage(String message) {
        this.message = message;
    }
}
