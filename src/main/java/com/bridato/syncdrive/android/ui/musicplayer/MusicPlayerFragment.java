/*
 * Shows the track currently held by a bound MusicService: title, artist, album, position and
 * duration labels, a seek bar, playback controls and album art. onAttach starts and binds the
 * service. The connection callback registers this fragment as the player listener and fills the
 * UI. Progress callbacks then reach the views through a shared PlayerProgressRunnable on the UI
 * thread. Album art comes from a local cache check, with a queued download as the fallback. The
 * last shown labels go to preferences when the view is destroyed and come back in onCreate. An
 * options menu runs share, favorite, details, download and add-to-playlist actions on the current
 * song.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.CopyRightActionType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTask.PlayNowTaskCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionAction;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController.PermissionType;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader$AdHocDownloaderCallback;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator$LocalCacheValidatorListener;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AlbumsListAdapter;
import com.bridato.syncdrive.android.ui.adapters.AlbumsListAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.PermissionHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsAction;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.gui.fragments.OnSwitchViewListener;
import com.bridato.syncdrive.android.ui.gui.widget.MusicControlsView;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * One instance acts as the click listener, the seek bar listener, the file-action listener, the
 * music player listener and the cache validator listener. Subclasses can change the layout, the
 * album art size and whether controls are shown through showControls, getLayoutId and
 * getAlbumArtSize.
 */
