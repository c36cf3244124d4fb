/*
 * Shows the preview images of video items one at a time in a two-slot view flipper, with swipes
 * moving to the next or previous item and taps driving a TV display or opening shared items.
 * onCreate reads the start position and query from the intent and picks a paging mechanism, which
 * reports pages back through onPageLoaded. For each item, showImageForItem looks for a local file
 * in the file cache and then in localImageCache, and otherwise asks the thumbnail cache manager
 * for a stored path. setContentToFlipperView then hands an existing file to ImagePreviewLoader,
 * whose callbacks post the decoded bitmap to the slot, or falls back to a cloud thumbnail and a
 * preview download through AdHocDownloader. position, flipperIndex, localImageCache and
 * processingImageData are the state these paths share, and loader callbacks touch views only
 * through runOnUiThread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bridato.lcc.tv.model.DisplayState;
import com.bridato.lcc.tv.model.MediaItem;
import com.bridato.lcc.tv.model.PlaybackState;
import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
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
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController.PermissionType;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDetailDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader$AdHocDownloaderCallback;
import com.bridato.syncdrive.android.model.tv.TVHelper;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.ui.adapters.AbstractListPagingMechanism;
import com.bridato.syncdrive.android.ui.adapters.AbstractListPagingMechanism.PositionType;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.gui.widget.CustomViewFlipper;
import com.bridato.syncdrive.android.ui.gui.widget.CustomViewFlipper$ViewListener;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.slidingmenu.lib.SlidingMenu.OnCloseListener;
import com.slidingmenu.lib.SlidingMenu.OnOpenListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Provider;
import com.bridato.syncdrive.android.ui.R;

/**
 * T is the item type the paging mechanism holds: DescriptionItem for movie lists, or
 * ShareResourceDescriptionItem for playlist shares, which toDescriptionItem converts before any
 * display code sees it. The PagingAdapter and PagingActivity methods let the paging mechanism push
 * loaded pages into onPageLoaded.
 */
