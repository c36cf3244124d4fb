/*
 * Turns SyncML documents into bytes and back by pairing one pull parser and one serializer with a
 * shared element map. Each encode or decode call points the stored serializer or parser at the
 * given stream. It then hands the work to a new SyncMLEncoder or SyncMLDecoder, which do the
 * element-level work; the two factory methods let subclasses supply their own. Every call reuses
 * the same parser and serializer objects, so calls on one instance must not overlap.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SyncMLCodecImpl implements ProtocolCodec {

    protected String        contentType;

    protected XmlPullParser parser;

    protected XmlSerializer serializer;

    protected ElementsMap   elementsMap;

    public SyncMLCodecImpl(XmlPullParser parser, XmlSerializer serializer,
                           ElementsMap elementsMap) {
        this.parser = parser;
        this.serializer = serializer;
        this.elementsMap = elementsMap;
    }

    @Override
    public final void encode(SyncMLDocument syncMLDocument, OutputStream encodedData)
            throws ProtocolCodecException {

        // A new encoder is made for each call, but it writes through the one shared serializer.
        // The IllegalArgumentException catch also covers NumberFormatException. Nothing here
        // closes encodedData, so the caller still owns that stream.
        try {
            serializer.setOutput(encodedData, null);
            SyncMLEncoder encoder = newEncoder();
            encoder.writeDocument(syncMLDocument);
        } catch (IllegalArgumentException ex) {
            throw new ProtocolCodecException("failed to encode", ex);
        } catch (IllegalStateException ex) {
            throw new ProtocolCodecException("failed to encode", ex);
        } catch (IOException ex) {
            throw new ProtocolCodecException("failed to encode", ex);
        }
    }

    @Override
    public final SyncMLDocument decode(InputStream data) throws ProtocolCodecException {
        // The input stream is closed in every case, including success and unchecked exceptions
        // such as a NumberFormatException from a non-numeric id. Those unchecked exceptions pass
        // out unwrapped. A failure while closing is ignored.
        try {
            parser.setInput(data, null);
            SyncMLDecoder decoder = newDecoder();
            return decoder.decode();
        } catch (XmlPullParserException ex) {
            throw new ProtocolCodecException("failed to decode", ex);
        } catch (IOException ex) {
            throw new ProtocolCodecException("failed to decode", ex);
        } finally {
            try {
                data.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Returns a new <code>SyncMLDecoder</code> instance. Subclasses may override this method to
     * provide their own implementations of <code>SyncMLDecoder</code>
     * @return a new <code>SyncMLDecoder</code> instance.
     */
    protected SyncMLDecoder newDecoder() {
        return new SyncMLDecoder(parser, elementsMap);
    }

    /**
     * Returns a new <code>SyncMLEncoder</code> instance. Subclasses may override this
     * method to provide their own implementations of <code>SyncMLEncoder</code>
     * @return a new <code>SyncMLEncoder</code> instance.
     */
    protected SyncMLEncoder newEncoder() {
        // contentType is read when encode runs, so setContentType must have been called before
        // then; if it never was, the encoder receives null.
        return new SyncMLEncoder(serializer, elementsMap, contentType);
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
