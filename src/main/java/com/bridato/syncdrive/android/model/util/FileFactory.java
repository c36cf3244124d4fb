/*
 * Interface that creates File objects from a path, or from a parent and a child name.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;

/**
 * Creates File objects, so callers can be given a substitute.
 */
public interface FileFactory {

    File create(String path);

    File create(File parent, String child);
}
