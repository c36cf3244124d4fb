package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds SyncML 1.1 codecs for XML or WBXML content, loading parser and serializer classes by name
 * so each codec gets its own fresh instances.
 */
public class ProtocolCodecFactorySyncML {

    /**
     * One element map is shared by every codec this factory makes; it is what turns element ids
     * into tag names for both encoding and decoding.
     */
    private static final ElementsMap elementsMap = new SyncMLElements(1);

    private static String wbxmlParserClassName =
        "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleWbxmlPullParser";
    private static String wbxmlSerializerClassName =
        "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleWbxmlSerializer";

    private static String parserClassName =
        "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimplePullParser";
    private static String serializerClassName =
        "com.torsavio.syncml.sdk.syncmlcodecs.xmlpull.SimpleXmlSerializer";


    /**
     * Create a codec for the given content type.
     * @param contentType either "application/vnd.syncml+xml" or "application/vnd.syncml+wbxml"
     * @return the <code>ProtocolCodec</code>
     * @throws ConfigurationException if the content type is unsupported or the parser cannot be created
     */
    public final ProtocolCodec createCodec(String contentType) throws ConfigurationException {
        ProtocolCodec codec;

        // The match is exact and case-sensitive, and a null content type throws
        // NullPointerException here rather than ConfigurationException.
        if (contentType.equals("application/vnd.syncml+xml")) {
            try {
                XmlPullParser   parser =
                        (XmlPullParser) Class.forName(parserClassName).newInstance();
                XmlSerializer   serializer =
                        (XmlSerializer) Class.forName(serializerClassName).newInstance();
                // The relaxed-processing feature is set on both sides before the codec is built,
                // so encoding and decoding use the same mode.
                parser.setFeature("torsavio.xml.feature.process.relaxed", true);
                serializer.setFeature("torsavio.xml.feature.process.relaxed", true);

                codec = createXmlCodec(parser, serializer);
            } catch (Exception ex) {
                throw new ConfigurationException("failed to create parser", ex);
            }
        } else if (contentType.equals("application/vnd.syncml+wbxml")) {
            try {
                XmlPullParser parser =
                        (XmlPullParser) Class.forName(wbxmlParserClassName).newInstance();
                XmlSerializer serializer =
                        (XmlSerializer) Class.forName(wbxmlSerializerClassName).newInstance();
                parser.setFeature("torsavio.xml.feature.process.relaxed", true);
                serializer.setFeature("torsavio.xml.feature.process.relaxed", true);

                codec = createWbxmlCodec(parser, serializer);
            } catch (Exception ex) {
                throw new ConfigurationException("failed to create parser", ex);
            }
        } else {
            // Both supported types are checked above, so any other value ends up here.
            throw new ConfigurationException("unsupported content type");
        }

        return codec;
    }

    /**
     * Create a wbxml codec. This method is called by
     * <code>createCodec(String)</code> for wbxml content. Returns an instance of
     * <code>SyncMLCodecImpl</code>
     * @param parser the <code>XmlPullParser</code> to use
     * @param serializer the <code>XmlSerializer</code> to use
     * @return the created protocol codec
     * @throws XmlPullParserException if the parser failed to configure
     */
    protected ProtocolCodec
    createWbxmlCodec(XmlPullParser parser, XmlSerializer serializer) throws XmlPullParserException {
        // The WBXML parser and serializer get the element map as a property, while the XML path
        // does not set it on them.
        parser.setProperty("torsavio.xml.property.syncml.map", elementsMap);
        serializer.setProperty("torsavio.xml.property.syncml.map", elementsMap);

        SyncMLCodecImpl codec = new SyncMLCodecImpl(parser, serializer, elementsMap);
        // The encoder is handed this content type when it is created, so it has to be set before
        // encode is called.
        codec.setContentType("application/vnd.syncml+wbxml");
        return codec;
    }

    /**
     * Create a xml codec. This method is called by
     * <code>createCodec(String)</code> for xml content. Returns an instance of
     * <code>SyncMLCodecImpl</code>
     * @param parser the <code>XmlPullParser</code> to use
     * @param serializer the <code>XmlSerializer</code> to use
     * @return the created protocol codec
     */
    protected ProtocolCodec
    createXmlCodec(XmlPullParser parser, XmlSerializer serializer) {
        SyncMLCodecImpl codec = new SyncMLCodecImpl(parser, serializer, elementsMap);
        codec.setContentType("application/vnd.syncml+xml");
        return codec;
    }

}
