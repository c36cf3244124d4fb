/*
 * Base checked exception that keeps its own cause and an integer detail code, and prints itself as
 * name:message, adding the cause's short name, its message and the detail code when a cause is
 * set. Subclasses supply the name through getName.
 */
package com.torsavio.syncml.sdk;

/**
 * The base exception of the SDK's exceptions.
 * 
 * A F1Exception carries name, message, cause and an exception detail
 * code.
 *
 */

public abstract class F1Exception extends Exception {
    protected abstract String getName();
    public static final int NO_NETWORK_COVERAGE = 1;

    /**
     * Held here rather than passed to the superclass constructor; getCause returns this field.
     */
    private final Throwable cause;
    /**
     * Zero from every constructor except the one taking an extension code.
     */
    private final int exceptionDetail;

    public F1Exception() {
        this.cause = null;
        this.exceptionDetail = 0;
    }

    public F1Exception(String message) {
        super(message);
        this.cause = null;
        this.exceptionDetail = 0;
    }

    public F1Exception(String message, Throwable cause) {
        super(message);
        this.cause = cause;
        this.exceptionDetail = 0;
    }

    public F1Exception(String message, Throwable cause, int extensionCode) {
        super(message);
        this.cause = cause;
        this.exceptionDetail = extensionCode;
    }


    public Throwable getCause() {
        return cause;
    }

    public int getExceptionDetail() {
        return exceptionDetail;
    }

    public String toString() {
        String super_s = getName() + ":" + getMessage();
        if (cause == null) {
            return super_s;
        } else {
            // For a cause that is not an F1Exception, only the text after the last dot of its
            // class name is kept, so java.io.IOException shows as IOException.
            String result = cause instanceof F1Exception ? ((F1Exception)cause).getName() : cause.getClass().getName().substring(cause.getClass().getName().lastIndexOf('.') + 1);
            return super_s + "(" + result + ":" + cause.getMessage() + ")" + " ExceptionDetail: " + exceptionDetail;
        }
    }


}
