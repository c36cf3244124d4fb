/*
 * Converts REST failures for LCC callers through one static call and leaves every other throwable
 * as it is.
 */
package com.bridato.lcc.util;

import com.bridato.lcc.LCCException;
import com.bridato.rest.RESTException;

/**
 * Turns the REST layer's failures into what LCC callers handle: a RESTException becomes an
 * LCCException with the same status, headers, error object and stream; anything else is passed on.
 */
public class ThrowableMapper {

    public static Throwable map(Throwable throwable) {
        if (throwable instanceof RESTException) {
            RESTException e = (RESTException) throwable;
            // The cause is carried over as well, so the underlying failure stays reachable; the
            // result is returned, not thrown, and the caller decides what to do with it.
            return new LCCException(e.getStatusCode(), e.getHeaders(), e.getObject(), e.getInputStream(),
                    e.getCause());
        }
        return throwable;
    }
}
