/*
 * Serializable holder pairing a file count with a byte total.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.containers;

import java.io.Serializable;

public class Stats implements Serializable {
    public int files;
    public long bytes;
}
