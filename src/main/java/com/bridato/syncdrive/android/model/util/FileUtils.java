/*
 * Lists a directory by running the external ls -a command and turning each output line into a File
 * under that directory. Entries that do not exist, or that the optional filter rejects, are
 * dropped. Errors are logged, and whatever was collected before the failure is still returned.
 * Null is returned only when the failure happens before reading starts, for example when the
 * process cannot be launched.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{
    private static final String TAG = "FileUtils";
    private final Log log;
    
    public FileUtils(Log log) {
        this.log = log;
    }
    
    /**
     * directory may end with or without '/'. The separator is added only when missing, so
     * "/sdcard" plus "x" gives "/sdcard/x".
     */
    public final File[] listFiles(String directory, final FileFilter fileFilter) {
        Process process = null;
        BufferedReader bufferedReader = null;
        List list = null;
        // -a also lists hidden entries; on some ls builds it also yields "." and "..", which are
        // skipped below.
        String[] args = { "ls", "-a", directory };
        try {
            process = Runtime.getRuntime().exec(args);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            list = new ArrayList();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                if (line.equals(".") || line.equals("..")) {
                    continue;
                }
                String path;
                if (directory.endsWith("/")) {
                    path = directory + line;
                }
                else {
                    path = directory + "/" + line;
                }
                final File file = new File(path);
                // Skips names that do not resolve to an existing file, and applies the filter only
                // when one was given.
                if (!file.exists() || (fileFilter != null && !fileFilter.accept(file))) {
                    continue;
                }
                list.add(file);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.log.debug(TAG, "Exc: %s", ex);
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException ex2) {}
            }
            // Ends the ls process even when reading stopped early on an error.
            if (process != null) {
                process.destroy();
            }
        }
        File[] array = null;
        if (list != null) {
            this.log.debug(TAG, "dir: %s, accepted files.len: %d", directory, list.size());
            // The array is empty, not null, when ls ran but nothing was accepted.
            array = (File[]) list.toArray(new File[0]);
        }
        else {
            this.log.debug(TAG, "can't read from : %s", directory);
        }
        return array;
    }
}
