/*
 * Contract for a persistent map from a name to a string value.
 */
package com.bridato.syncdrive.android.model.thumbnails;

interface FileIndexer {

    void addValue(String data, String destName);

    String getValue(String sourceName);

    void removeValue(String sourceName);

}
