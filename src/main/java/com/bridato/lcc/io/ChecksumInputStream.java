/*
 * Passes bytes through from a wrapped stream while feeding them into a running message digest and,
 * after beginPartialDigest, into a second digest covering only bytes read since then. position
 * counts bytes delivered and digestedCount the furthest byte digested, so bytes re-read after mark
 * and reset are not digested twice. Checksums come out as hex strings: getCurrentChecksum reads a
 * copy mid-stream, while getChecksum and getPartialChecksum call digest() on the live digests.
 * Read failures surface as the original exception thrown without a checked declaration.
 */
package com.bridato.lcc.io;

import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;

import java.io.IOException;
import java.io.InputStream;

public class ChecksumInputStream extends InputStream {

    //Instance Variables
    private InputStream source;
    private MessageDigest digest;
    private MessageDigest partialDigest;
    private String algorithm;
    private Platform platform;
    /**
     * Offset of the next byte to be returned, counted from the start of the stream; reset moves it
     * back to markPosition.
     */
    private int position;
    /**
     * Furthest offset already fed to the digests; it never moves back, which is what keeps re-read
     * bytes from being counted twice.
     */
    private int digestedCount;
    private int markPosition;
    /**
     * -1 means no mark bound is active; otherwise the position past which the mark bound is
     * dropped.
     */
    private int markLimit = -1;
    
    // Constructor
    public ChecksumInputStream(InputStream source, Platform platform, String algorithm) {
        this.source = source;
        this.platform = platform;
        this.algorithm = algorithm;
        this.digest = platform.getMessageDigest(algorithm); 
    }
    
    
    // Feeds bytes not yet digested (e.g. re-read after reset) into the digests
    private void updateDigest(byte[] b,int off,int n) {
        int oldpos = position;
        position += n;
        
        if (position > markLimit && markLimit >=0) {
            markLimit = -1;
        }       
        if (digest != null && n > 0 && digestedCount < position) {
            // Example: mark at 10, read to 30, reset to 10, then read 30 bytes: oldpos is 10,
            // position becomes 40, skip is 20, so only the last 10 bytes of the buffer are
            // digested.
            int skip = digestedCount - oldpos;
            digest.update(b, off + skip, n - skip);
            if (partialDigest != null) {
                partialDigest.update(b, off + skip, n - skip);   
            }
            digestedCount = position;           
        }
    }

    @Override
    public int read() throws IOException {
        int count = source.read(); // one byte only
        if (count >= 0) {
            // The byte is wrapped in a one-element array so single-byte reads go through the same
            // bookkeeping as bulk reads.
            updateDigest(new byte[]{(byte)count},0,1);
        }
        return count;
    }
    
    
    
    @Override
    public int read(byte[] b) {
        try {
            int count = source.read(b);
            updateDigest(b,0,count);
            return count;
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    	
    }
    
    @Override

    public int read(byte[] b, int off, int len) {
    	 try {
             int count = source.read(b,off,len);
             updateDigest(b,off,count);
             return count;
         }
         catch (Throwable t) {
             throw rethrowUnchecked(t);
         }
    }

    
    @Override
    public long skip(long n) {
    	// Reads the skipped bytes so they are digested; at most one small chunk is read and one
    	// read may return fewer bytes than asked.
    	byte[] buf = new byte[(int) Math.min(n, 2048)];
        int count = read(buf, 0, buf.length);
        return count < 0 ? 0 : count;
    }

    public final String getCurrentChecksum() {
    	String dValue = null;
        if(this.digest != null) {           
            // make copy of digest
            try {
                // Digesting a clone leaves the running digest untouched so reading and hashing can
                // continue; if cloning fails the exception is swallowed and null is returned.
                MessageDigest digestCopy = (MessageDigest)digest.clone(); 
                dValue = com.bridato.http.Hex.toHexString(digestCopy.digest(), false);
            } catch (Exception e) {
            }
        }
        return dValue;
    }
      
    public final String getChecksum() {
    	String dValue = null; 
        if(this.digest != null){
            dValue = com.bridato.http.Hex.toHexString(this.digest.digest(), false);
        }
        return dValue;
    }

    public final void beginPartialDigest() {
    	if (partialDigest == null) {
            // Created on the first call and reset on later ones, so each call restarts the partial
            // checksum from the next byte read.
            partialDigest = platform.getMessageDigest(algorithm);
        } else {
            partialDigest.reset();
        }
    }
 
    public final String getPartialChecksum() {
    	if (partialDigest == null) {
            throw new NullPointerException("Partial digest not available - ensure beginPartialDigest() has been called");
        }
        return com.bridato.http.Hex.toHexString(partialDigest.digest(), false);
    }
    
    @Override
    public boolean markSupported() {
    	return source.markSupported();
    }
    
    @Override
    public void mark(int readlimit) {
        if (source.markSupported()) {
            // position is only saved when the source supports marks, so reset rewinds it only in
            // the same case.
            markPosition = position;
            markLimit = position+readlimit;
        }
        source.mark(readlimit);
    }
    
    @Override
    public void reset() throws IOException {
        if (source.markSupported()) position = markPosition;
        source.reset();
    }

        
    @Override
    public void close() throws IOException {
    	try {
            source.close();
            
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Rethrows any throwable, including checked IOExceptions, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast has no effect at runtime, so the original throwable propagates
        // unchanged; the RuntimeException return type only lets callers write throw so the
        // compiler sees the method end there.
        throw (T) thrown;
    }
}
