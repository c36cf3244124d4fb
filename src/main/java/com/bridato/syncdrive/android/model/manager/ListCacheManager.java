package com.bridato.syncdrive.android.model.manager;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

/**
 * Manages caches of lists of items
 */
public interface ListCacheManager {
    /**
     * Method retrieves the list of items from disk cache
     *
     * @return Null in case of retrieving error
     */
    DescriptionContainer<DescriptionItem> getDescriptionItems(Object param);

    /**
     * Method saves the list of items into disk cache
     */
    void saveDescriptionItems(Object param, DescriptionContainer<DescriptionItem> container);

    /**
     * Clears cache
     */
    void clear() throws ModelException;

    /**
     * Clears the cache when the screen pauses, if it holds data.
     */
    void clearOnPause();

    /**
     * Clears the cache when the screen stops, if it holds data.
     */
    void clearOnStop();
}
