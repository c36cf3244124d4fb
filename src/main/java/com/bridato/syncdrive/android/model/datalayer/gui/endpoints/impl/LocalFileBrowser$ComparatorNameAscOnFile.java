/*
 * Compares only File.getName, case-insensitively, so "apple.txt" sorts before "Banana.txt"; the
 * parent path is never compared.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import java.io.File;
import java.util.Comparator;

/**
 * A to Z by file name, ignoring case.
 */
class LocalFileBrowser$ComparatorNameAscOnFile implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }
}
