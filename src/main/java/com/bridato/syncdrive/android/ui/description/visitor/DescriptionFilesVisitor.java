/*
 * Turns a tap on a listed item into navigation. Each visit overload takes one concrete item type
 * and builds an Intent or Bundle for a screen, MusicService or an external player. The constructor
 * and setters fix the shared state that shapes the extras: mode, collection type, paging adapter,
 * group item, total count, sort field and the play-this-song-only flag. Every for-result launch
 * asks isPickerMode, through applyPickerFlag and resultCodeFor, whether the host was opened as a
 * content picker. Pictures go through a LocalCacheValidator callback, and movies through
 * VideoViewActivity, a local file or the thumbnail cache.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import static com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem.TimelineType.PHOTOS;
import static com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET;
import static com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.IGNORE;
import static com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.VIDEO;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.tv.TVSessionState;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator$LocalCacheValidatorListener;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ArtistViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PictureViewActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SongsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.VideoViewActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements DescriptionVisitor so adapters can dispatch on the concrete item type. Implementing
 * Constants lets the body use that interface's members without qualification.
 */
public class DescriptionFilesVisitor implements Constants, DescriptionVisitor
{
    /**
     * Cached from pagingActivity.getActivity2() in the constructor. Plain startActivity and
     * startService calls use it, while for-result launches call pagingActivity.getActivity2()
     * again.
     */
    private final Activity activity;

    private final BaseActivityUtils activityUtils;

    private final DateHelper dateHelper;

    private final Appenrich appenrich;

    /**
     * Builds streaming URLs for movies that are not played from an existing local file.
     */
    final PlayableUrlHelper playableUrlHelper;

    private final Resources resources;

    /**
     * Read on each movie visit: a logged-in TV session sends every movie to VideoViewActivity
     * without building a query.
     */
    private TVSessionState tvSessionState;

    private final ApiConfigManager apiConfigManager;

    private final ToastFactory toastFactory;

    final Converter converter;

    final Log log;

    /**
     * Gives the thumbnail cache manager used for movie value requests; reset sets it to null.
     */
    ThumbnailCacheManagerProvider thumbnailCacheProvider;

    /**
     * Supplies page names for the viewer's paging_links extra. When it is a SlidesViewAdapter, it
     * also supplies the slide name passed to createQuery.
     */
    PagingAdapter<? extends AbstractDescriptionItem> pagingAdapter;

    /**
     * Optional parent group set through setGroupDescriptionItem. When present, its key from
     * groupItemManager is added to picture, movie and song extras.
     */
    GroupDescriptionItem groupDescriptionItem;

    private final LocalCacheValidatorFactory localCacheValidatorFactory;

    /**
     * Holds the validator of the picture visit in progress. Each picture visit replaces it, and
     * either listener callback clears it once the viewer is started.
     */
    LocalCacheValidator localCacheValidator;

    /**
     * Registry of group items. Visits store a group under buildKey and pass only that key in the
     * intent, never the group object.
     */
    GroupDescriptionItemManager groupItemManager;

    final PagingActivity pagingActivity;

    /**
     * Sent as the MODE extra. The value 2 selects the local-file branches for movies and songs and
     * a different song-group intent.
     */
    final int mode;

    /**
     * Sent as "total count" to picture and movie viewers unless recentlyUploaded is true; set
     * through setTotalCount.
     */
    int totalCount = 0;

    /**
     * When true, sort field, direction and total count are left out of viewer extras, and
     * "recently uploaded" is sent as true.
     */
    boolean recentlyUploaded = false;

    /**
     * Selects the song-group branch: 1 sets artist adapters, 0 album songs, 2 genre songs, and any
     * other value playlist songs.
     */
    private final int collectionType;

    /**
     * Optional timeline sort field. A null or empty value still goes to buildDateQuery but leaves
     * field and direction off the timeline intent.
     */
    private String sortField = null;

    /**
     * Chooses which MusicService action a song visit sends outside mode 2.
     */
    private boolean playThisSongOnly = false;

