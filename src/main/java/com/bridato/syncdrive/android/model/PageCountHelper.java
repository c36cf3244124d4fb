/*
 * Works out how many items a list query should fetch per page. A positive page size set on the
 * query wins; otherwise the query's item type string picks one of the per-category sizes, read
 * from the injected ApiConfigManager on each call. A null query, null type or unrecognised type
 * falls back to the default size.
 */
package com.bridato.syncdrive.android.model;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per injector that honours javax.inject scoping; it keeps no state besides
 * the config manager.
 */
@Singleton
public class PageCountHelper {

    private final ApiConfigManager apiConfigManager;

    @Inject
    public PageCountHelper(ApiConfigManager apiConfigManager) {
        this.apiConfigManager = apiConfigManager;
    }

    public final int resolvePageCount(ListQueryDto query) {
        if (query == null) {
            return apiConfigManager.getDefaultPageSize();
        } else if (query.getPageSize() > 0) {
            return query.getPageSize();
        }
        String queryType = query.getTypeOfItem();
        // Type names are matched with case-sensitive equals, so "movie" gets the default size
        // rather than the video size.
        if (queryType == null) {
            return apiConfigManager.getDefaultPageSize();
        } else if (queryType.equals("MOVIE") ||
                queryType.equals("COLLECTIONS") ||
                queryType.equals("MOVIES_WITH_SPECIFIC_COLLECTION") ||
                queryType.equals("VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED")) {
            return apiConfigManager.getVideoPageSize();
        } else if (queryType.equals("PICTURE") ||
                queryType.equals("PICTURE_ITEM") ||
                queryType.equals("PICTURE_ALBUMS") ||
                queryType.equals("PICTURES_WITH_SPECIFIC_ALBUM") ||
                queryType.equals("PICTURE_ITEM_FROM_PLAYLIST") ||
                queryType.equals("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED")) {
            return apiConfigManager.getPicturePageSize();
        } else if (queryType.equals("SONG") ||
                queryType.equals("SONG_WITH_SPECIFIC_ALBUM") ||
                queryType.equals("SONG_WITH_SPECIFIC_ARTIST") ||
                queryType.equals("SONG_WITH_SPECIFIC_GENRE") ||
                queryType.equals("SONG_WITH_SPECIFIC_PLAYLIST") ||
                queryType.equals("ALBUMS") ||
                queryType.equals("ARTISTS") ||
                queryType.equals("GENRES") ||
                queryType.equals("PLAYLISTS") ||
                queryType.equals("PLAY_NOW_ITEM") ||
                queryType.equals("SONG_WITH_SPECIFIC_PLAYLIST_SELECTED")) {
            return apiConfigManager.getSongPageSize();
        } else if (queryType.equals("DOCUMENT")) {
            return apiConfigManager.getDocumentPageSize();
        } else if (queryType.equals("RECENT")) {
            return apiConfigManager.getRecentPageSize();
        } else if (queryType.equals("ALL")) {
            return apiConfigManager.getAllPageSize();
        }
        return apiConfigManager.getDefaultPageSize();
    }
}