public class VideoViewActivity <T extends AbstractDescriptionItem> extends AbstractFileActivity
									implements PagingAdapter<T>, PreviewLoaderListener, PagingActivity, CustomViewFlipper$ViewListener, OnCloseListener, OnOpenListener {
    private static final String TAG = "gui.activities.VideoViewActivity";

    /**
     * Turns an item uid into the key that showImageForItem looks up in the file cache.
     */
    @Inject
    FileContentMapper mFileContentMapper; 
    /**
     * Index of the shown item in the whole paged list. It is restored from saved state, moved by
     * one on each swipe, and reassigned in onPageLoaded when the shown item turns up at another
     * index.
     */
    int position;
    /**
     * True only from an onCreate with saved state until the first setContentToFlipperView pass;
     * during that pass the restored sdCardPath is kept instead of the item's own local path.
     */
    private boolean restoring = false;
    /**
     * Last local file handed to the image view, written to saved state and cleared whenever a new
     * preview download is requested.
     */
    String savedLocalPath = null;
    String searchString;
    @Inject
    DescriptionFilesVisitorFactory mDescriptionFilesVisitorFactory;
    /**
     * Intent "Width"/"Height" for the first item; setContentToFlipperView works on local copies
     * that it resets to 0 for each movie item, so these fields keep the intent values.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;
    String collectionName;
    String sortField;
    String sortDirection;
    private String contentType;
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
    /**
     * Slot of the two-view flipper now on screen, always 0 or 1; it indexes progressBars,
     * imageViews and processingImageData, and it wraps in showNextItem and showPreviousItem.
     */
    int flipperIndex = 0;
    @Inject
    RetrieveDetailsActionFactory mRetrieveDetailsActionFactory;
    /**
     * Slot i pairs progressBars[i] with imageViews[i], inside the flipper's i-th child.
     */
    final ProgressBar[] progressBars = new ProgressBar[2];
    final ImageView[] imageViews = new ImageView[2];
    @Inject
    Provider<RemoteDataEndPoint> mRemoteDataEndPointProvider;
    @Inject
    Provider<LocalDataEndPoint> mLocalDataEndPointProvider;
    @Inject
    CsDtoBuilder mCsDtoBuilder;
    /**
     * Set by setImageToImageView to true only when neither a file nor a bitmap was available and
     * the placeholder went up; the thumbnail paths then keep the progress bar visible.
     */
    boolean showProgressOnLoad = false;
    /**
     * Number of page results onPageLoaded still expects to handle. Each refresh request adds one,
     * each handled final result takes one off, finding the shown item sets it to 0, and a null
     * item in showImageForItem sets it to 1.
     */
    private int dataSetChangedCount = 0;
    /**
     * Uid of the last item a preview download was started for, so requestPreviewImage does not
     * start the same download twice in a row; it is cleared when that download finishes or after
     * authentication passes.
     */
    String requestedItemUid = null;
    @Inject
    QueryLogicHelper mQueryLogicHelper;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;
    private String shareUid;
	private boolean publicShare;
    private String server;
    /**
     * When present, its first two entries are given to refreshList so playlist-share paging
     * resumes from known links instead of reloading.
     */
    private String[] pagingLinks;
    protected PermissionController permissionController;
    @Inject
    FragmentMenuHelper mFragmentMenuHelper;
    @Inject
    DownloadHelper mDownloadHelper;
    @Inject
    FileCacheManager mFileCacheManager;
	protected DataEndPoint<DescriptionItem> dataEndPoint;
	AbstractListGuiCallback<DescriptionContainer<DescriptionItem>> guiCallback;
	@Inject
	AdHocDownloader mAdHocDownloader;
	/**
	 * Local file named by the intent for the first movie; it is used once, if the file exists, and
	 * then set to null.
	 */
	private String initialLocalPath = null;
	private VideoAdHocDownloaderCallback downloaderCallback = new VideoAdHocDownloaderCallback();
    /**
     * Placeholder bitmap, decoded once on demand by ensureDefaultBitmap and reused for every slot.
     */
    Bitmap defaultBitmap;
	/**
	 * Used as both the width and the height of each cloud thumbnail request.
	 */
	private int thumbnailSize;
	@Inject ThumbnailCacheManagerProvider mThumbnailCacheManagerProvider;
	/**
	 * One listener serves both thumbnail image loads and uid-to-path value requests. Its view
	 * changes go through runOnUiThread, and it checks the current item because the user may have
	 * swiped on before a reply arrives.
	 */
	private ThumbnailCacheManager.OnLoadResponseListener thumbnailResponseListener = new ThumbnailCacheManager.OnLoadResponseListener() {
		@Override
		public void onLoaded(ThumbnailCacheManager.LoadRequest request, Drawable drawable) {
			if (drawable != null) {
				// Once a slot has a local path for this uid, the full image is already on the way,
				// and drawing the thumbnail now would replace it with a smaller picture.
				if (!isLocalPathMissing(request.getKey())) {
					mLog.debug(TAG, "original picture gets loaded before thumbnail, ignore!");
					return;
				}
				
				DescriptionItem descriptionItem = resolveCurrentItem();
		        // The key must still be the current item's uid; a thumbnail for an item swiped
		        // away from is dropped.
		        if (descriptionItem instanceof MovieDescriptionItem && TextUtils.equals(descriptionItem.getItemUid(), request.getKey())) {
			        final ImageView imageView = imageViews[flipperIndex];
			        final ProgressBar progressBar = progressBars[flipperIndex];

					// setBitmapWithSize with a non-null bitmap always returns true, so the
					// progress bar stays visible over the thumbnail while the full image is
					// fetched.
					if (setBitmapWithSize(imageView, ((BitmapDrawable) drawable).getBitmap(), 0, 0, false) || showProgressOnLoad) {	
						runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
								progressBar.setVisibility(View.VISIBLE);
							}			            
						});
					}
				}
			}
		}
		
		@Override
		public void onError(ThumbnailCacheManager.LoadRequest request, Throwable exception) {
			// Only failed value lookups are handled; a failed thumbnail image load leaves the slot
			// as it is.
			if (request instanceof ThumbnailCacheManagerImpl.ValueLoadRequest) {
				mLog.debug(TAG, "can't find value for itemUid: %s", ((ThumbnailCacheManagerImpl.ValueLoadRequest) request).getKeySuffix());
				Object tag = request.getTag();
				// Requests tagged with ImageRequestTag came from item display, so a missing stored
				// path leads to a preview download when online, with the thumbnail shown
				// meanwhile. Other tags get the plain placeholder.
				if (tag instanceof ImageRequestTag) {
					if (!mOfflineModeManager.isAppInOfflineMode()) {
						requestPreviewImage(((ImageRequestTag) tag).descriptionItem, ((ImageRequestTag) tag).position);
					} else {
						mLog.debug(TAG, "Offline mode, no download!");
					}
					runOnUiThread(defaultContentRunnable);
				} else {
					runOnUiThread(defaultThumbnailRunnable);
				}
			} 
		}

		@Override
		public Drawable decorate(Drawable drawable, ThumbnailCacheManager.LoadRequest request) {
			return drawable;
		}
		
		
		@Override
		public void onValueLoaded(ThumbnailCacheManager.LoadRequest request, String newValue) {
			// newValue is the local file path stored for the item uid carried in the key suffix.
			if (newValue != null) {
				mLog.debug(TAG, "onLoadResponse, key: %s, value: %s", request.getKey(), newValue);

				ThumbnailCacheManagerImpl.ValueLoadRequest valueRequest = (ThumbnailCacheManagerImpl.ValueLoadRequest)request;
				String key = valueRequest.getKeySuffix();
				File valueFile = new File(newValue);				
				// Only an existing file is recorded in the processing slots, but the cache entry
				// is written either way; setContentToFlipperView checks existence again and
				// reports a missing file back to the cache manager.
				if (valueFile.exists()) {
					setLocalPathForItem(key, newValue);
				} else {
					mLog.debug(TAG, "onLoadResponse, key: %s, value: %s is not valid path");
				}
				localImageCache.put(key, newValue);
				
				Object tag = valueRequest.getTag();
				// A tag for the current position refreshes the view directly; otherwise the uid is
				// compared with the current item, since positions shift when pages reload.
				if (tag instanceof ImageRequestTag && ((ImageRequestTag) tag).position == position) {
					runOnUiThread(refreshContentRunnable);
				} else {
					DescriptionItem descriptionItem = resolveCurrentItem();
					if (descriptionItem != null) {
						if (TextUtils.equals(descriptionItem.getItemUid(), key)) {
							runOnUiThread(refreshContentRunnable);
						} else {
							mLog.debug(TAG, "item changed, key: %s, current: %s", key, descriptionItem.getItemUid());
						}
					}
				}
			} else {
				mLog.warning(TAG, "something went wrong!");
			}
		}	
	};
	
	/**
	 * Null when the query is neither a movie list nor a playlist share; the current item then
	 * comes from the intent's description_container.
	 */
	protected AbstractListPagingMechanism<T> pagingMechanism;
	@Inject DynamicListsPagingMechanismFactory mDynamicListsPagingMechanismFactory;
	@Inject ShareResourceListPagingMechanismFactory mShareResourceListPagingMechanismFactory;
	@Inject RamDescriptionContainerHandler mRamDescriptionContainerHandler;
	
	@Inject
	ThumbnailCachingConfig mThumbnailCachingConfig;
	
 
    @Inject
    TVHelper mTVHelper;
    
    @Inject
    ImagePreviewLoader mImagePreviewLoader;
    private CustomViewFlipper viewFlipper;
    
    protected GestureDetector gestureDetector;
	int screenWidth;
	int screenHeight;
	private float screenDensity;
	/**
	 * Item uid to local image path. Entries come from the file cache, value lookups, preview
	 * downloads and the intent; entries whose file has gone are removed in setContentToFlipperView
	 * and onInvalidImage.
	 */
	Hashtable<String, String> localImageCache = new Hashtable<String, String>();

	/**
	 * These runnables exist so listener and downloader callbacks can post view work with
	 * runOnUiThread.
	 */
	Runnable refreshContentRunnable = new Runnable() {

		@Override
		public void run() {
			setContentToFlipperView();
		}
        
    };
    
    Runnable defaultContentRunnable = new Runnable() {

		@Override
		public void run() {
			showDefaultContent();
		}
        
    };
	
    Runnable defaultThumbnailRunnable = new Runnable() {

		@Override
		public void run() {
			showDefaultThumbnail();
		}
        
    };

    /**
     * Reads flipperIndex when it runs, not when it is posted, so it hides the bar of the slot
     * showing at that moment.
     */
    public Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            progressBars[flipperIndex].setVisibility(View.GONE);
        }       
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.debug(TAG, "onCreate()");

		// The same flag makes onDestroy skip its cleanup.
		if(getExited()) {
			return;
		}
		
		updateWindowFlags();
		setContentView(R.layout.videoview);
		if (hasActionBar()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setLogo(R.drawable.ic_ab_logo_white);
		}
		setActionBarTitle(R.string.menu_gallery);
		
		// Opening and closing the sliding menu calls back onOpen and onClose, which show and hide
		// the action bar.
		setTouchModeForSlidingMenu(0);
        setOnOpenOnCloseSlidingMenuListeners(this, this);
		
		loadScreenMetrics();
		

		thumbnailSize = mThumbnailCachingConfig.getMinDimension(getApplicationContext(), R.dimen.video_grid_preview_size);

		// Decides below whether the saved local path and position replace the intent values.
		restoring = (savedInstanceState == null) ? false : true;

		gestureDetector = new GestureDetector(getApplicationContext(), new SwipeAndSingleTapGestureDetector(), new Handler(), true);
		

		Intent intent = getIntent();

		// The intent must carry extras, including "query_dto_key"; getExtras() returning null
		// would fail here.
		contentType = intent.getExtras().getString("content_type");
        sdCardPath = intent.getExtras().getString("localPath");
        initialLocalPath = sdCardPath;
        
        if (restoring) {
            sdCardPath = savedInstanceState.getString("saved_local_path");
        }
        serverPath = intent.getExtras().getString("path");
        localPath = intent.getExtras().getString("path");
        sourceType = intent.getExtras().getInt("MODE");
        position = intent.getExtras().getInt("position");
        if (restoring) {
        	position = savedInstanceState.getInt("saved_state_position");
        }
        contentWidth = intent.getExtras().getInt("Width");
        contentHeight = intent.getExtras().getInt("Height");
        sortField = intent.getExtras().getString("field");
        sortDirection = intent.getExtras().getString("direction");
        listItemCount = intent.getExtras().getInt("total count");
        fileHash = intent.getExtras().getString("title");
        // The title becomes the file name by adding the movie extension.
        fileHash = mApiConfigManager.appendExtension(fileHash, "MOVIE");
        targetName = intent.getExtras().getString("thumbnail_path");
        searchString = intent.getExtras().getString("search string");
        collectionName = intent.getExtras().getString("collection_name");
        serverId = intent.getExtras().getString("content_token");
        parentPath = intent.getExtras().getString("itemUid");
        shareUid = intent.getExtras().getString("share_uid");
        publicShare = intent.getExtras().getBoolean("is_public_share");
        server = intent.getExtras().getString("server");
		pagingLinks = intent.getExtras().getStringArray("paging_links");
		
		viewFlipper = (CustomViewFlipper) findViewById(R.id.videoview_slider);
		viewFlipper.setViewListener(this);
		progressBars[0] =  ((ProgressBar) findViewById(R.id.videoView_progress0));
		progressBars[1] =  ((ProgressBar) findViewById(R.id.videoView_progress1));

		imageViews[0] = ((ImageView) findViewById(R.id.videoView_image0));
		imageViews[1] = ((ImageView) findViewById(R.id.videoView_image1));
		mUIInitialised = true;

		// At most two decodes wait at a time, one per flipper slot.
		mImagePreviewLoader.setListener(this);
		mImagePreviewLoader.setMaxPendingRequests(2);
		
        
        // MODE 1 reads from the remote end point and 2 from the local one; any other mode leaves
        // it null, and only requestPreviewImage's single-item query uses it.
        if (1 == sourceType) {
            dataEndPoint = mRemoteDataEndPointProvider.get();
        } else if (2 == sourceType) {
            dataEndPoint = mLocalDataEndPointProvider.get();
        } else {
        	dataEndPoint = null;
        }

		// Receives the one-item query made by requestPreviewImage; the first result is taken to be
		// a movie and its preview download started.
		guiCallback = new AbstractListGuiCallback<DescriptionContainer<DescriptionItem>>(mLog) {
			@Override
			public void onResult(DescriptionContainer<DescriptionItem> result) {
				if (result != null && result.getResultList().size() > 0) {
					downloadPreview((MovieDescriptionItem)result.getResultList().get(0));
				}
			}

			@Override
			public void onError(Exception ex) {
				mLog.debug("Error", ex.getMessage());
		        runOnUiThread(hideProgressRunnable);
				super.onError(ex);
	        }
			
		};
		guiCallback.setContext(getApplicationContext());
		
		QueryDto queryDto = (QueryDto) intent.getExtras().getSerializable("query_dto_key");  
		// adapterType drives the paging choice, the menu, whether swipes work, and whether taps
		// open items or control the TV.
		adapterType = queryDto.getTypeOfItem();
		if ((queryDto instanceof ListQueryDto && isMovieQuery()) ||
				mQueryLogicHelper.isVideoPlaylistShareQuery(adapterType)) {
			// Specific playlist shares use the same dynamic-list paging as movie lists; other
			// playlist shares use share-resource paging.
			if ("VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(adapterType) || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(adapterType)) {
				pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) mDynamicListsPagingMechanismFactory.createDynamicListsPagingMechanism(this,
						(PagingAdapter<DescriptionItem>) (PagingAdapter) this, (ListQueryDto) queryDto, false, true, false);
				// Loads the page holding the start position, and the neighbouring page when the
				// position sits on a page edge, so the first swipe across the edge finds data;
				// each request adds one to dataSetChangedCount.
				pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(position));
				dataSetChangedCount++;
				PositionType posType = pagingMechanism.getPositionType(position);
				if (posType == PositionType.LEFT_EDGE) {
					if (position >= 0) {
						pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(position - 1));
					}
					dataSetChangedCount++;
				} else if (posType == PositionType.RIGHT_EDGE) {
					pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(position + 1));
					dataSetChangedCount++;
				}
			} else if (mQueryLogicHelper.isVideoPlaylistShareQuery(adapterType)) {
				pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) mShareResourceListPagingMechanismFactory.create(this,
						(PagingAdapter<ShareResourceDescriptionItem>) (PagingAdapter) this, (ListQueryDto) queryDto, false, false);
				if (pagingLinks != null) {
					pagingMechanism.refreshList(pagingMechanism.getPageStartPosition(position), pagingLinks[0], pagingLinks[1]);
				} else {
					pagingMechanism.reload();
				}
				dataSetChangedCount++;
			} else {
				pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) mDynamicListsPagingMechanismFactory.createDynamicListsPagingMechanism(this,
						(PagingAdapter<DescriptionItem>) (PagingAdapter) this, (ListQueryDto) queryDto, false, true, false);
				pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(position));
				dataSetChangedCount++;
				PositionType posType = pagingMechanism.getPositionType(position);
				if (posType == PositionType.LEFT_EDGE) {
					if (position >= 0) {
						pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(position - 1));
					}
					dataSetChangedCount++;
				} else if (posType == PositionType.RIGHT_EDGE) {
					pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(position + 1));
					dataSetChangedCount++;
				}
			}
			// The intent's first movie is shown right away, before any page has loaded.
			MovieDescriptionItem firstMovie = (MovieDescriptionItem)getFirstMovieFromIntent();
			
			// A local file handed over by the intent is cached under the movie's uid and
			// displayed; otherwise slot 0 gets the thumbnail sized by the intent's width and
			// height.
			if (firstMovie != null && !TextUtils.isEmpty(initialLocalPath) && new File(initialLocalPath).exists()) {
				localImageCache.put(firstMovie.getItemUid(), initialLocalPath);
				showImageForItem(firstMovie);
				initialLocalPath = null;
			} else {
				loadThumbnailForItem(firstMovie, contentWidth, contentHeight, imageViews[0], progressBars[0]);
			}
		} else {
			// Without paging there is no list to swipe through; only the intent's item is shown.
			DescriptionItem item = getCurrentItem();
			if (item != null) {
				showImageForItem(item);
			} else {
				mLog.debug(TAG, "queryDto: %s, item is null", queryDto);
			}
		}

		// Outside share queries the action bar starts hidden and comes back on a tap, the menu key
		// or an opened sliding menu.
		if (!isShareQuery()) {
			hideActionBar();
		}
	}

	private void updateWindowFlags() {
		// Called on create and again after each configuration change: landscape runs full screen,
		// portrait keeps the status bar.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	private void loadScreenMetrics() {
        // The pixel size bounds preview decoding and preview downloads; density scales content
        // sizes in setContentToFlipperView.
        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// In restricted mode no menu is inflated, while true still lets an empty menu be prepared.
		if (!mApiConfigManager.isRestricted()) {
            getMenuInflater().inflate(R.menu.details_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Shared-by-me views keep details and, except for a specific playlist share, turn delete
    	// into stop sharing; shared-with-me views keep details and download. Any other type keeps
    	// the inflated menu unchanged.
    	if ("SHARE_BY_ME".equals(adapterType)  
				|| mQueryLogicHelper.isShareByMeQuery(adapterType) 
				|| "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(adapterType)
				|| "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(adapterType)) {
    		mFragmentMenuHelper.hideAllItems(menu);
			mFragmentMenuHelper.showItem(menu, R.id.MI_details_menu_details);
			
			if (!"VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(adapterType)) {
				mFragmentMenuHelper.showItem(menu, R.id.MI_details_menu_delete);
				MenuItem unshareItem = menu.findItem(R.id.MI_details_menu_delete);
				if (unshareItem != null) {
					unshareItem.setTitle(R.string.menu_stop_sharing);
					unshareItem.setIcon(R.drawable.ic_016d);
				}
			}
			mFragmentMenuHelper.showItem(menu, R.id.MI_details_menu_details);
    	} else if ("SHRE_WITH_ME".equals(adapterType)
    			|| mQueryLogicHelper.isShareWithMeQuery(adapterType)
    			|| "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(adapterType)
    			|| "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(adapterType)) {
    		mFragmentMenuHelper.hideAllItems(menu);
			mFragmentMenuHelper.showItem(menu, R.id.MI_details_menu_details);
    		mFragmentMenuHelper.showItem(menu, R.id.MI_details_menu_download);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Only movie items get details; the slot's progress bar is hidden before the
        // retrieve-details action runs against the current item.
        if (item.getItemId() == R.id.MI_details_menu_details) { // show info for item
        	DescriptionItem item2 = getCurrentItem();
        	if (item2 instanceof MovieDescriptionItem) {
                progressBars[flipperIndex].setVisibility(View.INVISIBLE);
			    Bundle actionBundle = mBundleHelperProvider.get().createDetailsBundle(item2, sourceType, false, item2.getFileType());
			    currentAction = mRetrieveDetailsActionFactory.create(this);
			    currentAction.execute(actionBundle, this);
        	}
        } else if (item.getItemId() == R.id.MI_details_menu_download) { // offline
        	DescriptionItem item2 = getCurrentItem();
        	if (item2 instanceof MovieDescriptionItem) {
        		MovieDescriptionItem movie = (MovieDescriptionItem)item2;
        		mLog.debug(TAG, "handleDownloadToDeviceMenuItem()");
        		mDownloadHelper.downloadItem(movie, false, false);
    		}
        } else if (item.getItemId() == R.id.MI_details_menu_delete) { // share by me: unshare, share with me: cancel share
        	if ("SHARE_BY_ME".equals(adapterType)) {
        		DescriptionItem item2 = getCurrentItem();
        		if (item2 != null) {
        			ArrayList<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();
        			descriptionItems.add(item2);
        			mShareOptionsHelper.shareFromFragment(this, null, shareUid, descriptionItems, position);
        		} else {
                    mLog.debug(TAG, "handleDeletePictureMenuItem, item is null");
        		}
        	} else if (mQueryLogicHelper.isVideoPlaylistShareQuery(adapterType)) {
        		// The cast holds because playlist-share queries were given share-resource paging
        		// in onCreate.
        		ShareResourceDescriptionItem item2 = (ShareResourceDescriptionItem) pagingMechanism.getItem(position);
        		if (item2 != null) {
        			ArrayList descriptionItems = new ArrayList();
        			descriptionItems.add(item2);
        			mShareOptionsHelper.shareFromFragment(this, null, shareUid, descriptionItems, position);
        		} else {
        			mLog.debug(TAG, "handleDeletePictureMenuItem, srdi is null");
        		}
        	} else {
        		mLog.debug(TAG, "not supported: %s", adapterType);
        	}
        } else if (item.getItemId() == R.id.id_0399) {
        	handled = true;
        } else {
        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
	
    /**
     * Both helpers check for an action bar first, so they are harmless on activities without one.
     */
    protected final void hideActionBar() {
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
	 * Decoded on first use so callers on any path can rely on defaultBitmap being set.
	 */
	final void ensureDefaultBitmap() {
		if (defaultBitmap == null) {
	        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.full_details_preview_bg);
		}
	}

    
    /**
     * Returns the first movie in the intent's container, whatever the current position, or null
     * when there is no container or no movie in it.
     */
    private DescriptionItem getFirstMovieFromIntent() {
    	 Intent intent = getIntent();
	        if (intent.getExtras().containsKey("description_container") 
	        		&& intent.getExtras().getSerializable("description_container") instanceof DescriptionContainer<?>) {
	            DescriptionContainer<?> container = (DescriptionContainer<?>) intent.getExtras().getSerializable("description_container");
	            for (int i = 0; i < container.getResultList().size(); i++) {
	                DescriptionItem descriptionItem = (DescriptionItem)container.getResultList().get(i);
	                if (descriptionItem instanceof MovieDescriptionItem) {
	                	return descriptionItem;
	                }
	            }

	        }
	        return null;
    }
    
    

	@Override
	public void onResume() {
		
		// The transition is set before super.onResume so the fade applies on return to this
		// screen.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.onResume();
	}
	
	/**
	 * Share resources become display items through the factory using the share uid and public
	 * flag; a failed conversion or any other type yields null, which callers treat as not loaded.
	 */
	private DescriptionItem toDescriptionItem(T item) {
		if (item instanceof DescriptionItem) {
			return (DescriptionItem) item;
		} else if (item instanceof ShareResourceDescriptionItem){
			try {
				return mRemoteDescriptionFactory.createShareResourceItem(shareUid, publicShare, (ShareResourceDescriptionItem) item, mCsDtoBuilder);
			} catch (ModelException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Uses getItem, the call showNextItem uses to pre-load missing items, whereas
	 * resolveCurrentItem only peeks.
	 */
	final DescriptionItem getCurrentItem() {
		if (pagingMechanism != null) {
			return toDescriptionItem(pagingMechanism.getItem(position));
		} else {
			return getFirstMovieFromIntent();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		resetInactiveImage();
		loadScreenMetrics();
		showImageForItem(getCurrentItem());
		updateWindowFlags();
	}
	
	 @Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys match the ones onCreate reads back when restoring.
		outState.putInt("saved_state_position", position);
		outState.putString("saved_local_path", savedLocalPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final String getContentType() {
		return contentType;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleanup runs only for a fully created activity, matching the early return in onCreate.
		if(getExited()) {
			return;
		}
		localImageCache.clear();
		
		if (permissionController != null) {
			permissionController.clearContext();
			permissionController = null;
		}
		if (pagingMechanism != null) {
            // The paging mechanism is signalled and dropped, and the preview loader released;
            // setImageToImageView checks for a null loader.
            pagingMechanism.onStartLoading();
        }
		pagingMechanism = null;
		if (mImagePreviewLoader != null){
			mImagePreviewLoader.release();
			mImagePreviewLoader = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Result 1 tells the caller the viewer was left with back.
			setResult(1);
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && !isActionBarShowing()) {
			showActionBar();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With the sliding menu open, touches skip the flipper and the swipe detector.
		if (!isSlidingMenuShowing()) {
			viewFlipper.handleTouch(event);
			if (gestureDetector.onTouchEvent(event)) {
	            return true;
	        }
		} 
        return super.onTouchEvent(event);
	}
	
	private class SwipeAndSingleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            
            mLog.debug(TAG, "SwipeGestureDetector.onFling(%s, %s, %f, %f)", e1, e2, velocityX, velocityY);

            // Fling events can arrive without a start or end event, which cannot be measured.
            if (e1 == null || e2 == null) {
            	return false;
            }
            
            final int SWIPE_MIN_DISTANCE = 120;
            final int SWIPE_THRESHOLD_VELOCITY = 200;
            // More than 250 px vertical travel is not a horizontal swipe. Example: start (400,
            // 300), end (200, 320) at 500 px/s gives 200 px left, over 120 and 200 px/s, so the
            // next item shows.
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //next image
				if (!isShareQuery()) {
				    hideActionBar();
				}
				// The slot about to slide in is cleared first so the last image shown there does
				// not flash.
				resetInactiveImage();
				showNextItem();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	// previous image
    			if (!isShareQuery()) {
    			    hideActionBar();
    			}
    			resetInactiveImage();
    			showPreviousItem();
            } else {
            	return super.onFling(e1, e2, velocityX, velocityY);
            }
            return true;
        }
        
        @Override
		public boolean onSingleTapConfirmed(final MotionEvent event) {
            // Share queries open the current item through a visitor created on first tap; the cast
            // takes the shown item to be a movie.
            if(isShareQuery()) {
        		if (descriptionFilesVisitor == null) {
        			descriptionFilesVisitor = mDescriptionFilesVisitorFactory.createVisitor(VideoViewActivity.this, 1, -1, VideoViewActivity.this);
        		}
                MovieDescriptionItem item = (MovieDescriptionItem) getCurrentItem();
                if (item != null) {
                	descriptionFilesVisitor.visit(item, null);
                }
			} else {
                // handle play or stop
                String current = mTVHelper.getCurrentContentToken();
                // If the TV already shows this content token, only the playback state from
                // isPlaying() is sent; otherwise the display is switched to this item.
                if (serverId != null && serverId.equals(current)) {
                	updatePlaybackState(mTVHelper.isPlaying());
                } else {
                	showTvDisplay();
                }
                
                try {
                    if (isActionBarShowing()) {
                        hideActionBar();
                    } else {
                        showActionBar();
                    }
                } catch (Exception e) {
                    mLog.debug(TAG, "Error: onSingleTapConfirmed() %s", e);
                }
			}
            // Returns the superclass's onSingleTapUp result, so onTouchEvent still passes the tap
            // on to the activity.
            return super.onSingleTapUp(event);
        }
	}

	/**
	 * Swipes work only for these query types, which include playlist shares.
	 */
	private boolean isMovieQuery() {
		return "MOVIE".equals(adapterType) || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(adapterType)
				|| "MOVIES_WITH_SPECIFIC_TIMELINE".equals(adapterType) || "MONTH_TIMELINE_VIDEOS".equals(adapterType)
				|| mQueryLogicHelper.isVideoPlaylistShareQuery(adapterType);
	}

	/**
	 * Moves forward by one item and stops at the end. Example: total 10 at position 9 gives
	 * position 10, over 9, so it goes back to 9 and nothing changes.
	 */
	protected final void showNextItem() {
        if (pagingMechanism == null || !isMovieQuery()) {
            return;
        }
        
        position++;
        if (pagingMechanism != null && position > pagingMechanism.getTotalNumber() - 1) {
            position--;
            return;
        }
        
        // The flag is false going forward and true going back, as onPageLoaded also uses false for
        // the page after the position and true for the one before.
        pagingMechanism.setLoading(false);
        // While pages remain, reaching a right edge fetches the item after it unless it is already
        // held; with no pages left, arriving at the last item refreshes from the position the
        // mechanism gives.
        if (pagingMechanism.hasMorePages()) {
	        if (position < (pagingMechanism.getTotalNumber() - 1)) {
	            PositionType posType = pagingMechanism.getPositionType(position);
	            if (posType == PositionType.RIGHT_EDGE) {
	                Object item = pagingMechanism.peekItem(position + 1);
	                if (item == null) {
	                    mLog.debug(TAG, "pre-loading next: mPosition: %d", position);
	                    pagingMechanism.getItem(position + 1);
	                }
	            }
	        }
        } else if (position == (pagingMechanism.getTotalNumber() - 1)) {
            pagingMechanism.refreshListFrom(pagingMechanism.getPositionAtOffset(position - 1, 1));
        }
        // Slots alternate 0, 1, 0; the new slot is filled before the flipper animates to it.
        flipperIndex++;
        if (flipperIndex > imageViews.length - 1) {
        	flipperIndex = 0;
        }
        showImageForItem(getCurrentItem());
        viewFlipper.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
        viewFlipper.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);
        viewFlipper.showNext();
    }

    protected final void showPreviousItem() {
        if (pagingMechanism == null || !isMovieQuery()) {
            return;
        }
        // Steps back by one item and stops at 0; it loads the item before a left page edge ahead
        // of time, as showNextItem does at the right edge.
        position--;
        if (pagingMechanism != null && position < 0) {
            position++;
            return;
        } 
            
        pagingMechanism.setLoading(true);
        if (pagingMechanism.hasMorePages() && position > 0) {
            PositionType posType = pagingMechanism.getPositionType(position);
            if (posType == PositionType.LEFT_EDGE) {
                Object item = pagingMechanism.peekItem(position - 1);
                if (item == null) {
                    mLog.debug(TAG, "pre-loading previous: mPosition: %d", position);
                    pagingMechanism.getItem(position - 1);
                }
            }
        }
        
        
            
        // Wraps from 0 back to slot 1.
        flipperIndex--;
        if (flipperIndex < 0) {
        	flipperIndex = imageViews.length - 1;
        }
        showImageForItem(getCurrentItem());
        viewFlipper.setInAnimation(getApplicationContext(), R.anim.slide_in_left);
        viewFlipper.setOutAnimation(getApplicationContext(), R.anim.slide_out_right);
        viewFlipper.showPrevious();
    }
	
	/**
	 * Never starts a load: paged lists are only peeked. Without paging, unlike
	 * getFirstMovieFromIntent, the intent's container is indexed by position, with null past its
	 * end.
	 */
	final DescriptionItem resolveCurrentItem() {
		DescriptionItem descritptionItem = null;
		if (pagingMechanism != null) {
	        descritptionItem = toDescriptionItem(pagingMechanism.peekItem(position));
		} else {
	        DescriptionContainer<?> extra = (DescriptionContainer<?>) getIntent().getExtras().getSerializable("description_container");
	        if (extra != null && extra.getResultList() != null && position < extra.getResultList().size()) {
	            descritptionItem = (DescriptionItem) extra.getResultList().get(position);
	        }
		}
        return descritptionItem;
	}

    /**
     * Draws the current item into the current slot: checks permission, picks a local file from the
     * item, the restored path or localImageCache, and enqueues it for decoding; without a usable
     * file it asks for a stored path and shows a thumbnail meanwhile.
     */
    final void setContentToFlipperView() {
        mLog.debug(TAG, "setContentToFlipperView.called");
        final ProgressBar progressBar = progressBars[flipperIndex];
        final ImageView imageView = imageViews[flipperIndex];
        
        DescriptionItem item = null;
        boolean error = false;
        if (pagingMechanism != null) {
        	item = toDescriptionItem(pagingMechanism.getItem(position));
        	// The permission controller is created once; items not permitted or not transcoded get
        	// the placeholder with progress showing, and not-transcoded items also trigger an
        	// update of their properties.
        	if (permissionController == null) {
                permissionController = new PermissionController(this, mLog);
            }
            PermissionType permissionType = permissionController.getOpenItemPermission(item, sourceType);
            if (permissionType == PermissionType.NOT_PERMITTED) {
                error = true;
            } else if (permissionType == PermissionType.NOT_TRANSCODED) {
                error = true;
                mUpdateItemInfoActionFactory.create(this, item, R.id.MI_details_menu_updateproperties)
                        .execute(mBundleHelperProvider.get().createDetailsBundle(item, sourceType,
                                item instanceof FolderDescriptionItem, item.getFileType()), this);                
            }
		}
		if (error) {
			ensureDefaultBitmap();
			setBitmapOnUiThread(imageView, defaultBitmap, false, false, -1);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			// While the paged item is still missing and the view is at the intent's start
			// position, the intent's first movie stands in.
			if (item == null && position == getIntent().getIntExtra("position", -1)) {
				item = getFirstMovieFromIntent();
			}

	        // Local copies let this pass adjust paths and sizes per item; parentPath, serverId and
	        // localPath are still written back because onPageLoaded and the tap handler read them
	        // for the shown item.
	        String parentPath = this.parentPath;
	        String sdCardPath = this.sdCardPath;
	        String localPath = this.localPath;
	        String fileHash = this.fileHash;
	        int contentWidth = this.contentWidth;
	        int contentHeight = this.contentHeight;
	        int position = this.position;
	        MovieDescriptionItem dItem = null;
	        if (item instanceof MovieDescriptionItem) {
	            dItem = (MovieDescriptionItem) item;
	            parentPath = dItem.getItemUid();
	            this.parentPath = parentPath;
	            this.serverId = dItem.getContentToken();
	            // A restored path wins only on the first pass after recreation.
	            if (!restoring) {
	                sdCardPath = dItem.getLocalFilePath();
	            }
	            this.localPath = dItem.getIdPathFile();
	            fileHash = dItem.getTitle();
	            // reset
	            contentWidth = 0;
	            contentHeight = 0;
	            position = dItem.getContentNumber();
	            if (sourceType == 2) {
	                BitmapFactory.Options bounds = mLocalDetailDescriptionFactory.readImageBounds(getApplicationContext(), Uri.parse(dItem.getIdPathFile()));
	                if (bounds != null) {
	                	contentWidth = bounds.outWidth;
	                	contentHeight = bounds.outHeight;
	                }
	            }
	        }
	        restoring = false;
	        fileHash = mApiConfigManager.appendExtension(fileHash, "MOVIE");

	        boolean csLoadedBitmap = false;
	        mLog.debug(TAG, "localFullImageFilePath: %s", sdCardPath);
	        // A recorded path whose file has gone is dropped from the item too, so it is not tried
	        // again.
	        if (sdCardPath != null && !mLocalFileManager.fileExists(sdCardPath)) {
	            sdCardPath = null;
	            if (dItem != null) {
	                dItem.setLocalFilePath(null);
	            }
	        }
	        // A cached path whose file is missing is removed and reported to the cache manager in
	        // IGNORE mode; csLoadedBitmap then stops a fresh lookup for the same uid in this pass.
	        if (parentPath != null && sdCardPath == null && localImageCache.containsKey(parentPath)) {
	            String path = localImageCache.get(parentPath);
	            boolean exists =  mLocalFileManager.fileExists(path);
	        	if (!exists) {
	        		localImageCache.remove(parentPath);
	        		ignoreImageValue(parentPath, new ImageRequestTag(item, position), path);
	        		path = null;
	        		csLoadedBitmap = true;
	        	} else {
	        		sdCardPath = path;
	        	}
	        } 
	        if (sdCardPath != null) {
	            savedLocalPath = sdCardPath;
				
	            // With no EXIF rotation, expected sizes that disagree with the file are swapped.
	            // Example: expected 400x300, file 1200x1600: 3.0 against 5.33 differs by over
	            // 0.05, so 300x400 is used, whose ratios 4.0 and 4.0 match.
	            int imageRotation = getImageOrientationDegrees(sdCardPath);
	        	if (imageRotation == 0) { // swap width and height if the aspect ratios differ too much
			        int[] actualImageSize = mPictureHelper.getImageSize(sdCardPath, null);
		            if (contentWidth > 0 && contentHeight > 0) {
		            	double differ = Math.abs(actualImageSize[0] / (double) contentWidth - actualImageSize[1] / (double)contentHeight);
		            	if (differ > 0.05) {
		            		mLog.debug(TAG, "to swap height & width, differ: %s", differ);
		            		int t = contentWidth;
		            		contentWidth = contentHeight;
		            		contentHeight = t;
		            	} else {
		            		mLog.debug(TAG, "no swap, differ: %s", differ);
		            	}
		            } else {
		            	// use actual size
		            	contentWidth = actualImageSize[0];
		            	contentHeight = actualImageSize[1];
		            }
	        	}
	        	
	        	// Sizes are scaled by density, so 300x400 at density 2.0 asks for 600x800. true
	        	// means the file was queued for decoding, so no thumbnail is needed; a missing
	        	// file falls through to the thumbnail.
	        	if (setImageToImageView(imageView, sdCardPath, null, (int)(screenDensity * contentWidth), (int)(screenDensity * contentHeight), imageRotation, true, true)) {
		            if (TextUtils.equals(lastImagePath, sdCardPath)) {
		                mLog.debug(TAG, "same image as last one: %s", lastImagePath);
		            }
		            return;
		        }
	        } else {
	            // Without a local file, the stored path is looked up by uid and progress stays
	            // visible until it or a download arrives.
	            if (!csLoadedBitmap && item instanceof MovieDescriptionItem) {
	            	requestImageValue(((MovieDescriptionItem) item).getItemUid(), new ImageRequestTag(item, position));
	            }
	            progressBar.setVisibility(View.VISIBLE);
	        }
	
	        if (item instanceof MovieDescriptionItem) {
	        	loadThumbnailForItem(((MovieDescriptionItem) item), contentWidth, contentHeight, imageView, progressBar);
	        } else {
	        	mLog.warning(TAG, "descriptionItem is null");
	        }
		}
    }
	
	/**
	 * Maps the EXIF tag to 0, 90, 180 or 270 degrees; other tags and unreadable files give 0.
	 */
	private int getImageOrientationDegrees(String sdCardPath) {
		int orientationInDegrees = 0;
		try {
			ExifInterface exif = new ExifInterface(sdCardPath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				orientationInDegrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            	orientationInDegrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            	orientationInDegrees = 270;
            }
		} catch (Exception e) {
			mLog.warningWithThrowable(TAG, "getImageOrientationInDegrees: %s", e);
		}
		return orientationInDegrees;
	}


	/**
	 * Only remote items with a uid ask the shared thumbnail cache; a drawable returned at once is
	 * drawn here, and later results reach thumbnailResponseListener.onLoaded. Returns true only
	 * when a bitmap was drawn now.
	 */
	private boolean loadThumbnailForItem (MovieDescriptionItem movieItem, int contentWidth, int contentHeight, ImageView imageView, ProgressBar progressBar) {
    	BitmapDrawable drawable = null;
    	if (sourceType == 1) {
	        if (movieItem != null && !TextUtils.isEmpty(movieItem.getItemUid())) {
	        	ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest = ThumbnailCacheManagerImpl.CloudLoadRequest.obtain();
	            String key = movieItem.getItemUid();
	        	String previewURL = movieItem.getThumbnailUrl(mApiConfigManager);
	            loadRequest.initialize(key, previewURL, null, thumbnailSize, thumbnailSize, thumbnailResponseListener, "media_downloader");
	            loadRequest.setSourceSize(movieItem.getThumbnailWidth(mApiConfigManager), movieItem.getThumbnailHeight(mApiConfigManager));
	            loadRequest.enableCacheLookup(true);
	            drawable = (BitmapDrawable) mThumbnailCacheManagerProvider.getThumbnailCacheManager().loadImage(loadRequest);
	        } 
        }
    	boolean loadedBitmap = false;

        if (drawable != null && drawable.getBitmap() != null) {
        	loadedBitmap = true;
			// As in onLoaded, a non-null bitmap makes this true, so the progress bar stays up over
			// the thumbnail.
			if (setBitmapWithSize(imageView, drawable.getBitmap(), contentWidth, contentHeight, false) || showProgressOnLoad) {	
	            progressBar.setVisibility(View.VISIBLE);
			}
        }
		return loadedBitmap;
    }
	
	/**
	 * GET mode asks for the path stored under the item uid; the answer arrives in onValueLoaded or
	 * onError with the tag attached.
	 */
	private void requestImageValue(String description, Object tag) {
		if(description != null) {
        	ThumbnailCacheManagerImpl.ValueLoadRequest valueRequest = new ThumbnailCacheManagerImpl.ValueLoadRequest(description, 
        			ValueType.IMAGE, ValueRequestMode.GET, null, thumbnailResponseListener);
    		valueRequest.setTag(tag);
        	mLog.debug(TAG, "loadValue, key: %s", valueRequest.getKey());
        	mThumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(valueRequest);
	    } 
    }
	
	/**
	 * IGNORE mode reports the given path as no longer valid for this uid.
	 */
	private void ignoreImageValue(String description, Object tag, String value) {
		if(description != null) {
			mLog.debug(TAG, "ignoreValue, key: %s", description);
	    	ThumbnailCacheManagerImpl.ValueLoadRequest valueRequest = new ThumbnailCacheManagerImpl.ValueLoadRequest(description, 
	    			ValueType.IMAGE, ValueRequestMode.IGNORE, value, thumbnailResponseListener);
	    	valueRequest.setTag(tag);
	    	mThumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(valueRequest);
	    } 
    }

	/**
	 * Looks in three places in turn: the file cache under the mapped uid plus the extension ("jpg"
	 * when the name has none), then localImageCache, then a lookup through the thumbnail cache
	 * manager. A null item instead shows the placeholder and resets the tracking fields.
	 */
	private void showImageForItem(DescriptionItem descriptionItem) {
        mLog.debug(TAG, "setImageHelper.called");

        if (descriptionItem != null) {
            String extension = Path.retrieveExtension(descriptionItem.getFileName());
            if (TextUtils.isEmpty(extension)) {
            	extension = "jpg";
            }
            String path = mFileContentMapper.mapKey(descriptionItem.getItemUid()) + "." + extension;
			FileCacheInfo info = mFileCacheManager.getCacheInfo(path);
			if (info != null) {
	            mLog.debug(TAG, "setImageHelper, found in cacheManager, native path: %s", info.getPath());
	            descriptionItem.setLocalFilePath(info.getPath());
	            localImageCache.put(descriptionItem.getItemUid(), info.getPath());
	            sdCardPath = descriptionItem.getLocalFilePath();
	            setContentToFlipperView();
	        } else {
	            String value = localImageCache.get(descriptionItem.getItemUid());
	            if (value != null) {
		            mLog.debug(TAG, "setImageHelper, found in mLocalImageCache, native path: %s", value);
                    descriptionItem.setLocalFilePath(value);
                    sdCardPath = descriptionItem.getLocalFilePath();
		            setContentToFlipperView();
	            } else {
	            	requestImageValue(descriptionItem.getItemUid(), new ImageRequestTag(descriptionItem, position));
	            	// Marks the slot as waiting for this uid without a path yet; onLoaded draws
	            	// thumbnails only while that path is missing.
	            	processingImageData[flipperIndex] = new ProcessingImageData(descriptionItem.getItemUid(), null);
	            	progressBars[flipperIndex].setVisibility(View.VISIBLE);
	            }
	        }
	        // The download callback compares against this to drop previews for items no longer
	        // shown.
	        displayedItemUid = descriptionItem.getItemUid();
        } else {
        	mLog.debug(TAG, "setImageHelper, item is null, mPosition: %d", position);
        	// With no item to show, the next final page result is handled again, and clearing
        	// serverId makes onPageLoaded show the item at the current position instead of
        	// searching by path.
        	dataSetChangedCount = 1;
        	serverId = null;
        	parentPath = null;
            runOnUiThread(defaultThumbnailRunnable);
        }
    }

	private String lastImagePath = null;

	DescriptionFilesVisitor descriptionFilesVisitor;

	/**
	 * Per-slot record of which uid is loading and the local path found for it, if any.
	 */
	private static class ProcessingImageData {
		String itemUid;
		String localPath;
		
		ProcessingImageData(String key, String value) {
			itemUid = key;
			localPath = value;
		}
	}
	
	/**
	 * Two entries, one per flipper slot like imageViews.
	 */
	volatile ProcessingImageData[] processingImageData = new ProcessingImageData[2];

	String displayedItemUid = null;

	/**
	 * With no file on disk, a given bitmap is posted directly and true returned, or the
	 * placeholder is posted and false returned. An existing file is queued for decoding with the
	 * current slot stored in the request, so a decode that finishes after a swipe still lands in
	 * the slot it was meant for.
	 */
	private boolean setImageToImageView(ImageView imageView, String absolutePath, Bitmap imageBitmap, int expWidth, int expHeight, int orientationInDegrees, boolean swapWidthAndHeight, boolean setMatrix) {
		mLog.debug(TAG, "setImageToImageView(imageView=%s, filePath=%s, bitmap=%s, sourceWidth=%d, sourceHeight=%d, orientation=%d, enableZoom=%b, noScaling=%b)", 
				imageView, absolutePath, imageBitmap, expWidth, expHeight, orientationInDegrees, swapWidthAndHeight, setMatrix);
		
		showProgressOnLoad = false;
		
		if (TextUtils.isEmpty(absolutePath) || !new File(absolutePath).exists()) {
			if (imageBitmap == null) {
	            ensureDefaultBitmap();
				setBitmapOnUiThread(imageView, defaultBitmap, false, false, -1);
				showProgressOnLoad = true;
				return false;
			} else {
				setBitmapOnUiThread(imageView, imageBitmap, swapWidthAndHeight, false, -1);
				return true;
			}
		} else {
			if (mImagePreviewLoader != null) {
				mImagePreviewLoader.enqueue(new ImagePreviewRequest(flipperIndex, absolutePath, imageBitmap, 
						expWidth, expHeight, screenWidth, screenHeight, orientationInDegrees, swapWidthAndHeight, setMatrix));
				mLog.debug(TAG, "pending requests: %d", mImagePreviewLoader.getPendingRequestCount());
			} else {
				mLog.debug(TAG, "mImagePreviewLoader is null");
			}
			return true;
		}
	}

	/**
	 * A file that failed to decode is removed from localImageCache and from the file cache, and
	 * its uid is reported in IGNORE mode, so the next display of that item looks for a new copy.
	 */
	@Override
	public final void onInvalidImage(ImagePreviewRequest request) {
		String filePath = request.getFilePath();
		mLog.debug(TAG, "file: %s, is not a valid image file", filePath);
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
				progressBars[flipperIndex].setVisibility(View.VISIBLE);
			}			            
		});

		String key = null;
		if (localImageCache != null) {
        	// Finds the uid whose cached path equals the failed file; key stays null when no entry
        	// matches.
        	Enumeration<String> iter = localImageCache.keys();
			while (iter.hasMoreElements()) {
				key = iter.nextElement();
				String value = localImageCache.get(key);
				if (value != null && TextUtils.equals(filePath, value)) {
					break;
				} else {
					key = null;
				}
			}
		}
		if (key != null) {
			localImageCache.remove(key);
			FileCacheInfo info = new FileCacheInfo();
			info.setPath(filePath);
			String filePrefix = info.getDirectory();
			if (filePrefix != null) {
				// The file cache entry is addressed by the path after its directory prefix.
				info.setRelativePath(filePath.substring(filePrefix.length()));
				mFileCacheManager.remove(info);
			} else {
				mLog.debug(TAG, "filePath invalid: %s", filePath);
			}
			
			MovieDescriptionItem descriptionItem = null;
			if (pagingMechanism != null) {
				for (int i = 0; i < pagingMechanism.getTotalNumber(); i++) {
					DescriptionItem item = toDescriptionItem(pagingMechanism.peekItem(i));
					if (item instanceof MovieDescriptionItem) {
						descriptionItem = (MovieDescriptionItem) item;
						if (TextUtils.equals(descriptionItem.getItemUid(), key)) {
							break;
						}
					}
				}
			} else {
				descriptionItem = (MovieDescriptionItem)getFirstMovieFromIntent();
			}
			if (descriptionItem != null) {
				ignoreImageValue(key, new ImageRequestTag(descriptionItem, descriptionItem.getContentNumber()), filePath);
			} else {
				mLog.debug(TAG, "could not find descriptionItem for itemUid: %s", key);
			}
		} else {
			mLog.debug(TAG, "can't find the itemUid for path: %s", filePath);
		}
	}
	
	@Override
	public final void onException(ImagePreviewRequest request, Throwable throwable) {
		mLog.debug(TAG, "onException.called");
		// Running out of memory also empties the in-memory description cache before the
		// placeholder goes up.
		if (throwable instanceof OutOfMemoryError) {
			if (mRamDescriptionContainerHandler != null) {
				mRamDescriptionContainerHandler.clearCache();
			}
		}
		ensureDefaultBitmap();
		int fi = request.getFlipperIndex();
		// The slot comes back from the loader, so it is checked against the two slots before
		// indexing the arrays.
		if (fi >= 0 && fi <= 1) {
			// The progress bar is hidden only for requests that came from a file.
			setBitmapOnUiThread(imageViews[fi], defaultBitmap, false, !TextUtils.isEmpty(request.getFilePath()), fi);
		} else {
			mLog.warning(TAG, "onException, flipperIndex = %d", fi);
		}
	}
	
	@Override
	public final void onSuccess(ImagePreviewRequest request) {
		mLog.debug(TAG, "onSuccess.called");
		int fi = request.getFlipperIndex();
		if (fi >= 0 && fi <= 1) {
			// Requests without a file path leave the last path unchanged.
			lastImagePath = TextUtils.isEmpty(request.getFilePath()) ? lastImagePath : request.getFilePath();
			Bitmap bitmap = request.getBitmap();
			boolean enableZoom = request.isEnableZoom();
			request.isNoScaling();
			setBitmapOnUiThread(imageViews[fi], bitmap, enableZoom, !TextUtils.isEmpty(request.getFilePath()), fi);
		} else {
			mLog.warning(TAG, "onSuccess, flipperIndex = %d", fi);
		}
	}

	
	@Override
	public final void onCanceled(ImagePreviewRequest request) {
		mLog.debug(TAG, "%s canceled", request);
	}

	
	/**
	 * Queues a screen-sized preview download for the movie, passing the list, sort and item
	 * details in the bundle; the result arrives in VideoAdHocDownloaderCallback.
	 */
	private void downloadPreview(MovieDescriptionItem descItem) {
		targetName = descItem.getThumbNailFolderPath() + descItem.getTitle();
        Bundle extras = new Bundle();
        String previewUrl = descItem.getPreviewUrl(mApiConfigManager, screenWidth, screenHeight);
        mLog.debug(TAG, "Download, path: %s", previewUrl);

        extras.putString("path", previewUrl);
        mLog.debug(TAG, "movieDesItem.getContentNumber() : %s", descItem.getContentNumber());
        extras.putInt("position", descItem.getContentNumber());
        extras.putInt("MODE", sourceType);
        int expectedWidth = screenWidth;
        int expectedHeight = screenHeight; 
        int realWidth = 0;
        int realHeight = 0;

    	mLog.warning(TAG, "no realWidth & height provided");
		expectedWidth = screenWidth;
        expectedHeight = screenHeight; 
    	mLog.warning(TAG, "expected width not set, try the screen size");
    	mLog.debug(TAG, "exp{w, h}: {%d, %d}, real {w, h}: {%d, %d}", expectedWidth, expectedHeight, realWidth, realHeight);
        int[] imageSize = {expectedWidth, expectedHeight};
        extras.putInt("expected_image_width", imageSize[0]);
        extras.putInt("expected_image_height", imageSize[1]);
        extras.putString("field", sortField);
        extras.putString("direction", sortDirection);
        extras.putInt("total count", listItemCount);
        extras.putString("title", descItem.getTitle());
        if (!TextUtils.isEmpty(descItem.getFileName())) {
        	// Strips only the last extension: "clip.v2.mp4" gives "clip.v2", and "clip" stays
        	// "clip".
        	int index = descItem.getFileName().lastIndexOf('.');
        	if (index != -1) {
        		extras.putString("name", descItem.getFileName().substring(0, index));
        	} else {
        		extras.putString("name", descItem.getFileName());
        	}
        }
        extras.putLong("size", descItem.getContentType().getSize());
        extras.putString("item_type", "PICTURE");
        extras.putString("search string", searchString);
        extras.putString("collection_name", collectionName);
        extras.putString("content_type", contentType);
        extras.putString("content_token", descItem.getContentToken());
        extras.putString("itemUid", descItem.getItemUid());
        extras.putString("mime_type", descItem.getContentType().getType());
        
        // Share fields are added only when the viewer was opened for a share.
        if (!TextUtils.isEmpty(shareUid)) {
            extras.putString("share_uid", shareUid);
            extras.putString("share_media_server", descItem.getShareMediaServer());
            extras.putBoolean("is_playlist_item_share_by_me", "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(adapterType));
        }
        mAdHocDownloader.enqueueRequest(extras, downloaderCallback);
	}
	
	private class VideoAdHocDownloaderCallback extends AdHocDownloader$AdHocDownloaderCallback<Path> {
		
		@Override
		public final void onDownloaded(Path data, Bundle response) {
			// The path is cached for every download, but the view is redrawn only for the uid on
			// screen; after a swipe the cache entry serves the later visit.
			String path = response.getString("localPath");
			String itemUid = response.getString("itemUid");
			mLog.debug(TAG, "itemUid: %s, localPath: %s", itemUid, path);
			localImageCache.put(itemUid, path);
			if (TextUtils.isEmpty(displayedItemUid) || !TextUtils.equals(itemUid, displayedItemUid)) {
				mLog.debug(TAG, "onSuccess, ignore, itemUid {disp: %s, dl: %s}", displayedItemUid, itemUid);
				return;
			}
			runOnUiThread(refreshContentRunnable);
			setLocalPathForItem(itemUid, path);
		}
        
		@Override
		public final boolean onFinishedWithBundle(Bundle response) {
            if (response != null) {
                String path = response.getString("path");
                String itemUid = response.getString("itemUid");
                // Finishing the tracked download allows the same uid to be requested again.
                if (TextUtils.equals(requestedItemUid, itemUid)) {
                	requestedItemUid = null;
                }
                DescriptionItem item = resolveCurrentItem();
                if (item instanceof MovieDescriptionItem) {
                    String cutPath = ((MovieDescriptionItem)item).getPreviewUrl(mApiConfigManager, screenWidth, screenHeight);
                    // When the finished download is the current item's preview, progress is hidden
                    // and the placeholder shown; a successful download has already redrawn through
                    // onDownloaded.
                    if (cutPath != null && TextUtils.equals(cutPath, path)) {
                    	runOnUiThread(hideProgressRunnable);
                    	runOnUiThread(defaultThumbnailRunnable);
                    }
                }
            } 
            return false;
		}

		@Override
		public final void onPauseChanged(int pauseReasons, boolean running) {
		}
		
	}
	
	/**
	 * Controls action bar hiding, swipe handling and tap behaviour; it checks fewer types than
	 * onPrepareOptionsMenu does.
	 */
	final boolean isShareQuery() {
		return mQueryLogicHelper.isVideoPlaylistShareQuery(adapterType) ||
		"SHRE_WITH_ME".equals(adapterType) ||
			"SHARE_BY_ME".equals(adapterType);
	}
	
	final void resetInactiveImage() {
		// Clears the slot not on screen: flipperIndex 1 clears slot 0, and 0 clears 1.
		int indexOfReset = flipperIndex == 1 ? 0 : 1;
		setBitmapOnUiThread(imageViews[indexOfReset], null, false, false, -1);
	}

	@Override
	public final void onPageLoaded(boolean isEdit, int batchId, DescriptionContainer<T> result, boolean isFromDb) {
		// Results are skipped when none are expected, when they come from the RAM cache, or when
		// online and the container is not final; offline, partial containers are accepted.
		if (dataSetChangedCount <= 0 || result.isFromRamCache() || (!result.isFinalContainer() && !mOfflineModeManager.isAppInOfflineMode())) {
			return;
		}
		dataSetChangedCount--;
		mLog.debug(TAG, "dataSetChanged.called, mContentToken: %s", serverId);
		// Once no further pages remain, the page next to the position is loaded: the one before at
		// a left edge, otherwise the one after.
		if (!pagingMechanism.hasMorePages()) {
	        PositionType positionType = pagingMechanism.getPositionType(position);
	        if (positionType == PositionType.LEFT_EDGE) {
	            pagingMechanism.setLoading(true);
	            pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(position - 1));
	        } else {
	            pagingMechanism.setLoading(false);
	            pagingMechanism.refreshListFrom(pagingMechanism.getPageStartPosition(position + 1));
	        }
		}
		// With a known content token the shown item is searched by its id path, since reloads can
		// move it. Example: an item shown at position 5 found at index 3 makes position 3.
		if (serverId != null) {
			MovieDescriptionItem descriptionItem = null;
			for (int newPosition = 0; newPosition < pagingMechanism.getTotalNumber(); newPosition++) {
				DescriptionItem item = toDescriptionItem(pagingMechanism.peekItem(newPosition));
				if (!(item instanceof MovieDescriptionItem)) {
					continue;
				}
				descriptionItem = (MovieDescriptionItem)item;
				
				if (TextUtils.equals(descriptionItem.getIdPathFile(), localPath)) {
					mLog.debug(TAG, "{oP, cP} : {%d, %d}", position, newPosition);
					position = newPosition;
					break;
				} else {
					descriptionItem = null;
				}
			}
			if (descriptionItem != null) {
				showImageForItem(descriptionItem);
				dataSetChangedCount = 0;
				return;
			} else {
				// If a share-with-me item is gone, the time is stored and, when in the foreground,
				// the share error dialog appears.
				if (QueryDto.isShareWithMeRelatedQuery(adapterType)) {
					mPep.putLong("data_change_type_share_timestamp", System.currentTimeMillis());
					if (isInForeground()) {
						mShareErrorDialogHelper.showErrorDialog(this, true, null);
					} 
					return;
				}
				mLog.warning(TAG, "can't find item for mContentToken: %s, mDataSetChangedCount: %d", serverId, dataSetChangedCount);
			}
		} else {
			// Without a content token, whatever movie sits at the current position is shown.
			DescriptionItem item = toDescriptionItem(pagingMechanism.peekItem(position));
			if (item instanceof MovieDescriptionItem) {
				showImageForItem(item);
			} else {
				mLog.debug(TAG, "item in position: %d is null", position);
			}
		}
	}

	@Override
	public final String[] getPageNames(int position) {
		return null;
	}

	@Override
	public final int indexOf(T item) {
		return -1;
	}

	@Override
	public void notifyAppOnline() {
		super.notifyAppOnline();
		postAppOnlineInUiThread();
	}

	@Override
	protected void refreshViews() {
	}

	@Override
	protected void setUpViews(AuthResponseStage authAllPassStage, boolean fromAuth) {
		// After authentication passes, download tracking is cleared so previews can be tried
		// again; the current item is shown, or its page refreshed when nothing has loaded and the
		// page does not start at 0.
		if (mUIInitialised && authAllPassStage == AuthResponseStage.ALL_PASS) {
			requestedItemUid = null;
			DescriptionItem item = getCurrentItem();
			if (item != null) {
				showImageForItem(item);
			} else {
				if (pagingMechanism != null) {
					int pagePosition = pagingMechanism.getPageStartPosition(position);
					if (pagingMechanism.getTotalNumber() == 0 && pagePosition > 0) {
						mLog.debug(TAG, "try to refresh, nothing loaded before");
						pagingMechanism.refreshListFrom(pagePosition);
					} else {
						mLog.debug(TAG, "wait for loading meta-data");
					}
				} else {
					mLog.warning(TAG, "mPagingMechanism is not set, do nothing");
				}
			}
		}
	}

	@Override
	public final boolean isLoading() {
		return true;
	}

	private void requestPreviewImage(DescriptionItem descriptionItem, int position) {
		// A new preview request clears the saved local path so a restart does not restore the path
		// of the item before.
		savedLocalPath = null; /* reset the last saved local path value */
        if (descriptionItem != null && descriptionItem instanceof MovieDescriptionItem) {
            String itemUid = descriptionItem.getItemUid();
            
            mLog.debug(TAG, "requestImage, itemUid: %s", itemUid);
            // The same uid twice in a row starts no second download.
            if (!TextUtils.equals(itemUid, requestedItemUid)) {
            	downloadPreview((MovieDescriptionItem)descriptionItem);
            } else {
            	mLog.warning(TAG, "requestImage, already tried to download, itemUid: %s", itemUid);
            }
            requestedItemUid = itemUid;
        } else {
        	mLog.warning(TAG, "requestImage, descriptionItem is null");
            // Without a movie item, a single-item query is built; its start and end are position +
            // 1, so position 4 asks for item 5. The result reaches guiCallback, which starts the
            // download.
            ListQueryDto itemsQuery;
            if (searchString != null) {
                itemsQuery = new SearchQueryDto(new ListQueryDto(), searchString, sdCardPath, "");
            } else {
                itemsQuery = new ListQueryDto();
            }
            itemsQuery.setCollectionName(collectionName);
            itemsQuery.setStartItem(position + 1);
            itemsQuery.setEndItem(position + 1);
            itemsQuery.setMode(sourceType);
            itemsQuery.setTypeOfItem("PICTURE_ITEM");
            SortInfoDto sort = new SortInfoDto();
            sort.setField(sortField);
            sort.setSortType(sortDirection);
            itemsQuery.setSorting(sort);
            // A non-empty playlist name goes through loadPending with the playlist type; otherwise
            // loadGroups is used.
            if (collectionName != null && !collectionName.equals("")) {
                itemsQuery.setTypeOfItem("PICTURE_ITEM_FROM_PLAYLIST");
                dataEndPoint.loadPending(itemsQuery, guiCallback);
            } else {
                itemsQuery.setTypeOfItem("PICTURE_ITEM");
                dataEndPoint.loadGroups(itemsQuery, guiCallback);
            }
        }
	}

	@Override
	public final void removeItem(int position) {
	}

	/**
	 * Loads the list again from its start; the item shown is found again by its id path when the
	 * pages arrive (see onPageLoaded).
	 */
	@Override
	public final void reload() {
		if (pagingMechanism != null) {
			// The count goes up before reloading so onPageLoaded does not drop the reloaded
			// result.
			dataSetChangedCount++;
			pagingMechanism.reload();
		}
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
    public final boolean hasPrevious() {
        // Only position 0 counts as the first item, even without paging.
        return position != 0;
    }

    @Override
    public final boolean hasNext() {
        // Without paging there is never a next item.
        return pagingMechanism != null ? position < pagingMechanism.getTotalNumber() -1 : false;
    }

	@Override
	public final QueryDto createQuery(String typeOfItem) {
		return null;
	}
	
	/**
	 * Attached to value requests so replies know which item and position they were for.
	 */
	private static class ImageRequestTag {
		DescriptionItem descriptionItem;
		int position;

		public ImageRequestTag(DescriptionItem descriptionItem, int position) {
			this.descriptionItem = descriptionItem;
			this.position = position;
		}

	}
	
	/**
	 * Always posts to the UI thread and returns true. scaleType is only logged; a flipperIdx of -1
	 * leaves every progress bar as it is.
	 */
	private boolean setBitmapOnUiThread(final ImageView imageView, final Bitmap b, final boolean scaleType, final boolean hideProgress, final int flipperIdx) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	mLog.debug(TAG, "setBitmapToImageView/setImageBitmap on UI Thread (imageView=%s, bitmap=%s, enableZoom=%b, hideProgressBar=%b, flipperIndex=%d)",
            			imageView, b, scaleType, hideProgress, flipperIdx);
            	imageView.setImageBitmap(b);
				if (hideProgress && flipperIdx >= 0 && flipperIdx <= 1) {
					progressBars[flipperIdx].setVisibility(View.GONE);
	            }
			}			            
		});
		return true;
	}
	
	
	@Override
	public final void setRefreshing(boolean loading) {
		mLog.debug(TAG, "### onDataContentChanged");
	}

	@Override
	public final Activity getActivity2() {
		return this;
	}

	@Override
	public final void refresh() {
		
	}

	@Override
	public final void onLoadError(Exception e, boolean isPaging) {
		
	}

	@Override
	public final void showProgress() {
		
	}

	protected final boolean setBitmapWithSize(ImageView imageView, Bitmap bitmap, int width, int height, boolean f) {
		// The empty path forces setImageToImageView's bitmap branch, so the size arguments go
		// unused and the result is true for any non-null bitmap.
		return setImageToImageView(imageView, "", bitmap, width, height, 0, false, false);
	}
	
	@Override
	public final void onOpen() {
		try {
		    showActionBar();
		} catch (Exception e) {
			mLog.debug(TAG, "Error: onOpen() ", e);
		}
	}

	@Override
	public final void onClose() {
		try {
	        hideActionBar();
		} catch (Exception e) {
			mLog.debug(TAG, "Error: onClose() ", e);
		}
	}
    
    /**
     * Both slots are checked because both can hold the same uid.
     */
    private void setLocalPathForItem(String descriptionItem, String path) {
		if (processingImageData[0] != null && TextUtils.equals(processingImageData[0].itemUid, descriptionItem)) {
			processingImageData[0].localPath = path;
		} 
		if (processingImageData[1] != null && TextUtils.equals(processingImageData[1].itemUid, descriptionItem)) {
			processingImageData[1].localPath = path;
		} 
    }
    
    /**
     * A uid tracked by no slot counts as missing, so its thumbnail is drawn.
     */
    private boolean isLocalPathMissing(String descriptionItem) {
    	boolean missing = true;
		if (processingImageData[0] != null && TextUtils.equals(processingImageData[0].itemUid, descriptionItem)) {
			missing = TextUtils.isEmpty(processingImageData[0].localPath);
		} else if (processingImageData[1] != null && TextUtils.equals(processingImageData[1].itemUid, descriptionItem)) {
			missing = TextUtils.isEmpty(processingImageData[1].localPath);
		}
		return missing;
    }
    
    private void updatePlaybackState(boolean playing) {
        PlaybackState state = new PlaybackState();
        state.setPlaying(playing);
        
        try {
            // The TV is told the state first; both play icons then show pause while playing and
            // play otherwise, and any failure leaves the icons unchanged.
            mTVHelper.updatePlayback(state);

            ImageView playImage = (ImageView) findViewById(R.id.playImageView);
            ImageView playProgressImageView = (ImageView) findViewById(R.id.playProgressImageView);
            if (playing) {
                playImage.setImageResource(R.drawable.playbackpause);
                playProgressImageView.setImageResource(R.drawable.playbackpause);
            } else {
                playImage.setImageResource(R.drawable.playbackplay);
                playProgressImageView.setImageResource(R.drawable.playbackplay);
			}
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

	public final void onDestroyStub() {}
	
	
    /**
     * Shows the current item's cloud thumbnail at its own size, used while a preview download is
     * under way.
     */
    private void showDefaultContent() {
        mLog.debug(TAG, "setDefaultContentToFlipperView.called");
        final ProgressBar progressBar = progressBars[flipperIndex];
        final ImageView imageView = imageViews[flipperIndex];
        
        DescriptionItem item = null;
        
        if (pagingMechanism != null) {
        	item = toDescriptionItem(pagingMechanism.getItem(position));
		} 
        if (item == null) {
            item = resolveCurrentItem();
        }

        if (item instanceof MovieDescriptionItem) {
         	loadThumbnailForItem(((MovieDescriptionItem) item), 0, 0, imageView, progressBar);
        } else {
        	mLog.warning(TAG, "descriptionItem is null");
        }
    }
    
    /**
     * Touches the views directly, so it runs only through defaultThumbnailRunnable on the UI
     * thread.
     */
    private void showDefaultThumbnail() {
        mLog.warning(TAG, "setDefaultThumbnailToFlipperView.called");
        final ProgressBar progressBar = progressBars[flipperIndex];
        final ImageView imageView = imageViews[flipperIndex];
		
    	ensureDefaultBitmap();
		setBitmapOnUiThread(imageView, defaultBitmap, false, false, -1);
		progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The display update runs on its own thread, keeping the call off the UI thread; the item is
     * always sent with MIME type "video/mp4".
     */
    private void showTvDisplay() {
        final DisplayState state = new DisplayState();
        MediaItem item = new MediaItem();
        item.setContentToken(serverId);
        item.setMimeType("video/mp4");
        state.setMediaItem(item);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mTVHelper.updateDisplay(state);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
