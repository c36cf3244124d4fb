/*
 * Keeps description containers in memory keyed by uid, bounded both by container count and by the
 * running total of real items; both limits come from DeviceProperties at construction.
 * cacheContainer adds or replaces a container. When a new uid arrives with either limit reached,
 * it first evicts the entry that pickEvictionKey names. pickEvictionKey scans for the oldest
 * access timestamp and remembers two more candidates, reusing them while their timestamps are
 * unchanged so later evictions can skip the scan. clearCache empties the map and the item total;
 * clearSelection unselects the items of every cached container.
 */
package com.bridato.syncdrive.android.model.adapters;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RamDescriptionContainerHandler {

    private static final String LOG_TAG = "RamDescriptionContainerHandler";

    private final Log log;
    private final int maxContainers;
    private final int maxItems;
    private final Hashtable<Integer, DescriptionContainer<DescriptionItem>> containers;

    /**
     * Sum of getRealItemsCount over the cached containers, updated by cacheContainer and zeroed by
     * clearCache.
     */
    private int totalCount;
    private AccessParams evictionHead = new AccessParams();
    private AccessParams evictionNext = new AccessParams();

    @Inject
    public RamDescriptionContainerHandler(Log log,
            DeviceProperties deviceProperties) {
        this.log = log;
        this.maxContainers = deviceProperties.getMaxAllowedDCCount();
        this.maxItems = deviceProperties.getMaxAllowedItemsCount();

        this.containers = new Hashtable<Integer, DescriptionContainer<DescriptionItem>>();
        this.log.debug(LOG_TAG, "maxAllowedDCCount: %d, maxAllowedItemsCount: %d",
                Integer.valueOf(maxContainers), Integer.valueOf(maxItems));
    }

    public final DescriptionContainer<DescriptionItem> getContainer(Integer uid) {
        return containers.get(uid);
    }

    public final void cacheContainer(DescriptionContainer<DescriptionItem> descriptionContainer) {
        int countRemoved = 0;
        int countReplaced = 0;

        int uid = descriptionContainer.getUid();
        // A uid of -1 marks a container that cannot be cached; it is logged and dropped.
        if (uid != -1) {
            if (!containers.containsKey(uid)) {
                // A new uid with either limit reached costs one eviction before the put, so a full
                // map keeps its size. Only one container goes per call, so totalCount may stay
                // above maxItems.
                if ((containers.size() >= maxContainers) || (totalCount >= maxItems)) {
                    Integer accessKey = pickEvictionKey();
                    DescriptionContainer<DescriptionItem> removed = containers.remove(accessKey);
                    if (removed != null) {
                        countRemoved = removed.getRealItemsCount();
                    }
                }
            } else {
                // An existing uid is simply overwritten by the put, so nothing is evicted; only
                // the old container's item count is subtracted.
                DescriptionContainer<DescriptionItem> replaced =
                        containers.get(Integer.valueOf(uid));
                if (replaced != null) {
                    countReplaced = replaced.getRealItemsCount();
                }
            }

            int countCached = descriptionContainer.getRealItemsCount();
            // Example: a total of 100, plus a new 20-item container that evicts a 30-item one,
            // gives 100 + 20 - 30 - 0 = 90. Replacing a 15-item container with a 25-item one adds
            // 10.
            totalCount = totalCount + (countCached - countRemoved - countReplaced);
            containers.put(uid, descriptionContainer);
            log.debug(LOG_TAG,
                    "after cache, size: %d, mCTotalCount: %d, countRemoved: %d, countReplaced: %d, countCached: %d",
                    Integer.valueOf(containers.size()), Integer.valueOf(totalCount),
                    Integer.valueOf(countRemoved), Integer.valueOf(countReplaced),
                    Integer.valueOf(countCached));
        } else {
            log.warning(LOG_TAG, "container doesn't have a valid uid, ignored");
        }
    }

    public final void clearSelection() {
        if (containers.size() > 0) {
            Enumeration<Integer> keys = containers.keys();
            Integer key;
            DescriptionContainer<DescriptionItem> container;
            // Each cached container's items are unselected; a container whose result list is null
            // is skipped.
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                container = containers.get(key);
                if (container.getResultList() != null) {
                    for (DescriptionItem item : container.getResultList()) {
                        item.setSelected(false);
                    }
                }
            }
        }
    }

    public final void clearCache() {
        log.debug(LOG_TAG, "clearAllCache.called");
        containers.clear();
        totalCount = 0;
    }

    private synchronized Integer pickEvictionKey() {
        // if any item within oldest two removed or reused, refresh the list
        if (evictionHead.key != null) {
            DescriptionContainer<DescriptionItem> nextRemoved = containers
                    .get(evictionHead.key);
            // The head is used only while its container is still cached with the same access time.
            // evictionNext is not cleared when promoted, so after two quick evictions the head
            // normally names a removed key, and the next call falls through to a scan.
            if ((nextRemoved != null)
                    && (nextRemoved.getLastAccessTimeStamp() == evictionHead.timestamp)) {
                Integer evictKey = evictionHead.key;
                evictionHead.key = evictionNext.key;
                evictionHead.timestamp = evictionNext.timestamp;
                return evictKey;
            }
        }
        Map.Entry<Integer, DescriptionContainer<DescriptionItem>> key1 = null;
        Map.Entry<Integer, DescriptionContainer<DescriptionItem>> key2 = null;
        Map.Entry<Integer, DescriptionContainer<DescriptionItem>> key3 = null;
        // Example: timestamps 50, 30, 40, 10 in iteration order give key1 = 10, key2 = 30, key3 =
        // 50, because the others shift only when an entry beats key1, which 40 never does. With a
        // single entry, all three are that entry.
        for (Map.Entry<Integer, DescriptionContainer<DescriptionItem>> entry : containers
                .entrySet()) {
            if (key1 == null) {
                key1 = key2 = key3 = entry;
            } else if (entry.getValue().getLastAccessTimeStamp() < key1.getValue()
                    .getLastAccessTimeStamp()) {
                key3 = key2;
                key2 = key1;
                key1 = entry;
            }
        }
        evictionNext.key = key3.getKey();
        evictionNext.timestamp = key3.getValue().getLastAccessTimeStamp();
        evictionHead.key = key2.getKey();
        evictionHead.timestamp = key2.getValue().getLastAccessTimeStamp();
        return key1.getKey();
    }

    // remembered key and access time of a container chosen for eviction
    private class AccessParams {
        Integer key;
        long timestamp;
    }
}
