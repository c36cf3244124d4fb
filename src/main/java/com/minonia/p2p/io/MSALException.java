/*
 * Base IOException for storage layer errors, built either around a cause or with none.
 */
package com.minonia.p2p.io;

import java.io.IOException;

public class MSALException extends IOException{
    public MSALException(Exception e) { super(e); }

    public MSALException(){}
}
