/*
 * Declares the estimates the core can ask for, one for each part of a message, from the whole
 * document down to a single item, map item or status. Each returns an approximate byte count;
 * SimpleSizeEstimation implements them by adding per-element costs to text lengths.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;

/**
 * Estimates how many bytes parts of a message take once encoded, so the core can keep each
 * message below the server's MaxMsgSize. A command's estimate includes the items it holds.
 */
interface SizeEstimation {
    int estimateDocument(SyncMLDocument document);

    int estimateSync(SyncMLSync sync);

    int estimateModificationCommand(SyncMLModificationCommand command);

    int estimateItem(SyncMLItem item);

    int estimateMap(SyncMLMap map);

    int estimateMapItem(SyncMLMapItem item);

    int estimateStatus(SyncMLStatus status);
}
