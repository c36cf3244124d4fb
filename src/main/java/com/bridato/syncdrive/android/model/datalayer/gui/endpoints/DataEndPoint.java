/*
 * Declares data access for items of type T in which every method returns void, so each outcome
 * reaches the caller only through the callback passed in. Single-item operations take an
 * ItemQueryDto and a GuiCallback typed to their own result. List loads take a ListQueryDto and a
 * ListGuiCallback that receives a DescriptionContainer<T>. Work that is still running is stopped
 * through cancel, inherited from EndPoint.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import java.util.ArrayList;

public interface DataEndPoint<T extends AbstractDescriptionItem>
        extends EndPoint<T> {

    /**
     * The callback is typed to Path, so a delete reports a path rather than the deleted item.
     */
    public void deleteItem(ItemQueryDto queryDto,
            GuiCallback<Path> callback);

    /**
     * The result type is DetailDescriptionItem whatever T is, so detail views do not depend on the
     * endpoint's item type.
     */
    public void getDetails(ItemQueryDto queryDto,
            GuiCallback<DetailDescriptionItem> callback);

    /**
     * This and each load method below share the same signature and differ only in which category
     * the implementation fetches. Adding a category means adding a method here and implementing it
     * in every DataEndPoint.
     */
    public void loadMovies(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadFiles(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadFolders(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadArtists(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadAlbums(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadTracks(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadGenres(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadDocuments(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadSubfolders(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadLinks(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadPlaylists(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadShared(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadRecent(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadTrash(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadFavorites(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadVideos(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadPhotos(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadMusic(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadOffline(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * The query and callback are the only inputs, so the search terms must travel inside the
     * ListQueryDto.
     */
    public void loadSearch(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * Deletes every item of the list in one request; a single Bundle result comes through one callback.
     */
    public void deleteItems(ArrayList<ItemQueryDto> arrayList,
            GuiCallback<Bundle> callback);

    /**
     * A general listing with the same signature as the named loads; the ListQueryDto alone decides
     * what it returns.
     */
    public void listItems(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadContacts(ListQueryDto queryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadUploads(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadDownloads(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadSyncs(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadBackups(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadGroups(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadPending(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadHistory(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

    public void loadCategories(ListQueryDto listQueryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);
}
