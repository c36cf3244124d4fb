/*
 * Interface for opening a file as a CustomFileInputStream, so a caller receives the stream type
 * that a stream collection tracks.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Factory for the project's own file input stream type, so callers can be given a substitute.
 */
public interface CustomFileInputStreamFactory {

    CustomFileInputStream create(File file) throws FileNotFoundException;
}
