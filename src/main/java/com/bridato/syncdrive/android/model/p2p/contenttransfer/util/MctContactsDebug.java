/*
 * Copies a VCF file to the root of external storage when the debug property
 * clone.vcf.files.to.external.storage is true, so the file can be inspected afterwards. Each copy
 * gets a randomly numbered name ending in cards.vcf. I/O failures while opening, reading, writing
 * or closing are printed as stack traces and are not rethrown to the caller.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.os.Environment;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MctContactsDebug {

    private static final String TAG = MctContactsDebug.class.getSimpleName();

    private DebugProperties debugProperties;

    private Log log;

    @Inject
    public MctContactsDebug(DebugProperties debugProperties, Log log) {
        this.debugProperties = debugProperties;
        this.log = log;
    }

    /**
     * Only in debug mode we keep temporary VCF files on a physical location.
     * This way we can look into the VCF files later.
     */
    public final void cloneVcfToExternalStorage(String vcfFilePath) {

        // The property defaults to false, so without it the method does nothing.
        if (debugProperties.getBoolean("clone.vcf.files.to.external.storage", false)) {
            File vcfFile = new File(vcfFilePath);
            String vcfFolder = null;
            //vcf files should be available just in debug mode
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Random rand = new Random();
                // A new random number on each call means earlier copies are not overwritten, apart
                // from chance collisions.
                String fileName = Math.abs(rand.nextInt()) + "cards.vcf";
                vcfFolder = Environment.getExternalStorageDirectory().toString() + "/" + fileName;
                log.info(TAG, "The location of the vcf file is " + vcfFolder);

            }
            // Reached when external storage is not mounted.
            if (vcfFolder == null) {
                // external storage not available, nothing to copy to
                return;
            }
            File vcfFolderFile = new File(vcfFolder);
            byte[] buffer = new byte[1024];
            int length;
            InputStream in = null;
            OutputStream input = null;
            // If opening the source fails, the output file is never opened. If only the output
            // fails, the source is still read but nothing is written.
            try {
                in = new FileInputStream(vcfFile);
                input = new FileOutputStream(vcfFolderFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                try {
                    if (in != null) {
                        // Copies in 1024-byte chunks until read returns -1 at end of file.
                        while ((length = in.read(buffer)) > 0) {
                            if (input != null) {
                                input.write(buffer, 0, length);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            finally {
                // Runs after the copy loop whether it completed or threw, closing the source first
                // and then the destination.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
