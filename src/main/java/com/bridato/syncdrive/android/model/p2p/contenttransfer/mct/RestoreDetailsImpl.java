/*
 * Holds the running state of a restore in one shared singleton: byte totals, a transfer rate,
 * per-category ItemCategory snapshots and received items grouped by category id. Progress calls
 * replace a category's ItemCategory with a new one carrying updated counts. Calls that change the
 * rate or the category map are synchronized on this instance, except reset.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import com.minonia.p2p.utilities.WireStatistic;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RestoreDetailsImpl implements RestoreDetails {

	private long totalBytes;

	private long bytesPerSecond;

	/**
	 * Bytes accounted for across all categories; getRemainingTimeMillis subtracts this from
	 * totalBytes.
	 */
	private long completedBytes;

	/**
	 * When set, getCategories returns only these ids, in this list's order; null means all stored
	 * categories. reset leaves this field as it is.
	 */
	private List<String> categoryFilter;

	private final HashMap<String, ItemCategory> categories = new HashMap<String, ItemCategory>();

	private final HashMap<String, List<Item>> items = new HashMap<String, List<Item>>();

	@Inject
	public RestoreDetailsImpl() {
	}

	@Override
	public final long getTotalBytes() {
		return totalBytes;
	}

	@Override
	public final void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	@Override
	public final synchronized void setBytesPerSecond(long bytesPerSecond) {
		this.bytesPerSecond = bytesPerSecond;
	}

	@Override
	public final synchronized long getBytesPerSecond() {
		return bytesPerSecond;
	}

	@Override
	public final long getRemainingTimeMillis() {
		WireStatistic wireStatistic = new WireStatistic(1000, getBytesPerSecond());
		// Remaining bytes are totalBytes minus completedBytes, so 5000 total with 2000 done leaves
		// 3000; WireStatistic converts that to milliseconds at the current rate.
		return wireStatistic.calculateMilliseconds(totalBytes - completedBytes);
	}

	@Override
	public final void setCategoryFilter(List<String> categoryFilter) {
		this.categoryFilter = categoryFilter;
	}

	@Override
	public final synchronized void putCategory(String categoryId, ItemCategory category) {
		categories.put(categoryId, category);
	}

	@Override
	public final synchronized ItemCategory[] getCategories() {

		// The array is sized to every stored category even when a filter is set, and filtered
		// entries are packed from index zero.
		ItemCategory[] categoriesArray = new ItemCategory[categories.size()];
		if (categoryFilter != null) {
			int index = 0;
			for (String categoryId : categoryFilter) {
				ItemCategory itemCategory = categories.get(categoryId);
				if (itemCategory != null) {
					categoriesArray[index++] = itemCategory;
				}
			}
		} else {
			Collection<ItemCategory> collection = categories.values();
			// toArray fills the pre-sized array in the map's unspecified iteration order.
			categoriesArray = collection.toArray(categoriesArray);
		}
		return categoriesArray;
	}

	@Override
	public final synchronized ItemCategory getCategory(String categoryId) {
		return categories.get(categoryId);
	}

	@Override
	public final synchronized void addCompletedBytes(String categoryId, long receivedBytes) {

		completedBytes += receivedBytes;

		ItemCategory category = categories.get(categoryId);
		// The category must already have been stored with putCategory; otherwise reading its
		// counts throws NullPointerException.
		ItemCategory newCategory = new ItemCategory(categoryId, category.getTotalFiles(), category
				.getCompletedFiles(), category.getErrorFiles(), category.getTotalBytes(), category
				.getCompletedBytes()
				+ receivedBytes);

		categories.put(categoryId, newCategory);
	}

	@Override
	public final synchronized void updateProgress(String categoryId, boolean isSuccess, long itemTransferredBytes,
			long itemBytes) {

		ItemCategory category = categories.get(categoryId);
		if (isSuccess) {
			completedBytes += itemTransferredBytes;
		} else {
			// A failed item adds its untransferred remainder to the overall total: with itemBytes
			// 100 and 30 transferred, completedBytes grows by 70.
			completedBytes += (itemBytes - itemTransferredBytes);
		}
		// Either outcome increments the category's completed file count; only a failure also
		// increments its error count.
		ItemCategory newCategory = new ItemCategory(categoryId, category.getTotalFiles(), category.getCompletedFiles()
				+ 1, isSuccess ? category.getErrorFiles() : category.getErrorFiles() + 1, category.getTotalBytes(),
				isSuccess ? category.getCompletedBytes() + itemTransferredBytes : category.getCompletedBytes()
						- itemTransferredBytes);

		categories.put(categoryId, newCategory);
	}

	@Override
	public final void addItem(String categoryId, Item item) {
		// A category's list is created the first time an item arrives for it.
		List<Item> itemList = items.get(categoryId);
		if (itemList == null) {
			itemList = new ArrayList<Item>();
			items.put(categoryId, itemList);
		}
		itemList.add(item);
	}

	@Override
	public final Map<String, List<Item>> getItems() {
		// Returns the live map, so callers see later additions, and reset empties what they hold.
		return items;
	}

	@Override
	public final void reset() {
		totalBytes = 0;
		completedBytes = 0;
		bytesPerSecond = 0;
		categories.clear();
		items.clear();
	}
}
