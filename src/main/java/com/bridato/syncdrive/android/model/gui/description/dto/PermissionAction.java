/*
 * Closed set of five actions that a permission check is asked about.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

/**
 * The action on an item that PermissionController checks.
 */
public enum PermissionAction {
    OPEN,
    PLAY,
    SHARE,
    DELETE,
    INFO
}
