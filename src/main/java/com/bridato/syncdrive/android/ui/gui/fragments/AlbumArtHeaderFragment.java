/*
 * Shows the header above a song collection: album art, a title and an item count, with the whole
 * collection played when the art is tapped in mode 1. Arguments arrive through applyArguments,
 * both from onCreate and later from the list fragment, and fill a ListQueryDto that drives the
 * title, the play task and the mode. Art comes from an explicit local or http path, or else from
 * the first item of the attached adapter that has one. Network art goes through a
 * LocalCacheValidator and, on a cache miss, the AdHocDownloader, whose callbacks end in
 * setImageFromPath.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader$AdHocDownloaderCallback;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator$LocalCacheValidatorListener;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTask;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import java.io.File;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class AlbumArtHeaderFragment extends AbstractBaseFragment implements View.OnClickListener, Constants,
                                                                LocalCacheValidator$LocalCacheValidatorListener {

    @Inject
    BundleHelper mBundleHelper;

    @Inject
    PictureHelper mPictureHelper;

    @Inject
    ThumbnailRetryHash mThumbnailRetryHash;

    @Inject
    AddCollectionToPlayNowTaskFactory mAddCollectionToPlayNowTaskFactory;

    @Inject
    LocalCacheValidatorFactory mLocalCacheValidatorFactory;

    @Inject
    AdHocDownloader mAdHocDownloader;

    protected ImageView albumArtView;

    protected TextView countView;

    protected ImageView clearView;

    protected TextView titleView;

    protected int elementCount = 0;
    protected String collectionType = "";
    protected String albumArtPath = "";

    protected AbstractDescriptionItemAdapter<DescriptionItem> adapter;

    /**
     * Runs on every adapter data change: it tries to find art among the newly loaded items and
     * shows the adapter's selected count.
     */
    protected DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestAlbumArt();
            updateCountText(adapter.getSelectedCount());
        }
    };

    /**
     * Only ever set to true in this class, once loadAlbumArt starts a load, so requestAlbumArt
     * searches the adapter for art at most once per fragment instance.
     */
    private boolean thumbnailRequested = false;
    protected ListQueryDto query;
    private String playlistName = null;
    protected AddCollectionToPlayNowTask playNowTask;

    protected LocalCacheValidator cacheValidator;

    /**
     * Callback for network art downloads; loadAlbumArt cancels requests and onNotValidated
     * enqueues them with this same instance.
     */
    private AdHocDownloader$AdHocDownloaderCallback<Path> downloadCallback = new AdHocDownloader$AdHocDownloaderCallback<Path>()
    {

        @Override
        public boolean onFinishedWithBundle(final Bundle extra)
        {
            String guid = extra.getString(BundleHelper.GUID);
            mLog.debug("AlbumArtHeaderFragment", "%s onGenericFail internal failure, item: %s", this, guid);
            return false;
        }



        @Override
        public void onDownloaded(final Path result, final Bundle extra)
        {
            mLog.debug("AlbumArtHeaderFragment", "onContainsLocalCache.called");
            // Only an existing downloaded file is shown; otherwise the header keeps its current
            // image.
            if (result.exists())
            {
                setImageFromPath(albumArtView, result.getPath());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are item type SONG, sorted by title then name, both ascending; applyArguments
        // replaces the type, mode and names when arguments exist.
        query = new ListQueryDto();
        query.setTypeOfItem("SONG");

        SortInfoDto sorting = new SortInfoDto();
        sorting.setField("title,name");
        sorting.setSortType("asc,asc");
        query.setSorting(sorting);

        applyArguments(getArguments());
    }

    /**
     * Needs query from onCreate, so it must run after onCreate. Called from onCreate, it runs
     * before onCreateView while the view fields are still null, so the view updates are skipped
     * there and repeated in onCreateView.
     */
    public final void applyArguments(Bundle arguments) {
        if (arguments != null) {
            elementCount = arguments.getInt("number_of_elements");
            albumArtPath = arguments.getString("album_art_path");
            // A missing "MODE" defaults to 1, the mode in which tapping the art plays the
            // collection.
            query.setMode(arguments.getInt("MODE", 1));
            query.setTypeOfItem(arguments.getString("adapter_type"));
            query.setCollectionName(arguments.getString("collection_name"));
            query.setArtistName(arguments.getString("artist_name"));
            playlistName = arguments.getString("playlist_name");

            updateCountText(elementCount);
            refreshAlbumArt();
            updateTitle();

            if (albumArtView != null) {

                // In mode 1 the art becomes a play button showing the default playlist cube,
                // decoded and scaled to start_icon_size. Without an activity the resource is set
                // directly; if decoding returns null, the image is left as it is.
                if (query.getMode() == 1) {
                    albumArtView.setOnClickListener(this);
                    final Activity activity = getActivity();
                    if(activity != null) {
                        final int side = getResources().getDimensionPixelSize(R.dimen.start_icon_size);
                        final Bitmap defaultIcon = mPictureHelper.decodeResourceBitmap(activity, R.drawable.default_playlist_cube,
                                side, side);
                        if(defaultIcon != null) {
                            final Bitmap scaledIcon = Bitmap.createScaledBitmap(defaultIcon, side, side, true);
                            final BitmapDrawable bitmapDrawableIcon = new BitmapDrawable(getResources(), scaledIcon);
                            albumArtView.setImageDrawable(bitmapDrawableIcon);
                        }
                    }
                    else {
                        albumArtView.setImageResource(R.drawable.default_playlist_cube);
                    }
                } else {
                    // Other modes remove the tap action and the clear-cache icon.
                    albumArtView.setOnClickListener(null);
                    clearView.setImageBitmap(null);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before dropping the adapter so later data changes do not call into a
        // destroyed fragment, then stops any play task still running.
        if (adapter != null && adapterObserver != null)
            adapter.unregisterDataSetObserver(adapterObserver);
        adapter = null;
        cancelPlayNowTask();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.album_art_header_fragment, null);

        albumArtView = (ImageView) rootView.findViewById(R.id.list_icon);
        // In mode 1 the tap listener is set here too, because applyArguments called from onCreate
        // had no view to attach it to.
        if (query.getMode() == 1) {
            albumArtView.setOnClickListener(this);
        }
        clearView = (ImageView) rootView.findViewById(R.id.clear_cache_button);

        titleView = (TextView) rootView.findViewById(R.id.title_text);
        updateTitle();

        countView = (TextView) rootView.findViewById(R.id.count_text);
        updateCountText(elementCount);

        refreshAlbumArt();
        return rootView;
    }

    private void updateTitle() {
        if (titleView != null) {
            // Playlist lists are titled with the playlist name from the arguments; all others use
            // the query's collection name.
            if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(query.getTypeOfItem())) {
                titleView.setText(playlistName);
            } else {
                titleView.setText(query.getCollectionName());
            }
        }
    }

    /**
     * An explicit path wins: http paths are loaded through loadAlbumArt, other paths are decoded
     * straight from disk, and an empty path falls back to searching the adapter.
     */
    private void refreshAlbumArt() {
        if (!TextUtils.isEmpty(albumArtPath)) {

            if (albumArtPath.startsWith("http")) {
                // The downloader needs an item, so one is built whose file name and content token
                // are the decimal string of the path's hashCode, giving each URL a repeatable key.
                SongDescriptionItem song = new SongDescriptionItem();
                song.setFileName(String.valueOf(albumArtPath.hashCode()));
                song.setContentToken(song.getFileName());
                song.setAlbumArtPath(albumArtPath);

                loadAlbumArt(song, albumArtPath);
            } else {
                setImageFromPath(albumArtView, albumArtPath);
            }
        } else {
            requestAlbumArt();
        }
    }

    /**
     * Moves the observer from any earlier adapter to the new one, so only one adapter drives the
     * header; a null adapter throws at registerDataSetObserver. With no explicit art path the
     * observer runs at once, so items already loaded are searched.
     */
    public final void setAdapter(AbstractDescriptionItemAdapter<DescriptionItem> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(adapterObserver);
        if (TextUtils.isEmpty(albumArtPath)) {
            adapterObserver.onChanged();
        }
    }

    private void updateCountText(int itemCount) {

        if (countView != null) {

            // The album count format is used only when collectionType equals
            // "ALBUM_WITH_SPECIFIC_ARTIST"; with its default of "", the element count format is
            // used.
            if ("ALBUM_WITH_SPECIFIC_ARTIST".equals(collectionType)) {
                countView.setText(String.format(getString(R.string.album_count_format), String.valueOf(itemCount)));
            } else {
                int length = itemCount;

                countView.setText(String.format(getString(R.string.element_count_format), String.valueOf(length)));
            }

        }
    }

    protected final void requestAlbumArt() {
        DescriptionItem albumArtDescriptionItem = null;
        Activity activity = this.getActivity();
        if (adapter != null && activity != null && !thumbnailRequested) {

            String albumArtPathNew = null;

            // Scans items in order and stops at the first non-empty art path; items that are
            // neither song nor song group are passed over. Example: with another item type at 0
            // and a song with art at 1, the loop ends after i = 1, and albumArtDescriptionItem is
            // that song, which loadAlbumArt then uses.
            for (int i = 0; i < adapter.getCount() && TextUtils.isEmpty(albumArtPathNew); i++) {
                albumArtDescriptionItem = adapter.getItemOrNull(i);

                if (albumArtDescriptionItem instanceof SongDescriptionItem) {
                    albumArtPathNew = ((SongDescriptionItem) albumArtDescriptionItem).getAlbumArtPath(mApiConfigManager);
                } else if (albumArtDescriptionItem instanceof SongGroupsDescriptionItem) {
                    albumArtPathNew = ((SongGroupsDescriptionItem) albumArtDescriptionItem).getAlbumArtPath(
                            mApiConfigManager, true);
                }
            }

            if (!TextUtils.isEmpty(albumArtPathNew)) {
                loadAlbumArt(albumArtDescriptionItem, albumArtPathNew);
            } else {
                mLog.debug("AlbumArtHeaderFragment", "albumArtPath is null");
            }
        } else {
            mLog.debug("AlbumArtHeaderFragment", "mThumbnailAlreadyRequested: %b, mListAdapter: %s", thumbnailRequested,
                    adapter);
        }
    }

    /**
     * A null item does nothing and leaves thumbnailRequested false. Any pending download matching
     * the same bundle and callback is cancelled before a new load starts.
     */
    private void loadAlbumArt(DescriptionItem song, String albumArtPath) {

        if (song != null) {

            final Bundle bundle = mBundleHelper.createAlbumArtBundle(song, albumArtPath);
            if (mAdHocDownloader != null)
            {
                mAdHocDownloader.cancelBundleRequest(bundle, downloadCallback);
            }

            // Only the "http:" and "https:" prefixes count as network here. The validator is
            // created with this fragment as listener and the URL as its tag, and its result
            // arrives in onValidated or onNotValidated.
            final boolean isNetworkAlbumArtPath = albumArtPath.startsWith("http:") || albumArtPath.startsWith("https:");
            if (isNetworkAlbumArtPath) {
                cacheValidator = mLocalCacheValidatorFactory.create(this, -1);
                cacheValidator.setTag(albumArtPath);
                cacheValidator.validateWithType(song, ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE);

                mLog.debug("AlbumArtHeaderFragment", "doDownloadAlbumArt, after validate call");
            } else {
                try {
                    // A local path is shown only if the file exists; errors are logged, not
                    // thrown.
                    File file = new File(albumArtPath);
                    if (file.exists()) {
                        setImageFromPath(albumArtView, albumArtPath);
                    }
                } catch (Exception e) {
                    mLog.error("AlbumArtHeaderFragment", "ERROR file not found: %s", albumArtPath);
                }

            }
            thumbnailRequested = true;
        }

    }

    /**
     * Decodes and scales the image on the calling thread, then posts the view changes with
     * runOnUiThread so the download and validator callbacks can call it. A null view, a missing
     * activity or an empty path does nothing, and a null decode leaves the view unchanged.
     */
    protected final void setImageFromPath(ImageView view, String imagePath) {
        try {
            final Activity activity = getActivity();
            if (view != null && activity != null && !TextUtils.isEmpty(imagePath))
            {
                final int side = getResources().getDimensionPixelSize(R.dimen.start_icon_size);
                final Bitmap resizedBm = mPictureHelper.createPicture(imagePath, side, side, true);
                if(resizedBm != null) {
                    final Bitmap scaledIcon = Bitmap.createScaledBitmap(resizedBm, side, side, true);
                    final BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledIcon);
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            view.setImageDrawable(drawable);
                            // Once real art is shown, the clear-cache button gets its icon.
                            clearView.setImageDrawable(getResources().getDrawable(R.drawable.clear_cache));
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLog.debug("AlbumArtHeaderFragment", "Error setImageToIcon: %s", imagePath);
        }
    }

    @Override
    public void onClick(View view) {
        // Only a PagingActivity host can start playback. The previous task is cancelled first, so
        // this fragment leaves at most one play task after each tap.
        final Activity activity = getActivity();
        if (activity instanceof PagingActivity) {
            PagingActivity pactivity = (PagingActivity) activity;
            cancelPlayNowTask();
            playNowTask = mAddCollectionToPlayNowTaskFactory.createTask(pactivity,query,false);
            playNowTask.startTask(-1);
        }
    }

    private void cancelPlayNowTask() {
        if (playNowTask != null) {
            playNowTask.cancelTask();
            playNowTask = null;
        }
    }

    @Override
    public final void onValidated(final int tag1, final DescriptionItem item, final Object tag2) {
        mLog.debug("AlbumArtHeaderFragment", "onContainsLocalCache.called");
        // Shows the validated item's local file and drops the validator reference, since its work
        // is done.
        setImageFromPath(albumArtView, item.getLocalFilePath());
        cacheValidator = null;
    }

    @Override
    public final void onNotValidated(final DescriptionItem item, final Object tag) {
        mLog.debug("AlbumArtHeaderFragment", "onNoLocalCache, tag: %s", tag);
        // The tag is the URL set in loadAlbumArt. URLs that mThumbnailRetryHash.containsUrl
        // already reports are not downloaded again; others are queued with downloadCallback.
        if (!mThumbnailRetryHash.containsUrl((String) tag, 400)) {
            final Bundle bundle = mBundleHelper.createAlbumArtBundle(item, (String) tag);
            mAdHocDownloader.enqueueRequest(bundle, downloadCallback);
        }
        else {
            mLog.debug("AlbumArtHeaderFragment", "bad url already, %s", tag);
        }
        cacheValidator = null;
    }

}
