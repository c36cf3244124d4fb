/*
 * Interface for one SyncML wire format: encode writes a whole SyncMLDocument to a stream, and
 * decode builds one from a stream; both report failure as ProtocolCodecException.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes SyncML documents to a stream and decodes them from one, in one wire format.
 */
public interface ProtocolCodec {
    void encode(SyncMLDocument document, OutputStream out) throws ProtocolCodecException;

    SyncMLDocument decode(InputStream in) throws ProtocolCodecException;
}
