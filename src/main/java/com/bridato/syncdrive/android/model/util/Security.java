package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
public class Security {

    public static final String ENCRYPTION_ALGORITHM = "SHA-256";

    private static final String TAG = "Security";

    private final CustomFileInputStreamFactory streamFactory;
    private final Log log;

    @Inject
    public Security(CustomFileInputStreamFactory streamFactory, Log log) {
        this.streamFactory = streamFactory;
        this.log = log;
    }

    /**
     * Hashes the given bytes with SHA-256 and returns the hash in hexadecimal form
     * 
     * @param input The array of bytes to hash
     * @return String An hex-string representation of the hash, or an empty string on failure
     */
    public final String hashBytes(byte[] input) {
        String strReturnValue = "";
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(ENCRYPTION_ALGORITHM);
            digest.update(input);
            byte[] eOut = digest.digest();
            StringBuilder buff = new StringBuilder(eOut.length);
            for (byte bAux : eOut) {
                byte aux = bAux;
                // Masking with 0xFF maps a negative byte to 0..255, so -1 gives "ff" rather than
                // "ffffffff". Single digits get a leading zero, so each byte is two characters and
                // a SHA-256 hash is 64 characters.
                String value = Integer.toHexString(((int) aux) & 0xFF);
                if (value.length() == 1) {
                    value = "0" + value;
                }
                buff.append(value);
            }
            strReturnValue = buff.toString();
        } catch (NoSuchAlgorithmException e) {
            log.errorWithThrowable(TAG, e.getMessage(), e);
        }
        return strReturnValue;
    }

    /**
     * Use SHA-256 to hash the file.
     * 
     * @param file to hash
     * @return hex String in case of success. Otherwise, empty string
     */
    public final String hashFile(String file) {
        // A limit of -1 hashes the whole file. A null digest from a missing or unreadable file
        // gives the empty string.
        byte[] digest = digestFile(file, -1, -1);
        String retVal = "";
        if (digest != null) {
            int len = digest.length;
            StringBuilder buff = new StringBuilder(len);
            for (byte element : digest) {
                byte aux = element;
                // Same two-characters-per-byte encoding as hashBytes.
                String value = Integer.toHexString(((int) aux) & 0xFF);
                if (value.length() == 1) {
                    value = "0" + value;
                }
                buff.append(value);
            }
            retVal = buff.toString();
        }
        return retVal;
    }

    /**
     * Returns the hash byte array for the contents of a given file
     * 
     * @param limit Number of bytes to read from the file. Use -1 if you don't want to limit the number of bytes read.
     * @param offset Offset in the file from where reading starts. Only used when limit is not negative.
     * @return byte[] The array of bytes representing its hash, or null on failure
     */
    public final byte[] digestFile(String file, long offset, long limit) {
        File aFile = new File(file);
        CustomFileInputStream is = null;
        MessageDigest digest = null;
        byte[] digestBytes = null;
        if (aFile.exists()) {
            if (aFile.length() >= 0) {
                try {
                    digest = MessageDigest.getInstance(ENCRYPTION_ALGORITHM);
                    is = streamFactory.create(aFile);
                    int bufferSize = 1024;
                    byte[] bytes = new byte[bufferSize];
                    int numBytes = 0;
                    int maxBuff = 0;
                    // The offset is ignored when limit is negative. A zero or negative offset with
                    // a non-negative limit hashes from the start.
                    if (limit >= 0) {
                        // Skip the offset number of bytes at the beginning of the file
                        while (offset > 0) {
                            // The offset is consumed by reading, in chunks of at most 1024 bytes,
                            // e.g. 2500 reads 1024, 1024 and 452. Reaching end of file stops the
                            // skip, and the limit loop then hashes nothing.
                            maxBuff = (int) Math.min(bufferSize, offset);
                            numBytes = is.read(bytes, 0, maxBuff);
                            if (numBytes != -1) {
                                offset = offset - numBytes;
                            } else {
                                offset = 0;
                            }
                        }
                        // Hash at most limit bytes from the current position
                        while (limit > 0) {
                            maxBuff = (int) Math.min(bufferSize, limit);
                            numBytes = is.read(bytes, 0, maxBuff);
                            if (numBytes != -1) {
                                digest.update(bytes, 0, numBytes);
                                limit = limit - numBytes;
                            } else {
                                limit = 0;
                            }
                        }
                    } else {
                        while ((numBytes = is.read(bytes)) != -1) {
                            digest.update(bytes, 0, numBytes);
                        }
                    }
                    // Reached only when no exception occurred, so digestBytes stays null on any
                    // failure.
                    digestBytes = digest.digest();
                } catch (FileNotFoundException e) {
                    log.errorWithThrowable(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    log.errorWithThrowable(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException ce) {
                    log.errorWithThrowable(TAG, ce.getMessage(), ce);
                } finally {
                    IOUtils.closeQuietly(is);
                }
            } else {
                log.error(TAG, "File has length < 0: %s", file);
            }
        } else {
            log.error(TAG, "File does not exist: %s", file);
        }
        return digestBytes;
    }
}