    /**
     * Receives the result of the picture visit's cache check. Both callbacks open
     * PictureViewActivity with the same extras, and only onValidated adds a localPath.
     */
    private LocalCacheValidator$LocalCacheValidatorListener validatorListener = new LocalCacheValidator$LocalCacheValidatorListener()
    {

        @Override
        public void onValidated(int action, DescriptionItem item, Object data)
        {

            // The cast holds because this listener is only passed to the validator created in
            // visit(PictureDescriptionItem).
            PictureDescriptionItem picDescrItem = (PictureDescriptionItem) item;
            String localFilePath = item.getLocalFilePath();
            Bundle extras = new Bundle();
            extras.putString("content_type", pagingActivity.getPageTitle());
            extras.putString("collection_name", pagingActivity.getUrl());
            // A null local path leaves the key absent instead of storing null.
            if (localFilePath != null)
            {
                extras.putString("localPath", localFilePath);
            }
            extras.putInt("MODE", mode);
            extras.putString("path", picDescrItem.getIdPathFile());
            extras.putInt("position", picDescrItem.getPictureNumber());
            extras.putInt("Width", picDescrItem.getWidth());
            extras.putInt("Height", picDescrItem.getHeight());
            extras.putString("orientation", picDescrItem.getOrientation());
            extras.putString("item_type", "PICTURE");

            extras.putString("title", picDescrItem.getTitle());
            extras.putString("name", picDescrItem.getFileName());
            // getContentType() is dereferenced without a check, so the item must carry a content
            // type.
            extras.putLong("size", picDescrItem.getContentType().getSize());
            extras.putString("mime_type", picDescrItem.getContentType().getType());
            // Folder path and file name are concatenated with no separator added between them.
            extras.putString("thumbnail_path", picDescrItem.getThumbNailFolderPath()
                    + picDescrItem.getThumbNailFileName());
            // For recently uploaded items the sort keys and total count are omitted. Otherwise
            // field and direction are added only when the item has sort info, and total count
            // always.
            if (!recentlyUploaded)
            {
                if (picDescrItem.getSortInfo() != null)
                {
                    extras.putString("field", picDescrItem.getSortInfo().getField());
                    extras.putString("direction", picDescrItem.getSortInfo().getSortType());
                }
                extras.putInt("total count", totalCount);
            }
            extras.putString("content_token", picDescrItem.getContentToken());
            extras.putString("itemUid", picDescrItem.getItemUid());
            extras.putBoolean("content_permission", picDescrItem.getCopyrighted());
            extras.putBoolean("permission_detail", picDescrItem.getPending());
            extras.putBoolean("recently uploaded", recentlyUploaded);
            extras.putString("adapter_type", picDescrItem.getAdapterType());
            extras.putString("share_uid", picDescrItem.getShareUid());
            extras.putBoolean("is_public_share", picDescrItem.isPublicShare());
            extras.putString("server", picDescrItem.getServer());
            if (groupDescriptionItem != null)
            {
                // Only the key built by groupItemManager travels in the Bundle, not the group item
                // itself.
                String groupKey = groupItemManager.buildKey(groupDescriptionItem);
                extras.putString("group_description_item_key", groupKey);
            }
            extras.putBoolean("is_favorite", picDescrItem.isFavorite());

            // The tapped picture goes into a one-element DescriptionContainer, which is serialized
            // into the extras.
            List<DescriptionItem> imageDecriptionItems = new ArrayList<DescriptionItem>();
            imageDecriptionItems.add(picDescrItem);
            DescriptionContainer<DescriptionItem> container = new DescriptionContainer<DescriptionItem>();
            container.setResultList(imageDecriptionItems);
            extras.putSerializable("description_container", container);
            // A slides adapter scopes the query to its current slide name; any other adapter gets
            // createQuery(null).
            if (pagingAdapter instanceof SlidesViewAdapter)
            {
                String slideName = ((SlidesViewAdapter) pagingAdapter).getSlideName();
                extras.putSerializable("query_dto_key", pagingActivity.createQuery(slideName));
            }
            else
            {
                extras.putSerializable("query_dto_key", pagingActivity.createQuery(null));
            }
            // Page names are looked up by the picture number, the same value sent as position.
            extras.putStringArray("paging_links", pagingAdapter.getPageNames(picDescrItem
                    .getPictureNumber()));

            Intent intent = new Intent(pagingActivity.getActivity2(), PictureViewActivity.class);
            intent.putExtras(extras);
            // applyPickerFlag runs before the launch so the viewer receives
            // is_picker_for_get_content. Its result picks the request code: 49379 in picker mode,
            // 2 otherwise.
            boolean isPickerMode = applyPickerFlag(intent);
            int resultCode = resultCodeFor(isPickerMode);
            pagingActivity.getActivity2().startActivityForResult(intent, resultCode);
            // Drops the finished validator; the next picture visit creates a new one.
            localCacheValidator = null;
        }

        // Builds the same PictureViewActivity launch as onValidated, but never sets localPath.
        @Override
        public void onNotValidated(DescriptionItem item, Object data)
        {
            PictureDescriptionItem picDescrItem = (PictureDescriptionItem) item;
            Bundle extras = new Bundle();
            extras.putString("content_type", pagingActivity.getPageTitle());
            extras.putString("collection_name", pagingActivity.getUrl());
            extras.putInt("MODE", mode);
            extras.putString("path", picDescrItem.getIdPathFile());
            extras.putInt("position", picDescrItem.getPictureNumber());
            extras.putInt("Width", picDescrItem.getWidth());
            extras.putInt("Height", picDescrItem.getHeight());
            extras.putString("orientation", picDescrItem.getOrientation());
            extras.putString("item_type", "PICTURE");

            extras.putString("title", picDescrItem.getTitle());
            extras.putString("name", picDescrItem.getFileName());
            extras.putLong("size", picDescrItem.getContentType().getSize());
            extras.putString("mime_type", picDescrItem.getContentType().getType());
            extras.putString("thumbnail_path", picDescrItem.getThumbNailFolderPath()
                    + picDescrItem.getThumbNailFileName());
            if (!recentlyUploaded)
            {
                if (picDescrItem.getSortInfo() != null)
                {
                    extras.putString("field", picDescrItem.getSortInfo().getField());
                    extras.putString("direction", picDescrItem.getSortInfo().getSortType());
                }
                extras.putInt("total count", totalCount);
            }
            extras.putString("content_token", picDescrItem.getContentToken());
            extras.putString("itemUid", picDescrItem.getItemUid());
            extras.putBoolean("content_permission", picDescrItem.getCopyrighted());
            extras.putBoolean("permission_detail", picDescrItem.getPending());
            extras.putBoolean("recently uploaded", recentlyUploaded);
            extras.putString("adapter_type", picDescrItem.getAdapterType());
            extras.putString("share_uid", picDescrItem.getShareUid());
            extras.putBoolean("is_public_share", picDescrItem.isPublicShare());
            extras.putString("server", picDescrItem.getServer());
            if (groupDescriptionItem != null)
            {
                String groupKey = groupItemManager.buildKey(groupDescriptionItem);
                extras.putString("group_description_item_key", groupKey);
            }
            extras.putBoolean("is_favorite", picDescrItem.isFavorite());

            List<DescriptionItem> imageDecriptionItems = new ArrayList<DescriptionItem>();
            imageDecriptionItems.add(picDescrItem);
            DescriptionContainer<DescriptionItem> container = new DescriptionContainer<DescriptionItem>();
            container.setResultList(imageDecriptionItems);
            extras.putSerializable("description_container", container);
            if (pagingAdapter instanceof SlidesViewAdapter)
            {
                String slideName = ((SlidesViewAdapter) pagingAdapter).getSlideName();
                extras.putSerializable("query_dto_key", pagingActivity.createQuery(slideName));
            }
            else
            {
                extras.putSerializable("query_dto_key", pagingActivity.createQuery(null));
            }
            extras.putStringArray("paging_links", pagingAdapter.getPageNames(picDescrItem
                    .getPictureNumber()));

            Intent intent = new Intent(pagingActivity.getActivity2(), PictureViewActivity.class);
            intent.putExtras(extras);
            boolean isPickerMode = applyPickerFlag(intent);
            int resultCode = resultCodeFor(isPickerMode);
            pagingActivity.getActivity2().startActivityForResult(intent, resultCode);
            localCacheValidator = null;
        }
    };

