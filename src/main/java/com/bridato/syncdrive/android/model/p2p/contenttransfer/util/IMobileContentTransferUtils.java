package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import java.io.File;

/**
 * Supplies a file and its name.
 */
public interface IMobileContentTransferUtils {
    public String getFileName();
    public File getFile();
}
