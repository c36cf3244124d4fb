/*
 * Shows one picture at a time from a list, swapping between two flipper pages as the user swipes.
 * onCreate reads the intent and either starts a paging mechanism, whose page loads come back
 * through onPageLoaded, or reads items straight from the intent's container. Each picture then
 * goes through showImageForItem and setContentToFlipperView: a file on the device is decoded by
 * ImagePreviewLoader into the page that asked (onSuccess); otherwise the thumbnail is drawn, the
 * value cache is asked for a path, and previews are downloaded through AdHocDownloader. The
 * listener classes share the package fields (flipperIndex, currentItemUid, localPaths,
 * downloadingItemUid) and reach private members through the static access methods. flipperIndex
 * must change before a picture is shown, so that the picture lands on the incoming page.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.DataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.gui.activities.ImagePreviewLoader;
import com.bridato.syncdrive.android.model.gui.activities.ImagePreviewLoader.ImagePreviewRequest;
import com.bridato.syncdrive.android.model.gui.activities.ImagePreviewLoader.PreviewLoaderListener;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController.PermissionType;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDetailDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager$RequestSyncType;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractListPagingMechanism;
import com.bridato.syncdrive.android.ui.adapters.AbstractListPagingMechanism.PositionType;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.gui.widget.CustomViewFlipper;
import com.bridato.syncdrive.android.ui.gui.widget.CustomViewFlipper$ViewListener;
import com.bridato.syncdrive.android.ui.gui.widget.ZoomableImageView;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.slidingmenu.lib.SlidingMenu.OnCloseListener;
import com.slidingmenu.lib.SlidingMenu.OnOpenListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The full screen picture viewer, opened from a list of pictures (see DescriptionFilesVisitor)
 * with the picture's extras, the list's query ("query_dto_key") and the list's first items
 * ("description_container"). Swiping pages through the list; a tap shows or hides the action
 * bar; a picture zooms with a pinch or a double tap.
 * <p>
 * A picture shows at once from its thumbnail, then from the full image: the file on the device
 * when there is one (from the file cache or the path cache), otherwise a screen-sized preview
 * downloaded for it. Two flipper pages alternate: one shows the current picture, the other
 * receives the next or previous one.
 * <p>
 * Results: 10 when a picture was removed from the list (unshared), 11 when a favorite changed,
 * 1 when left with Back; in picker mode ("is_picker_for_get_content") the "select" action
 * returns RESULT_OK with the picture's local file as data.
 */