    /**
     * Clears the cache provider and the group manager. Movie, song-group, collection, album and
     * timeline visits dereference these, so reset belongs after the last visit.
     */
    @Override
    public void reset()
    {
        thumbnailCacheProvider = null;
        groupItemManager = null;
    }

    /**
     * Request code for startActivityForResult: 49379 when the host is a picker, 2 otherwise. The
     * folder visit writes 49379 directly instead of calling this.
     */
    static int resultCodeFor(final boolean isPickerMode) {
        return isPickerMode ? 49379 : 2;
    }

    /**
     * Copies the picker flag onto an outgoing Intent and returns it, so callers set the extra and
     * choose the request code from one read.
     */
    private boolean applyPickerFlag(Intent intent) {
        boolean isPickerMode = isPickerMode();
        if (isPickerMode) {
            intent.putExtra("is_picker_for_get_content", true);
        }
        return isPickerMode;
    }

    /**
     * Bundle variant for the folder and repository visits, whose extras may go to replaceFragment
     * instead of an Intent.
     */
    private boolean applyPickerFlag(Bundle bundle) {
        final boolean isPickerMode = isPickerMode();
        if (isPickerMode) {
            bundle.putBoolean("is_picker_for_get_content", true);
        }
        return isPickerMode;
    }

    /**
     * Returns true if the paging activity was opened as a content picker.
     */
    private boolean isPickerMode() {
        // A host with no extras, or extras without the key, counts as not picking.
        Bundle extras = (pagingActivity != null) ? pagingActivity.getExtras() : null;
        return extras != null && extras.getBoolean("is_picker_for_get_content",
                false);
    }

    /**
     * Handles thumbnail-cache answers for movie requests. A string value is treated as a local
     * file path: the file is played if it exists, otherwise the movie is streamed.
     */
    private OnLoadResponseListener thumbnailListener = new OnLoadResponseListener()
    {

        @Override
        public void onValueLoaded(LoadRequest request, String value)
        {
            // Only non-null values whose request tag is a MovieDescriptionItem are acted on. The
            // tag is set in visit(MovieDescriptionItem); anything else is logged as a warning.
            if (value != null && request.getTag() instanceof MovieDescriptionItem)
            {
                MovieDescriptionItem item = (MovieDescriptionItem) request.getTag();
                File file = new File(value);
                // A cached path whose file no longer exists falls back to streaming from the
                // server.
                if (file.exists())
                {
                    Uri uri = Uri.fromFile( file );
                    openVideoExternally(uri, item.getTitle());
                    log.debug("description.visitor.DescriptionFilesVisitor", "onLoadResponse, native, %s",
                            String.valueOf(uri));
                }
                else
                {
                    loadMovieFromServer(item);
                }
            }
            else
            {
                log.warning("description.visitor.DescriptionFilesVisitor", "onLoadResponse, r.key:%s, value: %s",
                        request.getKey(), value);
            }
        }

        @Override
        public void onError(LoadRequest request, Throwable e)
        {
            // Errors fall back to streaming only for value requests tagged with a movie; other
            // failures are only logged.
            if (request instanceof ThumbnailCacheManagerImpl.ValueLoadRequest
                    && request.getTag() instanceof MovieDescriptionItem)
            {
                loadMovieFromServer((MovieDescriptionItem) request.getTag());
            }
            else
            {
                log.debug("description.visitor.DescriptionFilesVisitor", "onLoadError, r.key: %s, r.tag: %s",
                        request.getKey(), request.getTag());
            }

        }

        // Drawable results are ignored by this listener, and decorate returns its input unchanged.
        @Override
        public void onLoaded(LoadRequest r, Drawable value)
        {
        }

        @Override
        public Drawable decorate(Drawable source, LoadRequest request)
        {
            return source;
        }

        // Builds a streaming URL from the content token, hands it to an external player, then
        // submits a follow-up value request. The share media server is used as base whenever the
        // item has a non-empty share uid.
        private void loadMovieFromServer(MovieDescriptionItem item)
        {

            String baseUri;
            if (TextUtils.isEmpty(item.getShareUid()))
            {
                baseUri = playableUrlHelper.getUrl(item.getContentToken());
            }
            else
            {
                baseUri = playableUrlHelper.getUrlFromBase(item.getContentToken(), item
                        .getShareMediaServer());
            }
            // A null URL skips playback, but the IGNORE value request below is still submitted.
            if (baseUri != null)
            {
                String movieName = item.getTitle();
                // The title takes precedence. The file name is used only when the title is empty,
                // and nothing is appended when both are empty.
                if (TextUtils.isEmpty(movieName))
                {
                    movieName = item.getFileName();
                }
                if (!TextUtils.isEmpty(movieName))
                {
                    // Names without a dot get the item extension: title "Holiday" with extension
                    // "mp4" becomes "Holiday.mp4", and the URL gains "&title=/" plus the encoded
                    // name. "clip.mov" is left unchanged.
                    if (!movieName.contains("."))
                    {
                        movieName += "." + item.getExtension();
                    }
                    baseUri += "&title=/" + converter.encodeUrl(movieName);
                }
                Uri uri = Uri.parse(baseUri);
                openVideoExternally(uri, movieName);
            }
            // After the play attempt, a VIDEO value request in IGNORE mode is submitted for the
            // item uid, with this listener as callback.
            ThumbnailCacheManagerImpl.ValueLoadRequest request = new ValueLoadRequest(
                    item.getItemUid(), VIDEO, IGNORE, null, this);
            thumbnailCacheProvider.getThumbnailCacheManager().submitValueRequest(request);
        }

    };

