/*
 * Swaps the arguments of the case-insensitive name comparison; names that differ only in case
 * compare as equal.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import java.io.File;
import java.util.Comparator;

/**
 * Z to A by file name, ignoring case.
 */
class LocalFileBrowser$ComparatorNameDescOnFile implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        return rhs.getName().compareToIgnoreCase(lhs.getName());
    }
}
