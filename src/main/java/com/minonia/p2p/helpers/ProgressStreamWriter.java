/*
 * Data output stream that counts written bytes and fires a progress callback for each full
 * threshold.
 */
package com.minonia.p2p.helpers;

import java.io.DataOutputStream;
import java.io.IOException;

public class ProgressStreamWriter extends DataOutputStream
{
	protected ProgressStreamWriter()
    {
        super(null);
    }

	@Override
	public synchronized void write(byte buffer[], int offset, int length) throws IOException
	{
		super.write(buffer, offset, length);
		updateProgress(length);
	}
	@Override
	public synchronized void write(byte buffer[]) throws IOException
	{
		// Uses super rather than this, because this.write(buffer, 0, length) would count the bytes
		// in the range override and then again below.
		super.write(buffer, 0, buffer.length);
		updateProgress(buffer.length);
	}
	
	ProgressStreamWriter$Callback callback;
	long totalBytes;
	long bytesSinceCallback;
	int threshold;
	// notifies the callback once for every full threshold of bytes written
	private void updateProgress(int length)
	{
		bytesSinceCallback += length;
		totalBytes += length;
		// With threshold 100 and 250 bytes pending, this fires twice and carries 50 bytes to the
		// next write.
		while (bytesSinceCallback >= threshold)
		{
			bytesSinceCallback -= threshold;
			callback.onProgress();
		}
	}
}
