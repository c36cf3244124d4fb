/*
 * Interface that opens a file by its path as a FileInputStream for reading.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Opens files by path for reading, so callers can be given a substitute.
 */
public interface FileInputStreamFactory {

    FileInputStream create(String path) throws FileNotFoundException;
}
