/*
 * Contract for a restore's progress state: byte totals and a rate with a derived remaining time,
 * per-category ItemCategory records with optional filtering, completed-byte and per-item progress
 * updates, received items grouped by category id, and a reset.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;

import java.util.List;
import java.util.Map;

public interface RestoreDetails {

	long getTotalBytes();

	void setTotalBytes(long totalBytes);

	void setBytesPerSecond(long bytesPerSecond);

	long getBytesPerSecond();

	long getRemainingTimeMillis();

	void setCategoryFilter(List<String> categoryFilter);

	void putCategory(String categoryId, ItemCategory category);

	ItemCategory[] getCategories();

	ItemCategory getCategory(String categoryId);

	void addCompletedBytes(String categoryId, long bytes);

	void updateProgress(String categoryId, boolean status, long bytes, long totalBytes);

	void addItem(String categoryId, Item item);

	Map<String, List<Item>> getItems();

	void reset();
}