public class PictureViewActivity<T extends AbstractDescriptionItem> extends AbstractFileActivity
        implements PagingAdapter<T>, PreviewLoaderListener, PagingActivity, CustomViewFlipper$ViewListener,
        OnCloseListener, OnOpenListener {

    /**
     * Log tag passed with every mLog call in this class.
     */
    static final String TAG = "gui.activities.PictureViewActivity";

    /** Result: the list lost an item and has to be loaded again. */
    public static final int RESULT_ITEMS_CHANGED = 10;
    /** Result: an item's favorite state changed. */
    public static final int RESULT_FAVORITE_CHANGED = 11;

    private static final int ICON_FAVORITE = R.drawable.ic_014d;
    private static final int ICON_NOT_FAVORITE = R.drawable.ic_0148;

    /**
     * Injected collaborators; none of them is assigned in this class, so the injector sets each
     * one.
     */
    @Inject
    RemoteDescriptionFactory mRemoteDescriptionFactory;
    @Inject
    LocalDetailDescriptionFactory mLocalDetailDescriptionFactory;
    @Inject
    LocalFileManager mLocalFileManager;
    @Inject
    PictureHelper mPictureHelper;
    @Inject
    UpdateItemInfoActionFactory mUpdateItemInfoActionFactory;
    @Inject
    RetrieveDetailsActionFactory mRetrieveDetailsActionFactory;
    @Inject
    FavoriteFileActionFactory mFavoriteFileActionFactory;
    @Inject
    VaultSyncManager mVaultSyncManager;
    /**
     * onCreate takes one end point from the remote provider for sourceType 1 and from the local
     * one for 2; any other mode leaves dataEndPoint null.
     */
    @Inject
    Provider<RemoteDataEndPoint> mRemoteDataEndPointProvider;
    @Inject
    Provider<LocalDataEndPoint> mLocalDataEndPointProvider;
    @Inject
    CsDtoBuilder mCsDtoBuilder;
    @Inject
    QueryLogicHelper mQueryLogicHelper;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;
    @Inject
    FragmentMenuHelper mFragmentMenuHelper;
    @Inject
    DownloadHelper mDownloadHelper;
    @Inject
    AdHocDownloader mAdHocDownloader;
    @Inject
    ThumbnailCacheManagerProvider mThumbnailCacheManagerProvider;
    @Inject
    DynamicListsPagingMechanismFactory mDynamicListsPagingMechanismFactory;
    @Inject
    ShareResourceListPagingMechanismFactory mShareResourceListPagingMechanismFactory;
    @Inject
    RamDescriptionContainerHandler mRamDescriptionContainerHandler;
    @Inject
    ThumbnailCachingConfig mThumbnailCachingConfig;
    /**
     * Decodes full images off the UI thread with this activity as its listener; onDestroy releases
     * it and sets it to null, and setContentToFlipperView checks for that null before it queues a
     * request.
     */
    @Inject
    ImagePreviewLoader mImagePreviewLoader;

    // ---- state read by the listener classes --------------------------------------------------

    final ZoomableImageView[] imageViews = new ZoomableImageView[2];
    /**
     * The image view and spinner of each flipper page, indexes 0 and 1, taken from the layout in
     * onCreate; flipperIndex picks the current one.
     */
    final ProgressBar[] progressBars = new ProgressBar[2];
    /** The flipper page showing the current picture: 0 or 1. */
    int flipperIndex = 0;
    /** Set when no better image than the one shown will come, so the spinner goes away. */
    boolean forceHideProgressBar = false;
    /** Item uid to the path of its full image on the device. */
    final Hashtable<String, String> localPaths = new Hashtable<String, String>();
    /** Position of the current picture in the list. */
    int currentPosition;
    /** Uid of the picture shown; downloads for other pictures only fill the cache. */
    String currentItemUid;
    /** Uid of the picture whose preview download runs, so it is asked for once. */
    String downloadingItemUid;
    /**
     * Display size in pixels from loadScreenMetrics, read again on each configuration change; it
     * bounds preview downloads, decode requests and the full-size test in setBitmapToViewSized.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Null until onCreateOptionsMenu adds it, which happens only for remote lists that aren't
     * share queries.
     */
    MenuItem favoriteMenuItem;
    /**
     * Favorite state of the current picture: set from the intent, from each picture drawn, and
     * from an accepted FavoriteFileAction.
     */
    boolean isFavorite;

    /** Hides the current page's spinner. */
    final Runnable errorRunnable = new PictureViewActivity$8(this);
    /** The full image can't be had: the thumbnail, or the placeholder, stays. */
    final Runnable imageLoadFailedRunnable = new PictureViewActivity$7(this);
    /** No local path is known for the picture: show its thumbnail while the preview comes. */
    final Runnable valueLoadFailedRunnable = new PictureViewActivity$6(this);
    /** A local path arrived for the picture shown: draw it. */
    final Runnable localPathLoadedRunnable = new PictureViewActivity$5(this);
    /** The favorite icon follows isFavorite. */
    final Runnable favoriteIconRunnable = new PictureViewActivity$2(this);
    /** The action bar title follows the picture shown. */
    final Runnable titleRunnable = new PictureViewActivity$9(this);

    // ---- own state ---------------------------------------------------------------------------

    private final ThumbnailCacheManager.OnLoadResponseListener thumbnailResponseListener = new PictureViewActivity$1(this);
    /**
     * Receives the AdHocDownloader's results for the previews queued by downloadPreview.
     */
    private final PictureViewActivity$PictureAdHocDownloaderCallback downloaderCallback =
            new PictureViewActivity$PictureAdHocDownloaderCallback(this, (byte) 0);
    /**
     * Receives the answer to the one-item query that requestPreviewImage issues when it has no
     * item at hand.
     */
    @SuppressWarnings("rawtypes")
    private AbstractListGuiCallback guiCallback;
    protected AbstractListPagingMechanism<T> pagingMechanism;
    /**
     * Null unless sourceType is 1 or 2; while it is null, requestPreviewImage can't query for a
     * missing item.
     */
    protected DataEndPoint<DescriptionItem> dataEndPoint;
    /**
     * Made on the first permission check in setContentToFlipperView and released in onDestroy.
     */
    protected PermissionController permissionController;
    private CustomViewFlipper viewFlipper;
    protected GestureDetector gestureDetector;
    private float screenDensity;
    private int thumbnailSize;
    /**
     * True from a restore until the first setContentToFlipperView, which then prefers the saved
     * local path over the item's own.
     */
    private boolean restoring;
    private boolean pickerMode;
    /** The user asked to pick the picture before its file was on the device. */
    private boolean pickPending;
    /**
     * Page loads still awaited. Each refreshListFrom or reload this class starts raises it, and
     * each final load onPageLoaded accepts lowers it; at zero, loads are ignored. Example: opening
     * on a right edge asks for two pages, so it becomes 2, and the two loads bring it back to 0,
     * unless the picture is found first, which sets it to 0.
     */
    private int dataSetChangedCount = 0;
    private int contentWidth;
    private int contentHeight;
    private String contentType;
    private String collectionName;
    private String searchString;
    private String sortField;
    private String sortDirection;
    private String shareUid;
    private boolean publicShare;
    /**
     * From the intent; with at least two entries, a share list resumes from the first two instead
     * of reloading.
     */
    private String[] pagingLinks;
    /**
     * The intent's local path, used once for the first picture and then set to null.
     */
    private String initialLocalPath;
    /**
     * Path of the full image last drawn, saved with the instance state; requestPreviewImage clears
     * it when a preview has to be asked for.
     */
    private String savedLocalPath;
    private Bitmap defaultBitmap;
    /** Item uid and full image path per flipper page, so a late thumbnail never replaces it. */
    private final String[][] pageImages = new String[2][2];
    /** The result the list gets when the viewer is left: 10, 11, or 0 for nothing changed. */
    private int changeResult = 0;

    /**
     * Reads the intent, wires up the views and loaders, then shows the first picture. Views and
     * the preview loader's listener are set up before any show call, and dataEndPoint and
     * guiCallback are set before a preview query can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(TAG, "onCreate()");
        // When getExited answers true after super.onCreate, nothing is set up; onDestroy checks
        // the same flag and skips its clean-up.
        if (getExited()) {
            return;
        }
        updateWindowFlags();
        setContentView(R.layout.pictureview);
        if (hasActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.drawable.ic_ab_logo_white);
        }
        setActionBarTitle(R.string.menu_gallery);
        setTouchModeForSlidingMenu(0);
        setOnOpenOnCloseSlidingMenuListeners(this, this);
        loadScreenMetrics();
        // Thumbnail requests use this square size, taken from the caching config for the given
        // dimension.
        thumbnailSize = mThumbnailCachingConfig.getMinDimension(getApplicationContext(), R.dimen.video_grid_preview_size);
        // A non-null bundle means a restore; the saved position and path then replace the
        // intent's.
        restoring = savedInstanceState != null;
        gestureDetector = new GestureDetector(getApplicationContext(),
                new PictureViewActivity$SwipeAndSingleTapGestureDetector(this, (byte) 0), new Handler(), true);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no picture to show, so the activity finishes at once.
        if (extras == null) {
            mLog.warning(TAG, "no extras, nothing to show");
            finish();
            return;
        }
        contentType = extras.getString("content_type");
        // sdCardPath, serverPath, localPath, fileHash, targetName, serverId and parentPath are
        // fields of AbstractFileActivity. They start from the intent and are reset for each
        // picture by setContentToFlipperView. localPath holds the "path" extra, which onPageLoaded
        // matches against each item's getIdPathFile.
        sdCardPath = extras.getString("localPath");
        initialLocalPath = sdCardPath;
        serverPath = extras.getString("path");
        localPath = extras.getString("path");
        sourceType = extras.getInt("MODE");
        currentPosition = extras.getInt("position");
        contentWidth = extras.getInt("Width");
        contentHeight = extras.getInt("Height");
        sortField = extras.getString("field");
        sortDirection = extras.getString("direction");
        listItemCount = extras.getInt("total count");
        fileHash = mApiConfigManager.appendExtension(extras.getString("title"), "PICTURE");
        targetName = extras.getString("thumbnail_path");
        searchString = extras.getString("search string");
        collectionName = extras.getString("collection_name");
        serverId = extras.getString("content_token");
        parentPath = extras.getString("itemUid");
        shareUid = extras.getString("share_uid");
        publicShare = extras.getBoolean("is_public_share");
        pagingLinks = extras.getStringArray("paging_links");
        isFavorite = extras.getBoolean("is_favorite");
        pickerMode = extras.getBoolean("is_picker_for_get_content", false);
        // The saved path may be null when a preview was pending; a missing position key keeps the
        // intent's position.
        if (restoring) {
            currentPosition = savedInstanceState.getInt("saved_state_position", currentPosition);
            sdCardPath = savedInstanceState.getString("saved_local_path");
        }

        viewFlipper = (CustomViewFlipper) findViewById(R.id.pictureview_slider);
        viewFlipper.setViewListener(this);
        imageViews[0] = (ZoomableImageView) findViewById(R.id.pictureView_image0);
        imageViews[1] = (ZoomableImageView) findViewById(R.id.pictureView_image1);
        progressBars[0] = (ProgressBar) findViewById(R.id.pictureView_progress0);
        progressBars[1] = (ProgressBar) findViewById(R.id.pictureView_progress1);
        mUIInitialised = true;

        mImagePreviewLoader.setListener(this);
        // One decode per flipper page at most.
        mImagePreviewLoader.setMaxPendingRequests(2);

        if (sourceType == 1) {
            dataEndPoint = mRemoteDataEndPointProvider.get();
        } else if (sourceType == 2) {
            dataEndPoint = mLocalDataEndPointProvider.get();
        }
        guiCallback = new PictureViewActivity$4(this, mLog);
        guiCallback.setContext(getApplicationContext());

        // adapterType comes from the query's item type, or from the "adapter_type" extra when
        // there is no query.
        QueryDto queryDto = (QueryDto) extras.getSerializable("query_dto_key");
        adapterType = queryDto != null ? queryDto.getTypeOfItem() : extras.getString("adapter_type");
        // Only picture lists and picture share lists page. Anything else shows one item from the
        // intent's container and can't swipe, because showNextImage and showPreviousImage return
        // at once without a paging mechanism.
        if (queryDto instanceof ListQueryDto && (isPictureListQuery() || isPictureShareQuery())) {
            startPaging((ListQueryDto) queryDto);
            DescriptionItem first = getFirstPictureFromIntent();
            // When the intent's file is on the device, the first picture is drawn from it straight
            // away. The path goes into localPaths so showImageForItem finds it, and
            // initialLocalPath is cleared so it isn't used again.
            if (first != null && !TextUtils.isEmpty(initialLocalPath) && new File(initialLocalPath).exists()) {
                localPaths.put(first.getItemUid(), initialLocalPath);
                showImageForItem(first);
                initialLocalPath = null;
            } else if (first instanceof PictureDescriptionItem) {
                currentItemUid = first.getItemUid();
                loadThumbnailForItem((PictureDescriptionItem) first, imageViews[0], progressBars[0]);
                showImageForItem(first);
            }
        } else {
            DescriptionItem item = getDescriptionItemFromContainer();
            if (item == null) {
                item = getFirstPictureFromIntent();
            }
            if (item != null) {
                showImageForItem(item);
            } else {
                mLog.debug(TAG, "queryDto: %s, item is null", queryDto);
            }
        }
        // The action bar stays visible only for share queries, where the menu holds the share
        // actions.
        runOnUiThread(titleRunnable);
        if (!isPictureShareQuery()) {
            hideActionBar();
        }
    }

    /**
     * Builds the paging mechanism and asks for the page holding currentPosition; every page asked
     * for raises dataSetChangedCount so that onPageLoaded accepts its answer.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void startPaging(ListQueryDto queryDto) {
        // Share lists need a share uid; with one, they page through share resource items, which
        // toDescriptionItem converts.
        if (isPictureShareQuery() && !TextUtils.isEmpty(shareUid)) {
            pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) mShareResourceListPagingMechanismFactory
                    .create(this, (PagingAdapter<ShareResourceDescriptionItem>) (PagingAdapter) this, queryDto, false, false);
            // Two paging links resume the share list at the current page; otherwise the whole list
            // is reloaded.
            if (pagingLinks != null && pagingLinks.length > 1) {
                pagingMechanism.refreshList(pagingMechanism.getPageStartPosition(currentPosition), pagingLinks[0], pagingLinks[1]);
            } else {
                pagingMechanism.reload();
            }
            dataSetChangedCount++;
            return;
        }
        pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) mDynamicListsPagingMechanismFactory
                .createDynamicListsPagingMechanism(this, (PagingAdapter<DescriptionItem>) (PagingAdapter) this, queryDto,
                        false, true, false);
        pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(currentPosition));
        dataSetChangedCount++;
        // On a page edge the neighbouring page comes too, so the first swipe finds its picture.
        PositionType posType = pagingMechanism.getPositionType(currentPosition);
        // Example: position 20 on a left edge also loads the page holding 19; position 0 has no
        // earlier page to load.
        if (posType == PositionType.LEFT_EDGE && currentPosition > 0) {
            pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(currentPosition - 1));
            dataSetChangedCount++;
        } else if (posType == PositionType.RIGHT_EDGE) {
            pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(currentPosition + 1));
            dataSetChangedCount++;
        }
    }

    /**
     * Picture lists are those QueryLogicHelper reports as picture queries, plus the
     * selected-pictures list.
     */
    private boolean isPictureListQuery() {
        return QueryLogicHelper.isPictureQuery(adapterType) || "PICTURE_SELECTED".equals(adapterType);
    }

    /**
     * True for the share-related adapter types listed and for album share queries. Any of them
     * turns on the share paging mechanism and the share menu, and keeps the action bar visible.
     */
    final boolean isPictureShareQuery() {
        return "PICTURE_SHARE_BY_ME".equals(adapterType) || "PICTURE_SHRE_WITH_ME".equals(adapterType)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(adapterType)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(adapterType)
                || QueryLogicHelper.isPictureAlbumShareQuery(adapterType)
                || "SHARE_BY_ME".equals(adapterType) || "SHRE_WITH_ME".equals(adapterType);
    }

    /**
     * Shares made by the user: the menu offers details and stop sharing.
     */
    private boolean isShareByMe() {
        return "SHARE_BY_ME".equals(adapterType) || QueryLogicHelper.isShareByMeQuery(adapterType)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(adapterType);
    }

    /**
     * Shares with the user: the menu offers details and download only, and a picture that vanishes
     * from such a list is read as a withdrawn share.
     */
    private boolean isShareWithMe() {
        return "SHRE_WITH_ME".equals(adapterType) || QueryLogicHelper.isShareWithMeQuery(adapterType)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(adapterType);
    }

    /**
     * Landscape runs full screen and portrait shows the status bar; this is called on create and
     * on every configuration change.
     */
    private void updateWindowFlags() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Reads the default display's pixel size and density. Width and height swap when the device
     * turns, so onConfigurationChanged calls this again.
     */
    private void loadScreenMetrics() {
        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
    }

    // ---- menu --------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In restricted mode the details menu isn't inflated, so only the favorite and select
        // items can appear.
        if (!mApiConfigManager.isRestricted()) {
            getMenuInflater().inflate(R.menu.details_menu, menu);
        }
        // The favorite toggle exists only for remote lists that aren't shares;
        // favoriteIconRunnable is run directly so the icon matches isFavorite at once.
        if (!isPictureShareQuery() && sourceType == 1) {
            favoriteMenuItem = menu.add(Menu.NONE, R.id.id_03bb, Menu.NONE, R.string.menu_title_id_03bb);
            favoriteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            favoriteIconRunnable.run();
        }
        // Picker mode adds a select action that returns the picture's file.
        if (pickerMode) {
            menu.add(Menu.NONE, R.id.select_menu, Menu.NONE, R.string.menu_title_select_menu)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // All items are hidden first, then only the allowed ones are shown again.
        if (isShareByMe()) {
            mFragmentMenuHelper.hideAllItems(menu);
            mFragmentMenuHelper.showItem(menu, R.id.MI_details_menu_details);
            mFragmentMenuHelper.showItem(menu, R.id.MI_details_menu_delete);
            MenuItem unshareItem = menu.findItem(R.id.MI_details_menu_delete);
            if (unshareItem != null) {
                unshareItem.setTitle(R.string.menu_stop_sharing);
                unshareItem.setIcon(R.drawable.ic_016d);
            }
        } else if (isShareWithMe()) {
            mFragmentMenuHelper.hideAllItems(menu);
            mFragmentMenuHelper.showItem(menu, R.id.MI_details_menu_details);
            mFragmentMenuHelper.showItem(menu, R.id.MI_details_menu_download);
        } else {
            MenuItem delete = menu.findItem(R.id.MI_details_menu_delete);
            if (delete != null) {
                delete.setVisible(false);
            }
        }
        // The select item is shown again here because the share branches hide every item.
        if (pickerMode) {
            mFragmentMenuHelper.showItem(menu, R.id.select_menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // getCurrentItem is used, so a menu choice can start loading the current page; each action
        // below checks the item for null or for its type first.
        DescriptionItem item = getCurrentItem();
        if (id == R.id.MI_details_menu_details) {
            if (item instanceof PictureDescriptionItem) {
                // The spinner goes invisible while the details action runs.
                progressBars[flipperIndex].setVisibility(View.INVISIBLE);
                Bundle actionBundle = mBundleHelperProvider.get().createDetailsBundle(item, sourceType, false, item.getFileType());
                currentAction = mRetrieveDetailsActionFactory.create(this);
                currentAction.execute(actionBundle, this);
            }
            return true;
        } else if (id == R.id.MI_details_menu_download) {
            if (item instanceof PictureDescriptionItem) {
                mDownloadHelper.downloadItem(item, false, false);
            }
            return true;
        } else if (id == R.id.MI_details_menu_delete) {
            // Delete means stop sharing and applies only to shares made by the user; result 10
            // tells the list to load again.
            if (isShareByMe() && item != null) {
                ArrayList<DescriptionItem> items = new ArrayList<DescriptionItem>();
                items.add(item);
                mShareOptionsHelper.shareFromFragment(this, null, shareUid, items, currentPosition);
                changeResult = RESULT_ITEMS_CHANGED;
                setResult(changeResult);
            } else {
                mLog.debug(TAG, "delete not supported for %s", adapterType);
            }
            return true;
        } else if (id == R.id.id_03bb) {
            // The state asked for is the opposite of isFavorite; the state actually set comes back
            // through onActionAccepted.
            if (item != null) {
                List<DescriptionItem> items = new ArrayList<DescriptionItem>();
                items.add(item);
                currentAction = mFavoriteFileActionFactory.createAction(this, items, !isFavorite);
                currentAction.execute(mBundleHelperProvider.get().createDismissBundle(false), this);
            }
            return true;
        } else if (id == R.id.select_menu) {
            pickCurrentPicture();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * A favorite change updates isFavorite, the item and the icon, then marks the result. Result
     * 10 outranks 11 here: only a result still at 0 becomes 11.
     */
    @Override
    public boolean onActionAccepted(FileAction fileAction) {
        if (fileAction instanceof FavoriteFileAction) {
            isFavorite = ((FavoriteFileAction) fileAction).isFavorite();
            DescriptionItem item = getCurrentItem();
            if (item != null) {
                item.setFavorite(isFavorite);
            }
            runOnUiThread(favoriteIconRunnable);
            if (changeResult == 0) {
                changeResult = RESULT_FAVORITE_CHANGED;
            }
            setResult(changeResult);
            // as a list's own favorite does: the vault cache is synced and the favorites lists reload
            if (mApiConfigManager.isVaultSyncEnabled()) {
                mVaultSyncManager.triggerSync(VaultSyncManager$RequestSyncType.DATA_CHANGED);
            }
            mPep.putLong("data_change_type_favorite_timestamp", System.currentTimeMillis());
        }
        return super.onActionAccepted(fileAction);
    }

    /**
     * Picker mode: hands the picture's file to the caller, once it is on the device.
     */
    private void pickCurrentPicture() {
        // The cached path comes first, then the item's own file; a file must exist on the device
        // to be handed over.
        DescriptionItem item = getCurrentItem();
        String path = item != null ? localPaths.get(item.getItemUid()) : null;
        if (path == null && item != null && item.getLocalFilePath() != null
                && new File(item.getLocalFilePath()).exists()) {
            path = item.getLocalFilePath();
        }
        if (path != null && new File(path).exists()) {
            pickPending = false;
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
            finish();
        } else if (item != null) {
            pickPending = true;
            progressBars[flipperIndex].setVisibility(View.VISIBLE);
            requestPreviewImage(item, currentPosition);
        }
    }

    // ---- action bar --------------------------------------------------------------------------

    protected final void hideActionBar() {
        // Hiding and showing act only when there is an action bar; hiding also skips a bar that is
        // already hidden.
        if (isActionBarShowing()) {
            getSupportActionBar().hide();
        }
    }

    protected final void showActionBar() {
        if (hasActionBar()) {
            getSupportActionBar().show();
        }
    }

    protected final boolean isActionBarShowing() {
        return hasActionBar() && getSupportActionBar().isShowing();
    }

    /**
     * Opening the sliding menu shows the action bar, and closing it hides the bar again.
     */
    @Override
    public final void onOpen() {
        showActionBar();
    }

    @Override
    public final void onClose() {
        hideActionBar();
    }

    /** Shows the current picture's title in the action bar. */
    private void updateTitle() {
        // Goes through peekItem, so a title update never starts a page load; an empty title leaves
        // the previous one in place.
        DescriptionItem item = getDescriptionItemFromContainer();
        if (item != null && !TextUtils.isEmpty(item.getTitle())) {
            setActionBarTitle(item.getTitle());
        }
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    @Override
    public void onResume() {
        // Sets the fade transition for the activity change before the base resume.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // The page not shown is cleared first. Metrics are read before the redraw, because decode
        // requests and the full-size test use the screen size.
        refreshInactiveFlipper();
        loadScreenMetrics();
        updateWindowFlags();
        DescriptionItem item = getCurrentItem();
        if (item != null) {
            showImageForItem(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the position and the last drawn path are saved; everything else comes back from the
        // intent and the page loads.
        outState.putInt("saved_state_position", currentPosition);
        outState.putString("saved_local_path", savedLocalPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When getExited answers true, the clean-up is skipped, matching onCreate, which sets
        // nothing up in that case.
        if (getExited()) {
            return;
        }
        localPaths.clear();
        if (permissionController != null) {
            permissionController.clearContext();
            permissionController = null;
        }
        if (pagingMechanism != null) {
            pagingMechanism.onStartLoading();
        }
        pagingMechanism = null;
        // The loader is released and set to null; setContentToFlipperView checks for that null
        // before queuing.
        if (mImagePreviewLoader != null) {
            mImagePreviewLoader.release();
            mImagePreviewLoader = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 1: left with Back, when the list needs nothing else.
            setResult(changeResult != 0 ? changeResult : 1);
        }
        // The hardware menu key brings back a hidden action bar, where the menu lives.
        if (keyCode == KeyEvent.KEYCODE_MENU && !isActionBarShowing()) {
            showActionBar();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Swipes and taps are read before the zoomable view gets the touch, since it consumes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the sliding menu shows, touches take only the normal path. Otherwise the flipper
        // sees every event, and a gesture the detector consumes ends dispatch before the views get
        // it.
        if (!isSlidingMenuShowing() && viewFlipper != null) {
            viewFlipper.handleTouch(event);
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final String getContentType() {
        return contentType;
    }

    // ---- items -------------------------------------------------------------------------------

    /**
     * The first picture of the intent's container, or null.
     */
    private DescriptionItem getFirstPictureFromIntent() {
        // The container is read again from the extras on each call; a value that isn't a
        // container, or a null list, gives null.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getSerializable("description_container") instanceof DescriptionContainer<?>) {
            DescriptionContainer<?> container = (DescriptionContainer<?>) extras.getSerializable("description_container");
            if (container.getResultList() != null) {
                // The first picture wins, and other item kinds in the list are skipped.
                for (Object o : container.getResultList()) {
                    if (o instanceof PictureDescriptionItem) {
                        return (DescriptionItem) o;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A DescriptionItem passes through. A share resource becomes a remote DescriptionItem for the
     * share uid and public flag. A ModelException or any other type gives null, which callers read
     * as not loaded yet.
     */
    private DescriptionItem toDescriptionItem(T item) {
        if (item instanceof DescriptionItem) {
            return (DescriptionItem) item;
        } else if (item instanceof ShareResourceDescriptionItem) {
            try {
                return mRemoteDescriptionFactory.createShareResourceItem(shareUid, publicShare,
                        (ShareResourceDescriptionItem) item, mCsDtoBuilder);
            } catch (ModelException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The current picture; with paging this may start loading its page.
     */
    final DescriptionItem getCurrentItem() {
        // Until its page arrives, the position the viewer opened at falls back to the intent's
        // first picture; the default of -1 never matches a valid position.
        if (pagingMechanism != null) {
            DescriptionItem item = toDescriptionItem(pagingMechanism.getItem(currentPosition));
            if (item == null && currentPosition == getIntent().getIntExtra("position", -1)) {
                item = getFirstPictureFromIntent();
            }
            return item;
        }
        return getDescriptionItemFromContainer();
    }

    /**
     * The current picture from what is loaded, without loading anything: the paging's item, or
     * the intent's container at the current position.
     */
    final DescriptionItem getDescriptionItemFromContainer() {
        if (pagingMechanism != null) {
            DescriptionItem item = toDescriptionItem(pagingMechanism.peekItem(currentPosition));
            if (item == null && currentPosition == getIntent().getIntExtra("position", -1)) {
                item = getFirstPictureFromIntent();
            }
            return item;
        }
        Bundle extras = getIntent().getExtras();
        DescriptionContainer<?> container = extras != null
                ? (DescriptionContainer<?>) extras.getSerializable("description_container") : null;
        // Without paging, the position indexes the container directly, and an out-of-range
        // position gives its first picture. Example: with 3 items, position 5 gives the first
        // picture item.
        if (container != null && container.getResultList() != null) {
            List<?> list = container.getResultList();
            if (currentPosition >= 0 && currentPosition < list.size()) {
                return (DescriptionItem) list.get(currentPosition);
            }
            return getFirstPictureFromIntent();
        }
        return null;
    }

    // ---- paging ------------------------------------------------------------------------------

    final void showNextImage() {
        if (pagingMechanism == null) {
            return;
        }
        currentPosition++;
        // Past the last item the step is undone. Example: with 10 items, position 9 goes to 10,
        // which is over 9, so it returns to 9 and nothing animates.
        if (currentPosition > pagingMechanism.getTotalNumber() - 1) {
            currentPosition--;
            return;
        }
        // The flag given to setLoading follows the direction: false going forward and true going
        // back, as in onPageLoaded.
        pagingMechanism.setLoading(false);
        if (pagingMechanism.hasMorePages()) {
            // On the right edge of a page, the next page is fetched with getItem when its first
            // item isn't loaded yet, so the next swipe finds its picture.
            if (currentPosition < pagingMechanism.getTotalNumber() - 1
                    && pagingMechanism.getPositionType(currentPosition) == PositionType.RIGHT_EDGE
                    && pagingMechanism.peekItem(currentPosition + 1) == null) {
                mLog.debug(TAG, "pre-loading next: position %d", currentPosition);
                pagingMechanism.getItem(currentPosition + 1);
            }
        } else if (currentPosition == pagingMechanism.getTotalNumber() - 1) {
            pagingMechanism.refreshListFrom(pagingMechanism.getPositionAtOffset(currentPosition - 1, 1));
        }
        // flipperIndex switches before showImageForItem, so the picture lands on the page about to
        // slide in.
        flipperIndex = flipperIndex == 1 ? 0 : 1;
        showImageForItem(getCurrentItem());
        viewFlipper.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
        viewFlipper.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);
        viewFlipper.showNext();
        runOnUiThread(titleRunnable);
    }

    final void showPreviousImage() {
        if (pagingMechanism == null) {
            return;
        }
        currentPosition--;
        // Before the first item the step is undone.
        if (currentPosition < 0) {
            currentPosition++;
            return;
        }
        pagingMechanism.setLoading(true);
        // Mirrors the forward pre-load: on a left edge, the previous page is fetched when its last
        // item is missing.
        if (pagingMechanism.hasMorePages() && currentPosition > 0
                && pagingMechanism.getPositionType(currentPosition) == PositionType.LEFT_EDGE
                && pagingMechanism.peekItem(currentPosition - 1) == null) {
            mLog.debug(TAG, "pre-loading previous: position %d", currentPosition);
            pagingMechanism.getItem(currentPosition - 1);
        }
        flipperIndex = flipperIndex == 0 ? 1 : 0;
        showImageForItem(getCurrentItem());
        viewFlipper.setInAnimation(getApplicationContext(), R.anim.slide_in_left);
        viewFlipper.setOutAnimation(getApplicationContext(), R.anim.slide_out_right);
        viewFlipper.showPrevious();
        runOnUiThread(titleRunnable);
    }

    /**
     * Clears the page not shown, so it slides in empty rather than with a stale picture.
     */
    final void refreshInactiveFlipper() {
        // The inactive page is the other of 0 and 1. Its pageImages entry is cleared too, so no
        // stale full image path keeps a later thumbnail out.
        int inactive = flipperIndex == 1 ? 0 : 1;
        pageImages[inactive][0] = null;
        pageImages[inactive][1] = null;
        runOnUiThread(new PictureViewActivity$3(this, imageViews[inactive], null, false, true, inactive, true));
    }

    @Override
    public final boolean hasPrevious() {
        // Depends only on the position: only position 0 has no previous picture.
        return currentPosition != 0;
    }

    @Override
    public final boolean hasNext() {
        // Without paging there is never a next picture.
        return pagingMechanism != null && currentPosition < pagingMechanism.getTotalNumber() - 1;
    }

    @Override
    public final void onPageLoaded(boolean isEdit, int batchId, DescriptionContainer<T> result, boolean isFromDb) {
        // A loaded page is accepted only while loads are awaited. RAM cache results and interim
        // containers are ignored, though interim containers count when the app is offline.
        if (dataSetChangedCount <= 0 || result == null || result.isFromRamCache()
                || (!result.isFinalContainer() && !mOfflineModeManager.isAppInOfflineMode())) {
            return;
        }
        dataSetChangedCount--;
        if (pagingMechanism == null) {
            return;
        }
        // With no more pages, the neighbouring page is refreshed by edge: the page before on a
        // left edge, the page after otherwise.
        if (!pagingMechanism.hasMorePages()) {
            if (pagingMechanism.getPositionType(currentPosition) == PositionType.LEFT_EDGE) {
                pagingMechanism.setLoading(true);
                pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(currentPosition - 1));
            } else {
                pagingMechanism.setLoading(false);
                pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(currentPosition + 1));
            }
        }
        // The picture shown is found again by its id path, since its position may have moved.
        if (localPath != null) {
            DescriptionItem found = null;
            // Example: the picture was at 12 and an item before it left the list; it is found at
            // 11 and currentPosition follows. Once it is found, dataSetChangedCount goes to 0, so
            // later loads don't move it again.
            for (int i = 0; i < pagingMechanism.getTotalNumber(); i++) {
                DescriptionItem item = toDescriptionItem(pagingMechanism.peekItem(i));
                if (item instanceof PictureDescriptionItem && TextUtils.equals(item.getIdPathFile(), localPath)) {
                    currentPosition = i;
                    found = item;
                    break;
                }
            }
            if (found != null) {
                showImageForItem(found);
                dataSetChangedCount = 0;
                runOnUiThread(titleRunnable);
            } else if (QueryDto.isShareWithMeRelatedQuery(adapterType)) {
                // The picture left a list shared with the user: the share was withdrawn.
                mPep.putLong("data_change_type_share_timestamp", System.currentTimeMillis());
                // The error dialog shows only while the activity is in the foreground; the
                // timestamp is stored either way.
                if (isInForeground()) {
                    mShareErrorDialogHelper.showErrorDialog(this, true, null);
                }
            } else {
                mLog.warning(TAG, "can't find item for path: %s", localPath);
            }
        } else {
            // Without a known id path, the picture at the same position is drawn.
            DescriptionItem item = toDescriptionItem(pagingMechanism.peekItem(currentPosition));
            if (item instanceof PictureDescriptionItem) {
                showImageForItem(item);
                runOnUiThread(titleRunnable);
            }
        }
    }

    @Override
    public final void onLoadError(Exception e, boolean isPaging) {
        // A failed load hides the current page's spinner, and the picture shown stays.
        mLog.debug(TAG, "onLoadError: %s", e);
        runOnUiThread(errorRunnable);
    }

    /**
     * These members satisfy PagingAdapter and PagingActivity. The viewer keeps no list of its own,
     * so index, removal, page names, queries and refresh do nothing, and isLoading always answers
     * true.
     */
    @Override
    public final int indexOf(T item) {
        return -1;
    }

    @Override
    public final void removeItem(int position) {
    }

    @Override
    public final void reload() {
        // A reload counts as one more awaited load, so onPageLoaded accepts it.
        if (pagingMechanism != null) {
            dataSetChangedCount++;
            pagingMechanism.reload();
        }
    }

    @Override
    public final String[] getPageNames(int position) {
        return null;
    }

    @Override
    public final QueryDto createQuery(String typeOfItem) {
        return null;
    }

    @Override
    public final boolean isLoading() {
        return true;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final Activity getActivity2() {
        return this;
    }

    /** The list's content type: the title pages take for this viewer. */
    public final String getPageTitle() {
        return contentType;
    }

    @Override
    public final String getUrl() {
        return null;
    }

    @Override
    public final void setRefreshing(boolean loading) {
    }

    @Override
    public final void showProgress() {
    }

    // ---- showing a picture -------------------------------------------------------------------

    /**
     * Looks for the picture's full image on the device: the file cache (through the item's own
     * path), then the path cache; otherwise asks the value cache, and shows the thumbnail while
     * the answer comes.
     */
    private void showImageForItem(DescriptionItem item) {
        // With no item yet, one load is awaited again so onPageLoaded draws the picture when its
        // page comes; serverId is cleared, and the failure runnable keeps the thumbnail or the
        // placeholder.
        if (item == null) {
            mLog.debug(TAG, "showImageForItem: no item at %d", currentPosition);
            dataSetChangedCount = 1;
            serverId = null;
            runOnUiThread(imageLoadFailedRunnable);
            return;
        }
        currentItemUid = item.getItemUid();
        // The page records the uid with no full path yet, so thumbnails may draw into it until a
        // path is set.
        pageImages[flipperIndex][0] = item.getItemUid();
        pageImages[flipperIndex][1] = null;
        String path = item.getLocalFilePath();
        // An item path that no longer exists on the device falls back to the cached one.
        if (path == null || !new File(path).exists()) {
            path = localPaths.get(item.getItemUid());
        }
        if (path != null && new File(path).exists()) {
            item.setLocalFilePath(path);
            sdCardPath = path;
            setContentToFlipperView();
        } else {
            // The spinner isn't forced off for a new picture; a thumbnail hides it only when the
            // thumbnail is full size.
            forceHideProgressBar = false;
            if (item instanceof PictureDescriptionItem) {
                loadThumbnailForItem((PictureDescriptionItem) item, imageViews[flipperIndex], progressBars[flipperIndex]);
            }
            // The value cache answers through thumbnailResponseListener, with the tag carrying the
            // item and its position.
            requestImageValue(item.getItemUid(), new PictureViewActivity$ImageRequestTag(item, currentPosition));
            progressBars[flipperIndex].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the current picture into the current page: a permission check, then its full image
     * from the device when known (decoded off the UI thread), otherwise its thumbnail and a
     * request for the full image.
     */
    final void setContentToFlipperView() {
        // The views are taken for flipperIndex as it stands on entry.
        final ProgressBar progressBar = progressBars[flipperIndex];
        final ZoomableImageView imageView = imageViews[flipperIndex];
        // peekItem is tried first, and getItem only when nothing is loaded at the position.
        DescriptionItem item = getDescriptionItemFromContainer();
        if (item == null && pagingMechanism != null) {
            item = getCurrentItem();
        }
        // Permissions are checked only with paging, so a picture shown from the intent alone skips
        // the check.
        if (item != null && pagingMechanism != null) {
            if (permissionController == null) {
                permissionController = new PermissionController(this, mLog);
            }
            PermissionType permissionType = permissionController.getOpenItemPermission(item, sourceType);
            if (permissionType == PermissionType.NOT_PERMITTED || permissionType == PermissionType.NOT_TRANSCODED) {
                // A picture that isn't transcoded starts an update of its item info; both refusals
                // show the placeholder and leave the spinner on.
                if (permissionType == PermissionType.NOT_TRANSCODED) {
                    mUpdateItemInfoActionFactory.create(this, item, R.id.MI_details_menu_updateproperties)
                            .execute(mBundleHelperProvider.get().createDetailsBundle(item, sourceType,
                                    item instanceof FolderDescriptionItem, item.getFileType()), this);
                }
                showDefaultBitmap(imageView);
                progressBar.setVisibility(View.VISIBLE);
                return;
            }
        }
        if (!(item instanceof PictureDescriptionItem)) {
            mLog.warning(TAG, "setContentToFlipperView: no picture at %d", currentPosition);
            return;
        }
        PictureDescriptionItem picture = (PictureDescriptionItem) item;
        // The inherited fields follow the picture drawn; onPageLoaded later uses localPath to find
        // this picture again.
        parentPath = picture.getItemUid();
        serverId = picture.getContentToken();
        localPath = picture.getIdPathFile();
        fileHash = mApiConfigManager.appendExtension(picture.getTitle(), "PICTURE");
        currentItemUid = picture.getItemUid();
        isFavorite = picture.isFavorite();
        runOnUiThread(favoriteIconRunnable);

        // On the first draw after a restore the saved path wins; restoring is reset, so this
        // happens only once.
        String path = restoring && sdCardPath != null ? sdCardPath : picture.getLocalFilePath();
        restoring = false;
        if (path == null || !mLocalFileManager.fileExists(path)) {
            // The item forgets a file that is no longer on the device.
            if (path != null) {
                picture.setLocalFilePath(null);
            }
            path = localPaths.get(picture.getItemUid());
            if (path != null && !mLocalFileManager.fileExists(path)) {
                // A stale path: the cache forgets it and no new lookup starts for it.
                localPaths.remove(picture.getItemUid());
                ignoreImageValue(picture.getItemUid(), new PictureViewActivity$ImageRequestTag(picture, currentPosition), path);
                path = null;
            }
        }
        if (path != null) {
            sdCardPath = path;
            savedLocalPath = path;
            pageImages[flipperIndex][0] = picture.getItemUid();
            pageImages[flipperIndex][1] = path;
            int width = picture.getWidth();
            int height = picture.getHeight();
            // For local items (sourceType 2) of unknown size, the bounds are read from the id path
            // URI; the file's own size is the last resort.
            if (sourceType == 2 && (width <= 0 || height <= 0) && picture.getIdPathFile() != null) {
                BitmapFactory.Options bounds = mLocalDetailDescriptionFactory.readImageBounds(getApplicationContext(),
                        Uri.parse(picture.getIdPathFile()));
                if (bounds != null) {
                    width = bounds.outWidth;
                    height = bounds.outHeight;
                }
            }
            // The EXIF rotation goes with the decode request: 0 when there is none or it can't be
            // read.
            int rotation = getImageOrientationDegrees(path);
            if (width <= 0 || height <= 0) {
                int[] size = mPictureHelper.getImageSize(path, null);
                width = size[0];
                height = size[1];
            }
            if (mImagePreviewLoader != null) {
                // The request carries flipperIndex, so onSuccess draws into the page that asked
                // even after a swipe. Sizes are the picture's scaled by density: 1000 x 750 at
                // density 2 gives 2000 x 1500, and the screen size is passed as well.
                mImagePreviewLoader.enqueue(new ImagePreviewRequest(flipperIndex, path, null,
                        (int) (screenDensity * width), (int) (screenDensity * height), screenWidth, screenHeight,
                        rotation, true, true));
            }
            // A pick that was waiting for this file finishes now.
            if (pickPending) {
                pickCurrentPicture();
            }
        } else {
            // With no file, the thumbnail is drawn and a value request goes out, as in
            // showImageForItem.
            loadThumbnailForItem(picture, imageView, progressBar);
            requestImageValue(picture.getItemUid(), new PictureViewActivity$ImageRequestTag(picture, currentPosition));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private int getImageOrientationDegrees(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three rotations map to degrees; mirrored or unknown orientations give 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (Exception e) {
            // A file ExifInterface can't read is drawn without rotation.
            mLog.warningWithThrowable(TAG, "getImageOrientationDegrees: %s", e);
        }
        return 0;
    }

    /**
     * The cloud thumbnail, from the cache at once or later through the load listener.
     */
    private void loadThumbnailForItem(PictureDescriptionItem picture, ZoomableImageView imageView, ProgressBar progressBar) {
        // Only remote items (sourceType 1) with a uid have cloud thumbnails; other items show
        // nothing until the full image comes.
        if (sourceType != 1 || picture == null || TextUtils.isEmpty(picture.getItemUid())) {
            return;
        }
        ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest = ThumbnailCacheManagerImpl.CloudLoadRequest.obtain();
        // A square target of thumbnailSize; on a cache miss, the answer comes later to
        // thumbnailResponseListener.
        loadRequest.initialize(picture.getItemUid(), picture.getThumbnailUrl(mApiConfigManager), null, thumbnailSize,
                thumbnailSize, thumbnailResponseListener, "media_downloader");
        loadRequest.setSourceSize(picture.getThumbnailWidth(mApiConfigManager), picture.getThumbnailHeight(mApiConfigManager));
        loadRequest.enableCacheLookup(true);
        // With cache lookup enabled, a hit returns a drawable here and a miss returns null.
        BitmapDrawable drawable = (BitmapDrawable) mThumbnailCacheManagerProvider.getThumbnailCacheManager().loadImage(loadRequest);
        if (drawable != null && drawable.getBitmap() != null) {
            // A hit is drawn without zoom. The spinner goes when the bitmap already counts as full
            // size or the spinner was forced off.
            if (setBitmapToViewSized(imageView, drawable.getBitmap(), picture.getWidth(), picture.getHeight(), false)
                    || forceHideProgressBar) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Puts the bitmap into the view (on the UI thread). True when the bitmap is the picture at
     * full display size, so nothing better is to come: at least the picture's own size, or the
     * screen's when the picture is larger. A thumbnail answers false.
     */
    final boolean setBitmapToViewSized(ZoomableImageView imageView, Bitmap bitmap, int sourceWidth, int sourceHeight,
            boolean enableZoom) {
        // A missing view or bitmap draws nothing and answers false.
        if (imageView == null || bitmap == null) {
            return false;
        }
        runOnUiThread(new PictureViewActivity$3(this, imageView, bitmap, enableZoom, false, -1, true));
        // Example: a 1080 x 720 bitmap for a 4000 x 3000 picture on a 1920 x 1080 screen compares
        // 1080 with min(4000, 1920) = 1920, so false. For an 800 x 600 picture it compares 1080
        // with 800, so true. An unknown size (0) compares with the screen's long side.
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int wanted = Math.max(sourceWidth, sourceHeight);
        int screenLong = Math.max(screenWidth, screenHeight);
        if (wanted <= 0) {
            wanted = screenLong;
        }
        return longSide >= Math.min(wanted, screenLong);
    }

    private void showDefaultBitmap(ZoomableImageView imageView) {
        // Decoded once and then reused for every placeholder.
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.full_details_preview_bg);
        }
        runOnUiThread(new PictureViewActivity$3(this, imageView, defaultBitmap, false, false, -1, true));
    }

    /**
     * The thumbnail of the current picture, while its full image is looked for.
     */
    private void showCurrentThumbnail() {
        DescriptionItem item = getDescriptionItemFromContainer();
        if (item instanceof PictureDescriptionItem) {
            loadThumbnailForItem((PictureDescriptionItem) item, imageViews[flipperIndex], progressBars[flipperIndex]);
        }
    }

    /**
     * The full image can't be had: the thumbnail stays, without a spinner; with no thumbnail the
     * placeholder shows.
     */
    private void showThumbnailAsFinal() {
        // forceHideProgressBar stays set until the next showImageForItem, so a thumbnail arriving
        // later also hides the spinner.
        forceHideProgressBar = true;
        ZoomableImageView view = imageViews[flipperIndex];
        // An empty view gets the placeholder rather than staying blank.
        if (view.getDrawable() == null) {
            showDefaultBitmap(view);
        }
        progressBars[flipperIndex].setVisibility(View.GONE);
    }

    private void requestImageValue(String itemUid, Object tag) {
        // Uses GET mode for the uid's stored image value; a null uid sends nothing.
        if (itemUid != null) {
            ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest(itemUid,
                    ValueType.IMAGE, ValueRequestMode.GET, null, thumbnailResponseListener);
            request.setTag(tag);
            mThumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(request);
        }
    }

    private void ignoreImageValue(String itemUid, Object tag, String value) {
        // Uses IGNORE mode and sends, with the uid, the path found missing or not an image.
        if (itemUid != null) {
            ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest(itemUid,
                    ValueType.IMAGE, ValueRequestMode.IGNORE, value, thumbnailResponseListener);
            request.setTag(tag);
            mThumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(request);
        }
    }

    /**
     * Asks for a screen-sized preview of the picture (once per picture); without an item, the
     * item is first looked up by a one-item query and the preview asked for when it comes.
     */
    private void requestPreviewImage(DescriptionItem item, int position) {
        // The saved path is cleared because no local file backs the current picture any more.
        savedLocalPath = null;
        if (item instanceof PictureDescriptionItem) {
            String itemUid = item.getItemUid();
            // downloadingItemUid stops a second download for the same picture. It is set either
            // way, and setUpViews and onInvalidImage reset it to null to allow a new try.
            if (!TextUtils.equals(itemUid, downloadingItemUid)) {
                downloadPreview((PictureDescriptionItem) item);
            } else {
                mLog.debug(TAG, "preview already asked for: %s", itemUid);
            }
            downloadingItemUid = itemUid;
        } else if (dataEndPoint != null) {
            ListQueryDto query = searchString != null
                    ? new SearchQueryDto(new ListQueryDto(), searchString, sdCardPath, "") : new ListQueryDto();
            query.setCollectionName(collectionName);
            query.setStartItem(position + 1);
            query.setEndItem(position + 1);
            query.setMode(sourceType);
            SortInfoDto sort = new SortInfoDto();
            sort.setField(sortField);
            sort.setSortType(sortDirection);
            query.setSorting(sort);
            // Collection lists load through loadPending as playlist items; other lists load
            // through loadGroups as picture items.
            if (!TextUtils.isEmpty(collectionName)) {
                query.setTypeOfItem("PICTURE_ITEM_FROM_PLAYLIST");
                dataEndPoint.loadPending(query, guiCallback);
            } else {
                query.setTypeOfItem("PICTURE_ITEM");
                dataEndPoint.loadGroups(query, guiCallback);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void downloadPreview(PictureDescriptionItem picture) {
        // targetName becomes the thumbnail folder path followed by the title.
        targetName = picture.getThumbNailFolderPath() + picture.getTitle();
        Bundle extras = new Bundle();
        // The preview URL is built for the screen size.
        extras.putString("path", picture.getPreviewUrl(mApiConfigManager, screenWidth, screenHeight));
        extras.putInt("position", picture.getPictureNumber());
        extras.putInt("MODE", sourceType);
        // The expected size is the picture's, capped by the screen. Example: 4000 wide on a 1080
        // screen gives 1080, and an unknown width gives the screen width.
        int expectedWidth = picture.getWidth() > 0 ? Math.min(picture.getWidth(), screenWidth) : screenWidth;
        int expectedHeight = picture.getHeight() > 0 ? Math.min(picture.getHeight(), screenHeight) : screenHeight;
        extras.putInt("expected_image_width", expectedWidth);
        extras.putInt("expected_image_height", expectedHeight);
        extras.putString("field", sortField);
        extras.putString("direction", sortDirection);
        extras.putInt("total count", listItemCount);
        extras.putString("title", picture.getTitle());
        String name = picture.getFileName();
        if (!TextUtils.isEmpty(name)) {
            // The name drops only its last extension: a.b.jpg gives a.b, and a name without a dot
            // is kept whole.
            int dot = name.lastIndexOf('.');
            extras.putString("name", dot != -1 ? name.substring(0, dot) : name);
        }
        if (picture.getContentType() != null) {
            extras.putLong("size", picture.getContentType().getSize());
            extras.putString("mime_type", picture.getContentType().getType());
        }
        extras.putString("item_type", "PICTURE");
        extras.putString("search string", searchString);
        extras.putString("collection_name", collectionName);
        extras.putString("content_type", contentType);
        extras.putString("content_token", picture.getContentToken());
        extras.putString("itemUid", picture.getItemUid());
        extras.putString("orientation", picture.getOrientation());
        // The share uid and media server are added only when the list is a share.
        if (!TextUtils.isEmpty(shareUid)) {
            extras.putString("share_uid", shareUid);
            extras.putString("share_media_server", picture.getShareMediaServer());
        }
        mAdHocDownloader.enqueueRequest(extras, downloaderCallback);
    }

    /** Remembers the full image path of a page's picture, so later thumbnails leave it alone. */
    private void setLocalPathForItem(String itemUid, String path) {
        // Every page showing the uid gets the path; a uid on no page changes nothing.
        for (String[] page : pageImages) {
            if (TextUtils.equals(page[0], itemUid)) {
                page[1] = path;
            }
        }
    }

    /** True unless a page already holds the picture's full image. */
    private boolean isLocalPathMissing(String itemUid) {
        // The first page holding the uid decides; a uid on neither page counts as missing.
        for (String[] page : pageImages) {
            if (TextUtils.equals(page[0], itemUid)) {
                return TextUtils.isEmpty(page[1]);
            }
        }
        return true;
    }

    // ---- decoded full images -----------------------------------------------------------------

    @Override
    public final void onSuccess(ImagePreviewRequest request) {
        // The request's page index picks the view; indexes outside 0 and 1 are dropped.
        int index = request.getFlipperIndex();
        if (index < 0 || index > 1) {
            return;
        }
        // Drawn on the UI thread with the request's zoom and scaling flags; whether the request
        // had a file path is passed as a flag too.
        runOnUiThread(new PictureViewActivity$3(this, imageViews[index], request.getBitmap(), request.isEnableZoom(),
                !TextUtils.isEmpty(request.getFilePath()), index, request.isNoScaling()));
    }

    @Override
    public final void onInvalidImage(ImagePreviewRequest request) {
        String filePath = request.getFilePath();
        mLog.debug(TAG, "not an image: %s", filePath);
        // The cache entry holding this path is found by its value. The first match is removed, and
        // the value cache is told to ignore it.
        String key = null;
        for (java.util.Map.Entry<String, String> entry : localPaths.entrySet()) {
            if (TextUtils.equals(entry.getValue(), filePath)) {
                key = entry.getKey();
                break;
            }
        }
        if (key != null) {
            localPaths.remove(key);
            ignoreImageValue(key, null, filePath);
        }
        // The picture is fetched again as a preview.
        DescriptionItem item = getDescriptionItemFromContainer();
        // A preview is downloaded only when the broken file belonged to the current picture;
        // downloadingItemUid is cleared first so requestPreviewImage doesn't skip it.
        if (item != null && TextUtils.equals(item.getItemUid(), key)) {
            downloadingItemUid = null;
            requestPreviewImage(item, currentPosition);
        }
    }

    @Override
    public final void onException(ImagePreviewRequest request, Throwable throwable) {
        mLog.debug(TAG, "decode failed: %s", throwable);
        // An OutOfMemoryError clears the RAM description cache to free memory before the failure
        // is shown.
        if (throwable instanceof OutOfMemoryError && mRamDescriptionContainerHandler != null) {
            mRamDescriptionContainerHandler.clearCache();
        }
        runOnUiThread(imageLoadFailedRunnable);
    }

    @Override
    public final void onCanceled(ImagePreviewRequest request) {
        mLog.debug(TAG, "%s canceled", request);
    }

    // ---- auth and network --------------------------------------------------------------------

    @Override
    public void notifyAppOnline() {
        super.notifyAppOnline();
        postAppOnlineInUiThread();
    }

    @Override
    protected void refreshViews() {
    }

    @Override
    protected void setUpViews(AuthResponseStage stage, boolean fromAuth) {
        // Runs only once the views exist and authorization has fully passed.
        if (!mUIInitialised || stage != AuthResponseStage.ALL_PASS) {
            return;
        }
        // After authorization, the current picture's preview may be asked for again.
        downloadingItemUid = null;
        DescriptionItem item = getCurrentItem();
        if (item != null) {
            showImageForItem(item);
        } else if (pagingMechanism != null) {
            int pageStart = pagingMechanism.getPageStartPosition(currentPosition);
            // With nothing loaded and a page that isn't the first, that page is asked for again.
            if (pagingMechanism.getTotalNumber() == 0 && pageStart > 0) {
                pagingMechanism.refreshListFrom(pageStart);
            }
        }
    }

    // ---- for the listener classes ------------------------------------------------------------

    static void access$3800(PictureViewActivity<?> activity, DescriptionItem item, int position) {
        // These static helpers let the listener classes call private members and set private state
        // of this class.
        activity.requestPreviewImage(item, position);
    }

    static void access$4100(PictureViewActivity<?> activity, PictureDescriptionItem item) {
        activity.downloadPreview(item);
    }

    static void access$4200(PictureViewActivity<?> activity, String itemUid, String path) {
        activity.setLocalPathForItem(itemUid, path);
    }

    static boolean access$4300(PictureViewActivity<?> activity, String itemUid) {
        return activity.isLocalPathMissing(itemUid);
    }

    static void access$4400(PictureViewActivity<?> activity, String itemUid) {
        activity.downloadingItemUid = itemUid;
    }

    static void access$5700(PictureViewActivity<?> activity) {
        activity.showCurrentThumbnail();
    }

    static void access$5800(PictureViewActivity<?> activity) {
        activity.showThumbnailAsFinal();
    }

    static void access$6400(PictureViewActivity<?> activity) {
        activity.updateTitle();
    }
}
