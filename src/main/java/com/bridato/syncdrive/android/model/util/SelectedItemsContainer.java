/*
 * Tracks selected description items grouped by page number, with a running total in an atomic
 * counter. updateItems replaces a page's items or adds a new page and adjusts the total.
 * getSelectedItems copies all pages into a new list in insertion order. clear drops the pages and
 * resets the total.
 */
package com.bridato.syncdrive.android.model.util;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SelectedItemsContainer {

	private List<PageSelectedItemContainer> containers;

	private AtomicInteger itemCount = new AtomicInteger(0);

	public SelectedItemsContainer() {
		containers = Collections.synchronizedList(new ArrayList<PageSelectedItemContainer>());
	}
	
	public final void updateItems(List<DescriptionItem> items, int page) {
		PageSelectedItemContainer currentContainer = null;
		for (PageSelectedItemContainer anyContainer : containers) {
			if (anyContainer.page == page) {
				currentContainer = anyContainer;
				break;
			}
		}
		if (currentContainer == null) {
			currentContainer = new PageSelectedItemContainer();
			currentContainer.page = page;
			// The caller's list is stored as is, so later updates to this page change that list in
			// place.
			currentContainer.items = items;
			itemCount.addAndGet(items.size());
			containers.add(currentContainer);
		} else {
			// Subtracts the old size and then adds the new one; e.g. 3 items replaced by 5 nets
			// +2.
			itemCount.addAndGet(currentContainer.items.size() * -1);
			// When the same list is passed, it is skipped, because clearing it would also empty
			// the source before the copy.
			if (currentContainer.items != items) {
				currentContainer.items.clear();
				currentContainer.items.addAll(items);
			}
			itemCount.addAndGet(items.size());
		}
	}

	public final List<DescriptionItem> getSelectedItems() {
		List<DescriptionItem> items = new ArrayList<DescriptionItem>();
		for (PageSelectedItemContainer container : containers) {
			items.addAll(container.items);
		}
		return items;
	}

	public final void clear() {
		containers.clear();
		itemCount.getAndSet(0);
	}

	class PageSelectedItemContainer {
		int page;
		List<DescriptionItem> items;
	}
}
