/*
 * Holds the latest GroupDescriptionItem for each key, where buildKey forms keys from item type,
 * collection name and group UID. put decides by creation time and cache origin whether an incoming
 * item replaces the stored one, and on replacement drops other entries that share the key's type
 * prefix. resolveFromCache lets callers swap an item loaded from cache for the stored one under
 * the same key. put serializes its compare, replace and prune steps on the map, while the other
 * methods rely on Hashtable's per-call locking.
 */
package com.bridato.syncdrive.android.model.gui.description;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.Hashtable;
import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GroupDescriptionItemManager {

    private Hashtable<String, GroupDescriptionItem> itemsByKey =
            new Hashtable<String, GroupDescriptionItem>();

    private final Log log;

    @Inject
    public GroupDescriptionItemManager(Log log) {
        this.log = log;
    }

    public final void put(String key, GroupDescriptionItem value) {
        if (key != null) {
            // Locking the map makes the compare, replace and prune steps one unit with respect to
            // other put calls.
            synchronized (itemsByKey) {

                // Example for the test below: stored item at time 200 from cache, new item at time
                // 100 not from cache, so the stored one is replaced; had both come from cache, the
                // stored one would stay.
                DescriptionItem currentGui = itemsByKey.get(key);
                // Keep the stored item if it is at least as new, unless a cached one would give way to a non-cached one
                if (currentGui != null
                        && currentGui.getItemCreatedTimeStamp() >= value.getItemCreatedTimeStamp()
                        && (!currentGui.isLoadedFromCache() || value.isLoadedFromCache())) {
                    log.warning("GroupDescriptionItemManager", "try to replace new object/...");
                } else {
                    itemsByKey.put(key, value);

                    // Drop other items whose key shares the same type prefix
                    int firstUnderscoreIndex = key.indexOf('_');
                    // Keys without an underscore skip pruning. Example: putting A_c_7 removes
                    // A_c_3 and A_d_1, so after the put it is the only key starting with that
                    // prefix.
                    if (firstUnderscoreIndex != -1) {
                        String firstPart = key.substring(0, firstUnderscoreIndex);
                        Iterator<String> it = itemsByKey.keySet().iterator();

                        while (it.hasNext()) {
                            String keyValue = it.next();
                            if (keyValue.startsWith(firstPart) && !keyValue.equals(key)) {
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException while walking the key set.
                                it.remove();
                                log.d("GroupDescriptionItemManager", "removed, keyValue: %s, key: %s", keyValue, key);
                            }
                        }
                    }
                }
            }
            log.d("GroupDescriptionItemManager", "add, " + "mGroupDescriptionItems.size: %d",
                    itemsByKey.size());
        }
    }

    public final GroupDescriptionItem get(String key) {
        return itemsByKey.get(key);
    }

    public final void clear() {
        itemsByKey.clear();
    }

    public final boolean containsKey(String key) {
        return itemsByKey.containsKey(key);
    }

    /**
     * The key is the type key, collection name and group UID joined by underscores; a null item or
     * an empty type key gives null, which put ignores.
     */
    public static String buildKey(GroupDescriptionItem tgItem) {
        String key = null;
        if (tgItem != null) {
            key = tgItem.getKeyOfGroupDescriptionItemType();
            if (key.length() > 0) {
                key += "_" + tgItem.getCollectionName() + "_" + tgItem.getGroupUID();
            } else {
                key = null;
            }
        }
        return key;
    }

    public final GroupDescriptionItem resolveFromCache(GroupDescriptionItem containerItem) {
        // Items not loaded from cache are returned as given; a cached item is replaced by the
        // stored one only when its key is present, otherwise it is returned unchanged.
        if (containerItem != null && containerItem.isLoadedFromCache()) {
            log.warning("GroupDescriptionItemManager", "containerItem is from cache might out-of-sync");
            String key = GroupDescriptionItemManager.buildKey(containerItem);
            if (key != null && containsKey(key)) {
                GroupDescriptionItem storedItem = get(key);
                log.d("GroupDescriptionItemManager", "after update: containerItem.fromCache: %b",
                        containerItem.isLoadedFromCache());
                containerItem = storedItem;
            }
        }
        return containerItem;
    }

}
