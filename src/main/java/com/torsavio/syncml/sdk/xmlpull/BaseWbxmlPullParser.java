/*
 * Parses a WBXML byte stream into XmlPullParser events. The first next call reads the header and
 * string table, and each later call consumes one token: inline strings, string-table references
 * and length-prefixed byte runs become TEXT, end tokens close the tag on top of tagStack, and
 * other tokens become tag names through elementsMap using their low six bits and the current code
 * page. textBuffer holds the current tag name or text bytes for getName and getText. Attributes
 * are never reported.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParserException;

public class BaseWbxmlPullParser extends WBXMLCommon implements XmlPullParserV2
{

	private Reader reader;
	private int depth;
	private ByteArrayOutputStream textBuffer;
	private byte codePage;
	private int eventType;
	private byte[] stringTable;
	private Hashtable<Integer, byte[]> stringCache;
	private Stack<String> tagStack;
	/**
	 * Set for a start tag that elementsMap flags; the next call then reports END_TAG for it
	 * without reading input.
	 */
	private boolean hasPendingEnd;
	/**
	 * Equals 1 while next recursively discards the tokens after a tag with bit 0x80 set; meanwhile
	 * end tokens only peek the stack and pending ends are held back.
	 */
	private int skipping = 0;


	public BaseWbxmlPullParser()
	{
	}

	public void setFeature(String name, boolean state)
	{
		// Only the relaxed feature name is accepted, and its state is ignored, so getFeature
		// reports it as always on.
		if (!name.equals("torsavio.xml.feature.process.relaxed"))
			throw new IllegalArgumentException("unsupported feature: " + name);
	}

	public boolean getFeature(String name)
	{
		return name.equals("torsavio.xml.feature.process.relaxed");
	}

	public void setProperty(String name, Object value)
	{
		if (!name.equals("torsavio.xml.property.syncml.map"))
			throw new IllegalArgumentException("unsupported property: " + name);
		// The map supplies tag names, flags and namespace URIs per code page; setInput does not
		// reset it.
		elementsMap = (ElementsMap)value;
	}

	public Object getProperty(String name)
	{
		return name.equals("torsavio.xml.property.syncml.map") ? ((Object) (elementsMap)) : null;
	}

	/**
	 * Resets to START_DOCUMENT (event 0) so the next call reads the header again.
	 */
	public void setInput(Reader paramReader)
	{
		reader = paramReader;
		depth = 0;
		tagStack = new Stack<String>();
		textBuffer = new ByteArrayOutputStream();
		eventType = 0;
		codePage = 0;
		stringTable = null;
		stringCache = null;
	}


	public void setInput(InputStream stream, String encoding)
	{
		if (stream == null)
			throw new IllegalArgumentException("input stream is null");
		setInput(new BaseWbxmlPullParser$BinaryReader(this, stream));
	}

	public String getInputEncoding()
	{
		return null;
	}

	public void defineEntityReplacementText(String entityName, String replacementText)
	{
	}

	public int getNamespaceCount(int depth)
	{
		return 0;
	}

	public String getNamespacePrefix(int pos)
	{
		return null;
	}

	public String getNamespaceUri(int pos)
	{
		return null;
	}

	/**
	 * The prefix is ignored; the URI comes from elementsMap for the current code page.
	 */
	public String getNamespace(String prefix)
	{
		return elementsMap.getNamespaceUri(codePage);
	}

	public int getDepth()
	{
		return depth;
	}

	public String getPositionDescription()
	{
		return "";
	}

	public int getLineNumber()
	{
		return -1;
	}

	public int getColumnNumber()
	{
		return -1;
	}

	public boolean isWhitespace()
	{
		return false;
	}

	public String getText()
	{
		// The bytes are decoded with the platform default charset.
		return eventType != 4 ? ((String) (null)) : new String(textBuffer.toByteArray());
	}

	/**
	 * Gives the undecoded bytes of the current TEXT event for content that is not character text.
	 */
	public final byte[] getRawBytes()
	{
		return eventType != 4 ? ((byte []) (null)) : textBuffer.toByteArray();
	}

	public char[] getTextCharacters(int[] poslen)
	{
		char[] result = null;
		if (eventType == 4)
		{
			poslen[0] = 0;
			result = (new String(textBuffer.toByteArray())).toCharArray();
			poslen[1] = result.length;
		}
		return result;
	}

	public String getNamespace()
	{
		return eventType != 2 && eventType != 3 ? null : "";
	}

	public String getName()
	{
		return eventType != 2 && eventType != 3 ? null : new String(textBuffer.toByteArray());
	}

	public String getPrefix()
	{
		return null;
	}

	public boolean isEmptyElementTag()
	{
		return false;
	}

	public int getAttributeCount()
	{
		return eventType != 2 ? -1 : 0;
	}

	public String getAttributeNamespace(int index)
	{
		return "";
	}

	public String getAttributeName(int index)
	{
		throw new IndexOutOfBoundsException();
	}

	public String getAttributePrefix(int index)
	{
		return null;
	}

	public String getAttributeType(int index)
	{
		return "CDATA";
	}

	public boolean isAttributeDefault(int index)
	{
		return false;
	}

	public String getAttributeValue(int index)
	{
		throw new IndexOutOfBoundsException();
	}

	public String getAttributeValue(String ns, String name)
	{
		return null;
	}

	public int getEventType()
	{
		return eventType;
	}

	public int next()
		throws IOException, XmlPullParserException
	{
		// Event codes are the XmlPullParser constants: 0 START_DOCUMENT, 1 END_DOCUMENT, 2
		// START_TAG, 3 END_TAG, 4 TEXT.
		int result = 4;
		if (reader == null)
			throw new XmlPullParserException("no input is set");
		if (eventType == 1)
			result = eventType;
		else
		if (hasPendingEnd && skipping != 1)
		{
			// The name stays in textBuffer, so getName still returns it for this synthetic
			// END_TAG.
			hasPendingEnd = false;
			tagStack.pop();
			result = eventType = 3;
		}
		else
		{
			// Depth drops on the call after END_TAG, so the END_TAG itself reports its element's
			// depth.
			if (eventType == 3)
				depth--;
			if (eventType == 0)
			{
				// Header: one byte is skipped, a public id of 0 is followed by a number that is
				// read and discarded, and a charset number other than 106 is rejected.
				reader.read();
				int publicId = readMultiByteInt();
				if (publicId == 0)
					readMultiByteInt();
				if (readMultiByteInt() != 106)
					throw new XmlPullParserException("unsupported encoding");
				// The string table is kept whole; later tokens index into it by byte offset.
				int stringTableLength = readMultiByteInt();
				if (stringTableLength > 0)
					stringTable = readBytes(stringTableLength);
			}

			int token = reader.read();
			// End of stream between tokens ends the document; inside a token readByte throws
			// instead.
			if (token == -1)
				result = eventType = 1;
			else
			{
				// Token 0 sets the code page used for later tag lookups, then the token after it
				// is read.
				if (token == 0)
				{
					codePage = (byte)reader.read();
					token = readByte();
				}

				textBuffer.reset();
				// Token 195 is followed by a length and that many bytes, reported as TEXT; a zero
				// length yields no event and the following token is processed instead.
				if ((token & 0xff) == 195)
				{
					int extLen = readMultiByteInt();
					if (extLen > 0)
					{
						byte extBytes[] = readBytes(extLen);
						textBuffer.write(extBytes);
						result = eventType = 4;
						return result;
					}
					token = readByte();
				}
				// Token 3: bytes up to a zero terminator become TEXT.
				if (token == 3)
				{
					int ch;
					while ((ch = readByte()) != 0) 
						textBuffer.write(ch);
					result = eventType = 4;
					return result;
				}

				// 0x83 yields TEXT and token 4 yields START_TAG, both from the string table bytes
				// between the given offset and the next zero byte or the table's end.
				if ((token & 0xff) == 131 || token == 4)
				{
					int stringTableIndex = readMultiByteInt();

					if (stringCache == null) 
						stringCache = new Hashtable<Integer, byte[]>();

					byte cachedStringBytes[] = stringCache.get(stringTableIndex);
					if (cachedStringBytes == null)
					{
						if (stringTable == null || stringTableIndex < 0 || stringTableIndex > stringTable.length)
							throw new XmlPullParserException("invalid string table index: " + stringTableIndex);
						int stringTableEndIndex = stringTableIndex;
						while (stringTableEndIndex < stringTable.length && stringTable[stringTableEndIndex] != 0){
							stringTableEndIndex++;
						}
						textBuffer.write(stringTable, stringTableIndex, stringTableEndIndex - stringTableIndex);
						// Entries are cached by offset, so repeated references copy the stored
						// bytes without rescanning the table.
						stringCache.put(stringTableIndex, textBuffer.toByteArray());
					} 
					else 
					{
						textBuffer.write(cachedStringBytes);
					}

					if (token == 0x83) 
					{
						result = this.eventType = 4;	//data
					} 
					else 
					{
						result = this.eventType = 2; // Start_TAG
					}
				}
				else if (token == 1)
				{
					if (tagStack.empty())
						throw new XmlPullParserException("unexpected closing tag");
					// While skipping, the stack is only peeked because the skip loop restores its
					// size afterwards.
					String closedTag = (skipping == 1) ? tagStack.peek() : tagStack.pop();
					textBuffer.write(closedTag.getBytes());
					result = this.eventType = 3;	// END_TAG
				}
				else
				{
					result = this.eventType = 2;	// START_TAG
					String tagName;
					try
					{
						// Only the low six bits select the tag; an unknown code surfaces as
						// XmlPullParserException.
						tagName = elementsMap.getTagNameByCode((byte) (token & 0x3f), codePage);
						textBuffer.write(tagName.getBytes());
						hasPendingEnd = elementsMap.isFlagged((byte) (token & 0x3f), codePage);
					}
					catch (IllegalArgumentException ex)
					{
						throw new XmlPullParserException(ex.getMessage());
					}
					tagStack.push(tagName);
					depth++;

					// Tokens after a tag with bit 0x80 set are consumed by recursive next calls up
					// to the first END_TAG and discarded, then depth, stack and pending-end state
					// are restored and this tag is reported as a plain START_TAG.
					if ((token & 0x80) != 0)
					{
						int savedDepth = depth;
						int savedStackSize = tagStack.size();
						boolean savedPendingEnd = hasPendingEnd;
						skipping = 1;
						while (this.eventType != END_TAG && this.eventType != END_DOCUMENT)
						{
							this.next();
						}
						skipping = 0;
						tagStack.setSize(savedStackSize);
						depth = savedDepth;
						hasPendingEnd = savedPendingEnd;
						textBuffer.reset();
						textBuffer.write(tagName.getBytes());
						result = this.eventType = START_TAG;
					}
				}
			}
		}
		return result;
	}

	public int nextToken()
	{
		throw new RuntimeException("unsupported");
	}
	public void require(int type, String ns, String name)
	throws XmlPullParserException
	{
		if (type != eventType 
				|| ns != null && !ns.equals(getNamespace()) 
				|| name != null && !name.equals(getName()))
		{
			throw new XmlPullParserException("expected " + TYPES[type] + " '" 
					+ name + "', but was " + TYPES[eventType] + " '" 
					+ describeToken(eventType) + "'");
		}
	}

	private String describeToken(int token)
	{
		return token == START_TAG || token == END_TAG ? getName() 
				: token == TEXT ? getText() : null;
	}


	/**
	 * Returns "" when START_TAG is followed directly by END_TAG; anything but an optional TEXT
	 * then END_TAG throws.
	 */
	public String nextText()
	throws IOException, XmlPullParserException
	{
		if (eventType != 2)
			throw new RuntimeException("precondition (START_TAG) violated, " 
					+ TYPES[eventType] + " [" + describeToken(eventType)
					+ "] instead");
		next();
		String result = "";
		if (eventType == 4)
		{
			result = getText();
			next();
		}
		if (eventType != 3)
			throw new RuntimeException("END_TAG expected, found " 
					+ TYPES[eventType] + " [" + describeToken(eventType)
					+ "] instead");
		return result;
	}

	/**
	 * Skips at most one TEXT event before requiring a tag event.
	 */
	public int nextTag()
	throws IOException, XmlPullParserException
	{
		next();
		if (eventType == 4)
		{
			next();
		}
		if (eventType != 3 && eventType != 2)
			throw new RuntimeException("unexpected type, found "
					+ TYPES[eventType] + " [" + describeToken(eventType) 
					+ "] instead");
		return eventType;
	}

	/**
	 * Turns end of stream into XmlPullParserException for reads that must succeed inside a token.
	 */
	private int readByte()
	throws IOException, XmlPullParserException
	{
		int result = reader.read();
		if (result == -1)
			throw new XmlPullParserException("Unexpected end of stream");
		return result;
	}

	/**
	 * Decodes seven bits per byte, most significant first, while the top bit is set; example: 0x81
	 * 0x20 gives 1, shifted to 128, then 128|0x20 = 160.
	 */
	private int readMultiByteInt()
	throws IOException, XmlPullParserException
	{
		int result = 0;
		do
		{
			int ch = reader.read();
			if (ch == -1)
				throw new XmlPullParserException("Unexpected end of stream");
			result |= ch & 0x7f;
			if ((ch & 0x80) != 0)
				result <<= 7;
			else
				return result;
		}
		while (true);
	}

	/**
	 * Reads exactly length bytes, in chunks of up to 8192 through readInto when the reader is a
	 * BinaryReader and one at a time otherwise; a short stream throws IOException, and callers
	 * pass only positive lengths because zero throws.
	 */
	private byte[] readBytes(int length)
	throws IOException
	{
		if (length == 0)
			throw new IllegalArgumentException("cannot read zero bytes");
		if (length < 0)
			throw new IOException("invalid length: " + length);
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream result = new ByteArrayOutputStream(chunkSize);
		int i = 0;
		if (reader instanceof BaseWbxmlPullParser$BinaryReader)
		{
			byte[] chunk = new byte[chunkSize];
			while (i < length)
			{
				int read = ((BaseWbxmlPullParser$BinaryReader) reader).readInto(chunk, 0, Math.min(chunk.length, length - i));
				if (read == -1)
					break;
				result.write(chunk, 0, read);
				i += read;
			}       
		}
		else
		{
			while (i < length)
			{
				int ch = reader.read();
				if (ch == -1)
					break;
				result.write(ch);
				i++;
			}
		}
		if (i != length)
			throw new IOException(("readBytes() read "
					+ i + " bytes instead of "
					+ length));
		return result.toByteArray();
	}

}
