/*
 * Adapts a byte stream to the Reader interface by widening each byte to a char with no charset
 * decoding, so the WBXML parser reads raw token bytes; readInto gives bulk byte reads for long
 * byte runs.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

class BaseWbxmlPullParser$BinaryReader extends Reader
{

	public BaseWbxmlPullParser$BinaryReader(BaseWbxmlPullParser parser, InputStream is)
    {
    	super();
		this.parser = parser;

        stream = is;
    }

    public void close()
        throws IOException
    {
        stream.close();
    }

    /**
     * Stops early at end of stream and returns -1 only when not even one byte could be read.
     */
    public int read(char cbuf[], int off, int len)
        throws IOException
    {
        if (len == 0)
            throw new IllegalArgumentException("cannot read zero bytes");
        int i;
        for (i = 0; i < len; i++)
        {
            int ch = stream.read();
            if (ch == -1)
                break;
            cbuf[off + i] = (char)ch;
        }

        return i <= 0 ? -1 : i;
    }

    public int read()
        throws IOException
    {
        return stream.read();
    }

    public final int readInto(byte buffer[], int off, int len)
        throws IOException
    {
        return stream.read(buffer, off, len);
    }

    final BaseWbxmlPullParser parser;
    private InputStream stream;
}