public class MusicPlayerFragment extends AbstractBaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        Constants, FileActionListener, MusicPlayerListener, LocalCacheValidator$LocalCacheValidatorListener {
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every use below
     * checks for null first.
     */
    protected MusicService musicService;
    /**
     * True while the user drags the seek bar, so progress updates don't move the thumb under the
     * finger.
     */
    protected boolean isTrackingTouch = false;
    protected TextView currentPositionView;
    protected TextView durationView;
    protected TextView songTitleView;
    protected TextView artistView;
    protected TextView albumView;
    protected SeekBar seekBar;
    protected MusicControlsView musicControlsView;
    /**
     * Holds the most recently started details or favorite action.
     */
    protected FileAction pendingAction = null;
    protected View actionView;
    /**
     * The saved* labels start empty, are loaded from preferences in onCreate and written back in
     * onDestroyView. They are shown whenever the service has no current item.
     */
    protected String savedPosition = "";
    protected String savedDuration = "";
    protected String savedSongTitle = "";
    protected String savedArtistTitle = "";
    protected String savedAlbumTitle = "";
    /**
     * Set in onCreate when the arguments carry a non-empty "share_uid". It disables the first four
     * control buttons.
     */
    protected boolean isShared = false;
    /**
     * Created only when the service connects; until then onPlayProgressChanged drops every update.
     */
    protected MusicPlayerFragment.PlayerProgressRunnable progressRunnable;
    /**
     * The item last seen in a progress callback; a change of reference triggers a menu refresh.
     */
    protected PlayNowDescriptionItem currentItem;
    /**
     * The item whose labels and art were last loaded by updateUiFromService. onCreateView clears
     * it so a new view reloads everything.
     */
    protected PlayNowDescriptionItem currentPlayNowItem;
    protected ImageView albumArtView;
    /**
     * Written by setImageToIcon on the calling thread and read by the runnable it posts to the UI
     * thread.
     */
    protected Bitmap albumArtBitmap;
    /**
     * Created lazily in onOptionsItemSelected and released in onDestroy.
     */
    protected PermissionController permissionController;
    /**
     * Kept until onValidated or onNotValidated reports back, then set to null.
     */
    protected LocalCacheValidator cacheValidator;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * fragment. onPlayerStateChanged posts UI refreshes to it.
     */
    private final Handler handler = new Handler();
    /**
     * Taken from the "delayed_dismiss_dialog" argument of each accepted action; it decides whether
     * a favorite change dismisses the progress dialog.
     */
    private boolean delayDismissDialog;
    /**
     * Receives album art downloads. A success decodes the downloaded file into albumArtView. A
     * failed request whose bundle holds an album art path records that URL with code 400 in the
     * retry hash, so onNotValidated stops queueing it.
     */
    private AdHocDownloader$AdHocDownloaderCallback<Path> downloadCallback = new AdHocDownloader$AdHocDownloaderCallback<Path>() {
        public void onSuccess(Object requestID, Path downloadedPath) {
            MusicPlayerFragment.this.mLog.debug("MusicPlayerFragment", "onSuccess(%s, %s)", requestID, downloadedPath);
            MusicPlayerFragment.this.setImageToIcon(MusicPlayerFragment.this.albumArtView, downloadedPath.getPath());
        }

        public void onError(Object requestID, String reason) {
            MusicPlayerFragment.this.mLog.debug("MusicPlayerFragment", "onError(%s), reason: %s", requestID, reason);
        }

        // Only bundles carrying "music_song_album_art_path" update the art; any other completed
        // download is ignored here.
        public void onSuccess(Object requestID, Bundle originalRequestbundle, Path downloadedPath) {
            MusicPlayerFragment.this.mLog.debug("MusicPlayerFragment", "onSuccess(%s, %s)", requestID, downloadedPath);
            if (originalRequestbundle.containsKey("music_song_album_art_path")) {
                MusicPlayerFragment.this.setImageToIcon(MusicPlayerFragment.this.albumArtView, downloadedPath.getPath());
            }

        }

        // The failing URL is read from the request bundle, not from the reason string, which may
        // be null.
        public void onError(Object requestID, Bundle orginalRequestBundle, String reason) {
            MusicPlayerFragment.this.mLog.debug("MusicPlayerFragment", "onError(%s), reason: %s", requestID, reason);
            if (orginalRequestBundle.containsKey("music_song_album_art_path")) {
                String albumArtUrl = orginalRequestBundle.getString("music_song_album_art_path");
                MusicPlayerFragment.this.mThumbnailRetryHash.insertErrorCode(albumArtUrl, 400, false);
            }

        }

        // Routed to the three-argument onSuccess with a null request id.
        @Override
        public void onDownloaded(Path downloadedPath, Bundle originalRequestBundle) {
            onSuccess(null, originalRequestBundle, downloadedPath);
        }

        // Any non-null bundle is handed to the error path with a null reason, so the URL lands in
        // the retry hash; false is always returned.
        @Override
        public boolean onFinishedWithBundle(Bundle originalRequestBundle) {
            if (originalRequestBundle != null) {
                onError(null, originalRequestBundle, null);
            }
            return false;
        }

        @Override
        public void onPauseChanged(int pauseReasons, boolean running) {
        }
    };
    /**
     * Bridges the bound MusicService to this fragment. The connect path rebuilds the progress
     * runnable before subscribing, so the first progress callback already has a runnable to fill.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MusicPlayerFragment.this.mLog.error("MusicPlayerFragment", "MusicService Connected");
            MusicPlayerFragment.this.progressRunnable = MusicPlayerFragment.this.new PlayerProgressRunnable();
            // The cast requires the binder to be the local binder of MusicService in the same
            // process; any other binder throws ClassCastException.
            MusicPlayerFragment.this.musicService = ((MusicService.LocalBinder)binder).getService();
            MusicPlayerFragment.this.clearServiceState();
            MusicPlayerFragment.this.musicService.addListener(MusicPlayerFragment.this);
            // Fills the views at once so the current track shows without waiting for a player
            // callback.
            MusicPlayerFragment.this.updateUiFromService();
            if (MusicPlayerFragment.this.musicControlsView != null) {
                MusicPlayerFragment.this.musicControlsView.setMusicService(MusicPlayerFragment.this.musicService);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MusicPlayerFragment.this.mLog.error("MusicPlayerFragment", "MusicService Disconnected");
            if (MusicPlayerFragment.this.musicService != null) {
                MusicPlayerFragment.this.musicService.removeListener(MusicPlayerFragment.this);
            }
            MusicPlayerFragment.this.musicService = null;
            if (MusicPlayerFragment.this.musicControlsView != null) {
                MusicPlayerFragment.this.musicControlsView.setMusicService(MusicPlayerFragment.this.musicService);
            }

        }
    };
    /**
     * Taken from the current play-now item each time a menu item is handled. The playlist dialog
     * callbacks and onActivityResult read it later; it is not kept in the saved instance state.
     */
    SongDescriptionItem selectedSong;
    /**
     * Built on the first playlist dialog and refreshed on later ones.
     */
    AlbumsListAdapter playlistsAdapter;
    /**
     * Non-null while the playlist selection dialog is open. It is saved in onSaveInstanceState and
     * used by onStart to reopen the dialog after re-creation.
     */
    String dialogTitle;
    @Inject
    Context mContext;
    @Inject
    PreferencesEndPoint mPreferences;
    @Inject
    Converter mConverter;
    @Inject
    Resources mResources;
    @Inject
    PlayNowTaskFactory mPlayNowTaskFactory;
    @Inject
    BundleHelper mBundleHelper;
    @Inject
    Provider<BundleHelper> mBundleHelperProvider;
    @Inject
    AdHocDownloader mAdHocDownloader;
    @Inject
    DownloadHelper mDownloadHelper;
    @Inject
    RetrieveDetailsActionFactory mRetrieveDetailsActionFactory;
    @Inject
    FavoriteFileActionFactory mFavoriteFileActionFactory;
    @Inject
    UpdateItemInfoActionFactory mUpdateItemInfoActionFactory;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;
    @Inject
    AlbumsListAdapterFactory mAlbumsListAdapterFactory;
    @Inject
    NewAlbumHelperFactory mNewAlbumHelperFactory;
    @Inject
    DialogFactory mDialogFactory;
    @Inject
    VaultSyncManager mVaultSyncManager;
    @Inject
    PictureHelper mPictureHelper;
    @Inject
    ThumbnailRetryHash mThumbnailRetryHash;
    @Inject
    LocalCacheValidatorFactory mLocalCacheValidatorFactory;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public MusicPlayerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // With no arguments, isShared stays false and every control button is enabled.
        if (this.getArguments() != null) {
            this.isShared = !TextUtils.isEmpty(this.getArguments().getString("share_uid"));
        }

