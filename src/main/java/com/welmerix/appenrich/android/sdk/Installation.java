/*
 * Gives the app an identifier that survives restarts. The first successful call to id writes a
 * hashed random UUID to a file named INSTALLATION in the app's files directory, then reads the
 * file back and keeps the text in sID for later calls. File access locks on readWriteLock; id
 * itself is synchronized on the class.
 */
package com.welmerix.appenrich.android.sdk;

import android.content.Context;

import com.welmerix.appenrich.android.sdk.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    private Installation() {
    }

    private static final Object readWriteLock = new Object();
    private static String sID = null;

    public synchronized static String id(Context context) {
        // sID stays null after a failed attempt, so the next call tries the file again.
        if (sID == null) {
            File installation = new File(context.getApplicationContext().getFilesDir(), INSTALLATION);
            try {
                // Only a missing file is created; an existing file, even an empty one, is read as
                // it stands.
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                // An I/O error surfaces here as an unchecked exception, including a file that is
                // still absent because the write step could not open it.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        synchronized (readWriteLock) {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        synchronized (readWriteLock) {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(installation);
            } catch (FileNotFoundException e) {
                // A failure to open is only logged, and no file is written, so the read that
                // follows in id fails.
                Log.error("writeInstallationFile() Not able to write installation file ==> Exception: " + e);
            }
            if (fileOutputStream != null) {
                String id = hash(UUID.randomUUID().toString());
                fileOutputStream.write(id.getBytes());
                fileOutputStream.close();
            }
        }
    }

    private static String hash(final String in) {
        String hex;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(in.getBytes(), 0, in.length());
            final byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            // Signum 1 keeps the number non-negative, and toString(16) drops leading zero digits,
            // so the id can be shorter than 32 hex characters.
            hex = bigInt.toString(16);
        } catch (NoSuchAlgorithmException e) {
            Log.error("MD5", e);
            // Without MD5, the raw UUID text is stored as the id.
            hex = in;
        }

        return hex;
    }
}
