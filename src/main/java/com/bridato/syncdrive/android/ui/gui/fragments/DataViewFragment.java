/*
 * Shows the items of one query as a list or a grid, and handles what the user does with them:
 * open, select, share, download, delete, favorite, play and upload. onCreate builds listQuery from
 * the fragment arguments and from group and sort choices stored in mPep. onCreateView then
 * inflates the layout and adds header rows, and bindHeaderView creates the adapter once and
 * attaches it to whichever view is visible. Header rows shift adapter positions, so the click,
 * long-click and action-mode handlers correct positions before looking up items. File-action
 * callbacks, vault sync, a broadcast and named looper messages each trigger a reload of the list.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskOperationCallback;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NewAlbumDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.MessageLooperThread$RefreshListener;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager$OnVaultSyncListener;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager$RequestSyncType;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowState;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTask;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.HelpActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PickerSongsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper;
import com.bridato.syncdrive.android.ui.util.FragmentUIHelper;
import com.bridato.syncdrive.android.ui.util.MixContainersCallback;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Fragment that acts as its own touch, item-click and button-click listener, refresh listener and
 * content picker, so every callback runs against the same listQuery, adapter and selection fields.
 */
@SuppressWarnings("unchecked")
public class DataViewFragment extends AbstractDataFragment<DescriptionItem> implements View.OnTouchListener,
        AdapterView.OnItemClickListener, Constants, MessageLooperThread$RefreshListener, ContentPicker {

    /**
     * Injected collaborators are used only from lifecycle and UI callbacks; none are created here,
     * so each must be set before onCreate runs.
     */
    @Inject
    VaultSyncManager mVaultSyncManager;
    @Inject
    DescriptionFilesVisitorFactory mDescriptionFilesVisitor;
    @Inject
    BatteryState mBatteryState;
    @Inject
    DialogFactory mDialogFactory;
    @Inject
    AddCollectionToPlayNowState mAddCollectionToPlayNowState;
    @Inject
    DeletePlaylistActionFactory mDeletePlaylistActionFactory;
    @Inject
    PlayNowTaskFactory mPlayNowTaskFactory;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    DescriptionItemAdapterFactory mDescriptionItemAdapterFactory;
    @Inject
    ToastFactory mToastFactory;
    @Inject
    Analytics mClientAnalytics;
    @Inject
    UploadFileActionFactory mUploadFileActionFactory;
    @Inject
    FavoriteFileActionFactory mFavoriteFileActionFactory;
    /**
     * Holds the FileAction currently being run: each delete, favorite and upload path stores the
     * new action here first, then reads it back and executes it with this fragment as callback.
     */
    @Inject
    DownloadHelper mDownloadHelper;
    @Inject
    AddCollectionToPlayNowTaskFactory mAddCollectionToPlayNowTaskFactory;
    /**
     * Carries named refresh listeners and the handler that message 240 is dispatched to;
     * onItemSelected registers this fragment under pendingRefreshKey.
     */
    @Inject
    MessageLooperThread mMessageLooperThread;
    @Inject
    FragmentUIHelper mFragmentUIHelper;
    @Inject
    NewAlbumHelperFactory mNewAlbumHelperFactory;
    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;
    @Inject
    FragmentAlbumHelper mFragmentAlbumHelper;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;
    /**
     * A Provider, so each multi-song play in onModeItemClicked takes its handler from get() at the
     * moment of use rather than keeping one in a field.
     */
    @Inject
    Provider<PlayNowHandler> mPlayNowHandlerProvider;
    /**
     * Its selected-items set is shared with the upload footer: updateButtonState adds its size to
     * the adapter selection, and showSelection and onClick clear it.
     */
    @Inject
    UploadStatusUiUpdater mUploadStatusUiUpdater;

    /**
     * Bundle key under which delete and playlist actions receive an item count; its value differs
     * by path, being the adapter count, the selected count or countElements.
     */
    protected static final String EXTRA_ITEM_COUNT = "list item count";

    /**
     * At most one play-now task is kept; cancelPlayNowTask cancels and clears it before any new
     * one is created and again in onDestroy.
     */
    protected AddCollectionToPlayNowTask playNowTask;
    protected Button backupButton;
    protected Button closeButton;

    /**
     * Non-null once addPathHeader has created the parent-folder row; in list mode that row sits at
     * position 0, so click and mode-menu handlers subtract one from positions while it is set.
     */
    protected FolderDescriptionItem headerItem = null;
    /**
     * Set by addNewAlbumHeader when the new-album row is added; onCreateView clears it when the
     * adapter has no header view, so it is non-null only while such a row can exist.
     */
    private NewAlbumDescriptionItem newAlbumItem;
    /**
     * hasNoPath is set when there is neither a path nor a non-handset root; bindHeaderView passes
     * its negation to setPendingReload, and hasHeader to setShowFirstHeader.
     */
    private boolean hasNoPath = false;
    private boolean hasHeader = false;
    private boolean showHeaderView = true;
    /**
     * Set when onCreateModeMenu builds a contextual menu and consumed by the first
     * onModeItemClicked, so a second click on the same menu does nothing until a menu is built
     * again.
     */
    private boolean pendingActionMode = false;
    /**
     * When false, onCreateView binds only if an adapter already exists, so a fresh fragment shows
     * no data until bindHeaderView is called some other way.
     */
    private boolean autoInitData = true;
    boolean nonHandsetRootFolder = false;
    private boolean hideTitle = false;
    /**
     * When true, onDestroy stores the first visible list row under a path key, and setRefreshing
     * reads that key back once and removes it.
     */
    private boolean saveScrollPosition = false;

    protected int numberOfElements = 0;
    /**
     * groupBy starts at 1; sortBy at -1 means no sort chosen, and saveSortBy and saveGroupBy skip
     * -1 so an unset value never overwrites a stored one.
     */
    private int groupBy = 1;
    private int sortBy = -1;
    private boolean isPickerForSharing = false;
    private boolean isPickerForContent = false;
    boolean showUploadView = false;

    /**
     * Key of the named looper listener added when a group item is opened; onResume and
     * onDestroyView remove it, so it is non-null only while that group is open.
     */
    private String pendingRefreshKey;
    /**
     * Read from the show_expiry_date boolean resource and passed to setItemsVisibilityForType when
     * the options menu is prepared.
     */
    private boolean isWideLayout;

    /**
     * Reads every argument into locals or fields, builds listQuery from them, applies sorting from
     * the arguments and then from a stored or passed sortBy, and finally copies the name filters
     * onto the query. Everything later in the fragment reads listQuery, so this must run before
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment
        // at all.
        setHasOptionsMenu(true);

        String type = null;
        String start = null;
        String end = null;
        String order = null;
        String path = null;
        String repoName = null;
        String shareUid = null;
        String collectionName = null;
        String genreName = null;
        String artistName = null;
        String dataRange = null;

        if (getArguments() != null) {
            type = getArguments().getString("adapter_type");
            viewType = getArguments().getByte("fragment_item_type", (byte) 0);
            contentType = getArguments().getInt("MODE", contentType);
            displayMode = getArguments().getByte("adapter_view_mode", displayMode);

            repoName = getArguments().getString("repository");
            path = getArguments().getString("myfiles_path");
            order = getArguments().getString("query");
            showHeaderView = getArguments().getBoolean("show_header_view", true);
            numberOfElements = getArguments().getInt("number_of_elements", numberOfElements);
            nonHandsetRootFolder = getArguments().getBoolean("non_handset_root_folder", false);
            hideTitle = getArguments().getBoolean("hide_fragment_title", false);

            collectionName = getArguments().getString("collection_name");
            genreName = getArguments().getString("genre_name");
            artistName = getArguments().getString("artist_name");
            dataRange = getArguments().getString("DATE_RANGE");

            start = getArguments().getString("field");
            end = getArguments().getString("direction");
            autoInitData = getArguments().getBoolean("auto_init_data_on_create", true);
            showUploadView = getArguments().getBoolean("show_upload_view", false);

            shareUid = getArguments().getString("share_uid");

            // A non-zero menu resource id goes into the inherited pendingPosition, which
            // onCreateOptionsMenu inflates; 0 leaves pendingPosition unchanged.
            int resId = getArguments().getInt("options_menu_res_id", 0);
            if (resId != 0) {
                pendingPosition = resId;
            }

            Bundle arguments = getArguments();
            // Example: type "ALBUMS" with contentType 2 gives key "dvfgb_ALBUMS_2"; a null type is
            // formatted as "null". A "group_by" argument wins over the stored value, and when
            // neither exists the result is -1, so the field keeps its default of 1.
            String key = String.format("dvfgb_%s_%d", type, contentType);
            // The local groupBy shadows the field only inside this block; after the block closes,
            // groupBy again names the field.
            int groupBy = arguments.getInt("group_by", mPep.getInt(key, -1));

            if (groupBy >= 0)
                this.groupBy = groupBy;

            arguments = getArguments();
            // Same lookup as for groupBy, but with prefix "dvfsb_"; saveSortBy writes to this key,
            // so a sort chosen earlier is restored for the same type and content type.
            key = String.format("dvfsb_%s_%d", type, contentType);
            int sortBy = arguments.getInt("sort_by", mPep.getInt(key, -1));

            if (sortBy >= 0)
                this.sortBy = sortBy;

            // filterFlag marks the picker mode; the two flags after it mark picking for sharing or
            // for returned content, and each is checked separately in the handlers below.
            filterFlag = getArguments().getBoolean("is_picker");
            isPickerForSharing = getArguments().getBoolean("is_picker_for_sharing");
            isPickerForContent = getArguments().getBoolean("is_picker_for_get_content");

        }

        // The helper builds the query from groupBy and the path, repository, share and server
        // values; which concrete query class results decides later checks such as isPathListQuery
        // and the SearchQueryDto header.
        this.listQuery = mFragmentQueryLogicHelper.buildQuery(groupBy, type, start, order, path, repoName, shareUid, getArguments()
                .getString("server"), getArguments().getString("share_location"), getArguments().getString("share_sub_folder_link"),
                getArguments().getString("share_media_server"), getArguments().getString("share_dv_server"));
        // Applies sorting from the "field" and "direction" arguments first; a user sortBy applied
        // below can replace it.
        mFragmentQueryLogicHelper.applySorting(this.listQuery, type, start, end, contentType);
        // Forwards each adapter change to the activity as an item count; it is registered on the
        // adapter in bindHeaderView.
        dataSetObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                if (descriptionAdapter != null) {
                    notifyItemCount(descriptionAdapter.getItemCount());
                }
            }
        };

        // A sortBy of 0 or more, whether stored or passed, replaces the argument-based sorting;
        // otherwise sortBy is derived back from the query so the sort dialog marks the sort that
        // is really in effect.
        boolean resetSortBy = false;
        // if one sort by was set by the user
        if (sortBy >= 0)
            mFragmentQueryLogicHelper.applyDefaultSorting(sortBy, listQuery);
        else
            resetSortBy = true;

        if (resetSortBy) {
            // For "ALL" the index is fixed at 0 rather than derived. For other types a query
            // without sorting leaves sortBy at -1, which saveSortBy will not store.
            if ("ALL".equals(type)) {
                sortBy = 0;
            } else {
                SortInfoDto sortInfoDto = listQuery.getSorting();
                if (sortInfoDto != null)
                    sortBy = mFragmentQueryLogicHelper.getSortOrderIndex(sortInfoDto.getField(),
                            sortInfoDto.getSortType());
            }
        }
        // Applied after buildQuery, so these names come straight from the arguments; any of them
        // may be null.
        listQuery.setRepoName(repoName);
        listQuery.setCollectionName(collectionName);
        listQuery.setGenreName(genreName);
        listQuery.setArtistName(artistName);
        // The date range is set only when the argument is non-empty, so a missing or empty value
        // leaves whatever range the built query already has.
        if (!TextUtils.isEmpty(dataRange)) {
            listQuery.setDateRange(dataRange);
        }

        isWideLayout = getResources().getBoolean(R.bool.show_expiry_date);
    }

    /**
     * Writes the current sort choice under the same key pattern that onCreate reads, using the
     * query's current type; skipped when mPep is null or sortBy is -1.
     */
    private void saveSortBy() {
        if (mPep != null && sortBy != -1) {
            String key = String.format("dvfsb_%s_%d", listQuery.getTypeOfItem(), contentType);
            mPep.putInt(key, sortBy);
        }
    }

    /**
     * Counterpart of saveSortBy for groupBy, using prefix "dvfgb_"; called from setGroupBy and
     * onDestroy.
     */
    private void saveGroupBy() {
        if (mPep != null && groupBy != -1) {
            String key = String.format("dvfgb_%s_%d", listQuery.getTypeOfItem(), contentType);
            mPep.putInt(key, groupBy);
        }
    }

    /**
     * Inflates only when a menu resource was passed in the arguments (pendingPosition is not -1)
     * and the fragment is attached. Some items are then hidden, four of them only when the
     * menu_merge_accounts_enabled resource is false.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (pendingPosition != -1 && getActivity() != null) {
            inflater.inflate(pendingPosition, menu);
            if (!getResources().getBoolean(R.bool.menu_merge_accounts_enabled)) {
                mFragmentMenuHelper.hideItem(menu, R.id.id_03c4);
                mFragmentMenuHelper.hideItem(menu, R.id.id_03d8);
                mFragmentMenuHelper.hideItem(menu, R.id.id_039e);
                mFragmentMenuHelper.hideItem(menu, R.id.id_03ba);
            }

            if (!getResources().getBoolean(R.bool.share_menu_enabled)) {
                mFragmentMenuHelper.hideItem(menu, R.id.id_039a);
            }

            // These two items are hidden unconditionally right after inflation.
            mFragmentMenuHelper.hideItem(menu, R.id.id_0398);
            mFragmentMenuHelper.hideItem(menu, R.id.id_0399);
        }
    }

    /**
     * Picks exactly one of three branches. contentType 2 hides every item. Picker mode hides
     * everything and may show the single item that starts selection. Otherwise a chain of helper
     * calls runs in order, and later calls override earlier ones.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (contentType == 2) {
            mFragmentMenuHelper.hideAllItems(menu);
        } else if (filterFlag) {
            mFragmentMenuHelper.hideAllItems(menu);
            if (mFragmentQueryLogicHelper.isMediaItemQuery(filterFlag, listQuery.getTypeOfItem())) {
                mFragmentMenuHelper.showItem(menu, R.id.id_039d);
            }
        } else {
            if (listQuery != null && mFragmentQueryLogicHelper.isMonthTimelineQuery(listQuery.getTypeOfItem())) {
                mFragmentMenuHelper.hideItem(menu, R.id.id_03b3);
            }
            mFragmentMenuHelper.showAlbumArtistItems(menu, listQuery);
            mFragmentMenuHelper.setDeleteItemsVisibility(menu, listQuery, isShowingEmptyState());

            // The sync helper's state is refreshed just before its menu items are updated, so they
            // show whether a sync is running at this moment.
            if (!isPickerForContent) {
                mSyncAllNowMenuHelper.refreshSyncInProgress();
                mSyncAllNowMenuHelper.updateMenuItems(menu);
            }

            mFragmentMenuHelper.setItemsVisibilityForType(menu, listQuery, isWideLayout);
            mFragmentMenuHelper.setDownloadItemsVisibility(menu, listQuery, isShowingEmptyState());
            mFragmentMenuHelper.hideDetailItems(menu, listQuery);

            // Runs after setItemsVisibilityForType and setDownloadItemsVisibility, so these three
            // items stay hidden in content-picker mode whatever those helpers chose.
            if (isPickerForContent) {
                mFragmentMenuHelper.hideItem(menu, R.id.id_03b3);
                mFragmentMenuHelper.hideItem(menu, R.id.id_03ad);
                mFragmentMenuHelper.hideItem(menu, R.id.id_03ca);
            }

            mFragmentMenuHelper.hideCollectionActions(menu, getItemType());

            // Optional items are adjusted only when offline mode is available, using whether the
            // app is offline at present.
            if (mOfflineModeManager.isOfflineModeAvailable()) {
                mFragmentMenuHelper.setOptionalItemsVisibility(menu, mOfflineModeManager.isAppInOfflineMode());
            }

            if (mFragmentQueryLogicHelper.isAnySongQuery(getItemType())) {
                mFragmentMenuHelper.hideBulkItems(menu);
            }
        }
    }

    /**
     * Returns false when detached. If the sync-all helper consumes the item, nothing else runs and
     * true is returned. Ids not matched here go to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Activity activity = getActivity();
        if (activity == null) {
            handled = false;
        } else {

            int id = item.getItemId();
            if (!mSyncAllNowMenuHelper.onMenuItemSelected(activity, item)) {
                if (id == R.id.id_03d6 || id == R.id.id_039c) {
                    sortOrPlayAll();
                } else if (id == R.id.id_039b) {
                    activity.startActivity(new Intent(activity, PlayNowActivity.class));
                } else if (id == R.id.id_03ca) {
                    FragmentActivity currentActivity = getActivity();
                    // The dialog reports the chosen value to setGroupBy, which returns early when
                    // the value equals the current one.
                    SelectionDialog$OnItemSelectionListener dialogItemListener = new SelectionDialog$OnItemSelectionListener() {

                        @Override
                        public void onItemSelected(int value) {
                            setGroupBy(value);
                        }
                    };

                    SelectionDialog sortDialog = new SelectionDialog(currentActivity, mLog);
                    sortDialog.setTitle(R.string.group_by_title);
                    // The labels in group_by_options are paired with the values 1 and 0, and the
                    // current groupBy marks the selected label.
                    sortDialog.setItemsFromResourceWithSelection(R.array.group_by_options, new int[] {
                            1, 0
                    }, groupBy);
                    sortDialog.setOwnerActivity(currentActivity);
                    sortDialog.setOnItemSelectionListener(dialogItemListener);
                    sortDialog.show();
                } else if (id == R.id.id_03b3) {
                    String type = getItemType();
                    FragmentActivity currentActivity = getActivity();
                    SelectionDialog$OnItemSelectionListener dialogItemListener = new SelectionDialog$OnItemSelectionListener() {

                        @Override
                        public void onItemSelected(int value) {
                            setSortBy(value);
                        }
                    };

                    SelectionDialog sortDialog = new SelectionDialog(currentActivity, mLog);
                    sortDialog.setTitle(R.string.sort_by_title);

                    // Each option set pairs its labels with its own value array: document types
                    // use 0, 2, 3, 4, "ALL" uses 0, 2, 4, 3, and every other type uses 1, 0. The
                    // chosen value goes to setSortBy and then to applyDefaultSorting.
                    if ("DOCUMENT".equals(type) || "DOCUMENT_FAVORITES".equals(type)) {
                        sortDialog.setItemsFromResourceWithSelection(R.array.sort_by_document_options, new int[] {
                                0, 2, 3, 4
                        }, sortBy);
                    } else if ("ALL".equals(type)) {
                        sortDialog.setItemsFromResourceWithSelection(R.array.sort_by_all_options, new int[] {
                                0, 2, 4, 3
                        }, sortBy);
                    } else {
                        sortDialog.setItemsFromResourceWithSelection(R.array.sort_by_options, new int[] {
                                1, 0
                        }, sortBy);
                    }
                    sortDialog.setOwnerActivity(currentActivity);
                    sortDialog.setOnItemSelectionListener(dialogItemListener);
                    sortDialog.show();
                } else if (id == R.id.id_039d) {
                    startActionMode();
                } else if (id == R.id.id_03cb) {
                    PickerGridActivity.launchPicker(activity, listQuery.getCollectionName());
                } else if (id == R.id.id_03d9) {
                    PickerGridActivity.launchMovePicker(activity, listQuery.getCollectionName());
                } else if (id == R.id.id_03d7) {
                    PickerSongsActivity.launchPicker(activity, listQuery.getCollectionName());
                } else if (id == R.id.id_03c3) {
                    // Deletes the collection this list shows: the bundle carries its name as a
                    // one-entry list, the adapter count and the type-specific message, and the
                    // action reports back to this fragment.
                    Bundle bundle = new Bundle();
                    ArrayList<String> uID = new ArrayList<String>();
                    uID.add(listQuery.getCollectionName());
                    bundle.putStringArrayList("collection_names", uID);
                    bundle.putInt(EXTRA_ITEM_COUNT, getAdapterCount());
                    bundle.putString("message", getDeleteMessage());
                    mDownloadHelper.setFileAction(mDeletePlaylistActionFactory.create(getActivity()));
                    FileAction action = mDownloadHelper.getFileAction();
                    action.execute(bundle, this);
                } else if (id == R.id.id_03c4) {
                    openCategory("PICTURE");
                } else if (id == R.id.id_03d8) {
                    openCategory("MOVIE");
                } else if (id == R.id.id_03ba) {
                    openCategory("DOCUMENT");
                } else if (id == R.id.id_039e) {
                    Intent intent = new Intent(getActivity(), MusicViewPager.class);
                    intent.putExtra("name", getResources().getString(R.string.title_music_screen));
                    intent.putExtra("MODE", 2);
                    startActivity(intent);
                } else if (id == R.id.id_03a1) {
                    startActivity(new Intent(activity, HelpActivity.class));
                } else if (id == R.id.id_0399 || id == R.id.id_0398) {
                    // refreshGroupItem runs first so that groupItem describes the current list.
                    // When folder sharing is off and music sharing is forced, the share goes out
                    // as music without copying; otherwise id_0398 selects copying.
                    refreshGroupItem();
                    if (groupItem != null) {
                        List<DescriptionItem> items = new ArrayList<DescriptionItem>();
                        items.add(groupItem);
                        if (mFragmentMenuHelper.isShareAllowed(groupItem)) {
                            if (!mApiConfigManager.isFolderShareEnabled() && mApiConfigManager.isMusicShareForced()) {
                                mShareOptionsHelper.shareList(getActivity(), items, listQuery, false, true);
                            } else {
                                mShareOptionsHelper.shareList(getActivity(), items, listQuery, (id == R.id.id_0398),
                                        mFragmentQueryLogicHelper.isMusicCategoryQuery(listQuery.getTypeOfItem()));
                            }
                        } else {
                            showErrorDialog();
                        }
                    } else {
                        mLog.debug("DataViewFragment", "option share, groupDescriptionItem is null");
                    }
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
            }
        }
        return handled;
    }

    /**
     * Restores the visible row after a configuration change, but only on the current pager page,
     * or when no status listener exists. The selection is posted 100 ms later, after this callback
     * returns.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if ((statusListener != null && statusListener.isCurrentPage(fragmentPosition)) || statusListener == null) {
            final int position = getVisiblePosition();
            if (position != -1) {
                mLog.debug("DataViewFragment", "rotation, position: %d", position);

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // displayMode 1 means the grid is shown, so the position is applied to the
                        // grid; any other mode applies it to the list.
                        if (displayMode == 1) {
                            if (gridView != null) {
                                gridView.setSelection(position);
                            }
                        } else if (listView != null) {
                            listView.setSelection(position);
                        }
                    }
                }, 100L);
            }
        }
    }

    /**
     * Opens the full screen for one category: DOCUMENT uses the list activity, PICTURE and MOVIE
     * the grid activity, each with its own title. Any other category leaves intent null and
     * nothing starts.
     */
    private void openCategory(String category) {
        Bundle bundle = new Bundle();
        bundle.putInt("MODE", 2);
        bundle.putString("adapter_type", category);
        bundle.putString("collection_name", "");

        Intent intent = null;
        if ("DOCUMENT".equals(category)) {
            bundle.putString("name", getResources().getString(R.string.title_documents_screen));
            intent = new Intent(getActivity(), ListActivity.class);
        } else if ("PICTURE".equals(category)) {
            bundle.putString("name", getResources().getString(R.string.title_photos));
            intent = new Intent(getActivity(), GridActivity.class);
        } else if ("MOVIE".equals(category)) {
            bundle.putString("name", getResources().getString(R.string.title_videos_screen));
            intent = new Intent(getActivity(), GridActivity.class);
        }

        if (intent != null) {
            intent.putExtras(bundle);
            intent.putExtra("is_action_bar_without_spinner", true);
            startActivity(intent);
        }
    }

    /**
     * Downloads the current selection. Analytics are tracked only when something is selected.
     * Month-timeline and music-browse selections become a single query download; otherwise more
     * than one item is downloaded as a batch and exactly one singly. An empty selection only
     * clears it. The cast relies on getItems returning an ArrayList.
     */
    private void downloadItems() {
        if (descriptionAdapter == null) {
            mLog.debug("DataViewFragment", "performDownload, mDescriptionItemAdapter is null!");
        } else {
            List<DescriptionItem> downloadItems = (ArrayList<DescriptionItem>) getItems();

            if (downloadItems.size() != 0) {
                String items = listQuery.getTypeOfItem();
                if (mFragmentQueryLogicHelper.isPictureQuery(items)) {
                    mClientAnalytics.trackAction("OnDownloadingPhotos", null);
                } else if (mFragmentQueryLogicHelper.isVideoQuery(items)) {
                    mClientAnalytics.trackAction("OnDownloadingVideos", null);
                } else if ("DOCUMENT".equals(items)) {
                    mClientAnalytics.trackAction("OnDownloadingDocuments", null);
                }
            }

            if (mFragmentQueryLogicHelper.isMonthTimelineQuery(listQuery.getTypeOfItem()) && downloadItems.size() > 0) {
                ListQueryDto query = mFragmentQueryLogicHelper.buildTimelineQuery(listQuery, contentType, downloadItems);
                mDownloadHelper.downloadQuery(query, false, false);
            } else if (mFragmentQueryLogicHelper.isMusicBrowseQuery(listQuery.getTypeOfItem()) && downloadItems.size() > 0) {
                ListQueryDto query = mFragmentQueryLogicHelper.buildSongGroupsQuery(downloadItems);
                mDownloadHelper.downloadQuery(query, false, false);
            } else if (downloadItems.size() > 1) {
                mDownloadHelper.downloadItems(downloadItems, false, false);
            } else if (downloadItems.size() == 1) {
                mDownloadHelper.downloadItem(downloadItems.get(0), false, false);
            } else {
                descriptionAdapter.clearSelection();
            }
        }
    }

    /**
     * Collects the selected items whose favorite flag differs from the target. Example: setting
     * favorite on three items, two of them already favorite, leaves one item, so the favorite
     * action runs. If none qualify, a toast reports the state they already have. The selection is
     * cleared in both cases.
     */
    private void setFavorite(boolean setFavorite) {
        if (descriptionAdapter == null) {
            mLog.debug("DataViewFragment", "performFavorite, mDescriptionItemAdapter is null!");
        } else {
            List<DescriptionItem> selectedItems = new ArrayList<DescriptionItem>();

            for (DescriptionItem item : getItems()) {
                if (item.isFavorite() == !setFavorite) {
                    selectedItems.add(item);
                }
            }

            if (selectedItems.size() > 0) {
                mDownloadHelper.setFileAction(mFavoriteFileActionFactory.createAction(getActivity(), getItems(),
                        setFavorite));
                FileAction action = mDownloadHelper.getFileAction();
                action.execute(mBundleHelperProvider.get().createDismissBundle(true), this);
            } else {
                int alreadyFavoriteMessage = 0;
                if (setFavorite) {
                    alreadyFavoriteMessage = R.string.favorite_added;
                } else {
                    alreadyFavoriteMessage = R.string.favorite_removed;
                }
                mToastFactory.makeToastFromResId(alreadyFavoriteMessage, Toast.LENGTH_LONG).show();
            }
            descriptionAdapter.clearSelection();
        }
    }

    /**
     * Deletes the selection using the same dispatch as downloadItems. Timeline selections are
     * counted with countElements, and a single music group also sends its album art path as
     * thumbnail and token. For plain items the clicked id decides between removing from the
     * playlist and deleting; an empty selection only clears it.
     */
    private void deleteItems(int id) {
        if (descriptionAdapter == null) {
            mLog.debug("DataViewFragment", "performDelete, mDescriptionItemAdapter is null!");
        } else {

            List<DescriptionItem> selectedItems = (ArrayList<DescriptionItem>) getItems();

            if (mFragmentQueryLogicHelper.isMonthTimelineQuery(listQuery.getTypeOfItem()) && selectedItems.size() > 0) {
                ListQueryDto query = mFragmentQueryLogicHelper.buildTimelineQuery(listQuery, contentType, selectedItems);
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_ITEM_COUNT, mFragmentQueryLogicHelper.countElements(selectedItems));
                deleteWithQuery(bundle, query);
            } else if (mFragmentQueryLogicHelper.isMusicBrowseQuery(listQuery.getTypeOfItem()) && selectedItems.size() > 0) {
                ListQueryDto query = mFragmentQueryLogicHelper.buildSongGroupsQuery(selectedItems);
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_ITEM_COUNT, selectedItems.size());
                // Art is sent only for exactly one group, and only when its path is non-empty; the
                // cast assumes that music-browse items are SongGroupsDescriptionItem.
                if (selectedItems.size() == 1) {
                    String tempUrl = ((SongGroupsDescriptionItem) selectedItems.get(0))
                            .getAlbumArtPath(mApiConfigManager, false);
                    if (!TextUtils.isEmpty(tempUrl)) {
                        bundle.putString("thumbnail_url", tempUrl);
                        bundle.putString("content_token", tempUrl);
                    }
                }
                deleteWithQuery(bundle, query);
            } else if (selectedItems.size() > 1) {
                boolean removeFromCategory = (id == R.id.menu_item_remove_from_playlist);
                deleteItems((ArrayList<DescriptionItem>) selectedItems, removeFromCategory, descriptionAdapter.getCount());
            } else if (selectedItems.size() == 1) {
                if (id == R.id.menu_item_remove_from_playlist) {
                    removeFromCollection(selectedItems.get(0), descriptionAdapter.getItemCount());
                } else {
                    deleteItem(selectedItems.get(0), descriptionAdapter.getItemCount());
                }
            } else {
                descriptionAdapter.clearSelection();
            }
        }
    }

    /**
     * Only GroupDescriptionItem entries contribute ids, so other selected items are skipped
     * silently. The count passed is the adapter count, not the number selected, and nothing
     * happens on a null or empty selection.
     */
    private void deletePlaylists() {
        List<DescriptionItem> selectedItems = (ArrayList<DescriptionItem>) getItems();
        if (selectedItems != null && selectedItems.size() > 0) {
            Bundle extraDataBundle = new Bundle();
            ArrayList<String> ids = new ArrayList<String>();
            for (DescriptionItem item : selectedItems) {
                if (item instanceof GroupDescriptionItem) {
                    ids.add(((GroupDescriptionItem) item).getGroupUID());
                }
            }
            extraDataBundle.putStringArrayList("collection_names", ids);
            extraDataBundle.putInt(EXTRA_ITEM_COUNT, getAdapterCount());
            extraDataBundle.putString("message", getDeleteMessage());
            mDownloadHelper.setFileAction(mDeletePlaylistActionFactory.create(getActivity()));
            FileAction action = mDownloadHelper.getFileAction();
            action.execute(extraDataBundle, this);
        }
    }

    /**
     * Picks a plural message by list type, using getItemCount as the quantity; any other type
     * returns null, which goes into the bundle as is.
     */
    private String getDeleteMessage() {
        String message = null;
        String type = listQuery.getTypeOfItem();
        if ("COLLECTIONS".equals(type)
                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(type)) {
            message = getResources().getQuantityString(R.plurals.plural_0004, getItemCount());
        } else if ("PLAYLISTS".equals(type)) {
            message = getResources().getQuantityString(R.plurals.plural_0003, getItemCount());
        } else if ("PICTURE_ALBUMS".equals(type)
                || "PICTURES_WITH_SPECIFIC_ALBUM".equals(type)) {
            message = getResources().getQuantityString(R.plurals.plural_0005, getItemCount());
        }
        return message;
    }

    /**
     * Adds the parent-folder row for path queries. With no path and no non-handset root, no row is
     * added and hasNoPath is set. In grid mode a row already in the layout is shown, filled and
     * made clickable. In list mode a header view is added, which moves content to position 1
     * onward.
     */
    private void addPathHeader(View view, final LayoutInflater inflater) {
        if (((PathListQueryDto) listQuery).getPath() == null && !nonHandsetRootFolder) {
            hasHeader = false;
            hasNoPath = true;
            return;
        }

        // The repository display name comes from the application object, so the activity must be
        // attached here.
        String name = ((SyncDrive) getActivity().getApplication()).getRepositoryName(listQuery.getRepoName());
        headerItem = mFragmentUIHelper.createFolderItem(listQuery, name);

        if (displayMode == 1) {
            View upDirectory = view.findViewById(R.id.id_0247);

            if (upDirectory != null) {
                upDirectory.setVisibility(View.VISIBLE);
                mFragmentUIHelper.bindPathTitle(listQuery, (LinearLayout) upDirectory, name);

                upDirectory.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // headerItem is checked at click time because clearing it later leaves
                        // this listener attached.
                        if (headerItem != null) {
                            onItemSelected(headerItem);
                        }
                    }
                });
            }
        } else {
            View header = mFragmentUIHelper.inflateFolderView(inflater, headerItem);
            listView.addHeaderView(header);
        }

        hasHeader = true;
    }

    /**
     * Adds the create-new row unless the config is read-only or the fragment picks content. In
     * grid mode it becomes the adapter's header view, which requires an adapter, so bindHeaderView
     * calls this again once the adapter exists. In list mode it becomes a list header.
     */
    private void addNewAlbumHeader(LayoutInflater inflater) {
        if (!mApiConfigManager.isReadOnlyMode() && !isPickerForContent) {
            newAlbumItem = new NewAlbumDescriptionItem();
            if (displayMode == 1) {
                View view = mNewAlbumHelperFactory.create(getActivity()).inflateGridTitleView(gridView, inflater, getNewAlbumTitleRes());
                if (descriptionAdapter != null) {
                    descriptionAdapter.setHeaderView(view);
                }
            } else {
                listView.addHeaderView(mNewAlbumHelperFactory.create(getActivity()).inflateTitleView(inflater, getNewAlbumTitleRes()));
            }
        }
    }

    /**
     * Subclasses may return another layout, but it must contain every view id that onCreateView
     * and bindHeaderView look up.
     */
    protected int getLayoutResId() {
        return R.layout.data_view_fragment_00a1;
    }

    /**
     * Returns null when there is no container. Otherwise it inflates the layout, picks the grid or
     * the list by displayMode, adds header rows, and binds the adapter when allowed. Headers are
     * added before bindHeaderView sets the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = null;
        if (container == null) {
            return view;
        }

        view = inflater.inflate(getLayoutResId(), null);

        // A kept adapter without a header view means no new-album row can be shown, so the marker
        // is cleared before headers are rebuilt.
        if (descriptionAdapter == null || !descriptionAdapter.hasHeaderView()) {
            newAlbumItem = null;
        }

        listView = (ListView) view.findViewById(R.id.list_view_0243);
        listView.setSelector(R.drawable.ic_008c);

        gridView = (GridView) view.findViewById(R.id.grid_view_0011);

        if (displayMode == 1) {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            gridView.setSelector(R.color.color_005e);
            gridView.setOnTouchListener(this);

            // In grid mode the path row is added only when showTabletUI is true; list mode adds it
            // for every path query.
            if (showTabletUI() && isPathListQuery(listQuery)) {
                addPathHeader(view, inflater);
            }

        } else {
            listView.setVisibility(View.VISIBLE);
            listView.setOnTouchListener(this);

            gridView.setVisibility(View.GONE);

            boolean addTypeHeader;

            // Path queries get the folder row and no type header. Other queries get a type header,
            // and container queries also get the create-new row.
            if (isPathListQuery(listQuery)) {
                addTypeHeader = false;
                addPathHeader(view, inflater);
            } else {
                addTypeHeader = true;

                if (mFragmentQueryLogicHelper.isContainerQuery((QueryDto) listQuery)) {
                    addNewAlbumHeader(inflater);
                }
            }

            if (showHeaderView && view instanceof ViewGroup) {
                mFragmentUIHelper.addTypeHeader(listQuery, view, inflater, addTypeHeader);
            }

            // Search results get a count header with an action button in the second container, and
            // its count is filled from the adapter count at once.
            if ((listQuery instanceof SearchQueryDto) && !hideTitle && view instanceof ViewGroup) {
                View header = inflater.inflate(R.layout.data_view_fragment_006d, null);
                countView = (TextView) header.findViewById(R.id.title);
                actionButton = (Button) header.findViewById(R.id.action_button_01ae);
                bindButtonClick();
                ViewGroup headerContainer = (ViewGroup) view.findViewById(R.id.container2_0246);
                if (headerContainer != null) {
                    headerContainer.addView(header);
                }
                updateSearchCount(getAdapterCount());
            }

            addExtraHeaders(inflater);

        }

        // Both branches bind; the only case skipped is autoInitData being false with no adapter
        // yet.
        if (autoInitData) {
            bindHeaderView(view);
        } else if (descriptionAdapter != null) {
            bindHeaderView(view);
        }

        LayoutInflater newInflater = (LayoutInflater) getActivity().getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        // showEmptyView returns early while this view is null, so it is inflated last, after
        // binding, and is nulled again in onDestroyView.
        searchCountView = (TextView) newInflater.inflate(R.layout.data_view_fragment_0068, null);

        return view;
    }

    /**
     * True for path queries except the folder-selected type, which then gets neither the path
     * header nor the path handling in onCreateView.
     */
    private static boolean isPathListQuery(QueryDto query) {
        return query != null && query instanceof PathListQueryDto
                && !"FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(query.getTypeOfItem());
    }

    /**
     * Hook for subclasses, called in list mode after the built-in headers and before the adapter
     * is set.
     */
    protected void addExtraHeaders(LayoutInflater inflater) {
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    /**
     * Stores the group and sort choices, and, when enabled, the scroll position. Example: repo "r"
     * and path "/a" give key "dvf_" plus the hashCode of "r/a". The albums adapter is released and
     * any play task cancelled; clearAdapter runs after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        mDialogFactory.dismissProgress(false);
        saveGroupBy();
        saveSortBy();
        if (saveScrollPosition && listView != null && listQuery instanceof PathListQueryDto) {
            PathListQueryDto query = (PathListQueryDto) listQuery;
            String key = "dvf_" + (query.getRepoName() + query.getPath()).hashCode();
            mPep.putInt(key, listView.getFirstVisiblePosition());
        }

        if (albumsAdapter != null) {
            albumsAdapter.release();
            albumsAdapter = null;
        }

        cancelPlayNowTask();
        super.onDestroy();
        clearAdapter();
    }

    /**
     * Drops the pending group listener and the context-menu registrations of both views, and nulls
     * searchCountView so empty-view updates stop until a new view exists.
     */
    @Override
    public void onDestroyView() {
        mLog.debug("DataViewFragment", "onDestroyView for getInstance %s", this);
        if (pendingRefreshKey != null) {
            mMessageLooperThread.removeNamedListener(pendingRefreshKey);
            pendingRefreshKey = null;
        }
        if (gridView != null)
            unregisterForContextMenu(gridView);
        if (listView != null)
            unregisterForContextMenu(listView);
        searchCountView = null;

        super.onDestroyView();
    }

    /** A vault sync that changed the cache this list reads (a delete's, say) has the shown list read again. */
    private final VaultSyncManager$OnVaultSyncListener vaultSyncListener = new VaultSyncManager$OnVaultSyncListener() {
        // Reloads only when the sync changed something or a UI refresh is forced, and only while
        // attached.
        @Override
        public void onSyncSucceed(long syncedCount, boolean forceRefreshUi) {
            if ((syncedCount > 0 || forceRefreshUi) && getActivity() != null) {
                reloadList();
            }
        }

        // Failures are ignored; the list keeps showing what it had.
        @Override
        public void onSyncFailed() {
        }
    };

    /**
     * The sync listener is registered only between onResume and onPause, so a paused fragment does
     * not reload on sync.
     */
    @Override
    public void onPause() {
        mVaultSyncManager.removeListener(vaultSyncListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resuming ends the registration made when a group was opened, so message 240 for that
        // group reaches this fragment only while it is away. Media-item pickers enter selection
        // mode at once if no action mode is open.
        super.onResume();
        mVaultSyncManager.addListener(vaultSyncListener);
        if (pendingRefreshKey != null) {
            mMessageLooperThread.removeNamedListener(pendingRefreshKey);
            pendingRefreshKey = null;
        }
        if (mFragmentQueryLogicHelper.isMediaItemQuery(filterFlag, listQuery.getTypeOfItem()) && actionMode == null) {
            startActionMode();
        }
    }

    /**
     * Creates the adapter only when none exists, configures it from the header state, registers
     * the item-count observer and builds the files visitor. An existing adapter is only pointed at
     * the current views. It then wires the visible view and limits long-click by type. setGroupBy
     * and setSortBy call this with a null view after clearAdapter.
     */
    @Override
    protected void bindHeaderView(View view) {
        if (listQuery != null) {
            if (descriptionAdapter == null) {
                // The last argument is false for share-with-me related types and true for all
                // others.
                descriptionAdapter = mDescriptionItemAdapterFactory.createAdapter(this, listView, gridView, listQuery, true, displayMode,
                        !mFragmentQueryLogicHelper.isShareWithMeRelatedQuery(listQuery.getTypeOfItem()));

                // Only container queries get the new-album row here. Playlist-like queries only
                // affect the header icon below.
                boolean isContainer = mFragmentQueryLogicHelper.isContainerQuery((QueryDto) listQuery);
                if (isContainer || mFragmentQueryLogicHelper.isPlaylistLikeQuery((QueryDto) listQuery)) {
                    if (displayMode == 1) {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                                Activity.LAYOUT_INFLATER_SERVICE);
                        if (isContainer) {
                            addNewAlbumHeader(inflater);
                        }
                    }
                }
                // Starts as true when the app is offline at bind time.
                firstRefresh = mOfflineModeManager.isAppInOfflineMode();

                if (getView() != null) {
                    ImageView itemImageView = (ImageView) getView().findViewById(R.id.image_004f);
                    if (itemImageView != null) {
                        if (headerItem != null) {
                            itemImageView.setImageResource(R.drawable.ic_0239);
                        } else if (isContainer || mFragmentQueryLogicHelper.isPlaylistLikeQuery((QueryDto) listQuery)) {
                            itemImageView.setImageResource(R.drawable.ic_01c5);
                        }
                    }
                }

                // These flags come from addPathHeader, so the path header must be added before
                // this runs.
                descriptionAdapter.setPendingReload(!hasNoPath);
                descriptionAdapter.setShowFirstHeader(hasHeader);
                descriptionAdapter.registerDataSetObserver(dataSetObserver);

                filesVisitor = mDescriptionFilesVisitor.createVisitor(this, contentType, viewType, descriptionAdapter);
                // The visitor sorts by the query's summary field when it has one.
                if (!TextUtils.isEmpty(listQuery.getSummaryField())) {
                    filesVisitor.setSortField(listQuery.getSummaryField());
                }
            } else {
                descriptionAdapter.setViews(this, listView, gridView);
            }

            if (displayMode == 1) {
                gridView.setOnItemClickListener(this);
                gridView.setOnItemLongClickListener(this);
                gridView.setAdapter(descriptionAdapter);
                registerForContextMenu(gridView);

            } else {
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);
                listView.setAdapter(descriptionAdapter);
                registerForContextMenu(listView);

                // Repository lists have no long-click, so no contextual menu opens for them.
                if ("REPOSITORY".equals(listQuery.getTypeOfItem())) {
                    listView.setLongClickable(false);
                }
            }
            if (descriptionAdapter.getItemCount() > 0) {
                notifyItemCount(descriptionAdapter.getItemCount());
            }
        }

        // With contentType 2, document, music-browse and song lists lose long-click. Only the list
        // view is changed here, and read-only mode below affects only the grid.
        if (contentType == 2) {
            if ("DOCUMENT".equals(listQuery.getTypeOfItem())) {
                listView.setLongClickable(false);
            } else if (mFragmentQueryLogicHelper.isMusicBrowseQuery(listQuery.getTypeOfItem())) {
                listView.setLongClickable(false);
            } else if (mFragmentQueryLogicHelper.isSongQuery(listQuery.getTypeOfItem())) {
                listView.setLongClickable(false);
            }
        }

        if (mApiConfigManager.isReadOnlyMode()) {
            gridView.setLongClickable(false);
        }

        // Upload mode shows the footer buttons and starts in selection mode; with a null view
        // initButtons does nothing.
        if (showUploadView) {
            initButtons(view);
            showSelection(true);
        }
    }

    /**
     * A delayed progress dialog is closed first. Song-list queries never show the empty view.
     * Otherwise the footer is hidden, the options menu is rebuilt and the activity receives count
     * -1.
     */
    @Override
    public final void showEmptyView(String message) {
        if (delayedDismissDialog) {
            mDialogFactory.dismissProgress(true);
            delayedDismissDialog = false;
        }
        if (searchCountView == null) {
            mLog.debug("DataViewFragment", "mEmptyMessageView is null");
            return;
        }

        if (!mFragmentQueryLogicHelper.isSongListQuery(listQuery)) {
            emptyViewShown = true;

            super.showEmptyView(message);

            View view = getView().findViewById(R.id.id_0244);
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            postActionBarRunnable();
            notifyItemCount(-1);
        }
    }

    /**
     * In upload mode the footer buttons are set up again, because showEmptyView hid the footer.
     */
    @Override
    public final void hideEmptyView() {
        super.hideEmptyView();

        if (showUploadView) {
            initButtons(getView());
        }
    }

    /**
     * Message 240 under this list's refresh tag: the list is loaded again where it is stale.
     */
    @Override
    public final void refresh() {
        // Goes through refreshIfRequired, so a reload happens only when the superclass finds one
        // is needed.
        refreshIfRequired();
    }

    @Override
    public final String getPageTitle() {
        return listQuery.getTypeOfItem();
    }

    @Override
    public final String getUrl() {
        return listQuery.getCollectionName();
    }

    /**
     * After data arrives, closes any delayed progress dialog. When content changed or a favorite
     * refresh is pending, it restores a saved scroll row (the key is removed so it applies once)
     * and scrolls to refreshPosition 100 ms later. It also clears both markers and updates paging
     * and the action-mode title. The options menu is rebuilt when no action mode is open.
     */
    @Override
    public final void setRefreshing(boolean hasContentChanged) {
        mLog.debug("DataViewFragment", "onDataContentChanged(0x%h), mFragmentPosition: %d, mLastVisiblePosition: %d, " +
                        "delayedDismissDialog: %b, favoriteRefreshNeeded: %b",
                this, fragmentPosition, refreshPosition, delayedDismissDialog, favoriteRefreshNeeded);

        if (delayedDismissDialog) {
            mDialogFactory.dismissProgress(true);
            delayedDismissDialog = false;
        }
        if (hasContentChanged || favoriteRefreshNeeded) {

            int position = -1;
            if (listView != null && listQuery instanceof PathListQueryDto) {
                PathListQueryDto query = (PathListQueryDto) listQuery;
                String key = "dvf_" + (query.getRepoName() + query.getPath()).hashCode();
                position = mPep.getInt(key, -1);
                mPep.remove(key);
            }
            if (listView != null && position != -1) {
                listView.setSelection(position);
            }

            if (refreshPosition != -1) {
                handler.postDelayed(
                        new ScrollToRunnable(refreshPosition, favoriteRefreshNeeded), 100);
                refreshPosition = -1;
            }
            favoriteRefreshNeeded = false;

            if (pagingListener != null) {
                pagingListener.setRefreshing(hasContentChanged);
            }

            if (isSelectionMode() && actionMode != null) {
                updateActionTitle(actionMode);
                invalidateActionMode();
            }
        }

        if (actionMode == null) {
            postActionBarRunnable();
        }
    }

    /**
     * The runnable is built once and reused; runOnUiThread lets this be called from any thread. It
     * has no effect for activities that are not ActionBarActivity.
     */
    private void postActionBarRunnable() {
        Activity activity = getActivity();
        if (activity instanceof ActionBarActivity) {
            if (actionBarRunnable == null) {
                final ActionBarActivity currentActivity = (ActionBarActivity) activity;
                actionBarRunnable = new Runnable() {

                    @Override
                    public void run() {
                        currentActivity.supportInvalidateOptionsMenu();
                    }
                };
            }
            activity.runOnUiThread(actionBarRunnable);
        }
    }

    private Runnable actionBarRunnable = null;

    /**
     * Handles a tap once the adapter exists and no action is active. With an action mode open but
     * no adapter selection, the tap acts as a long click. Otherwise it removes the header offset,
     * so that in list mode with a folder row position 3 becomes item 2, and then either toggles
     * selection or opens the item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (descriptionAdapter == null) {
                mLog.debug("DataViewFragment", "onItemClick, mDescriptionItemAdapter is null");
            } else if (!isActionActive()) {
                if (actionMode != null && !descriptionAdapter.isSelectionActive()) {
                    onItemLongClick(parent, view, position, id);
                } else if (!descriptionAdapter.hasHeaderView() && newAlbumItem == null || position != 0
                        || !descriptionAdapter.isSelectionActive()) {
                    if (headerItem != null && displayMode == 0) {
                        if (position == 0) {
                            onItemSelected(headerItem);
                            return;
                        }
                        position--;
                    } else if (newAlbumItem != null) {
                        if (position == 0) {
                            String summary = mFragmentQueryLogicHelper.resolveQueryType(listQuery, getItems());
                            mNewAlbumHelperFactory.create(activity).launchNewAlbumActivity(null, mFragmentAlbumHelper.getLayoutIdForType(listQuery),
                                    summary, filterFlag, "PICTURE_ALBUMS".equals(summary));
                            return;
                        } else if (!descriptionAdapter.hasHeaderView()) {
                            position--;
                        }
                    }
                    DescriptionItem item = descriptionAdapter.getItemAt(position);
                    if (item != null) {
                        // Pickers refuse items that may not be shared and show the restricted
                        // dialog.
                        if ((isPickerForSharing || isPickerForContent) && !mFragmentMenuHelper.isShareAllowed(item)) {
                            showErrorDialog();
                        } else {
                            boolean selected = toggleSelection(view, item, position);

                            if (showUploadView) {
                                updateButtonState(parent);
                            }
                            // A tap that selected the item updates the selection UI. Otherwise
                            // song items that may not be shared show the song limit dialog, and
                            // permitted items open, with video and document opens tracked first.
                            if (selected) {
                                selectItem(position);
                                parent.invalidate();
                                invalidateActionMode();
                                updateActionTitle(actionMode);
                            } else if (mFragmentQueryLogicHelper.isAnySongQuery(getItemType()) && !mFragmentMenuHelper
                                    .isShareAllowed(item)) {
                                showLimitDialog();
                            } else if (isPermitted(item)) {
                                String typeOfItem = listQuery.getTypeOfItem();
                                if ("MOVIE".equals(typeOfItem)) {
                                    mClientAnalytics.trackAction("OnPlayingVideos", null);
                                } else if ("DOCUMENT".equals(typeOfItem)) {
                                    mClientAnalytics.trackAction("OnOpeningDocuments", null);
                                }
                                resolvePermission(position, item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After the superclass prepares the mode, the helper adjusts the menu for the item type and
     * the current selection.
     */
    @Override
    protected final void prepareActionMode(ActionMode mode, Menu menu) {
        super.prepareActionMode(mode, menu);
        mFragmentMenuHelper.prepareMenu(mLog, menu, getItemType(), getItems(),
                ((ActionBarActivity) getActivity()).getMenuInflater(), files, contentType);
    }

    /**
     * The four song list types start playback from the tapped position, except when picking
     * content, where the song is handed to onItemSelected instead. Every other type is opened.
     */
    private void resolvePermission(int position, DescriptionItem item) {
        if (item != null) {
            if ("SONG".equals(listQuery.getTypeOfItem())
                    || "SONG_WITH_SPECIFIC_ALBUM".equals(listQuery.getTypeOfItem())
                    || "SONG_WITH_SPECIFIC_GENRE".equals(listQuery.getTypeOfItem())
                    || "SONG_WITH_SPECIFIC_PLAYLIST".equals(listQuery.getTypeOfItem()))
            {
                if (!isPickerForContent)
                    playSongAt(position);
                else
                    onItemSelected(item);
            } else {
                onItemSelected(item);
            }
        } else {
            mLog.debug("DataViewFragment", "open, mDescriptionItemAdapter is null");
        }

    }

    /**
     * In picker mode only group items end the pick; other types are ignored. Otherwise a group
     * registers this fragment for refresh under the group's key. The item then gets the list type
     * and, if missing, the artist as author, and is opened. Plain items being picked for content
     * are opened directly, and failures there are only printed.
     */
    @Override
    protected final void onItemSelected(DescriptionItem item) {
        if (item == null) {
            mLog.warning("DataViewFragment", "item is null!!");
            return;
        }

        if (filterFlag) {
            if (item instanceof GroupDescriptionItem) {
                mFragmentAlbumHelper.finishWithGroupItem((GroupDescriptionItem) item, getActivity());
            }
        } else {
            if (item instanceof GroupDescriptionItem) {
                pendingRefreshKey = GroupDescriptionItemManager.buildKey((GroupDescriptionItem) item);
                mMessageLooperThread.addNamedListener(pendingRefreshKey, this);
            }

            refreshGroupItem();

            item.setAdapterType(getItemType());
            if (TextUtils.isEmpty(item.getAuthor())) {
                item.setAuthor(listQuery.getArtistName());
            }

            filesVisitor.setTotalCount(getAdapterCount());

            files.setMode(contentType);
            filesVisitor.setSelectionMode(false);

            if (isPickerForContent && !(item instanceof FolderDescriptionItem)
                    && !(item instanceof GroupDescriptionItem)
                    && !(item instanceof RepositoryDescriptionItem)) {
                try {
                    files.openItem(item);
                } catch (ModelException e) {
                    e.printStackTrace();
                }
            } else {
                files.openDescriptionItem(item, filesVisitor);
            }

            resetSelection();
        }
    }

    /**
     * A position of -1 is passed by sortOrPlayAll to play the whole list. Any running task is
     * cancelled before the new one starts.
     */
    private void playSongAt(int position) {
        filesVisitor.setTotalCount(getAdapterCount());
        prepareForPlayback();
        cancelPlayNowTask();
        playNowTask = mAddCollectionToPlayNowTaskFactory.createTask(this,
                mFragmentQueryLogicHelper.copyQuery(listQuery), false, false);
        playNowTask.startTask(position);
    }

    /** The opener takes the list's mode, as when an item is opened, before its songs are played. */
    private void prepareForPlayback() {
        files.setMode(contentType);
    }

    /**
     * Plays every song of the list as type SONG sorted by three fields; the three "asc" values
     * pair with fields such as "artist,title,name".
     */
    private void playSongsSortedBy(String sortField) {
        ListQueryDto query = mFragmentQueryLogicHelper.copyQuery(listQuery);
        query.setTypeOfItem("SONG");
        SortInfoDto sort = new SortInfoDto();
        sort.setField(sortField);
        sort.setSortType("asc,asc,asc");
        query.setSorting(sort);
        cancelPlayNowTask();
        playNowTask = mAddCollectionToPlayNowTaskFactory.createTask(this, query, false);
        playNowTask.startTask(-1);
    }

    /**
     * Plays only when the item at the position is a song group; other items, and a null item, do
     * nothing.
     */
    private void playSongGroup(int position, boolean fullList) {
        DescriptionItem item = descriptionAdapter.getItemAt(position);
        if (item instanceof SongGroupsDescriptionItem) {
            cancelPlayNowTask();
            playNowTask = mAddCollectionToPlayNowTaskFactory.createTask(this,
                    (SongGroupsDescriptionItem) item, false);
            playNowTask.startTask(-1);
        }
    }

    /**
     * The shared state is invalidated even when this fragment holds no task, so a task started by
     * another screen is invalidated too.
     */
    private void cancelPlayNowTask() {
        mAddCollectionToPlayNowState.invalidateCurrentTask();
        if (playNowTask != null) {
            playNowTask.cancelTask();
            playNowTask = null;
        }
    }

    /**
     * Builds the contextual menu for the long-pressed item. It returns false when an action is
     * active, in content-picker mode, when the press was on a header row, or when no selected item
     * exists for a single-select type. Item lists such as RECENT, ALL, DOCUMENT and
     * folder-selected inflate per item; other types use one resource per type.
     */
    @Override
    public boolean onCreateModeMenu(ActionMode mode, Menu menu, MenuInflater inflater) {
        boolean created;

        if (isActionActive() || isPickerForContent) {
            created = false;
        } else {
            // the header row shifts the positions of the content items by one
            if (headerItem != null) {
                // Example: in list mode with a folder row, a press at 2 becomes item 1, and a
                // press at 0 was the header itself, so no menu is built.
                if (selectedPosition == 0 && displayMode == 0) {
                    return false;
                } else if (displayMode == 0) {
                    selectedPosition--;
                }
            } else if (newAlbumItem != null) {
                if (selectedPosition == 0) {
                    return false;
                } else if (descriptionAdapter != null && !descriptionAdapter.hasHeaderView()) {
                    selectedPosition--;
                }
            }

            // A DOCUMENT list with no recorded press uses the first item.
            if ("DOCUMENT".equals(getItemType()) && selectedPosition == -1) {
                selectedPosition = 0;
            }

            // the long-pressed selection must be still on and the item must contain
            // content, otherwise the contextual menu must not show
            if (descriptionAdapter == null || !descriptionAdapter.isSelectionActive()) {
                created = false;
            } else {
                DescriptionItem item = (selectedPosition < 0) ? null
                        : descriptionAdapter.getItemAt(selectedPosition);
                if (item == null && !mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                    created = false;
                } else {
                    String type = listQuery.getTypeOfItem();
                    if (!"RECENT".equals(type)
                            && !"ALL".equals(type)
                            && !"DOCUMENT".equals(type)
                            && !"FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(type)) {
                        // A resource id of -1 means the type has no menu; an empty menu is still
                        // reported as created.
                        int resourceId = mFragmentMenuHelper.getMenuResourceId(listQuery.getTypeOfItem(), contentType, filterFlag);
                        if (resourceId != -1) {
                            inflater.inflate(resourceId, menu);
                        }
                    } else if (!mFragmentMenuHelper.inflateMenuForItem(mLog, type, getActivity().getApplicationContext(),
                            files, menu, inflater, item, contentType)) {
                        return false;
                    }

                    // Arms onModeItemClicked for one click; multi-select types also show selection
                    // marks and the count title.
                    pendingActionMode = true;
                    if (mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                        showSelection(true);
                        updateActionTitle(mode);
                    }
                    created = true;
                }
            }
        }
        return created;
    }

    /**
     * "PICTURE_ALBUMS" gets the picture-album header text; every other type, including a null
     * summary, gets the playlist text.
     */
    private int getNewAlbumTitleRes() {
        String summary = mFragmentQueryLogicHelper.resolveQueryType(listQuery, null);
        return ("PICTURE_ALBUMS".equals(summary)) ? R.string.new_picture_album_header
                : R.string.new_playlist_header;
    }

    /**
     * Runs once per armed menu. The target is the item at position or, failing that, the only
     * selected item. Shares, copies and downloads come first, then non-folder actions, then folder
     * deletes. Anything not handled goes to onMenuItemSelected. The selection is reset unless a
     * picker asked to keep it.
     */
    @Override
    public final boolean onModeItemClicked(MenuItem item, int position) {
        boolean unselect = true;
        boolean processed = false;
        if (pendingActionMode) {
            pendingActionMode = false;
            if (descriptionAdapter != null) {
                DescriptionItem description = descriptionAdapter.getItemAt(position);

                if (description == null) {
                    List<DescriptionItem> descriptions = descriptionAdapter.getSelectedItems();
                    if (descriptions.size() == 1) {
                        description = descriptions.get(0);
                    }
                }

                int id = item.getItemId();
                if (id == R.id.id_03bd) {
                    List<DescriptionItem> items = null;

                    if (mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                        items = getItems();
                    }

                    // For ALL queries a null item list is passed when the type is not
                    // multi-select.
                    if (mFragmentQueryLogicHelper.isAllQuery(listQuery.getTypeOfItem())) {
                        mShareOptionsHelper.shareMixed(getActivity(), items, new MixContainersCallback(mLog) {
                        }, true);
                    } else if (mFragmentQueryLogicHelper.isSpecificShareQuery(listQuery.getTypeOfItem())) {
                        mShareOptionsHelper.shareFromFragment(getActivity(), this, ((ShareResourcesQueryDto) listQuery)
                                .getShareUid(), items, findMinContentNumber(items));
                    }

                } else if (id == R.id.id_0399) {
                    List<DescriptionItem> items = null;

                    if (mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                        items = getItems();
                    }
                    if (items != null && items.size() != 0) {
                        boolean isMusic = mFragmentQueryLogicHelper.isMusicCategoryQuery(listQuery.getTypeOfItem());
                        if (isMusic
                                || mFragmentQueryLogicHelper
                                        .isVideoQuery(listQuery.getTypeOfItem())) {
                            shareOrSelectItems(items, listQuery, isMusic);
                        } else if ("ALL".equals(listQuery.getTypeOfItem())) {
                            if (items != null && items.size() == 1) {
                                DescriptionItem tmpItem = items.get(0);
                                if (tmpItem instanceof SongDescriptionItem) {
                                    shareOrSelectItems(items, new ListQueryDto("ALL"), true);
                                } else if (tmpItem instanceof MovieDescriptionItem) {
                                    shareOrSelectItems(items, new ListQueryDto("ALL"), false);
                                } else if (tmpItem instanceof FolderDescriptionItem) {
                                    shareOrSelectItems(items, new ListQueryDto("ALL"), false);
                                } else {
                                    if (!mApiConfigManager.isFolderShareEnabled() && mApiConfigManager.isMusicShareForced()) {
                                        mShareOptionsHelper.shareList(getActivity(), items, new ListQueryDto("ALL"), false, true);
                                    } else {
                                        mShareOptionsHelper.shareList(getActivity(), items, new ListQueryDto("ALL"), false, false);
                                    }
                                }
                            } else {
                                boolean hasSong = false;
                                boolean hasOnlyMedia = false;
                                for (DescriptionItem tmpItem : items) {
                                    if (tmpItem instanceof SongDescriptionItem) {
                                        hasSong = true;
                                        hasOnlyMedia = true;
                                    } else if (tmpItem instanceof MovieDescriptionItem) {
                                        hasOnlyMedia = true;
                                    } else if (tmpItem instanceof FolderDescriptionItem) {
                                        hasOnlyMedia = true;
                                    }
                                    if (hasSong && hasOnlyMedia) {
                                        break;
                                    }
                                }
                                if (hasOnlyMedia) {
                                    shareOrSelectItems(items, new ListQueryDto("ALL"), hasSong);
                                } else {
                                    if (!mApiConfigManager.isFolderShareEnabled() && mApiConfigManager.isMusicShareForced()) {
                                        mShareOptionsHelper.shareList(getActivity(), items, new ListQueryDto("ALL"), false, true);
                                    } else {
                                        mShareOptionsHelper.shareList(getActivity(), items, new ListQueryDto("ALL"), false, false);
                                    }
                                }
                            }
                        } else {
                            if (!mApiConfigManager.isFolderShareEnabled() && mApiConfigManager.isMusicShareForced()) {
                                mShareOptionsHelper.shareList(getActivity(), items, new ListQueryDto("ALL"), false, true);
                            } else {
                                mShareOptionsHelper.shareList(getActivity(), items, listQuery, false, false);
                            }
                        }
                        processed = true;
                    }
                } else if (id == R.id.id_0398) {
                    List<DescriptionItem> items = null;

                    if (mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                        items = getItems();
                    }
                    // items is null here for types that are not multi-select, so copying is
                    // skipped and processed stays false for those.
                    if (items != null) {
                        // Copying needs every selected item to be shareable; a single refusal
                        // shows the error dialog for all of them.
                        boolean canBeCopied = true;
                        for (DescriptionItem descriptions : items) {
                            if (!mFragmentMenuHelper.isShareAllowed(descriptions)) {
                                canBeCopied = false;
                                break;
                            }
                        }
                        if (canBeCopied) {
                            mShareOptionsHelper.shareList(getActivity(), items, listQuery, true, false);
                        } else {
                            showErrorDialog();
                        }
                        processed = true;
                    }
                } else if (id == R.id.id_03d0 && mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                    List<DescriptionItem> items = getItems();
                    boolean canBeCopied = true;
                    for (DescriptionItem descriptions : items) {
                        if (!mFragmentMenuHelper.isShareAllowed(descriptions)) {
                            canBeCopied = false;
                            break;
                        }
                    }
                    if (canBeCopied) {
                        downloadItems();
                    } else {
                        showLimitDialog();
                    }
                    processed = true;
                } else if (!(description instanceof FolderDescriptionItem)) {
                    if (id == R.id.menu_item_detail) {
                        if (isPermitted(description)) {
                            resolvePermission(position, description);
                        }
                        processed = true;
                    } else if (id == R.id.id_0397) {
                        ArrayList<DescriptionItem> items = null;

                        if (mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                            items = (ArrayList<DescriptionItem>) getItems();
                        }

                        // Two or more selected items play together. Albums, artists and genres
                        // build one song query with a matching type and sort. Other types add the
                        // items to play-now and start the music service with that entry's hashCode
                        // as a string.
                        if (items != null && items.size() > 1) {
                            cancelPlayNowTask();
                            Activity activity = getActivity();
                            if (activity != null) {
                                if ("ALBUMS".equals(listQuery.getTypeOfItem())
                                        || "ARTISTS".equals(listQuery
                                                .getTypeOfItem())
                                        || "GENRES".equals(listQuery
                                                .getTypeOfItem())) {
                                    ListQueryDto query = mFragmentQueryLogicHelper.buildSongGroupsQuery(items);
                                    SortInfoDto sort = new SortInfoDto();
                                    sort.setSortType("asc,asc,asc");
                                    if ("ALBUMS".equals(listQuery.getTypeOfItem())) {
                                        sort.setField("album,title,name");
                                        query.setTypeOfItem("SONG_WITH_SPECIFIC_ALBUM");
                                    } else if ("ARTISTS".equals(listQuery
                                            .getTypeOfItem())) {
                                        sort.setField("artist,title,name");
                                        query.setTypeOfItem("SONG_WITH_SPECIFIC_ARTIST");
                                    } else if ("GENRES".equals(listQuery
                                            .getTypeOfItem())) {
                                        sort.setField("genre,title,name");
                                        query.setTypeOfItem("SONG_WITH_SPECIFIC_GENRE");
                                    }
                                    query.setSorting(sort);
                                    playNowTask = mAddCollectionToPlayNowTaskFactory.createTask(this, query, false, false);
                                    playNowTask.startTask(-1);
                                } else {
                                    PlayNowHandler handler = mPlayNowHandlerProvider.get();
                                    handler.closeDatabase();
                                    PlayNowDescriptionItem playNowItem = handler.addAllToPlayNow(items, 0);
                                    Intent intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_SONG_BY_HASHCODE")
                                            .setClass(activity, MusicService.class);
                                    intent.putExtra("playNowHashCode", Integer
                                            .toString(playNowItem.hashCode()));
                                    activity.startService(intent);
                                }
                            }
                            processed = true;
                        } else if (description instanceof SongGroupsDescriptionItem) {
                            playSongGroup(position, false);
                            processed = true;
                        } else {
                            if (isPermitted(description)) {
                                resolvePermission(position, description);
                            }
                            processed = true;
                        }
                    } else if (id == R.id.id_03cc) {
                        playSongGroup(position, false);
                        processed = true;
                    } else if (id == R.id.id_03d6) {
                        sortOrPlayAll();
                        processed = true;
                    } else if (id == R.id.id_03c3) {
                        deletePlaylists();
                        processed = true;
                    } else if (id == R.id.id_0395) {
                        String typeOfItem = item.getTitle().toString();
                        getItems();
                        // openPicker's result decides whether the selection is reset after this
                        // click.
                        unselect = mFragmentAlbumHelper.openPicker(listQuery, description, typeOfItem, this);
                        processed = true;
                    } else if (id == R.id.id_03c9
                            || ((id == R.id.menu_item_remove_from_playlist || id == R.id.menu_item_delete) && mFragmentQueryLogicHelper
                                    .isMultiSelectType(listQuery.getTypeOfItem()))) {
                        deleteItems(id);
                        processed = true;
                    } else if (id == R.id.id_03c2) {
                        // Download-all tracks photos for picture albums and videos for
                        // collections; other types are not tracked.
                        ArrayList<DescriptionItem> items = (ArrayList<DescriptionItem>) getItems();
                        if (items != null && items.size() > 0) {
                            mDownloadHelper.downloadAllItems(items, false, false);
                            String type = listQuery.getTypeOfItem();
                            if ("PICTURE_ALBUMS".equals(type)) {
                                mClientAnalytics.trackAction("OnDownloadingPhotos", null);
                            } else if ("COLLECTIONS".equals(type)) {
                                mClientAnalytics.trackAction("OnDownloadingVideos", null);
                            }
                        }
                        processed = true;
                    } else if (id == R.id.menu_item_download
                            && mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                        downloadItems();
                        processed = true;
                    } else if (id == R.id.id_03bb
                            && mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                        setFavorite(true);
                        processed = true;
                    } else if (id == R.id.id_03b7
                            && mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                        setFavorite(false);
                        processed = true;
                    }
                } else {
                    // item is instance of FolderDescription
                    if ((id == R.id.menu_item_remove_from_playlist || id == R.id.menu_item_delete)
                            && mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                        deleteItems(id);
                        processed = true;
                    } else {
                        mLog.warning("DataViewFragment", "item: %s, itemId: %d", item, id);
                    }
                }
                if (!processed) {
                    processed = onMenuItemSelected(item, description, descriptionAdapter.getItemCount());
                }
            }
        }
        if (unselect) {
            resetSelection();
        }
        return processed;
    }

    /**
     * Shares only when every item is shareable. When folder sharing is off and music sharing is
     * forced, it always shares as music; otherwise isMusic is used.
     */
    private void shareOrSelectItems(List<DescriptionItem> items, ListQueryDto listQuery, boolean isMusic) {
        boolean canBeCopied = true;
        for (DescriptionItem descriptions : items) {
            if (!mFragmentMenuHelper.isShareAllowed(descriptions)) {
                canBeCopied = false;
                break;
            }
        }
        if (canBeCopied) {
            if (!mApiConfigManager.isFolderShareEnabled() && mApiConfigManager.isMusicShareForced()) {
                mShareOptionsHelper.shareList(getActivity(), items, listQuery, false, true);
            } else {
                mShareOptionsHelper.shareList(getActivity(), items, listQuery, false, isMusic);
            }
        } else {
            showErrorDialog();
        }
    }

    /**
     * Called after a favorite change. It triggers a vault sync when enabled, stamps the favorite
     * change time and reloads. For song lists it also runs play-now operation 15 on the action's
     * items, and reloads the adapter when that finishes if it is still non-empty. That path casts
     * the action to FavoriteFileAction.
     */
    @Override
    protected final boolean onSecondaryAction(FileAction action) {
        if (mApiConfigManager.isVaultSyncEnabled()) {
            mVaultSyncManager.triggerSync(VaultSyncManager$RequestSyncType.DATA_CHANGED);
        }
        mPep.putLong("data_change_type_favorite_timestamp", System.currentTimeMillis());
        reloadList();

        if (listQuery != null) {
            if (mFragmentQueryLogicHelper.isAnySongQuery(listQuery.getTypeOfItem())) {
                mLog.debug("DataViewFragment", "Checking play queue");
                PlayNowTaskOperationCallback listener = new PlayNowTaskOperationCallback() {
                    @Override
                    protected void doOnPlayNowContentsAction(PlayNowDescriptionItem item, int operation) {
                        Activity activity = getActivity();
                        if (activity != null) {

                            if (descriptionAdapter != null && descriptionAdapter.getCount() > 0) {
                                descriptionAdapter.reload();
                            }
                        }

                    }
                };
                if (getActivity() != null) {
                    mPlayNowTaskFactory.create(listener, 15).execute(((FavoriteFileAction) action).getDescriptionItems());
                }
            }
        }
        return true;
    }

    /**
     * After a delete, removed songs go to the music service by hashcode, a sync is triggered and
     * the change time stamped. Message 240 with groupKey is then dispatched, which runs its
     * handler on this thread before returning. After a playlist delete, a screen showing that
     * album or collection is closed. The list reloads in every case.
     */
    @Override
    protected final boolean onPrimaryAction(FileAction action) {
        if (action instanceof DeleteFileAction) {
            ArrayList<Integer> deletedItemsHashcodes = ((DeleteFileAction) action)
                    .getSongItemsHashcodes();
            if (deletedItemsHashcodes != null && deletedItemsHashcodes.size() > 0) {
                Intent intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.REMOVE_SONG_ITEMS").setClass(
                        getActivity(), MusicService.class);
                // Pass the items hashcodes to the service so that it can remove them from
                // the queue
                intent.putIntegerArrayListExtra("song_items_hashcodes",
                        deletedItemsHashcodes);
                getActivity().startService(intent);
            }

            if (mApiConfigManager.isVaultSyncEnabled()) {
                mVaultSyncManager.triggerSync(VaultSyncManager$RequestSyncType.DATA_CHANGED);
            }
            mPep.putLong("data_change_type_delete_timestamp", System.currentTimeMillis());

            Message msg = Message.obtain();
            msg.what = 240;
            msg.obj = groupKey;
            mMessageLooperThread.getHandler().dispatchMessage(msg);

        } else if (action instanceof DeletePlaylistAction) {
            mPep.putLong("data_change_type_album_timestamp", System.currentTimeMillis());

            if ((listQuery.getTypeOfItem().equals(
                    "PICTURES_WITH_SPECIFIC_ALBUM") || listQuery
                    .getTypeOfItem()
                    .equals("MOVIES_WITH_SPECIFIC_COLLECTION"))
                    && getActivity() != null)
                getActivity().finish();
        }
        reloadList();
        return true;
    }

    /**
     * A new album or playlist was made (action type 13): album lists show it at once.
     */
    @Override
    protected final boolean onRemoveAction() {
        // Stamps the album change time and reloads, returning true.
        mPep.putLong("data_change_type_album_timestamp", System.currentTimeMillis());
        reloadList();
        return true;
    }

    /**
     * Reloads the adapter in place; returns true whether or not an adapter exists.
     */
    @Override
    protected final boolean onErrorAction() {
        if (descriptionAdapter != null) {
            descriptionAdapter.reload();
        }
        return true;
    }

    /**
     * Request codes 2 and 3 reload only for result codes 10 and 11. Code 4 goes to the album
     * helper only with RESULT_OK. Code 8 updates albums only when data is present. Every other
     * case, including code 4 without RESULT_OK, just resets the selection.
     */
    @Override
    protected final void onResultReceived(int requestCode, int resultCode, Intent data) {
        mLog.debug("DataViewFragment", "onRefreshActivity()");

        if (requestCode == 3 || requestCode == 2) {

            switch (resultCode) {
                case 10:
                case 11:
                    reloadList();
                    break;

                default:
                    break;
            }

        } else if (requestCode == 4
                && resultCode == Activity.RESULT_OK) {
            mFragmentAlbumHelper.handlePickResult(requestCode, resultCode, data, filterFlag,
                    listQuery.getTypeOfItem(), this);

        } else if (requestCode == 8 && data != null) {
            // A result without data falls through to clearing the selection.
            mNewAlbumHelperFactory.create(getActivity()).updateAlbumsWithRepos(getItemType(), data
                    .getStringArrayExtra("repos_path"), groupItem, getAdapterCount(), this, true);

        } else {
            resetSelection();
        }
    }

    /**
     * Only activities that implement FragmentDataSetObserver get the count; -1 is sent when the
     * empty view appears.
     */
    protected final void notifyItemCount(int count) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FragmentDataSetObserver) {
            ((FragmentDataSetObserver) activity).onDataChanged(listQuery.getTypeOfItem(), count);
        }
    }

    /**
     * With contentType 2, hiding the selection also disables backup and empties the upload
     * selection, so updateButtonState starts from zero.
     */
    @Override
    protected final void showSelection(boolean show) {
        if (contentType == 2 && !show) {
            if (backupButton != null) {
                backupButton.setEnabled(false);
            }
            mUploadStatusUiUpdater.getSelectedItems().clear();
        }

        super.showSelection(show);
    }

    /**
     * Always returns true. Media-item pickers end the pick, handing over the share helper only
     * when picking for sharing; other lists leave selection mode.
     */
    @Override
    public final boolean hasContent() {
        if (mFragmentQueryLogicHelper.isMediaItemQuery(filterFlag, listQuery.getTypeOfItem())) {
            if (isPickerForSharing) {
                mFragmentAlbumHelper.finishPicking(this, mShareOptionsHelper);
            } else {
                mFragmentAlbumHelper.finishPicking(this, null);
            }
        } else {
            pendingActionMode = false;
            if (isSelectionMode()) {
                showSelection(false);
            }
        }
        return true;
    }

    /**
     * Stamps the album change time. Only an UpdatePlaylistsAlbumsAction that asks for refresh
     * dispatches message 240 and reloads, and that flag is the return value. An empty view is
     * hidden when the action updated a non-zero number of items.
     */
    @Override
    protected final boolean onTertiaryAction(FileAction action) {
        mPep.putLong("data_change_type_album_timestamp", System.currentTimeMillis());

        boolean shouldRefresh = false;

        if (action instanceof UpdatePlaylistsAlbumsAction) {
            if (((UpdatePlaylistsAlbumsAction) action).shouldRefresh()) {
                shouldRefresh = true;
            }
        }

        if (shouldRefresh) {
            Message msg = Message.obtain();
            msg.what = 240;
            msg.obj = groupKey;
            mMessageLooperThread.getHandler().dispatchMessage(msg);
            reloadList();
        }

        if (mFragmentQueryLogicHelper.isMusicBrowseQuery(listQuery.getTypeOfItem())) {
            resetSelection();
        }

        if (isEmptyViewShown()) {
            if (action.getArguments() != null
                    && action.getArguments().getInt("updated_item_count", 0) != 0) {
                hideEmptyView();
            }
        }

        return shouldRefresh;
    }

    /**
     * Pickers get no long-click. Any earlier selection is cleared so only the pressed item is
     * selected. In list mode header rows are subtracted before lookup, so one header and position
     * 3 gives item 2; the grid uses the raw position. Null and repository items start no action
     * mode.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled;
        if (filterFlag || isPickerForContent) {
            handled = false;
        } else {
            if (descriptionAdapter == null) {
                handled = false;
            } else {

                resetSelectedItem();
                descriptionAdapter.clearSelection();

                DescriptionItem item;
                if (listView.getVisibility() == View.VISIBLE) {
                    item = descriptionAdapter.getItemAt(position - listView.getHeaderViewsCount());
                } else {
                    item = descriptionAdapter.getItemAt(position);

                }

                if (item == null || item instanceof RepositoryDescriptionItem) {
                    handled = false;
                } else {
                    descriptionAdapter.setItemSelected(item, true);
                    // The raw position, headers included, is stored and later shifted in
                    // onCreateModeMenu.
                    item.setContentNumber(position);
                    selectedPosition = position;
                    descriptionAdapter.notifyDataSetChanged();
                    handled = super.onItemLongClick(parent, view, position, id);
                }
            }
        }
        return handled;
    }

    /**
     * Media-item pickers keep their selected item; every other list resets it through the
     * superclass.
     */
    @Override
    protected final void resetSelectedItem() {
        if (!mFragmentQueryLogicHelper.isMediaItemQuery(filterFlag, listQuery.getTypeOfItem())) {
            super.resetSelectedItem();
        }
    }

    /**
     * Stamps the album change time and reloads; lastRefreshTime moves only when an adapter exists.
     */
    @Override
    public final boolean onQueryChanged() {
        mPep.putLong("data_change_type_album_timestamp", System.currentTimeMillis());
        if (descriptionAdapter != null) {
            descriptionAdapter.reload();
            lastRefreshTime = System.currentTimeMillis();
        }
        return true;
    }

    @Override
    public final boolean isShowingEmptyState() {
        // True when there is no adapter or it holds no items.
        return !(descriptionAdapter != null && descriptionAdapter.getItemCount() != 0);
    }

    /**
     * Releases and detaches the adapter so the next bindHeaderView builds a new one; only the list
     * view's adapter is set to null here.
     */
    private void clearAdapter() {
        if (descriptionAdapter != null) {
            descriptionAdapter.release();
            descriptionAdapter.clearSelection();
            descriptionAdapter = null;
        }

        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    /**
     * The argument is ignored and the current query is returned.
     */
    @Override
    public final QueryDto createQuery(String query) {
        return listQuery;
    }

    /**
     * An unchanged value does nothing. A new value is written to the arguments so a recreated
     * fragment reads it in onCreate, the timeline summary field is updated, the adapter is rebuilt
     * on the new query and the value is stored.
     */
    public final void setGroupBy(int groupBy) {
        if (groupBy != this.groupBy) {
            this.groupBy = groupBy;
            getArguments().putInt("group_by", groupBy);
            mFragmentQueryLogicHelper.setTimelineSummaryField(listQuery.getTypeOfItem(), listQuery,
                    this.groupBy);
            clearAdapter();
            bindHeaderView(null);
            saveGroupBy();
        }
    }

    /**
     * Same steps as setGroupBy: applyDefaultSorting changes listQuery before clearAdapter and
     * bindHeaderView build an adapter that uses it.
     */
    public final void setSortBy(int sortBy) {
        if (sortBy != this.sortBy) {
            this.sortBy = sortBy;
            getArguments().putInt("sort_by", sortBy);
            mFragmentQueryLogicHelper.applyDefaultSorting(this.sortBy, listQuery);
            clearAdapter();
            bindHeaderView(null);
            saveSortBy();
        }
    }

    /**
     * Song lists and playlist songs play the whole list from position -1; artist, album and genre
     * lists play all songs sorted by that field. Every other type does nothing.
     */
    private void sortOrPlayAll() {
        if (mFragmentQueryLogicHelper.isSongQuery(listQuery.getTypeOfItem()) ||
                "SONG_WITH_SPECIFIC_PLAYLIST".equals(listQuery.getTypeOfItem())) {
            playSongAt(-1);
        } else if ("ARTISTS".equals(listQuery.getTypeOfItem())) {
            playSongsSortedBy("artist,title,name");
        } else if ("ALBUMS".equals(listQuery.getTypeOfItem())) {
            playSongsSortedBy("album,title,name");
        } else if ("GENRES".equals(listQuery.getTypeOfItem())) {
            playSongsSortedBy("genre,title,name");
        }
    }

    /**
     * Only RESULT_OK is handled. A multi-select selection is added to the group rebuilt from the
     * intent; otherwise non-empty repos paths from the intent are applied. The selection is reset
     * in every case.
     */
    @Override
    public final void onRefreshResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            ArrayList<DescriptionItem> selectedItems = null;

            if (mFragmentQueryLogicHelper.isMultiSelectType(listQuery.getTypeOfItem())) {
                selectedItems = (ArrayList<DescriptionItem>) getItems();
            }

            if (selectedItems != null && selectedItems.size() > 0) {
                GroupDescriptionItem groupItem = mFragmentQueryLogicHelper.createGroupFromIntent(data);
                if (groupItem != null) {
                    mFragmentAlbumHelper.handleListQuery(listQuery, contentType,
                            selectedItems, groupItem, this);
                }
            } else {
                GroupDescriptionItem groupItem = mFragmentQueryLogicHelper.createGroupFromIntent(data);
                String[] reposPathArray = data.getStringArrayExtra("repos_path");
                if (reposPathArray != null && reposPathArray.length != 0) {
                    mFragmentAlbumHelper.handleRepoSelection(listQuery,
                            reposPathArray, groupItem, this);
                }
            }
        }
        resetSelection();
    }

    /**
     * Back in a folder list with nothing selected goes up one level; true when back was used here.
     */
    @Override
    public final boolean handleBackKey() {
        // When the superclass handles back in a media-item picker, the activity is closed as well.
        boolean handled = true;

        if (!super.handleBackKey()) {
            // A folder list with no selection and a parent header goes up one level instead of
            // leaving the screen.
            if (listQuery != null && "ALL".equals(listQuery.getTypeOfItem())
                    && getItemCount() == 0 && headerItem != null) {
                onItemSelected(headerItem);
            } else {
                handled = false;
            }
        } else if (mFragmentQueryLogicHelper.isMediaItemQuery(filterFlag, listQuery.getTypeOfItem())
                && getActivity() != null) {
            getActivity().finish();
        }

        return handled;
    }

    /**
     * A finger lift clears cachedPosition; returning false lets the view go on handling the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            mLog.debug("DataViewFragment", "onTouch.called");
            cachedPosition = -1;
        }

        return false;
    }

    @Override
    public final boolean isLoading() {
        // With no status listener the list always loads.
        return (statusListener != null) ? statusListener.isCurrentPage(fragmentPosition) : true;
    }

    /**
     * Registers the broadcast receiver when the arguments' MODE is 2, before super.onAttach;
     * onDetach unregisters it based on contentType.
     */
    @Override
    public void onAttach(Activity activity) {
        if (getArguments() != null && getArguments().getInt("MODE", contentType) == 2
                && activity != null) {
            activity.registerReceiver(sdCardReceiver, new IntentFilter("com.bridato.syncdrive.android.ui.SD_CARD_CHANGED"));
        }

        super.onAttach(activity);
    }

    /**
     * Any matching broadcast reloads the list; the intent contents are not read.
     */
    private BroadcastReceiver sdCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadList();
        }
    };

    @Override
    public void onDetach() {
        if (contentType == 2) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.unregisterReceiver(sdCardReceiver);
            }
        }

        super.onDetach();
    }

    /**
     * Counts the adapter selection, reached directly or through the HeaderViewListAdapter a
     * ListView with headers wraps around it, and adds the upload updater's items. Example: two
     * adapter items and one pending upload make 3, which enables backup.
     */
    protected final void updateButtonState(AdapterView<?> view) {
        if (backupButton != null) {
            int count = 0;

            if (view.getAdapter() instanceof DescriptionItemAdapter) {
                count += ((DescriptionItemAdapter) view.getAdapter()).getSelectedCount();
            } else if (view.getAdapter() instanceof HeaderViewListAdapter
                    && ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter() instanceof DescriptionItemAdapter) {
                count += ((DescriptionItemAdapter) ((HeaderViewListAdapter) view
                        .getAdapter()).getWrappedAdapter()).getSelectedCount();
            } else if (view.getSelectedItem() != null) {
                count++;
            }

            count += mUploadStatusUiUpdater.getSelectedItems().getSelectedItems().size();

            backupButton.setEnabled(count > 0);
        }
    }

    /**
     * Shows the footer and wires both buttons to onClick; backup starts disabled until
     * updateButtonState sees a selection. A null view is skipped.
     */
    private void initButtons(View view) {
        if (view != null) {
            View footer = view.findViewById(R.id.id_0244);
            if (footer != null) {
                footer.setVisibility(View.VISIBLE);
            }

            backupButton = (Button) view.findViewById(R.id.backup_button_0245);
            closeButton = (Button) view.findViewById(R.id.buttons_0249);

            if (backupButton != null) {
                backupButton.setEnabled(false);
                backupButton.setOnClickListener(this);
            }

            if (closeButton != null) {
                closeButton.setOnClickListener(this);
            }
        }
    }

    /**
     * With low battery neither button acts and a warning dialog opens instead. Backup marks the
     * pending items for manual upload, wraps them in a container, runs the upload action, then
     * clears both selections and disables backup. Close finishes the activity when attached.
     */
    @Override
    public void onClick(View v) {
        mLog.debug("DataViewFragment", "onBackupButtonClick(%s)", String.valueOf(v));
        if (mBatteryState.isBatteryOk()) {
            if (v.getId() == R.id.backup_button_0245) {
                descriptionAdapter.updateTransferStatus();
                List<DescriptionItem> pending = mUploadStatusUiUpdater.getSelectedItems().getSelectedItems();
                if (pending != null) {
                    for (DescriptionItem item : pending) {
                        item.setManualUpload(true);
                    }

                }

                Bundle bundle = new Bundle();
                DescriptionContainer<DescriptionItem> container = new DescriptionContainer<DescriptionItem>();
                container.setResultList(pending);

                bundle.putSerializable("description_container", container);
                mDownloadHelper.setFileAction(mUploadFileActionFactory.create(getActivity()));
                FileAction action = mDownloadHelper.getFileAction();
                action.execute(bundle, this);

                descriptionAdapter.clearSelection();
                mUploadStatusUiUpdater.getSelectedItems().clear();
                if (backupButton != null) {
                    backupButton.setEnabled(false);
                }

                descriptionAdapter.notifyDataSetChanged();
            } else if (v.getId() == R.id.buttons_0249 && getActivity() != null) {
                getActivity().finish();
            }
        } else {
            mDialogFactory.createLowBatteryDialog(mApiConfigManager, getActivity()).show();
        }
    }

    private void showErrorDialog() {
        mDialogFactory.createInfoDialog(getActivity(), R.string.share_restricted_title,
                R.string.share_restricted_item_message, R.string.button_ok, null).show();
    }

    private void showLimitDialog() {
        mDialogFactory.createInfoDialog(getActivity(), R.string.share_restricted_title,
                R.string.share_restricted_song_message, R.string.button_ok, null).show();
    }

    /**
     * The dialog is dismissed right away, and the result is set and the activity finished on the
     * UI thread, with the chosen url as data.
     */
    @Override
    public final void onNameChosen(final String url) {
        mLog.debug("DataViewFragment", "onPickedItemAvailable(%s)", url);
        files.dismissDialog();
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent data = new Intent().setData(Uri.parse(url));
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            });
        }
    }

    /**
     * Only logs; nothing changes when the picked item starts downloading.
     */
    @Override
    public final void onDescriptionPicked(DescriptionItem item) {
        mLog.debug("DataViewFragment", "onPickedItemStartedDownloading(%s)", item);
    }

    /**
     * Closes the dialog; the error dialog is shown on the UI thread only when the user did not
     * cancel.
     */
    @Override
    public final void setActionEnabled(boolean isCanceledByUser) {
        mLog.debug("DataViewFragment", "onPickedItemRetrievalFailed(isDialogCanceledByUser==%b)", isCanceledByUser);
        files.dismissDialog();
        if (!isCanceledByUser) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog();
                    }
                });
            }
        }
    }

    /**
     * The superclass decides, for RELOAD_IF_REQUIRED, whether a reload is needed.
     */
    public final void refreshIfRequired() {
        refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    /**
     * Always false for this fragment.
     */
    @Override
    public final boolean acceptRepeat() {
        return false;
    }

    @Override
    public final String getPrevShareUid() {
        return shareUid;
    }

    /**
     * Always OFFSPRING for this fragment.
     */
    @Override
    public final ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel getLevel() {
        return ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel.OFFSPRING;
    }

    @Override
    public final String getQuery() {
        // Returns the item type, not the query object.
        return getItemType();
    }
}