        // Restores the labels persisted by onDestroyView; onCreateView and updateUiFromService
        // display them until the service reports a track.
        this.savedPosition = this.mPreferences.getString("music_player_saved_current_position");
        this.savedDuration = this.mPreferences.getString("music_player_saved_duration");
        this.savedSongTitle = this.mPreferences.getString("music_player_song_title");
        this.savedArtistTitle = this.mPreferences.getString("music_player_artist_title");
        this.savedAlbumTitle = this.mPreferences.getString("music_player_album_title");
    }

    /**
     * Binding through the application context ties the connection to the process rather than the
     * activity. Starting the service first keeps it running after unbind. The bind is skipped when
     * a service reference already exists.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (this.musicService == null) {
            Context appContext = activity.getApplicationContext();
            appContext.startService(new Intent(appContext, MusicService.class));
            appContext.bindService(new Intent(appContext, MusicService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (container != null) {
            // Clearing this makes the next updateUiFromService treat the service's item as new and
            // reload its labels and art into the fresh views.
            this.currentPlayNowItem = null;
            view = inflater.inflate(this.getLayoutId(), (ViewGroup)null);
            this.albumArtView = (ImageView)view.findViewById(R.id.album_img);
            this.showDefaultAlbumArt();
            this.currentPositionView = (TextView)view.findViewById(R.id.current_position);
            this.durationView = (TextView)view.findViewById(R.id.duration);
            this.songTitleView = (TextView)view.findViewById(R.id.song_title);
            this.songTitleView.setText(this.savedSongTitle);
            this.artistView = (TextView)view.findViewById(R.id.artist_name);
            this.artistView.setText(this.savedArtistTitle);
            this.albumView = (TextView)view.findViewById(R.id.album_title);
            if (this.albumView != null) {
                this.albumView.setText(this.savedAlbumTitle);
            }

            this.seekBar = (SeekBar)view.findViewById(R.id.seek_bar);
            if (this.seekBar != null) {
                this.seekBar.setOnSeekBarChangeListener(this);
            }

            this.musicControlsView = (MusicControlsView)view.findViewById(R.id.player_controls);
            this.musicControlsView.setShowControls(this.showControls());
            // The first four buttons follow isShared; the fifth is always enabled.
            this.musicControlsView.setButtonsEnabled(!this.isShared, !this.isShared, !this.isShared, !this.isShared, true);
            // The action bar view exists only on tablets; updateUiFromService shows or hides it by
            // permission.
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                this.actionView = view.findViewById(R.id.actionbar);
            }

            // Both views route to onClick, which is empty here; subclasses can override it.
            View focusableView = view.findViewById(R.id.media_nav);
            if (focusableView != null) {
                focusableView.setOnClickListener(this);
            }

            focusableView = view.findViewById(R.id.album_img_holder);
            if (focusableView != null) {
                focusableView.setOnClickListener(this);
            }
        }

        return view;
    }

    /**
     * Hook for subclasses; the value also goes to musicService.skip in the options menu.
     */
    protected boolean showControls() {
        return true;
    }

    protected int getLayoutId() {
        return R.layout.music_player_fragment;
    }

    /**
     * Twice the largest image dimension: a 300 px dimen yields 600, used as both width and height
     * when decoding art.
     */
    protected int getAlbumArtSize() {
        return this.getResources().getDimensionPixelSize(R.dimen.largest_image_spec_size) << 1;
    }

    /**
     * Called on connect with the service already set; it schedules a foreground check with false.
     */
    protected void clearServiceState() {
        if (this.musicService != null) {
            this.musicService.scheduleForegroundCheck(false);
        }

    }

    @Override
    public void onDestroyView() {
        if (this.currentPositionView != null) {
            this.savedPosition = this.currentPositionView.getText().toString();
        }

        if (this.durationView != null) {
            this.savedDuration = this.durationView.getText().toString();
        }

        if (this.songTitleView != null) {
            this.savedSongTitle = this.songTitleView.getText().toString();
        }

        if (this.artistView != null) {
            this.savedArtistTitle = this.artistView.getText().toString();
        }

        if (this.albumView != null) {
            this.savedAlbumTitle = this.albumView.getText().toString();
        }

        this.mPreferences.putString("music_player_saved_current_position", this.savedPosition);
        this.mPreferences.putString("music_player_saved_duration", this.savedDuration);
        this.mPreferences.putString("music_player_song_title", this.savedSongTitle);
        this.mPreferences.putString("music_player_artist_title", this.savedArtistTitle);
        this.mPreferences.putString("music_player_album_title", this.savedAlbumTitle);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.musicService != null) {
            this.musicService.removeListener(this);
            if (this.musicControlsView != null) {
                this.musicControlsView.setMusicService((MusicService)null);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.resetServiceState();
        if (this.musicService != null) {
            this.musicService.addListener(this);
            if (this.musicControlsView != null) {
                this.musicControlsView.setMusicService(this.musicService);
            }
        }

    }

    /**
     * Schedules a foreground check with false, once a service is bound.
     */
    public void resetServiceState() {
        if (this.musicService != null) {
            this.musicService.scheduleForegroundCheck(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        this.mLog.debug("MusicPlayerFragment", "context MenuItem title=%s, id=%d", item.getTitle(), itemId);
        PlayNowDescriptionItem playnowItem = this.getCurrentPlayNowItem();
        if (playnowItem == null) {
            return false;
        } else {
            this.selectedSong = playnowItem.getSongDescriptionItem();
            if (this.selectedSong == null) {
                return true;
            } else {
                DescriptionItem singleItem = this.selectedSong;
                if (this.permissionController == null) {
                    this.permissionController = new PermissionController(this.getActivity(), this.mLog);
                }

                boolean validRefresh = true;
                // A single item is checked, hence the count of 1.
                PermissionController.PermissionType permissionEvaluation = this.permissionController.getItemPermission(PermissionHelper.getPermissionAction(itemId), singleItem, 1);
                boolean shouldFetchMetadata;
                if (permissionEvaluation == PermissionController.PermissionType.NOT_PERMITTED) {
                    validRefresh = false;
                } else if (permissionEvaluation == PermissionController.PermissionType.NOT_TRANSCODED) {
                    // True only for folder items; it decides whether the details bundle asks for
                    // metadata.
                    shouldFetchMetadata = singleItem instanceof FolderDescriptionItem;
                    UpdateItemInfoAction action = this.mUpdateItemInfoActionFactory.create(this.getActivity(), singleItem, itemId);
                    Bundle bundle = this.mBundleHelperProvider.get().createDetailsBundle(singleItem, 1, shouldFetchMetadata, singleItem.getFileType());
                    action.execute(bundle, this);
                    validRefresh = false;
                }

                if (validRefresh) {
                    shouldFetchMetadata = this.selectedSong.getCopyrighted();
                    this.mBundleHelperProvider.get();
                    if (itemId == R.id.id_0399) {
                        if (shouldFetchMetadata) {
                            this.mBaseActivityUtils.startCopyRightActivity(this.getActivity(), CopyRightActionType.SEND);
                        } else {
                            List<DescriptionItem> shareItems = new ArrayList();
                            shareItems.add(this.selectedSong);
                            this.mShareOptionsHelper.shareList(this.getActivity(), shareItems, new ListQueryDto("PLAYLISTS"), false, true);
                        }

                        return true;
                    }

                    // Skips the current track in the service, then runs a play-now task of type 5
                    // on the item. On success, a host activity implementing OnSwitchViewListener
                    // switches views; onError only returns true.
                    if (itemId == R.id.id_03ce) {
                        if (playnowItem == null) {
                            return super.onOptionsItemSelected(item);
                        }

                        this.musicService.skip((PlayNowTaskCallback)null, this.showControls());
                        AbstractGuiCallback<Object> playNowCallback = new AbstractGuiCallback<Object>() {
                            @Override
                            public final void onSuccess(Object o) {
                                FragmentActivity fragmentActivity = MusicPlayerFragment.this.getActivity();
                                if (fragmentActivity instanceof OnSwitchViewListener) {
                                    OnSwitchViewListener switchViewActivity = (OnSwitchViewListener)fragmentActivity;
                                    switchViewActivity.onSwitchView();
                                }

                            }

                            @Override
                            public final boolean onError(Exception e) {
                                return true;
                            }
                        };
                        // The task is skipped when the fragment is detached, though the skip above
                        // has already happened.
                        if (this.getActivity() != null) {
                            PlayNowTask task = this.mPlayNowTaskFactory.create(playNowCallback, 5);
                            task.execute(playnowItem);
                        }

                        return true;
                    }

                    if (itemId == R.id.menu_item_download) {
                        this.mDownloadHelper.downloadItem(this.selectedSong, false, false);
                        return true;
                    }

                    if (itemId == R.id.menu_item_details) {
                        // The static bundle helper is used here, with no metadata fetch; the
                        // action reports back through onActionAccepted or onActionRejected on this
                        // fragment.
                        Bundle bundle = BundleHelper.createDetailsBundle(this.selectedSong, 1, false, this.selectedSong.getFileType());
                        this.pendingAction = this.mRetrieveDetailsActionFactory.create(this.getActivity());
                        this.pendingAction.execute(bundle, this);
                        return true;
                    }

                    // The menu item's title becomes the dialog title and is kept for re-creation.
                    if (itemId == R.id.id_0395) {
                        this.showNewPlaylistDialog(item.getTitle().toString());
                        return true;
                    }

                    // Ids other than the two favorite ids land here. id_0398 mirrors id_0399 but
                    // passes true as shareList's first flag, and every id in this branch then goes
                    // to super.
                    if (itemId != R.id.id_03bb && itemId != R.id.id_03b7) {
                        if (itemId == R.id.id_0398) {
                            if (shouldFetchMetadata) {
                                this.mBaseActivityUtils.startCopyRightActivity(this.getActivity(), CopyRightActionType.SEND);
                            } else {
                                List<DescriptionItem> shareItems = new ArrayList();
                                shareItems.add(this.selectedSong);
                                this.mShareOptionsHelper.shareList(this.getActivity(), shareItems, new ListQueryDto("PLAYLISTS"), true, true);
                            }
                        }

                        return super.onOptionsItemSelected(item);
                    }

                    // id_03bb adds the song to favorites and id_03b7 removes it. The action
                    // reports back through onActionAccepted.
                    List<DescriptionItem> favItems = new ArrayList();
                    favItems.add(this.selectedSong);
                    boolean addToFavorites = itemId == R.id.id_03bb;
                    this.pendingAction = this.mFavoriteFileActionFactory.createAction(this.getActivity(), favItems, addToFavorites);
                    Bundle bundle = this.mBundleHelperProvider.get().createDismissBundle(false);
                    this.pendingAction.execute(bundle, this);
                    return true;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Position 0 of the dialog launches the new-playlist screen with the song's repo path. Any
     * other position takes that adapter entry as a group and adds the song to it. Every outcome,
     * cancel included, clears dialogTitle. The title is set after the dialog is shown, so it stays
     * non-null while the dialog is open.
     */
    private void showNewPlaylistDialog(String title) {
        SelectionDialog$OnItemSelectionListener listener = new SelectionDialog$OnItemSelectionListener() {
            @Override
            public final void onItemSelected(int selectedPosition) {
                MusicPlayerFragment.this.dialogTitle = null;
                if (selectedPosition == 0) {
                    if (MusicPlayerFragment.this.selectedSong != null) {
                        String songPath = MusicPlayerFragment.this.selectedSong.getSingleDescriptionItemRepoPath();
                        String[] params = new String[]{songPath};
                        MusicPlayerFragment.this.mNewAlbumHelperFactory.create(MusicPlayerFragment.this.getActivity()).launchNewAlbumActivity(params, R.string.new_playlist_title, "PLAYLISTS", true, false);
                    }
                } else {
                    // The adapter entry is cast to GroupDescriptionItem; addSongToGroup ignores a
                    // null entry.
                    GroupDescriptionItem item = (GroupDescriptionItem)MusicPlayerFragment.this.playlistsAdapter.getItemAt(selectedPosition);
                    MusicPlayerFragment.this.addSongToGroup(item);
                }

            }

            @Override
            public final void onSelectionCancelled() {
                MusicPlayerFragment.this.dialogTitle = null;
            }
        };
        if (this.playlistsAdapter == null) {
            // The host activity must be a PagingActivity, or this cast throws ClassCastException.
            this.playlistsAdapter = this.mAlbumsListAdapterFactory.create((PagingActivity)this.getActivity(), "PLAYLISTS");
        } else {
            this.playlistsAdapter.refreshList();
        }

        this.mNewAlbumHelperFactory.create(this.getActivity()).showAlbumSelectionDialog(listener, this.playlistsAdapter, title);
        this.dialogTitle = title;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a non-empty title is stored, so a closed dialog is not reopened.
        if (!TextUtils.isEmpty(this.dialogTitle)) {
            savedInstanceState.putString("dialog_title", this.dialogTitle);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is removed from the bundle once read; onStart reopens the dialog from it.
        if (savedInstanceState != null && savedInstanceState.containsKey("dialog_title")) {
            this.dialogTitle = (String)savedInstanceState.get("dialog_title");
            savedInstanceState.remove("dialog_title");
        }

    }

    /**
     * Does nothing unless both the group and a selected song exist; passes this fragment as the
     * listener for the album update.
     */
    protected final void addSongToGroup(GroupDescriptionItem item) {
        if (item != null && this.selectedSong != null) {
            this.mNewAlbumHelperFactory.create(this.getActivity()).updateAlbums(null, this.selectedSong, item, 1, this);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 with RESULT_OK delivers a playlist name. A new playlist
        // group is built from it and the selected song is added.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            String playListName = data.getStringExtra("playlist_name");
            GroupDescriptionItem group = new SongGroupsDescriptionItem("PLAYLISTS");
            group.setCollectionName(playListName);
            // selectedSong is not restored after re-creation, so the new group is only filled
            // while the fragment instance survives.
            if (this.selectedSong != null) {
                this.addSongToGroup(group);
            }
        }

    }

    /**
     * The placeholder image shown before any art loads and whenever the service has no current
     * item.
     */
    private void showDefaultAlbumArt() {
        if (this.albumArtView != null) {
            this.albumArtView.setImageResource(R.drawable.ic_0064);
        }

    }

    @Override
    public void onDestroy() {
        if (this.currentPlayNowItem != null) {
            SongDescriptionItem songDescriptionItem = this.currentPlayNowItem.getSongDescriptionItem();
            if (songDescriptionItem != null) {
                String albumArtUrl = songDescriptionItem.getAlbumArtPath(this.mApiConfigManager);
                Bundle albumArtBundle = this.mBundleHelper.createAlbumArtBundle(songDescriptionItem, albumArtUrl);
                this.startAdHocDownload(albumArtBundle);
            }
        }

        if (this.permissionController != null) {
            this.permissionController.clearContext();
            this.permissionController = null;
        }

        this.mDialogFactory.dismissProgressDialog(false);
        if (this.musicService != null) {
            this.musicService.removeListener(this);
        }

        if (this.albumArtView != null) {
            this.albumArtView.setImageBitmap((Bitmap)null);
        }

        this.albumArtBitmap = null;
        this.updateMiniPlayerState();
        Activity currentActivity = this.getActivity();
        if (currentActivity != null && this.musicService != null) {
            try {
                currentActivity.getApplicationContext().unbindService(this.serviceConnection);
            } catch (Exception e) {
            }
        }

        super.onDestroy();
    }

    protected void updateMiniPlayerState() {
        // Stores 2 under "MiniMusicPlayerFragment" while the service is Playing or Preparing. In
        // any other state it stores 0 and schedules a foreground check with false. Nothing is
        // written when no service is bound.
        if (this.musicService != null) {
            MusicPlayerListener.State state = this.musicService.getState();
            if (state != MusicPlayerListener.State.Playing && state != MusicPlayerListener.State.Preparing) {
                this.mPreferences.putInt("MiniMusicPlayerFragment", 0);
                this.musicService.scheduleForegroundCheck(false);
            } else {
                this.mPreferences.putInt("MiniMusicPlayerFragment", 2);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        this.updateUiFromService();
        if (!TextUtils.isEmpty(this.dialogTitle)) {
            this.showNewPlaylistDialog(this.dialogTitle);
        }

    }

    /**
     * Three cases: with no service it does nothing. With no current item it shows the saved
     * labels, the default art and an empty seek bar. With an item that differs by reference from
     * currentPlayNowItem it reloads labels, action bar visibility and art. The same item again
     * changes nothing, so repeated calls are cheap.
     */
    protected final void updateUiFromService() {
        if (this.musicService != null) {
            PlayNowDescriptionItem currentItem = this.musicService.getCurrentItem();
            if (currentItem == null) {
                if (this.songTitleView != null) {
                    this.songTitleView.setText(this.savedSongTitle);
                }

                if (this.artistView != null) {
                    this.artistView.setText(this.savedArtistTitle);
                }

                if (this.albumView != null) {
                    this.albumView.setText(this.savedAlbumTitle);
                }

                this.showDefaultAlbumArt();
                if (this.seekBar != null) {
                    // Progress and max both drop to 0, so the seek bar shows empty until progress
                    // callbacks arrive.
                    this.seekBar.setProgress(0);
                    this.seekBar.setMax(0);
                }

                if (this.currentPositionView != null) {
                    this.currentPositionView.setText(this.savedPosition);
                }

                if (this.durationView != null) {
                    this.durationView.setText(this.savedDuration);
                }
            } else if (currentItem != this.currentPlayNowItem) {
                // The default art is shown first so the previous track's image never sits under
                // the new title while the new art loads.
                this.showDefaultAlbumArt();
                this.currentPlayNowItem = currentItem;
                SongDescriptionItem itemDescription = currentItem.getSongDescriptionItem();
                if (itemDescription != null) {
                    // Without an author only the title changes; the artist view keeps its previous
                    // text.
                    if (itemDescription.getAuthor() != null) {
                        if (this.songTitleView != null) {
                            this.savedSongTitle = itemDescription.getDisplayedTitle();
                            this.songTitleView.setText(this.savedSongTitle);
                        }

                        if (this.artistView != null) {
                            this.savedArtistTitle = itemDescription.getAuthor();
                            this.artistView.setText(this.savedArtistTitle);
                        }
                    } else if (this.songTitleView != null) {
                        this.savedSongTitle = itemDescription.getDisplayedTitle();
                        this.songTitleView.setText(this.savedSongTitle);
                    }

                    if (this.albumView != null) {
                        this.savedAlbumTitle = itemDescription.getCollectionName();
                        this.albumView.setText(this.savedAlbumTitle);
                    }

                    // The action bar follows the permission of menu id id_0399 for this song. 0 is
                    // View.VISIBLE and 8 is View.GONE. The controller is built with a null context
                    // only for this one check.
                    if (this.actionView != null) {
                        PermissionController permissionController = new PermissionController((Context)null, this.mLog);
                        PermissionAction itemAction = PermissionHelper.getPermissionAction(R.id.id_0399);
                        PermissionType type = permissionController.getItemPermission(itemAction, itemDescription, 1);
                        this.actionView.setVisibility(type != PermissionType.NOT_PERMITTED ? 0 : 8);
                    }

                    SongDescriptionItem albumArtDescription = new SongDescriptionItem();
                    String albumArtUrl = itemDescription.getAlbumArtPath(this.mApiConfigManager);
                    albumArtDescription.setFileName(String.valueOf(albumArtUrl.hashCode()));
                    albumArtDescription.setContentToken(albumArtDescription.getFileName());
                    albumArtDescription.setAlbumArtPath(albumArtUrl);
                    Bundle albumArtBundle = this.mBundleHelper.createAlbumArtBundle(itemDescription, albumArtUrl);
                    this.startAdHocDownload(albumArtBundle);
                    // The URL is stored as the validator's tag so onNotValidated can queue a
                    // download for it. The result arrives at onValidated or onNotValidated.
                    this.cacheValidator = this.mLocalCacheValidatorFactory.create(this, -1);
                    this.cacheValidator.setTag(albumArtUrl);
                    this.cacheValidator.validateWithType(albumArtDescription, ValueType.IMAGE);
                }
            }
        }

    }

    private void startAdHocDownload(Bundle bundle) {
        if (this.mAdHocDownloader != null) {
            this.mAdHocDownloader.cancelBundleRequest(bundle, this.downloadCallback);
        }

    }

    /**
     * Decodes the file on the calling thread as a square bitmap of getAlbumArtSize pixels, then
     * posts the assignment to the UI thread. A null view or an empty path does nothing. With no
     * activity the bitmap is decoded but never shown. Any exception is logged at debug level and
     * otherwise ignored.
     */
    protected final void setImageToIcon(final ImageView imageView, String localPath) {
        try {
            if (imageView != null && !TextUtils.isEmpty(localPath)) {
                int size = this.getAlbumArtSize();
                this.albumArtBitmap = this.mPictureHelper.createPicture(localPath, size, size, true);
                if (this.albumArtBitmap != null) {
                    Activity activity = this.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(MusicPlayerFragment.this.albumArtBitmap);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            this.mLog.debug("MusicPlayerFragment", "Error setImageToIcon: %s, e: %s", localPath, e);
        }

    }

    /**
     * Track changes reach the UI through onPlayerStateChanged and onPlayProgressChanged instead.
     */
    @Override
    public final void onPlayNowItemChanged(PlayNowDescriptionItem nowItem) {
    }

    /**
     * Only the Playing state triggers a refresh. It is posted through the handler so
     * updateUiFromService runs on the handler's thread, not inside the service callback.
     */
    @Override
    public final void onPlayerStateChanged(MusicPlayerListener.State state) {
        this.mLog.debug("MusicPlayerFragment", "onMusicPlayerStatusChanged(%s)", state);
        if (state == MusicPlayerListener.State.Playing) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MusicPlayerFragment.this.updateUiFromService();
                }
            });
        }

    }

    @Override
    public final void onPlayProgressChanged(PlayNowDescriptionItem nowItem, int currentPosition, int durationInMillis) {
        if (this.progressRunnable != null) {
            if (this.currentItem != nowItem) {
                this.currentItem = nowItem;
                FragmentActivity activity = this.getActivity();
                if (activity != null) {
                    activity.supportInvalidateOptionsMenu();
                }
            }

            this.progressRunnable.setProgress(currentPosition, durationInMillis);
            Activity act = this.getActivity();
            if (act != null) {
                act.runOnUiThread(this.progressRunnable);
            }
        }

    }

    @Override
    public final boolean onActionAccepted(FileAction action) {
        this.mLog.debug("MusicPlayerFragment", "actionPerformed(%s)", action);
        boolean result = true;
        if (action.getArguments() != null) {
            this.delayDismissDialog = action.getArguments().getBoolean("delayed_dismiss_dialog");
        }

        if (action instanceof UpdatePlaylistsAlbumsAction) {
            this.mPreferencesEndPoint.putLong("data_change_type_album_timestamp", System.currentTimeMillis());
        } else if (action instanceof FavoriteFileAction) {
            boolean favorite = ((FavoriteFileAction)action).isFavorite();
            PlayNowDescriptionItem nowPlayingItem = this.getCurrentPlayNowItem();
            // This line needs a bound service with a current item, because getCurrentPlayNowItem
            // returns null otherwise.
            nowPlayingItem.getSongDescriptionItem().setFavorite(favorite);
            if (this.getActivity() != null) {
                this.getActivity().supportInvalidateOptionsMenu();
            }

            if (this.delayDismissDialog) {
                this.mDialogFactory.dismissProgressDialog(true);
            }

            if (this.mApiConfigManager.isVaultSyncEnabled()) {
                this.mVaultSyncManager.markLocalDbDirty();
            }

            this.mPreferencesEndPoint.putLong("data_change_type_favorite_timestamp", System.currentTimeMillis());
            this.mVaultSyncManager.scheduleSync((ListQueryDto)null);
            AbstractGuiCallback<Object> favoriteStatusCallback = new AbstractGuiCallback<Object>() {
                @Override
                public final void onSuccess(Object o) {
                    FragmentActivity fragmentActivity = MusicPlayerFragment.this.getActivity();
                    if (fragmentActivity instanceof OnSwitchViewListener) {
                        OnSwitchViewListener switchViewActivity = (OnSwitchViewListener)fragmentActivity;
                        switchViewActivity.onSwitchView();
                    }

                }

                @Override
                public final boolean onError(Exception e) {
                    return true;
                }
            };
            if (this.getActivity() != null) {
                PlayNowTask task = this.mPlayNowTaskFactory.create(favoriteStatusCallback, 6);
                task.execute(nowPlayingItem, nowPlayingItem.getSongDescriptionItem());
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public final boolean onActionRejected(FileAction action) {
        // Rejections are not handled and always return false.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.currentPositionView != null) {
            this.currentPositionView.setText(String.format("%s", this.mConverter.formatDuration(progress)));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.isTrackingTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.isTrackingTouch = false;
        if (this.musicService != null) {
            this.musicService.seekTo(seekBar.getProgress());
        }

    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public final void onValidated(int status, DescriptionItem item, Object tag) {
        this.setImageToIcon(this.albumArtView, item.getLocalFilePath());
        this.cacheValidator = null;
    }

    @Override
    public final void onNotValidated(DescriptionItem item, Object tag) {
        if (!this.mThumbnailRetryHash.containsUrl((String)tag, 400)) {
            Bundle bundle = this.mBundleHelper.createAlbumArtBundle(item, (String)tag);
            this.mAdHocDownloader.enqueueRequest(bundle, this.downloadCallback);
        } else {
            this.mLog.debug("MusicPlayerFragment", "bad url already, %s", tag);
        }

        this.cacheValidator = null;
    }

    /**
     * Null while no service is bound, as well as when the service has no current item.
     */
    public final PlayNowDescriptionItem getCurrentPlayNowItem() {
        return this.musicService != null ? this.musicService.getCurrentItem() : null;
    }

    /**
     * One instance per service connection, shared by all progress callbacks. setProgress fills it
     * on the callback's thread and run applies it on the UI thread. The labels stay null until
     * setProgress runs with a converter present, and updateUI skips null labels.
     */
    protected class PlayerProgressRunnable implements Runnable {
        public String songCurrentDurationLabel;
        public String songTotalDurationLabel;
        int currentProgressValue;
        int currentDurationValue;

        protected PlayerProgressRunnable() {
        }

        @Override
        public void run() {
            this.updateUI();
        }

        /**
         * Example: setProgress(65000, 200000) stores both numbers and formats each label; updateUI
         * then sets the seek bar max to 200000 and its progress to 65000.
         */
        final void setProgress(int currentProgress, int duration) {
            this.currentProgressValue = currentProgress;
            this.currentDurationValue = duration;
            if (MusicPlayerFragment.this.mConverter != null) {
                this.songTotalDurationLabel = MusicPlayerFragment.this.mConverter.formatDuration(duration);
                this.songCurrentDurationLabel = MusicPlayerFragment.this.mConverter.formatDuration(currentProgress);
            }

        }

        /**
         * Also copies the labels into savedPosition and savedDuration, so onDestroyView persists
         * the latest values shown.
         */
        private void updateUI() {
            if (MusicPlayerFragment.this.currentPositionView != null && this.songCurrentDurationLabel != null) {
                MusicPlayerFragment.this.currentPositionView.setText(this.songCurrentDurationLabel);
                MusicPlayerFragment.this.savedPosition = this.songCurrentDurationLabel;
            }

            if (MusicPlayerFragment.this.durationView != null && this.songTotalDurationLabel != null) {
                MusicPlayerFragment.this.durationView.setText(this.songTotalDurationLabel);
                MusicPlayerFragment.this.savedDuration = this.songTotalDurationLabel;
            }

            // The seek bar is left alone while the user drags, so the thumb stays under the
            // finger; the labels above still update.
            if (MusicPlayerFragment.this.seekBar != null && !MusicPlayerFragment.this.isTrackingTouch) {
                MusicPlayerFragment.this.seekBar.setMax(this.currentDurationValue);
                MusicPlayerFragment.this.seekBar.setProgress(this.currentProgressValue);
            }

        }
    }
}
