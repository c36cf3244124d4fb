/*
 * Three constants a list query can carry to choose its cache use; the enum holds no logic of its
 * own.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

/**
 * When a list query may be answered from the list cache: by default (first page), only for the
 * first page, or never.
 */
public enum EndPoint$CacheMode {
    DEFAULT, ONLY_FIRST_PAGE, NO_CACHE
}
