/*
 * Orders files by File.lastModified using Long.compare, so a missing file, which reports 0, sorts
 * first.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import java.io.File;
import java.util.Comparator;

/**
 * Oldest modification first.
 */
class LocalFileBrowser$ComparatorDateAscOnFile implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        return Long.compare(lhs.lastModified(), rhs.lastModified());
    }
}
