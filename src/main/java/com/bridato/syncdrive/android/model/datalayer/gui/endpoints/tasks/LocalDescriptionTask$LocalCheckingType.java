/*
 * Selects which check a LocalDescriptionTask performs; these three constants are the only modes.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

/**
 * What a LocalDescriptionTask checks: the contents info of one type, only whether the type is in
 * sync, or the contents info of every media type.
 */
public enum LocalDescriptionTask$LocalCheckingType {
    LOAD_LOCAL_CONTENT_INFO, ONLY_CONTAINS, ALL_MEDIA
}
