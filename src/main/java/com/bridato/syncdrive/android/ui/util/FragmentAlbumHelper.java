/*
 * Turns album, collection and playlist picks in a data fragment into activity results or follow-up
 * list updates. handlePickResult either wraps the picked name in a group item for
 * finishWithGroupItem, which packs the item's fields into a result Intent and finishes the
 * activity, or hands the data to a NewAlbumHelper. handleListQuery and handleRepoSelection build
 * the next query through QueryLogicHelper and let a NewAlbumHelper update the fragment. openPicker
 * starts a picker activity chosen by item type. finishPicking returns the adapter's selected ids
 * as the result.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.AlbumsListAdapterFactory;
import com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PickerSongsActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class FragmentAlbumHelper {
    /**
     * Used for the debug output in finishPicking, including inside its callback.
     */
    final Log log;
    /**
     * A NewAlbumHelper is created from this factory in each call that needs one, bound to the
     * fragment's current activity; no helper is kept between calls.
     */
    private final NewAlbumHelperFactory newAlbumHelperFactory;
    private final GroupDescriptionItemManager groupItemManager;
    private final QueryLogicHelper queryLogicHelper;
    private final AlbumsListAdapterFactory albumsListAdapterFactory;

    @Inject
    public FragmentAlbumHelper(GroupDescriptionItemManager groupItemManager,
                               Log log, QueryLogicHelper queryLogicHelper, ApiConfigManager apiConfigManager,
                               AlbumsListAdapterFactory albumsListAdapterFactory, NewAlbumHelperFactory newAlbumHelperFactory) {
        this.groupItemManager = groupItemManager;
        this.log = log;
        this.queryLogicHelper = queryLogicHelper;
        this.albumsListAdapterFactory = albumsListAdapterFactory;
        this.newAlbumHelperFactory = newAlbumHelperFactory;
    }

    /**
     * Does nothing unless the item is a picture album, video collection or song group item. With a
     * non-empty group UID, groupItemManager first resolves the item from its cache, and the
     * resolved item's repo paths, type key, collection name and group UID go into the result. With
     * a null or empty UID, only the passed item's type key and collection name are sent, and no
     * repos_path extra is set. With a null activity the Intent is built but never delivered.
     */
    public final void finishWithGroupItem(GroupDescriptionItem item, Activity activity) {
        if (item instanceof PictureAlbumsDescriptionItem
                || item instanceof VideoCollectionsDescriptionItem
                || item instanceof SongGroupsDescriptionItem) {

            Intent data = new Intent();
            String groupId = item.getGroupUID();
            if (!TextUtils.isEmpty(groupId)) {
                // The resolved item is used without a null check, so this branch needs the cache
                // to yield one.
                GroupDescriptionItem nextLevelItem = groupItemManager.resolveFromCache(item);
                List<String> repos = nextLevelItem.getReposPath();
                // The cast assumes resolveFromCache returns its repo paths as an ArrayList; any
                // other List type throws ClassCastException here.
                data.putStringArrayListExtra("repos_path", (ArrayList<String>) repos);
                data.putExtra("item_type", nextLevelItem.getKeyOfGroupDescriptionItemType());
                data.putExtra("collection_name", nextLevelItem.getCollectionName());
                data.putExtra("group_number", nextLevelItem.getGroupUID());
            } else {
                data.putExtra("item_type", item.getKeyOfGroupDescriptionItemType());
                data.putExtra("collection_name", item.getCollectionName());
            }
            if (activity != null) {
                activity.setResult(android.app.Activity.RESULT_OK, data);
                activity.finish();
            }
        }

    }

    /**
     * data must be non-null, because every branch reads an extra from it. The predicates are tried
     * in this order and the first match wins. The picture, collection and playlist branches wrap
     * the playlist_name extra in a fresh group item and finish the activity. The music-browse
     * branch rewrites data and refreshes the fragment. Anything else goes to the NewAlbumHelper.
     */
    public final void handlePickResult(int requestCode, int resultCode, Intent data,
                                             boolean isFromPicker, String typeOfItem,
                                             AbstractDataFragment<DescriptionItem> dataFragment) {

        FragmentActivity activity = dataFragment.getActivity();

        if (QueryLogicHelper.isPictureAlbumQuery(isFromPicker, typeOfItem)) {
            PictureAlbumsDescriptionItem playlistItem = new PictureAlbumsDescriptionItem();
            playlistItem.setCollectionName(data.getStringExtra("playlist_name"));
            finishWithGroupItem(playlistItem, activity);
        } else if (QueryLogicHelper.isCollectionQuery(isFromPicker, typeOfItem)) {
            VideoCollectionsDescriptionItem playlistItem = new VideoCollectionsDescriptionItem();
            playlistItem.setCollectionName(data.getStringExtra("playlist_name"));
            finishWithGroupItem(playlistItem, activity);
        } else if (QueryLogicHelper.isMusicBrowseQuery(typeOfItem)) {
            // The same Intent is changed in place: item_type becomes "music" and collection_name
            // copies playlist_name before the Intent is forwarded with the unchanged resultCode.
            data.putExtra("item_type", "music");
            data.putExtra("collection_name", data.getStringExtra("playlist_name"));
            dataFragment.onRefreshResult(resultCode, data);
        } else if (QueryLogicHelper.isPlaylistQuery(isFromPicker, typeOfItem)) {
            SongGroupsDescriptionItem playlistItem = new SongGroupsDescriptionItem("PLAYLISTS");
            playlistItem.setCollectionName(data.getStringExtra("playlist_name"));
            finishWithGroupItem(playlistItem, activity);
        } else {
            // The group_query_type extra is mapped through QueryLogicHelper.getIntentItemType to
            // the item type the helper receives.
            NewAlbumHelper newAlbumHelper = newAlbumHelperFactory.create(activity);
            newAlbumHelper.runNewPlaylistAction(data, QueryLogicHelper.getIntentItemType(data.getStringExtra(
                "group_query_type")),dataFragment);
        }
    }

    /**
     * Month-timeline and music-browse queries become a new query plus an item count, applied
     * through updateAlbumsFromQuery. The two count differently: countElements for the timeline and
     * sumElementCounts for music. Every other type sends dtoList unchanged to
     * updateAlbumsWithItems, together with the fragment's current adapter count.
     */
    public final void handleListQuery(ListQueryDto query, int position,
                                final ArrayList<DescriptionItem> dtoList,
                                GroupDescriptionItem item, AbstractDataFragment<DescriptionItem> dataFragment) {
        FragmentActivity activity = dataFragment.getActivity();

        ListQueryDto nextQuery;
        int itemsCount;

        if (QueryLogicHelper.isMonthTimelineQuery(query.getTypeOfItem())
            || QueryLogicHelper.isMusicBrowseQuery(query.getTypeOfItem())) {
            if (QueryLogicHelper.isMonthTimelineQuery(query.getTypeOfItem())) {
                nextQuery = queryLogicHelper.buildTimelineQuery(query, position, dtoList);
                itemsCount = QueryLogicHelper.countElements(dtoList);
            } else {
                nextQuery = queryLogicHelper.buildSongGroupsQuery(dtoList);
                itemsCount = QueryLogicHelper.sumElementCounts(dtoList);
            }
            NewAlbumHelper newAlbumHelper = newAlbumHelperFactory.create(activity);
            newAlbumHelper.updateAlbumsFromQuery(nextQuery, item, itemsCount, dataFragment);
        } else {
            NewAlbumHelper newAlbumHelper = newAlbumHelperFactory.create(activity);
            newAlbumHelper.updateAlbumsWithItems(query.getTypeOfItem(), dtoList,
                                item, dataFragment.getAdapterCount(), dataFragment);
        }
    }

    /**
     * Acts only for music-browse queries; other types are ignored. The item's repo path list is
     * replaced with a new empty list before the query built from the chosen repo names is applied
     * with an item count of 0.
     */
    public final void  handleRepoSelection(ListQueryDto query, String[] repos,
                                             GroupDescriptionItem item,
                                             AbstractDataFragment<DescriptionItem> dataFragment) {
        FragmentActivity activity = dataFragment.getActivity();
        if (QueryLogicHelper.isMusicBrowseQuery(query.getTypeOfItem())) {
            ListQueryDto nextQuery = queryLogicHelper.buildSongGroupsQueryFromNames(repos, query);
            item.setReposPath(new ArrayList<String>());
            NewAlbumHelper newAlbumHelper = newAlbumHelperFactory.create(activity);
            newAlbumHelper.updateAlbumsFromQuery(nextQuery, item, 0, dataFragment);
        }
    }

    /**
     * Returns a string resource id for a title. It is the new-album title when the resolved query
     * type is "PICTURE_ALBUMS", and the new-playlist title for any other value, including null.
     */
    public final int getLayoutIdForType(ListQueryDto query) {
        String queryType = queryLogicHelper.resolveQueryType(query, null);
        if ("PICTURE_ALBUMS".equals(queryType)) {
            return R.string.new_album_title;
        }
        return R.string.new_playlist_title;
    }

    /**
     * Picture queries, and "ALL" queries whose selected item is a picture, open the album picker.
     * Video queries, and "ALL" with a movie item, open the collection picker. Everything else
     * opens the song playlist picker. The method returns false on every path.
     */
    public final boolean openPicker(ListQueryDto query, DescriptionItem selectedItem, String selectedPath,
                              AbstractDataFragment<DescriptionItem> dataFragment) {
        String queryType = query.getTypeOfItem();
        boolean switchToPlaylist = false;
        FragmentActivity activity = dataFragment.getActivity();
        if (QueryLogicHelper.isPictureQuery(queryType)
                || ("ALL".equals(queryType) && selectedItem instanceof PictureDescriptionItem)) {
            PickerGridActivity.startPictureAlbumPicker(activity, selectedPath);
        } else if (QueryLogicHelper.isVideoQuery(queryType)
                || ("ALL".equals(queryType) && selectedItem instanceof MovieDescriptionItem)) {
            PickerGridActivity.startCollectionPicker(activity, selectedPath);
        } else {
             PickerSongsActivity.startPlaylistPicker(activity, selectedPath);
        }
        return switchToPlaylist;
    }

    /**
     * Finishes with RESULT_OK and the ids as a String array under repos_path; an empty list still
     * finishes, only without the extra. finishWithGroupItem stores repos_path as a string
     * ArrayList instead, so a reader must use the getter that matches the path that finished the
     * activity.
     */
    private static void finishWithRepos(List<String> repos, Activity activity) {
        Intent data = new Intent();
        if (repos.size() > 0) {
            data.putExtra("repos_path", repos.toArray(new String[repos.size()]));
        }
        if (activity != null) {
            activity.setResult(android.app.Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    /**
     * Acts only when the fragment has an adapter and is in selection mode. The selected ids are
     * read once, before any callback. With a ShareOptionsHelper, the selected items are first
     * added to its selection and the finish runs in its callback; without one, the finish runs at
     * once. A non-empty list finishes with the ids and pauses the adapter; a null or empty list
     * just finishes the activity.
     */
    public final void finishPicking(final AbstractDataFragment<DescriptionItem> dataFragment,
                              ShareOptionsHelper shareOptionsHelper) {
        FragmentActivity activity = dataFragment.getActivity();
        final AbstractDescriptionItemAdapter<DescriptionItem> adapter = dataFragment.getAdapter();
        if (adapter != null && dataFragment.isSelectionMode()) {
            final List<String> list = adapter.getSelectedItemIds();
            if (shareOptionsHelper != null) {
                shareOptionsHelper.addListToSelection(activity,
                                                      adapter.getSelectedItems(),
                                                      new AbstractListGuiCallback(log) {

                    @Override
                    public void onResult(Object pResult) {
                        if (list != null && list.size() > 0) {
                            log.debug("FragmentAlbumHelper",
                                      "Picked %d items", list.size());
                            finishWithRepos(list, activity);
                            adapter.onPause();
                        } else if (activity != null ) {
                            activity.finish();
                        }
                    }
                }, true);
            } else {
                if (list != null && list.size() > 0) {
                    log.debug("FragmentAlbumHelper", "Picked %d items", list.size());
                    finishWithRepos(list, activity);
                    adapter.onPause();
                } else if (activity != null ) {
                    activity.finish();
                }
            }
        }
    }
}
