/*
 * Data collector callback that delivers a DataCollection, besides the inherited unauthorized and
 * error outcomes.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.datacollector.DataCollection;

public interface IGetDataCollectorCallback extends IClientRequestCallback {
    void onDataCollected(DataCollection dataCollection);
}
