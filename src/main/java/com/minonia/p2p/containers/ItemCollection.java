/*
 * Groups items into named categories, each a map from item id to item, and keeps a separate map of
 * named counts plus an Additional object. Item ids are unique across the whole collection, because
 * addItem checks every category through findItem before inserting.
 */
package com.minonia.p2p.containers;

import java.util.HashMap;
import java.util.Set;

public class ItemCollection {
	private HashMap<String, HashMap<String, Item>> itemsByCategory;
	private HashMap<String, Integer> counts;
	private Additional additional;

	public ItemCollection() {
		this.itemsByCategory = new HashMap<String, HashMap<String, Item>>();
		this.counts = new HashMap<String, Integer>();
		this.additional = new Additional();
	}
	

	public final Additional getAdditional() {
		return additional;
	}
	
	public final void setAdditional(Additional additional) {
		this.additional = additional;
	}

	/**
	 * Returns the live inner map, so changes to it change the collection; an unknown name gives
	 * null.
	 */
	public final HashMap<String, Item> getCategoryItems(final String categoryName) {
		return itemsByCategory.containsKey(categoryName) ? itemsByCategory.get(categoryName) : null;
	}

	/**
	 * The order follows HashMap iteration and is unspecified.
	 */
	public final String[] getCategoryNames() {
		return itemsByCategory.keySet().toArray(new String[itemsByCategory.keySet().size()]);
	}

	/**
	 * Returns false and leaves the existing item in place when its id is already in any category;
	 * a null item throws NullPointerException.
	 */
	public final boolean addItem(final Item item, final String categoryName) {
		boolean success = false;
		if (findItem(item.getId()) == null) {
			if (!itemsByCategory.containsKey(categoryName)) {
				itemsByCategory.put(categoryName, new HashMap<String, Item>());
			}
			itemsByCategory.get(categoryName).put(item.getId(), item);
			success = true;
		}

		return success;
	}

	/**
	 * Scans the categories one by one until one holds the id, and returns null when none does.
	 */
	public final Item findItem(final String id) {
		Item pin = null;
		final Set<String> keySet = itemsByCategory.keySet();
		for (final String categoryName : keySet) {
			final HashMap<String, Item> items = itemsByCategory.get(categoryName);
			if (items.containsKey(id)) {
				pin = items.get(id);
				break;
			}
		}
		return pin;
	}


	public final HashMap<String, Integer> getCounts() {
		return counts;
	}

	/**
	 * Counts are independent of the stored items, and a repeated name overwrites the earlier
	 * count.
	 */
	public final void setCount(String name, int count) {
		counts.put(name, count);
	}


}