    /**
     * All collaborators are injected. pagingActivity must be non-null because its activity is read
     * at once. Group item, total count, sort field and song flag come later through setters.
     */
    public DescriptionFilesVisitor(Log log, GroupDescriptionItemManager groupItemManager, ThumbnailCacheManagerProvider thumbnailCacheProvider, LocalCacheValidatorFactory localCacheValidatorFactory,
                                   ApiConfigManager apiConfigManager, Converter converter, Resources resources,
                                   ToastFactory toastFactory, BaseActivityUtils activityUtils, DateHelper dateHelper,
                                   TVSessionState tvSessionState, Appenrich appenrich, PlayableUrlHelper helper,
                                   PagingActivity pagingActivity, int mode,
                                   int collectionType, PagingAdapter<? extends AbstractDescriptionItem> pagingAdapter)
    {
        this.log = log;
        this.groupItemManager = groupItemManager;
        this.thumbnailCacheProvider = thumbnailCacheProvider;
        this.localCacheValidatorFactory = localCacheValidatorFactory;
        this.apiConfigManager = apiConfigManager;
        this.converter = converter;
        this.toastFactory = toastFactory;
        this.activityUtils = activityUtils;
        this.dateHelper = dateHelper;
        this.tvSessionState = tvSessionState;
        this.resources = resources;
        this.appenrich = appenrich;
        this.playableUrlHelper = helper;
        this.pagingActivity = pagingActivity;
        this.activity = pagingActivity.getActivity2();
        this.mode = mode;
        this.collectionType = collectionType;
        this.pagingAdapter = pagingAdapter;
    }

    /**
     * Fallback for the base item type: it only logs.
     */
    @Override
    public void visit(DescriptionItem descItem, ViewHolder holder)
    {
        log.debug("description.visitor.DescriptionFilesVisitor", "visit(DescriptionItem)");
    }

