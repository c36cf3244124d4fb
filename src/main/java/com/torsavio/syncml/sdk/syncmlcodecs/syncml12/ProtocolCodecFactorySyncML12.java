/*
 * Adds SyncML 1.2 to the 1.1 codec factory by overriding its two codec hooks. Both hooks wrap the
 * parser and serializer that the base factory passes in with a SyncMLCodecImpl12, share one static
 * 1.2 elements map, and set the content type the codec reports. The WBXML hook also hands the map
 * to the parser and the serializer, because WBXML writes elements as tokens and needs the table to
 * translate them. The codec subclass changes only which encoder it builds, so decoding still runs
 * through the 1.1 code.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.ProtocolCodecFactorySyncML;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLCodecImpl;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds SyncML 1.2 codecs: the same parsers and serializers as SyncML 1.1, with the 1.2 element
 * table (Move, SourceParent, FieldLevel...) and an encoder that writes version 1.2.
 */
public class ProtocolCodecFactorySyncML12 extends ProtocolCodecFactorySyncML {

    /**
     * A single map used by every codec of this factory, built once when the class loads; the
     * argument 2 follows the major-version numbering of ProtocolCodecFactory.
     */
    private static final ElementsMap elementsMap = new SyncMLElements(2);

    public ProtocolCodecFactorySyncML12() {
        super();
    }

    @Override
    protected ProtocolCodec createWbxmlCodec(XmlPullParser parser, XmlSerializer serializer)
            throws XmlPullParserException {
        // The parser's setProperty throws XmlPullParserException for a property it does not
        // support, which is why this hook declares that exception.
        parser.setProperty("torsavio.xml.property.syncml.map", elementsMap);
        serializer.setProperty("torsavio.xml.property.syncml.map", elementsMap);

        SyncMLCodecImpl codec = new SyncMLCodecImpl12(parser, serializer, elementsMap);
        codec.setContentType("application/vnd.syncml+wbxml");
        return codec;
    }

    @Override
    protected ProtocolCodec createXmlCodec(XmlPullParser parser, XmlSerializer serializer) {
        SyncMLCodecImpl codec = new SyncMLCodecImpl12(parser, serializer, elementsMap);
        codec.setContentType("application/vnd.syncml+xml");
        return codec;
    }

    /**
     * Codec that encodes with the SyncML 1.2 encoder.
     */
    static final class SyncMLCodecImpl12 extends SyncMLCodecImpl {
        SyncMLCodecImpl12(XmlPullParser parser, XmlSerializer serializer, ElementsMap elementsMap) {
            super(parser, serializer, elementsMap);
        }

        @Override
        protected SyncMLEncoder newEncoder() {
            // Builds the 1.2 encoder from the inherited serializer, elements map and content type,
            // so it writes with the same serializer and table as the codec it belongs to.
            return new SyncMLEncoder12(serializer, elementsMap, contentType);
        }
    }
}
