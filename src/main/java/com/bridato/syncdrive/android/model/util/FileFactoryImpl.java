/*
 * Creates File objects directly with the java.io.File constructors, without checks and without
 * creating anything on disk.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileFactoryImpl implements FileFactory {

    @Inject
    public FileFactoryImpl() {
    }

    @Override
    public final File create(String path) {
        return new File(path);
    }

    @Override
    public final File create(File parent, String child) {
        return new File(parent, child);
    }
}
