package com.bridato.serialization;

import com.bridato.lcc.LCCObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * This convenience class extends InputStream and just wraps a
 * ByteArrayInputStream holding the XML form of an LCCObject
 */
public class LCCObjectInputStream extends InputStream
{

	/**
	 * The factory, serializer, namespace and root are kept in fields but are not used again after
	 * construction.
	 */
	private XmlPullParserFactory factory;
	private DataModelSerializer serializer;
	private String namespace;
	private LCCObject root;
	private int length;
	private byte[] data;
	private ByteArrayInputStream input;
		
	/**
	 * Construct an instance of this input stream from the specified LCCObject
	 * @param factory an XmlPullParserFactory
	 * @param serializer the DataModelSerializer used to write the object
	 * @param namespace the default namespace of the document
	 * @param root the object to write
	 * @throws IOException
	 */
	public LCCObjectInputStream(XmlPullParserFactory factory,
			DataModelSerializer serializer,
			String namespace,
			LCCObject root) throws IOException
		{
			this.factory = factory;
			this.serializer = serializer;
			this.namespace = namespace;
			this.root = root;

			// The whole document is serialized into memory here, in the constructor. Reads only
			// replay the stored bytes, so later changes to root are not reflected.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XmlSerializer xmlSerializer;
			try
			{
				xmlSerializer = this.factory.newSerializer();
			}
			catch (XmlPullParserException e)
			{
				throw new IOException(e.getMessage());
			}
			xmlSerializer.setOutput(baos, "UTF-8");
			xmlSerializer.startDocument("UTF-8", null);
			// Binding the empty prefix makes the given namespace the default one for the document.
			xmlSerializer.setPrefix("", namespace);
			serializer.writeObject(xmlSerializer, root, null);

			xmlSerializer.endDocument();
			xmlSerializer.flush();
			byte[] arr = baos.toByteArray();
			this.length = arr.length;
			this.data = arr;
			this.input = new ByteArrayInputStream(this.data);
		}	

	/**
	 * Gets the raw data for the XML output for this object
	 */
	public final byte[] getData()
	{
		// The internal array is returned without copying, so writing to it changes what later
		// reads return.
		return data;
	}

	@Override
	public int read()
	{
		return input.read();
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return input.read(b);
	}
	
	@Override
	public int read(byte[] b, int off, int len)
	{
		return input.read(b, off, len);
	}

	@Override
	public long skip(long n) 
	{
		return input.skip(n);
	}

	@Override
	public int available() 
	{
		return input.available();
	}

	@Override
	public void close() throws IOException
	{
		if (input != null)
			input.close();
	}
	
	/**
	 * Marking is not supported, so mark and reset do nothing, which matches markSupported
	 * returning false.
	 */
	@Override
	public synchronized void mark(int readlimit)
	{
		;
	}

	@Override
	public synchronized void reset()
	{
		;
	}
	
	@Override
	public boolean markSupported() 
	{
		return false;
	}
}
