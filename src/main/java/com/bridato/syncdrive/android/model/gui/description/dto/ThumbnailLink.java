/*
 * Defines objects that produce a thumbnail link from configuration, report whether they hold
 * enough data to do so, and define their own equality.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;

public interface ThumbnailLink {
    
    public Link getThumbnailLink(ApiConfigManager configManager, boolean isAlbumArt);
    
    boolean isValid();
    
    @Override
    boolean equals(Object object);
}
