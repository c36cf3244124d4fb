/*
 * Opens a RandomAccessFile for a file in the given access mode.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

public interface RandomAccessFileFactory {
    public RandomAccessFile open(File file, String mode) throws FileNotFoundException;
}
