package com.bridato.syncdrive.android.model.util.sync.dv;

/**
 * Marks the classes that read the DV system attributes of a file (such as Mime-Type, Width,
 * Height, Timeline-Date and the song tags) into a FileNode, from a server response or from the
 * vault cache.
 */
public interface SystemAttributeKeys {
}
