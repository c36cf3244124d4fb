package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import java.io.File;

/**
 * Supplies the device's local address and the folder for transfer scratch files.
 */
public interface IMobileContentTransferUtils {
    public String getLocalIpAddress();
    public File getSyncFolder();
}
