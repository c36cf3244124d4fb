/*
 * Swaps the arguments to Long.compare to reverse the date order, so a missing file, which reports
 * 0, sorts last.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import java.io.File;
import java.util.Comparator;

/**
 * Newest modification first.
 */
class LocalFileBrowser$ComparatorDateDescOnFile implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        return Long.compare(rhs.lastModified(), lhs.lastModified());
    }
}
