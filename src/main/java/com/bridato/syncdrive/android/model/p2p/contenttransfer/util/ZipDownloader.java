/*
 * Packs the files directly inside a folder into one flat zip. On the receiving side, it saves a
 * stream as a zip and extracts that zip into its own folder. Both directions move bytes through
 * the same buffered copy loop, and every stream they open is closed in a finally block even when
 * copying throws.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the MMS attachments folder into one zip on the source device and, on the target, saves the
 * received zip and unpacks it next to itself.
 */
public class ZipDownloader {

    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Zips the files directly inside folder into zipFile; the zip itself is left out when it lies
     * in the same folder.
     */
    public static void zipFiles(File folder, File zipFile) throws IOException {
        // Only regular files at the top level are packed; subfolders are skipped. Each entry is
        // named by the bare file name, so the zip holds no paths.
        File[] files = folder.listFiles();
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            if (files != null) {
                for (File file : files) {
                    // Skipping the output file keeps the zip from reading itself while it is being
                    // written.
                    if (!file.isFile() || file.getAbsolutePath().equals(zipFile.getAbsolutePath())) {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    InputStream input = new BufferedInputStream(new FileInputStream(file));
                    try {
                        copy(input, zip);
                    } finally {
                        input.close();
                    }
                    zip.closeEntry();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Writes the stream to zipFile, then extracts its entries into the zip's folder. An entry
     * whose path would leave that folder is refused.
     */
    public final void saveAndUnzip(InputStream input, File zipFile) throws IOException {
        OutputStream output = new BufferedOutputStream(new FileOutputStream(zipFile));
        try {
            // The input stream is not closed here, so the caller still owns it. The output is
            // closed before unzipping so the whole zip is on disk.
            copy(input, output);
        } finally {
            output.close();
        }
        unzip(zipFile, zipFile.getParentFile());
    }

    final void unzip(File zipFile, File folder) throws IOException {
        // The trailing separator stops a sibling such as /data/mms2 from passing the prefix test
        // for /data/mms.
        String base = folder.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                // A name such as ../x resolves outside base and aborts the whole extraction.
                // Entries extracted before it stay on disk.
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Entry names can carry paths, so parent folders are made first. An existing
                    // file with the same name is overwritten.
                    target.getParentFile().mkdirs();
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(target));
                    try {
                        // Reading a ZipInputStream stops at the end of the current entry, so this
                        // copies that one entry only.
                        copy(zip, output);
                    } finally {
                        output.close();
                    }
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Neither stream is flushed or closed here; callers do that.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
