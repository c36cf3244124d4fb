/*
 * Declares how the package's own FileOutputStream objects are created, from a File with or without
 * append mode or from a path name. Callers go through this interface rather than building streams
 * themselves.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

public interface FileOutputStreamFactory {

    /**
     * Open the FileOutputStream
     */
    FileOutputStream openFileStream( File file ) throws FileNotFoundException;

    /**
     * Open the append FileOutputStream
     */
    FileOutputStream openAppendFileStream( File file,final  boolean isAppendMode ) throws FileNotFoundException;

    /**
     * Open the FileOutputStream
     */
    FileOutputStream openPathStream( String name ) throws FileNotFoundException;

}
