package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.database.DatabaseField;

import java.util.Vector;

/**
 * ContentCodec interface defines methods used to internally represent data as
 * vector of fields as well as encoding the vector of fields to output
 * representation, as well as to convert data between different output formats.
 */
public interface ContentCodec
{
    /**
	 * Set various codec options.
	 *
     * @param options codec specific options
     * @throws ContentCodecException if unsupported option is set or if some other
     *         codec specific problem occurs
	 */
	public abstract void setOptions(int options) throws ContentCodecException;
	
    /**
	 * Decodes the data into vector of data elements.
	 * 
	 *	@param indata binary input data
	 *  @return vector of data elements
     * @throws ContentCodecException if decoding fails
	 */
	public abstract Vector<DatabaseField> decode(byte[] indata) throws ContentCodecException;


    /**
	 * Encodes the data vector into binary output representation.
	 *  
     * @param data vector of database field elements
     * @return returns encoded data as byte array
     * @throws ContentCodecException if encoding fails
	 */
    public abstract byte[] encode(Vector data) throws ContentCodecException;


    /**
     * Encodes the data with a given maximum size.
	 *  
     * @param content vector of database field elements
     * @param maxsize max size of encoded data
     * @return returns encoded data as byte array
     */
    public abstract byte[] encodeWithSize(Vector content, int maxsize);


    /**
	 * Converts the given content data to a different format.
	 *
	 * @param data data to be converted
     * @return converted data
	 *  
     * @throws ContentCodecException if conversion fails
	 */
    public abstract Vector convert(Vector data) throws ContentCodecException;
}
