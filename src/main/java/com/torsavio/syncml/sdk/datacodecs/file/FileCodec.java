package com.torsavio.syncml.sdk.datacodecs.file;

import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.xml.FieldMapping;
import com.torsavio.syncml.sdk.datacodecs.xml.XmlCodec;
import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlPullParser;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Read-only codec for file items: it decodes through the inherited XML machinery, but setOptions
 * always throws and encoding always returns null.
 */
public class FileCodec extends XmlCodec
{
    /**
     * For mapping between built in fields and datacodec specific field protocol
     * elements.
     */
    private static final FieldMapping[] fieldMappings = {
            new FieldMapping(1, 0, 0),
            new FieldMapping(2, 204, 0),
            new FieldMapping(5, 202, 4),
            new FieldMapping(6, 205, 64),
            new FieldMapping(7, 200, 4),
            new FieldMapping(8, 207, 0),
            new FieldMapping(9, 201, 4),
            new FieldMapping(10, 206, 16),
            new FieldMapping(11, 203, 132)
            };

    /**
     * Elements used by this datacodec.
     */
    private static final FileElements elements = new FileElements();

    /**
     * Constructor for FileCodec.
     */
    public FileCodec()
    {
        // The same element map must reach both the serializer and the parser, or the codes they
        // write and read would disagree.
        super(new FCWbxmlSerializer(), // serializer
                new BaseWbxmlPullParser(), // parser
                fieldMappings, elements); // mappings, elements
        // register the element map with the serializer and the parser
        serializer.setProperty("torsavio.xml.property.syncml.map", elements);
        try {
            // setProperty on the parser is declared to throw, but the exception is caught here and
            // not passed on.
            parser.setProperty("torsavio.xml.property.syncml.map", elements);
        } catch (XmlPullParserException ex) {
        }
    }
    
    /**
	 * Setting options is not supported by this codec.
	 *
     * @param options codec specific options
     * @throws ContentCodecException always
	 */
	@Override
	public final void setOptions(int options) throws ContentCodecException
	{
		throw new ContentCodecException ("Setting options is not supported.");
	}

    /**
	 * Encoding is not supported by this codec.
	 *  
     * @param data vector of database field elements
     * @return always null
	 */
    @Override
    public final byte[] encode(Vector data) { return null; }

    /**
     * Encoding is not supported by this codec.
	 *  
     * @param content vector of database field elements
     * @param maxsize max size of encoded data
     * @return always null
     */
    @Override
    public final byte[] encodeWithSize(Vector content, int maxsize) { return null; }
}