    @Override
    public void visit(MovieDescriptionItem descItem, ViewHolder holder)
    {
        // A logged-in TV session skips createQuery entirely. Otherwise the query's item type
        // decides whether the movie belongs to a share listing.
        boolean isTV = tvSessionState.isTVLoggedIn();
        final QueryDto queryDto = isTV ? null : pagingActivity.createQuery(null);
        // && binds tighter than ||, so this reads isTV || (queryDto != null && the type is one of
        // the six share types). The null check guards a createQuery that returns null.
        if (isTV || queryDto != null && ("SHRE_WITH_ME".equals(queryDto.getTypeOfItem())
                || "SHARE_BY_ME".equals(queryDto.getTypeOfItem())
                || "VIDEO_SHARE_BY_ME".equals(queryDto.getTypeOfItem())
                || "VIDEO_SHRE_WITH_ME".equals(queryDto.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(queryDto
                        .getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(queryDto
                        .getTypeOfItem())))
        {

            // Share listings and TV open VideoViewActivity with the same keys as the picture
            // viewer. Width and height are sent as 0, item_type is "PICTURE" and no is_favorite is
            // added.
            Bundle extras = new Bundle();
            extras.putString("content_type", pagingActivity.getPageTitle());
            extras.putString("collection_name", pagingActivity.getUrl());
            extras.putInt("MODE", mode);
            extras.putString("path", descItem.getIdPathFile());
            extras.putInt("position", descItem.getContentNumber());
            extras.putInt("Width", 0);
            extras.putInt("Height", 0);
            extras.putString("item_type", "PICTURE");

            extras.putString("title", descItem.getTitle());
            extras.putString("name", descItem.getFileName());
            extras.putLong("size", descItem.getContentType().getSize());
            extras.putString("mime_type", descItem.getContentType().getType());
            extras.putString("thumbnail_path", descItem.getThumbNailFolderPath()
                    + descItem.getThumbNailFileName());
            if (!recentlyUploaded)
            {
                if (descItem.getSortInfo() != null)
                {
                    extras.putString("field", descItem.getSortInfo().getField());
                    extras.putString("direction", descItem.getSortInfo().getSortType());
                }
                extras.putInt("total count", totalCount);
            }
            extras.putString("content_token", descItem.getContentToken());
            extras.putString("itemUid", descItem.getItemUid());
            extras.putBoolean("content_permission", descItem.getCopyrighted());
            extras.putBoolean("permission_detail", descItem.getPending());
            extras.putBoolean("recently uploaded", recentlyUploaded);
            extras.putString("adapter_type", descItem.getAdapterType());
            extras.putString("share_uid", descItem.getShareUid());
            extras.putBoolean("is_public_share", descItem.isPublicShare());
            extras.putString("server", descItem.getServer());
            if (groupDescriptionItem != null)
            {
                String groupKey = groupItemManager.buildKey(groupDescriptionItem);
                extras.putString("group_description_item_key", groupKey);
            }

            // As for pictures, only the tapped movie is serialized, in a one-element container.
            List<DescriptionItem> imageDecriptionItems = new ArrayList<>();
            imageDecriptionItems.add(descItem);
            DescriptionContainer<DescriptionItem> container = new DescriptionContainer<>();
            container.setResultList(imageDecriptionItems);
            extras.putSerializable("description_container", container);
            if (pagingAdapter instanceof SlidesViewAdapter)
            {
                String slideName = ((SlidesViewAdapter) pagingAdapter).getSlideName();
                extras.putSerializable("query_dto_key", pagingActivity.createQuery(slideName));
            }
            else
            {
                extras.putSerializable("query_dto_key", pagingActivity.createQuery(null));
            }
            extras.putStringArray("paging_links", pagingAdapter.getPageNames(descItem
                    .getContentNumber()));

            Intent intent = new Intent(pagingActivity.getActivity2(), VideoViewActivity.class);
            intent.putExtras(extras);
            boolean isPickerMode = applyPickerFlag(intent);
            int resultCode = resultCodeFor(isPickerMode);
            pagingActivity.getActivity2().startActivityForResult(intent, resultCode);

            // Returns after the viewer launch; the other branches start external players without
            // waiting for a result.
            return;
        }
        else if (2 == mode)
        {
            Uri uri = Uri.fromFile( new File( descItem.getLocalFilePath() ) );
            openVideoExternally(uri, descItem.getTitle());
        }
        else
        {
            // Otherwise the thumbnail cache is asked (GET) for a VIDEO value by item uid. The item
            // is set as tag so thumbnailListener can play or stream it when the answer arrives.
            ValueLoadRequest request = new ValueLoadRequest(descItem.getItemUid(), VIDEO, GET,
                            null, thumbnailListener);
            request.setTag( descItem );
            thumbnailCacheProvider.getThumbnailCacheManager().submitValueRequest(request);
        }
    }

    /**
     * Opens the uri with the configured video MIME type in any app that handles ACTION_VIEW. The
     * title is sent under both the standard EXTRA_TITLE and a plain "title" key.
     */
    private void openVideoExternally(Uri uri, String title)
    {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = new Intent( Intent.ACTION_VIEW ).setDataAndType(uri, apiConfigManager.getVideoMimeType() );
        intent.putExtra( Intent.EXTRA_TITLE, title );
        intent.putExtra( "title", title );
        intent.putExtra( "treat-up-as-back", true );
        try
        {
            // Resolving first avoids starting an intent no app can handle. When no app matches, or
            // the start throws, control falls through to the toast. VIDEO_PLAYBACK is emitted only
            // after a successful start.
            if ( packageManager.queryIntentActivities( intent, 0 ).size() > 0 ) {
                intent.setFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
                activity.startActivity(intent);
                appenrich.emitAppEvent("VIDEO_PLAYBACK");
                return;
            }
        }
        catch (ActivityNotFoundException e)
        {
            log.verbose("description.visitor.DescriptionFilesVisitor", "ActivityNotFoundException: %s", e.getMessage());
        }
        toastFactory.makeToastFromText(activity.getString( R.string.unable_to_find_a_video_player ), Toast.LENGTH_SHORT).show();
    }

    /**
     * In mode 2 the local file goes to an external audio app. Otherwise the song is sent to
     * MusicService, either queued or played alone depending on playThisSongOnly. A null item does
     * nothing.
     */
    @Override
    public void visit(SongDescriptionItem descItem, ViewHolder holder, boolean checkBoxClick)
    {
        try
        {
            if (descItem != null)
            {
                if ( 2 == mode )
                {
                    Uri uri = Uri.fromFile( new File( descItem.getLocalFilePath() ) );
                    Intent audioIntent = new Intent( Intent.ACTION_VIEW ).setFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
                    audioIntent.setType(apiConfigManager.getAudioMimeType());
                    audioIntent.setDataAndType(uri, apiConfigManager.getAudioMimeType());
                    activity.startActivity(audioIntent);
                }
                else
                {
                    Bundle extras = new Bundle();
                    extras.putString("adapter_type", descItem.getAdapterType());
                    if (groupDescriptionItem != null)
                    {
                        String groupKey = groupItemManager.buildKey(groupDescriptionItem);
                        extras.putString("group_description_item_key", groupKey);
                    }
                    Intent intent;
                    // false adds the song to the play-now queue; true asks the service to play
                    // only this song.
                    if (!playThisSongOnly)
                    {
                        intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.ADD_TO_PLAY_NOW_QUEUE")
                                .setClass(activity, MusicService.class);
                    }
                    else
                    {
                        intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_THIS_SONG_ONLY")
                                .setClass(activity, MusicService.class);
                    }
                    intent.putExtras(extras);
                    // The whole item is attached as an extra, so SongDescriptionItem must be
                    // Parcelable or Serializable for putExtra to accept it.
                    intent.putExtra("songDescriptionItem", descItem);
                    // Share uid and the public flag are only added for shared songs, that is,
                    // songs with a non-empty share uid.
                    if (!TextUtils.isEmpty(descItem.getShareUid()))
                    {
                        intent.putExtra("share_uid", descItem.getShareUid());
                        intent.putExtra("is_public_share", descItem
                                .isPublicShare());
                    }
                    activity.startService(intent);
                }
            }
        }
        catch (ActivityNotFoundException e)
        {
            toastFactory.makeToastFromText(activity.getString(R.string.unable_to_find_a_video_player), Toast.LENGTH_SHORT).show();
            log.verbose("description.visitor.DescriptionFilesVisitor", "ActivityNotFoundException: %s", e.getMessage());
        }
    }

    /**
     * Opens SongsActivity for an album, genre or playlist, or ArtistViewPager for an artist
     * outside mode 2. The collection type picks the adapter type.
     */
    @Override
    public void visit(SongGroupsDescriptionItem descItem, ViewHolder holder, boolean checkBoxClick)
    {
        log.debug("description.visitor.DescriptionFilesVisitor", "visit(SongGroupsDescriptionItem)");
        Intent intent;

        // In mode 2 the group is not registered in groupItemManager and no group key is sent.
        if (mode == 2)
        {
            intent = new Intent(activity, SongsActivity.class);
        }
        else
        {
            intent = new Intent(activity, SongsActivity.class);
            String key = groupItemManager.buildKey(descItem);
            groupItemManager.put(key, descItem);
            intent.putExtra("group_description_item_key", groupItemManager.buildKey(descItem));
        }
        intent.putExtra("MODE", mode);
        intent.putExtra("number_of_elements", descItem.getNumberOfElements());
        intent.putExtra("album_art_path", descItem.getAlbumArtPath(apiConfigManager, true));

        intent.putExtra("use_pagination", false);

        switch (collectionType)
        {
            case 1:
            {
                if (mode == 2)
                {
                    intent.putExtra("adapter_type", "SONG_WITH_SPECIFIC_ARTIST");
                    intent.putExtra("artist_name", descItem.getCollectionName());
                }
                else
                {
                    // open the albums of this artist
                    intent = new Intent(activity, ArtistViewPager.class);
                    // Replacing the intent discards the MODE, number_of_elements, album_art_path,
                    // use_pagination and group key extras set above. Only the extras added after
                    // the switch reach ArtistViewPager.
                    intent.putExtra("adapter_type", "ALBUMS");
                    intent.putExtra("artist_name", descItem.getCollectionName());
                }
                break;
            }
            case 0:
            {
                // songs of this album
                intent.putExtra("adapter_type", "SONG_WITH_SPECIFIC_ALBUM");
                intent.putExtra("artist_name", descItem.getAuthor());
                intent.putExtra("show_album_art_header_view", true);
                break;
            }
            case 2:
            {
                // songs of this genre
                intent.putExtra("adapter_type", "SONG_WITH_SPECIFIC_GENRE");
                intent.putExtra("genre_name", descItem.getCollectionName());
                break;
            }
            default:
            {
                // playlist
                intent.putExtra("adapter_type", "SONG_WITH_SPECIFIC_PLAYLIST");
                break;
            }
        }

        // Playlists are identified by group uid and other groups by collection name. name and
        // playlist_name always carry the collection name.
        if (descItem.isPlaylists())
        {
            intent.putExtra("collection_name", descItem.getGroupUID());
        }
        else
        {
            intent.putExtra("collection_name", descItem.getCollectionName());
        }

        intent.putExtra("name", descItem.getCollectionName());
        intent.putExtra("playlist_name", descItem.getCollectionName());
        boolean isPickerMode = applyPickerFlag(intent);
        int resultCode = resultCodeFor(isPickerMode);
        pagingActivity.getActivity2().startActivityForResult(intent, resultCode);
    }

    /**
     * Creates a new validator bound to validatorListener, tags it with the tapped row's holder and
     * validates the item; the listener then opens the viewer. VIEW_PICTURE is emitted once
     * validate returns, whichever callback runs.
     */
    @Override
    public void visit(PictureDescriptionItem descItem, ViewHolder holder)
    {
        log.debug("description.visitor.DescriptionFilesVisitor", "visit(PictureDescriptionItem)");
        localCacheValidator = localCacheValidatorFactory.create(validatorListener, -1);
        localCacheValidator.setTag(holder);
        localCacheValidator.validate(descItem);
        appenrich.emitAppEvent("VIEW_PICTURE");
    }

    /**
     * Registers the collection in groupItemManager and opens its contents in GridActivity. A
     * VIDEO_PLAYLIST_SELECTED adapter type switches the adapter type and options menu to the
     * playlist variants.
     */
    @Override
    public void visit(VideoCollectionsDescriptionItem descrItem, ViewHolder holder)
    {
        log.debug("description.visitor.DescriptionFilesVisitor", "visit(VideoCollectionsDescriptionItem)");
        Intent intent = new Intent(activity, GridActivity.class);
        intent.putExtra("MODE", mode);

        String key = groupItemManager.buildKey(descrItem);
        groupItemManager.put(key, descrItem);
        // buildKey is called again for the extra, so the extra matches the stored key only if
        // buildKey returns the same key for the same item.
        intent.putExtra("group_description_item_key", groupItemManager.buildKey(descrItem));
        intent.putExtra("name", descrItem.getCollectionName());
        boolean isVideoSelected = "VIDEO_PLAYLIST_SELECTED".equals(descrItem.getAdapterType());
        intent.putExtra("adapter_type", isVideoSelected ? "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED"
                : "MOVIES_WITH_SPECIFIC_COLLECTION");
        intent.putExtra("collection_name", descrItem.getGroupUID());
        intent.putExtra("playlist_name", descrItem.getCollectionName());
        intent.putExtra("is_action_bar_without_spinner", true);
        intent.putExtra("options_menu_res_id", isVideoSelected ? R.menu.playlist : R.menu.video);
        boolean isPickerMode = applyPickerFlag(intent);
        int resultCode = resultCodeFor(isPickerMode);
        pagingActivity.getActivity2().startActivityForResult(intent, resultCode);
    }

    /**
     * Picks one of three routes by the current query's item type. Shared folders open
     * ShareActivity, and selected folders open ListActivity. Everything else navigates the user's
     * own files, down into the folder or up to its parent.
     */
    @Override
    public void visit(FolderDescriptionItem descrItem, ViewHolder holder)
    {
        log.debug("description.visitor.DescriptionFilesVisitor", "visit(FolderDescriptionItem)");

        QueryDto queryDto = pagingActivity.createQuery(null);

        if (queryDto != null &&
                ("FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(queryDto.getTypeOfItem())
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(queryDto
                        .getTypeOfItem())))
        {
            Intent intent = new Intent(activity, ShareActivity.class);
            intent.putExtra("share_uid", descrItem.getShareUid());
            intent.putExtra("is_public_share", descrItem.isPublicShare());
            intent.putExtra("adapter_view_mode", (byte) 0);
            intent.putExtra("adapter_type", queryDto.getTypeOfItem());
            intent.putExtra("server", descrItem.getServer());
            intent.putExtra("share_media_server", descrItem.getShareMediaServer());
            intent.putExtra("share_sub_folder_link", descrItem.getSubFolderLink());
            // The name joins parentFolderPath and the file name with exactly one slash and no
            // leading slash. "/docs" or "/docs/" with "x" gives "docs/x", and "docs" gives
            // "docs/x". Without a parent path no name is sent.
            if (descrItem.getParentFolderPath() != null)
            {
                if (descrItem.getParentFolderPath().startsWith("/"))
                {
                    if (descrItem.getParentFolderPath().endsWith("/"))
                    {
                        intent.putExtra("name", descrItem.getParentFolderPath().substring(1)
                                + descrItem.getFileName());
                    }
                    else
                    {
                        intent.putExtra("name", descrItem.getParentFolderPath().substring(
                                1)
                                + "/" + descrItem.getFileName());
                    }
                }
                else
                {
                    if (descrItem.getParentFolderPath().endsWith("/"))
                    {
                        intent.putExtra("name", descrItem.getParentFolderPath()
                                + descrItem.getFileName());
                    }
                    else
                    {
                        intent.putExtra("name", descrItem.getParentFolderPath() + "/"
                                + descrItem.getFileName());
                    }
                }

            }
            intent.putExtra("show_header_view", false);
            intent.putExtra("options_menu_res_id", R.menu.files);
            // The share screen starts in a new task. This branch uses startActivity without a
            // result and sets no picker flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        else if (queryDto != null &&
                ("FILE_WITH_SPECIFIC_FOLDER_SELECTED"
                        .equals(queryDto.getTypeOfItem()) ||
                        "FOLDERS_SELECTED".equals(queryDto.getTypeOfItem())))
        {
            // getParentPath must be non-null here. It is made to end with the separator before the
            // folder title is appended: "/a" with title "b" gives "/a/b/".
            String path = descrItem.getParentPath();
            if (!path.endsWith(File.separator))
            {
                path += File.separator;
            }

            Bundle bundle = new Bundle();
            bundle.putInt("MODE", mode);
            bundle.putString("adapter_type", "FILE_WITH_SPECIFIC_FOLDER_SELECTED");
            bundle.putInt("options_menu_res_id", R.menu.folder);
            bundle.putString("myfiles_path", path + descrItem.getTitle() + File.separator);
            bundle.putString("item_type", "FILE_WITH_SPECIFIC_FOLDER_SELECTED");
            bundle.putString("repository", descrItem.getRepoName());
            // Selected folders are always listed by versionCreated, newest first.
            bundle.putString("field", "versionCreated");
            bundle.putString("direction", "desc");
            bundle.putBoolean("show_header_view", false);
            bundle.putString("collection_name", descrItem.getTitle());
            bundle.putBoolean("non_handset_root_folder", descrItem.notHandsetRootFolder());

            Intent intent = new Intent(activity, ListActivity.class);
            intent.putExtras(bundle);

            activity.startActivity(intent);

        }
        else
        {
            // Same normalisation as above: the parent path gets a trailing separator so the title
            // or the go-back logic can work on it.
            String path = descrItem.getParentPath();
            if (!path.endsWith(File.separator))
            {
                path += File.separator;
            }

            Bundle bundle = new Bundle();
            bundle.putInt("MODE", mode);
            bundle.putString("adapter_type", "ALL");
            bundle.putInt("options_menu_res_id", R.menu.myfiles);
            // Large screens keep the generic My Files title; other screens show the folder title.
            if (activityUtils.isLargeScreen())
            {
                bundle.putString("name", activity.getString(R.string.menu_my_files));
            }
            else
            {
                bundle.putString("name", descrItem.getTitle());
            }
            // MODE_FOLDER descends into the folder and MODE_GOBACK goes up. Any other mode leaves
            // myfiles_path unset.
            switch (descrItem.getMode())
            {
                case FolderDescriptionItem.MODE_FOLDER:
                {
                    bundle.putString("myfiles_path", path + descrItem.getTitle()
                            + File.separator);
                }
                break;

                case FolderDescriptionItem.MODE_GOBACK:
                {
                    // Going back from the root "/" switches to the repository list: MODE becomes
                    // 1, the adapter type becomes REPOSITORY and the repositories menu is used.
                    if (File.separator.equals(path))
                    {
                        bundle.putInt("MODE", 1);
                        bundle.putString("adapter_type", "REPOSITORY");
                        bundle.putInt("options_menu_res_id", R.menu.repositories);
                        bundle.putString("name", activity.getString(R.string.menu_my_files));
                    }
                    else
                    {
                        // Otherwise trailing slashes are stripped and the last segment is removed.
                        // "/a/b/" becomes "/a/b", then "/a"; "/a/" becomes "/a", then "", which is
                        // turned back into "/".
                        while (path.endsWith("/"))
                        {
                            path = path.substring(0, path.length() - 1);
                        }
                        int slash = path.lastIndexOf("/");
                        if (slash != -1)
                        {
                            path = path.substring(0, slash);
                        }
                        if (path.equals(""))
                        {
                            path = "/";
                        }
                        bundle.putString("myfiles_path", path);
                    }
                }
                break;

                default:
                {
                    break;
                }
            }

            bundle.putString("item_type", "ALL");
            bundle.putString("repository", descrItem.getRepoName());
            bundle.putString("field", "versionCreated");
            bundle.putString("direction", "desc");
            bundle.putString("collection_name", descrItem.getTitle());
            bundle.putBoolean("non_handset_root_folder", descrItem
                    .notHandsetRootFolder());

            // The picker flag is written into the bundle before either route, so a replaced
            // fragment also receives it.
            boolean isPickerMode = applyPickerFlag(bundle);

            // Inside a launcher activity the listing replaces the current fragment. Elsewhere it
            // opens GridActivity on large screens and ListActivity otherwise.
            if (activity instanceof AbstractLauncherActivity)
            {
                ((AbstractLauncherActivity) activity).replaceFragment(bundle);
            }
            else
            {
                Intent intent = new Intent(activity, activityUtils.isLargeScreen() ? GridActivity.class
                        : ListActivity.class);
                intent.putExtras(bundle);
                // Picker hosts wait for a result with request code 49379, the same value
                // resultCodeFor returns for pickers.
                if (isPickerMode) {
                    pagingActivity.getActivity2().startActivityForResult(intent,
                            49379);
                } else {
                    activity.startActivity(intent);
                }
            }

        }

    }

    /**
     * Opens the repository root "/" with MODE 1 and the myfiles menu, routed like the folder
     * visit. Outside a launcher activity it always starts for result, with code 2 unless picking.
     */
    @Override
    public void visit(RepositoryDescriptionItem descrItem, ViewHolder holder)
    {
        Bundle bundle = new Bundle();
        bundle.putString("adapter_type", "ALL");
        bundle.putString("myfiles_path", "/");
        if (activityUtils.isLargeScreen())
        {
            bundle.putString("name", activity.getString(R.string.menu_my_files));
        }
        else
        {
            bundle.putString("name", descrItem.getRepoName());
        }
        bundle.putInt("options_menu_res_id", R.menu.myfiles);
        bundle.putString("repository", descrItem.getRepoName());
        bundle.putInt("MODE", 1);
        boolean isPickerMode = applyPickerFlag(bundle);

        if (activity instanceof AbstractLauncherActivity)
        {
            ((AbstractLauncherActivity) activity).replaceFragment(bundle);
        }
        else
        {
            Intent intent = new Intent(activity, activityUtils.isLargeScreen() ? GridActivity.class : ListActivity.class);
            intent.putExtras(bundle);
            pagingActivity.getActivity2().startActivityForResult(intent,
                    resultCodeFor(isPickerMode));
        }
    }

    /**
     * Registers the album and opens its pictures in GridActivity. A PICTURE_ALBUMS_SELECTED
     * adapter type switches to the selected-album adapter and the album menu.
     */
    @Override
    public void visit(PictureAlbumsDescriptionItem descrItem, ViewHolder holder)
    {
        log.debug("description.visitor.DescriptionFilesVisitor", "visit(PictureAlbumsDescriptionItem)");
        Intent intent = new Intent(activity, GridActivity.class);
        intent.putExtra("MODE", mode);

        String key = groupItemManager.buildKey(descrItem);
        groupItemManager.put(key, descrItem);
        intent.putExtra("group_description_item_key", key);

        boolean isPictureSelected = "PICTURE_ALBUMS_SELECTED".equals(descrItem.getAdapterType());
        intent.putExtra("adapter_type", isPictureSelected ? "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED"
                : "PICTURES_WITH_SPECIFIC_ALBUM");
        intent.putExtra("MODE", mode);
        intent.putExtra("name", descrItem.getCollectionName());
        intent.putExtra("collection_name", descrItem.getGroupUID());
        intent.putExtra("playlist_name", descrItem.getCollectionName());
        intent.putExtra("is_action_bar_without_spinner", true);
        intent.putExtra("options_menu_res_id", isPictureSelected ? R.menu.album
                : R.menu.picture);

        boolean isPickerMode = applyPickerFlag(intent);
        int resultCode = resultCodeFor(isPickerMode);
        pagingActivity.getActivity2().startActivityForResult(intent, resultCode);

    }

    /**
     * Documents are not opened. The same WarningActivity as for unsupported items is shown, with
     * the two string resources set as TITLE and HEAD.
     */
    @Override
    public void visit(DocumentDescriptionItem descrItem, ViewHolder holder)
    {
        log.debug("description.visitor.DescriptionFilesVisitor", "visit(DocumentDescriptionItem)");
        Bundle bundle = new Bundle();
        bundle.putInt("TITLE", R.string.eula_title_splash_screen);
        bundle.putInt("HEAD", R.string.item_not_supported);
        Intent intent = new Intent(activity, WarningActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Shows WarningActivity with the not-supported message; the item itself is only logged.
     */
    @Override
    public void visit(NotSupportedDescriptionItem descItem, ViewHolder holder)
    {
        log.debug("description.visitor.DescriptionFilesVisitor", "visit(NotSupportedDescriptionItem)");
        Bundle bundle = new Bundle();
        bundle.putInt("TITLE", R.string.eula_title_splash_screen);
        bundle.putInt("HEAD", R.string.item_not_supported);
        Intent intent = new Intent(activity, WarningActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Registers the timeline entry and opens GridActivity on pictures or movies of that period.
     * The choice depends on whether the type is PHOTOS.
     */
    @Override
    public void visit(TimeLineDescriptionItem descrItem, ViewHolder holder)
    {

        Intent intent = new Intent(activity, GridActivity.class);

        String key = groupItemManager.buildKey(descrItem);
        groupItemManager.put(key, descrItem);
        intent.putExtra("group_description_item_key", key);

        intent
                .putExtra(
                        "adapter_type",
                        PHOTOS == descrItem.getType() ?
                        "PICTURES_WITH_SPECIFIC_TIMELINE"
                        : "MOVIES_WITH_SPECIFIC_TIMELINE");

        intent.putExtra("MODE", mode);

        intent.putExtra("name",
                descrItem.getFormattedCollectionName(log, converter, apiConfigManager, resources));

        // The collection name is the single date given to buildDateQuery, together with the sort
        // field and whether the timeline holds photos. The resulting range is sent as DATE_RANGE.
        ArrayList<String> date = new ArrayList<String>();
        date.add(descrItem.getCollectionName());

        String dateRange = dateHelper.buildDateQuery(date, sortField, PHOTOS == descrItem.getType());

        intent.putExtra("DATE_RANGE", dateRange);
        intent.putExtra("collection_name", descrItem.getCollectionName());
        // A sort field, when set, is always sent with direction "desc".
        if (!TextUtils.isEmpty(sortField))
        {
            intent.putExtra("field", sortField);
            intent.putExtra("direction", "desc");
        }

        final int optionsMenuRes;
        if (PHOTOS == descrItem.getType())
        {
            optionsMenuRes = R.menu.photostream;
        }
        else
        {
            optionsMenuRes = R.menu.moviestream;
        }
        intent.putExtra("options_menu_res_id", optionsMenuRes);
        boolean isPickerMode = applyPickerFlag(intent);
        int resultCode = resultCodeFor(isPickerMode);
        pagingActivity.getActivity2().startActivityForResult(intent, resultCode);

    }

    /**
     * No cleanup is done here; reset is the method that clears the shared collaborators.
     */
    @Override
    public void finish()
    {
    }

    /**
     * Must be set before a picture, movie or song visit for the group key to be included in its
     * extras.
     */
    public void setGroupDescriptionItem(GroupDescriptionItem descrItem)
    {
        this.groupDescriptionItem = descrItem;

    }

    /**
     * Selection mode has no effect on how this visitor opens items.
     */
    @Override
    public void setSelectionMode(boolean selectionMode)
    {

    }

    /**
     * Read on each song visit outside mode 2 to choose the MusicService action.
     */
    public void setPlayThisSongOnly(boolean playThisSongOnly)
    {
        this.playThisSongOnly = playThisSongOnly;
    }

    /**
     * Read when building picture and movie viewer extras, unless recentlyUploaded is true.
     */
    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;

    }

    /**
     * Read by timeline visits, both for the date query and for the field and direction extras.
     */
    public void setSortField(String sortField)
    {
        this.sortField = sortField;
    }
}
