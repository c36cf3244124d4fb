/*
 * Item collection callback: collections arrive through onItemCollectionReceived, and completion
 * through onItemCollectionComplete.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.ItemCollection;

public interface IItemCollectionCallback extends IClientRequestCallback {
	void onItemCollectionReceived(ItemCollection collection);
	void onItemCollectionComplete();
}
