/*
 * Shows one paged, cursor-backed list or grid of shares, or of the resources inside one share, and
 * handles what the user does with them. onCreate turns the fragment arguments into a query DTO,
 * and onCreateView with bindHeaderView builds a share adapter. The adapter calls back through
 * onLoadingFinished, onShareClick and onResourceClick. Taps and option dialogs lead to
 * openResource, download, confirmDeleteOrLeave or showItemDetails, and opening a share-with-me
 * item sends a viewed request through markShareViewed. Contact and group downloads are sorted by
 * whether a local row exists into four shared fields, which nabDownloadCall later reads;
 * GetSharedToken first resolves a share uid in the background when some resources are missing
 * locally.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceGroup;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;
import com.bridato.syncdrive.android.model.share.ShareRequestTask;
import com.bridato.syncdrive.android.model.share.ShareRequestResult;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor$OnResourceClickListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.CursorDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.CursorDescriptionItemAdapter$OnShareClickListener;
import com.bridato.syncdrive.android.ui.adapters.CursorDescriptionItemAdapter$OnLoadingListener;
import com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.gui.activities.GroupsContactsListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveSharedPlaylistInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView$OnListViewActionListener;
import com.bridato.syncdrive.android.ui.gui.widget.SquareItemsGridView;
import com.bridato.syncdrive.android.ui.nab.ContactCardActivity;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.ShareStringsHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * T is the cursor item type held by descriptionAdapter. Items are cast to ShareDescriptionItem
 * when the list shows whole shares, or to ShareResourceDescriptionItem when it shows the resources
 * of one share, so each cast depends on the current list type. The fragment registers itself for
 * touch, scroll, item click, adapter loading, share click, resource click and list/grid action
 * callbacks, so most input arrives through the overridden methods below.
 */
public class CursorDataViewFragment<T extends AbstractCursorDescriptionItem> extends AbstractDataFragment<T> implements
        View.OnTouchListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        ShareVisitor$OnResourceClickListener, CursorDescriptionItemAdapter$OnLoadingListener,
        CursorDescriptionItemAdapter$OnShareClickListener, ItemsListView$OnListViewActionListener,
        SquareItemsGridView.OnGridViewActionListener {

    /**
     * Only column asked for in the phone lookup in isContactPresent; only the row count of that
     * query is used.
     */
    private static final String[] DISPLAY_NAME_PROJECTION = new String[] { "display_name" };

    /**
     * Built in bindHeaderView together with the adapter and passed to files.openDescriptionItem;
     * it stays null when the list type has no supported adapter.
     */
    protected DescriptionFilesVisitor descriptionFilesVisitor;
    /**
     * Created in onCreate from mFilesFactory with this fragment; openResource uses it to open
     * files that are not contacts, groups, playlists or folders.
     */
    private Files files;
    /**
     * The share whose resources this fragment lists. onCreate sets it only for share-by-me and
     * share-with-me detail types, and it supplies the content token and parent share for
     * downloads, details and opening resources.
     */
    private ShareDescriptionItem shareItem;
    /**
     * True while a load-more request started by onScroll is outstanding. onLoadingFinished,
     * setRefreshing and onScrollDirection clear it and hide progressBar.
     */
    boolean loadingMore = false;
    /**
     * Holds the last isUp value from onScrollDirection. onScroll only starts a load while it is
     * false.
     */
    private boolean canLoadMore = true;
    /**
     * Time in milliseconds when onScroll last started a load. Starting at 0 lets the first check
     * pass, and after that loads are at least one second apart.
     */
    long lastScrollTime = 0L;
    @Inject
    protected DescriptionFilesVisitorFactory mDescriptionFilesVisitorFactory;
    @Inject
    FilesFactory mFilesFactory;
    @Inject
    ErrorDisplayFactory mErrorDisplayFactory;
    @Inject
    RemoteDescriptionFactory mRemoteDescriptionFactory;
    @Inject
    ToastFactory mToastFactory;
    @Inject
    ShareManager mShareManager;
    @Inject
    DownloadHelper mDownloadHelper;
    @Inject
    ShareStateManager mShareStateManager;
    @Inject
    RetrieveDetailsActionFactory mRetrieveDetailsActionFactory;
    @Inject
    DialogFactory mDialogFactory;
    @Inject
    ShareDescriptionItemAdapterFactory mShareDescriptionItemAdapterFactory;
    /**
     * Decides whether onCreateView builds the adapter at once. It stays true when there are no
     * arguments, and becomes false when the arguments lack "auto_init_data_on_create".
     */
    private boolean autoInitDataOnCreate = true;
    @Inject
    ShareStringsHelper mShareStringsHelper;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;
    @Inject
    SyncListener mSynclistener;
    @Inject
    RetrieveSharedPlaylistInfoActionFactory mRetrieveSharedPlaylistInfoActionFactory;
    /**
     * Group name to resource id for groups being downloaded, split like the contact lists. Groups
     * with a local membership row go in the direct map and others in the get-and-download map. A
     * second group with the same name replaces the first.
     */
    Map<String, String> groupsDirectDownloadMap = null;
    Map<String, String> groupsGetAndDownloadMap = null;
    /**
     * Contact resource ids split by whether ContactsCloud.Data already has a row with that guid.
     * Each list is created on first use and then appended to, so duplicate ids are kept.
     * nabDownloadCall sends only the lists that are not empty.
     */
    List<String> contactsDirectDownloadIds = null;
    List<String> contactsGetAndDownloadIds = null;
    /**
     * Service handler for NAB actions, built in onCreate. It serves both single contact or group
     * requests and bulk shared contact downloads.
     */
    NabSyncServiceHandler nabSyncServiceHandler;
    /**
     * Progress dialog created lazily by showLoadingDialog and reused afterwards. GetSharedToken
     * dismisses it when it finishes.
     */
    Dialog loadingDialog;
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
    /**
     * List type values compared with listQuery.getTypeOfItem(). They decide the share option
     * menus, delete versus leave, and whether opening a share marks it viewed.
     */
    private static final String INFRA_SHRE_WITH_ME = "SHRE_WITH_ME";
    private static final String INFRA_SHARE_BY_ME = "SHARE_BY_ME";
    private static final String SHARE_UNVIEWED = "SHARE_UNVIEWED";
    @Inject
    CsDtoBuilder mCsDtoBuilder;
    /**
     * Details action last started by showItemDetails for non-group items. It is kept in a field,
     * where the local variable for group items is not.
     */
    protected FileAction fileAction;
    /**
     * Load-more indicator from the layout, found in onCreateView. It is made visible in onScroll
     * and hidden by the callbacks that clear loadingMore.
     */
    ProgressBar progressBar;

    /**
     * Maps a choice from a share option dialog to an action: 0 download, 1 delete or leave, 2
     * open, 3 details; any other index does nothing. The resource used is the sample of the first
     * summary group, so the share must have at least one group.
     */
    private void handleShareOption(AbstractCursorDescriptionItem item, int option, Activity activity) {
        ShareDescriptionItem share = (ShareDescriptionItem) item;
        // Only the first group's sample is acted on, even when the share holds several resources.
        ShareResourceDescriptionItem sample = share.getResourceSummaryGroups().get(0).getSample();
        if (option == 0) {
            download(share, sample);
        } else if (option == 1) {
            confirmDeleteOrLeave(activity, (T) item);
        } else if (option == 2) {
            openResource(share, sample, option);
        } else if (option == 3) {
            showItemDetails(share, sample);
        }
    }

    /**
     * Used when the user picks download on a share with more than one resource. Instead of one
     * sample, every summary group's sample is checked in a background task before the download
     * starts.
     */
    private void pickNabResourcesAndDownload(ShareDescriptionItem item) {
        mLog.debug("CursorDataViewFragment", "<<<<<<<<<<pickNabResourcesAndDownload : %s", item.getContentToken());
        List<ResourceSummaryGroup> resourceSummaryGroups = item.getResourceSummaryGroups();
        new GetShareResourcesTask(item.getContentToken(), resourceSummaryGroups).execute();
    }

    /**
     * The user confirmed the removal: a share by me is deleted, a share with me is left. The list
     * and the share counts are loaded again once the cloud has answered.
     */
    private void onShareRemoved(ShareDescriptionItem item, boolean success) {
        // A failed confirmation, a null item or a missing query sends no request.
        if (!success || item == null || listQuery == null) {
            return;
        }
        // The list type decides the request: in a share-by-me list the share is deleted, and in
        // any other list the user leaves it. Both use the share's content token.
        final ShareRequestParams params = INFRA_SHARE_BY_ME.equals(listQuery.getTypeOfItem())
                ? ShareRequestParams.deleteShare(item.getContentToken())
                : ShareRequestParams.leaveShare(item.getContentToken());
        // The task runs the request with mShareManager and reports through the handler below;
        // onRequestStarted needs no work.
        new ShareRequestTask(mLog, null, mShareManager, new ShareResultHandler() {

            @Override
            public void onRequestStarted() {
            }

            @Override
            public void onResult(ShareRequestResult result) {
                mLog.debug("CursorDataViewFragment", "onShareRemoved: %b", result.success);
                // The answer can come after the fragment was detached, so nothing touches the UI
                // without an activity.
                if (getActivity() == null) {
                    return;
                }
                if (result.success) {
                    // The list is reloaded first so the removed share disappears, then the
                    // share-state service is started to refresh the counts.
                    reloadList();
                    mShareStateManager.startUpdateService();
                } else {
                    mToastFactory.makeToastFromResId(R.string.shared_item_open_failed_toast, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(ModelException exception) {
                // Runs on the worker thread.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mToastFactory.makeToastFromResId(R.string.shared_item_open_failed_toast, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).execute(params);
    }

    // Asks the NAB service to fetch a single shared contact or group
    private void requestSharedResource(String type, String shareUid, ShareResourceDescriptionItem item,
            String shareToken) {
        // Keys read by the NAB service for a GET_SHARED_CONTACT_OR_GROUP call. "type" is the
        // request flag from GetSharedToken ("contacts" or "groups"), and the resource guid, item
        // uid and name come from the tapped resource.
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("type", type);
        requestParams.put("shareUid", shareUid);
        requestParams.put("shareToken", shareToken);
        requestParams.put("itemUid", item.getUid());
        requestParams.put("resource_guid", item.getResourceId());
        requestParams.put("resource_name", item.getName());
        nabSyncServiceHandler.makeServiceCall(NabActions.GET_SHARED_CONTACT_OR_GROUP, requestParams);
    }

    /**
     * Builds the item count line shown in searchCountView. Returns null when there is no query, no
     * adapter or no sample for the list type, and the caller then sets null text.
     */
    private String getShareCountText() {
        String text = null;
        if (listQuery != null) {
            // Creates a throwaway resource item for the current list type only so the
            // mCsDtoBuilder type tests below can be used on it.
            ShareResourceDescriptionItem sample = CursorDescriptionItemAdapter.createShareResourceItem(
                    listQuery.getTypeOfItem());
            if (descriptionAdapter != null && sample != null) {
                int count = descriptionAdapter.getCount();
                // The first matching kind wins; for example 12 items in a contacts list give
                // share_contacts_count_format with 12. The count is the adapter's whole row count,
                // not the selection.
                if (mCsDtoBuilder.isContacts(sample)) {
                    text = getString(R.string.share_contacts_count_format, count);
                } else if (mCsDtoBuilder.isGroups(sample)) {
                    text = getString(R.string.share_groups_count_format, count);
                } else if (mCsDtoBuilder.isPictures(sample)) {
                    text = getString(R.string.share_pictures_count_format, count);
                } else if (mCsDtoBuilder.isVideos(sample)) {
                    text = getString(R.string.share_videos_count_format, count);
                } else if (mCsDtoBuilder.isSongs(sample)) {
                    text = getString(R.string.share_songs_count_format, count);
                } else if (mCsDtoBuilder.isDocuments(sample)) {
                    text = getString(R.string.share_documents_count_format, count);
                } else if (mCsDtoBuilder.isFolder(sample)) {
                    text = getString(R.string.share_folders_count_format, count);
                } else if (mCsDtoBuilder.isPictureAlbums(sample)) {
                    text = getString(R.string.share_picture_albums_count_format, count);
                } else if (mCsDtoBuilder.isVideoPlaylists(sample)) {
                    text = getString(R.string.share_video_playlists_count_format, count);
                } else if (mCsDtoBuilder.isSongPlaylists(sample)) {
                    text = getString(R.string.share_song_playlists_count_format, count);
                } else {
                    // Any kind not tested above falls back to the generic items format.
                    text = getString(R.string.share_items_count_format, count);
                }
            }
        }
        return text;
    }

    /**
     * Shows the per-share option dialog. Share-by-me lists offer the by-me options, with a
     * separate array for public shares. Share-with-me and unviewed lists choose from three arrays.
     * Any other list type shows nothing.
     */
    @Override
    public final void onShareClick(AbstractDescriptionItem item) {
        final AbstractCursorDescriptionItem cursorItem = (AbstractCursorDescriptionItem) item;
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // listQuery is used here without a null check, so the adapter must only call this after
        // onCreate has built the query.
        if (INFRA_SHARE_BY_ME.equals(listQuery.getTypeOfItem())) {
            SelectionDialog$OnItemSelectionListener listener = new SelectionDialog$OnItemSelectionListener() {
                @Override
                public void onItemSelected(int which) {
                    handleShareOption(cursorItem, which, activity);
                }
            };
            SelectionDialog dialog = new SelectionDialog(activity, mLog);
            dialog.setTitle(R.string.share_options_title);
            // getVisibility() is called on the share before the string is compared, so a share
            // without a visibility value fails here.
            if (((ShareDescriptionItem) cursorItem).getVisibility().equals("public")) {
                dialog.setItemsFromResource(R.array.share_by_me_public_options, -1);
            } else {
                dialog.setItemsFromResource(R.array.share_by_me_options, -1);
            }
            dialog.setOwnerActivity(activity);
            dialog.setOnItemSelectionListener(listener);
            dialog.show();
        } else if (INFRA_SHRE_WITH_ME.equals(listQuery.getTypeOfItem())
                || SHARE_UNVIEWED.equals(listQuery.getTypeOfItem())) {
            SelectionDialog$OnItemSelectionListener listener = new SelectionDialog$OnItemSelectionListener() {
                @Override
                public void onItemSelected(int which) {
                    // Download on a share holding several resources goes through
                    // pickNabResourcesAndDownload. Every other choice uses the first sample via
                    // handleShareOption.
                    if (which == 0 && ((ShareDescriptionItem) cursorItem).getTotalResourceCount() > 1) {
                        pickNabResourcesAndDownload((ShareDescriptionItem) cursorItem);
                    } else {
                        handleShareOption(cursorItem, which, activity);
                    }
                }
            };
            SelectionDialog dialog = new SelectionDialog(activity, mLog);
            dialog.setTitle(R.string.share_options_title);
            // A share of exactly one document gets the single-item options. Otherwise the arrays
            // differ by whether the sharer's number is in the device contacts.
            if (isSingleShareResourceGroup((T) cursorItem)) {
                dialog.setItemsFromResource(R.array.share_with_me_single_options, -1);
            } else if (!isContactPresent((T) cursorItem)) {
                dialog.setItemsFromResource(R.array.share_with_me_new_contact_options, -1);
            } else {
                dialog.setItemsFromResource(R.array.share_with_me_contact_options, -1);
            }
            dialog.setOwnerActivity(activity);
            dialog.setOnItemSelectionListener(listener);
            dialog.show();
        }
    }

    /**
     * May be called off the main thread, so both UI updates are posted with runOnUiThread. The
     * progress bar is hidden only when this fragment itself started a load-more.
     */
    @Override
    public final void onLoadingFinished() {
        mLog.debug("CursorDataViewFragment", "onLoadingFinished.called");
        Activity activity = getActivity();
        // Hiding the bar and clearing loadingMore happen together on the UI thread, so onScroll
        // cannot see a cleared flag while the bar is still visible.
        if (loadingMore && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    loadingMore = false;

                }
            });
        }
        // The count text is refreshed after every load, because a new page changes the adapter
        // count.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (searchCountView != null) {
                        searchCountView.setText(getShareCountText());
                    }
                }
            }

            );
        }
    }

    /**
     * Contacts and groups are queued in the download fields and sent through the NAB path with the
     * share's content token. Every other kind becomes a DescriptionItem passed to mDownloadHelper.
     */
    private void download(ShareDescriptionItem shareDescriptionItem, ShareResourceDescriptionItem shareItem) {
        mLog.debug("CursorDataViewFragment", "<<<<downloadResourceFile>>>>: %s", shareItem.getType());
        try {
            // A single contact or group still goes through the same field-based batch as a
            // multi-selection, so anything already queued in those fields is sent too.
            if (mCsDtoBuilder.isContacts(shareItem)) {
                addContactForDownload(shareItem);
                downloadContactsAndGroups(true, false, shareDescriptionItem.getContentToken());
            } else if (mCsDtoBuilder.isGroups(shareItem)) {
                addGroupForDownload(shareItem);
                downloadContactsAndGroups(false, true, shareDescriptionItem.getContentToken());
            } else {
                // createShareItem can throw ModelException. In that case nothing is queued and the
                // user sees the failure toast.
                DescriptionItem descriptionItem = mRemoteDescriptionFactory.createShareItem(shareDescriptionItem,
                        shareItem, mCsDtoBuilder);
                mDownloadHelper.downloadItem(descriptionItem, false, false);
            }

            mLog.debug("CursorDataViewFragment", "adding to download: %s", shareItem);
        } catch (ModelException e) {
            e.printStackTrace();
            mToastFactory.makeToastFromResId(R.string.shared_item_open_failed_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a warning dialog before removing a share. Only share-by-me and share-with-me lists get
     * one. Other types, including the unviewed list, return without a dialog, so nothing is
     * removed there.
     */
    protected final void confirmDeleteOrLeave(final Activity activity, final T clickItem) {
        // Shared by both branches: it clears the selection and the action mode before the request,
        // so no stale selection points at the share being removed.
        final Runnable removeShare = new Runnable() {
            @Override
            public void run() {
                resetSelectedItem();
                dismissActionMode();
                onShareRemoved((ShareDescriptionItem) clickItem, true);
            }
        };
        final DialogInterface.OnClickListener continueClicl;
        final String text;
        // Only the message text differs between deleting and leaving; onShareRemoved picks the
        // actual request from the same list type.
        if (INFRA_SHARE_BY_ME.equals(listQuery.getTypeOfItem())) {
            text = getString(R.string.share_remove_by_me_confirm);
            continueClicl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeShare.run();
                }
            };
        } else if (INFRA_SHRE_WITH_ME.equals(listQuery.getTypeOfItem())) {
            text = getString(R.string.share_remove_with_me_confirm);
            continueClicl = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeShare.run();
                }
            };
        } else {
            // The unviewed list and other types end here, and no dialog is built.
            return;
        }
        final String warningSubject = getString(R.string.share_remove_title);
        final String continueText = getString(R.string.share_remove_button);
        final String cancelText = getString(R.string.button_cancel);
        final DialogDetails details;
        // The cancel button has a null listener, so cancelling only closes the dialog.
        details = new DialogDetails(activity, DialogDetails.MessageType.WARNING, warningSubject, text, continueText,
                continueClicl, cancelText, null);
        final AlertDialog buildAlertDialog = mDialogFactory.buildAlertDialog(details);
        buildAlertDialog.setOwnerActivity(activity);
        mDialogFactory.showDialog(activity, buildAlertDialog);
    }

    /**
     * True only for a ShareDescriptionItem that holds exactly one resource whose first group's
     * sample is a document. Other items and multi-resource shares give false. onShareClick uses it
     * to choose the single-item options.
     */
    private boolean isSingleShareResourceGroup(T item) {
        boolean isSingleFolder = false;
        if (ShareDescriptionItem.class.isInstance(item)) {
            final ShareDescriptionItem sdi = (ShareDescriptionItem) item;
            final int totalResourceCount = sdi.getTotalResourceCount();
            // The first group is read only after the count is known to be 1, so a share with no
            // resources never reaches get(0).
            if (totalResourceCount == 1) {
                final List<ResourceSummaryGroup> resourceSummaryGroups = sdi.getResourceSummaryGroups();
                final ResourceSummaryGroup resourceSummaryGroup = resourceSummaryGroups.get(0);
                final ShareResourceDescriptionItem sample = resourceSummaryGroup.getSample();
                // The type test is isDocuments, so a single shared folder of another kind gives
                // false.
                isSingleFolder = mCsDtoBuilder.isDocuments(sample);
            }
        }
        return isSingleFolder;
    }

    /**
     * Checks whether the sharer's phone number matches any device contact. A null sharer, null
     * number, failed query or any exception gives false. Any matching row gives true.
     */
    private boolean isContactPresent(T item) {
        try {
            if (ShareDescriptionItem.class.isInstance(item)) {
                final ShareDescriptionItem sdi = (ShareDescriptionItem) item;
                final User sharer = sdi.getSharer();
                String number = null;
                if (sharer != null) {
                    number = sharer.getPhoneNumber();
                }

                if (number != null) {
                    ContentResolver contentResolver = null;
                    Cursor emptyContactsCursor = null;
                    try {
                        // The number is URL-encoded before it is appended to the phone lookup
                        // filter URI, so characters such as '+' or spaces stay part of one path
                        // segment.
                        final Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                URLEncoder.encode(number, "UTF-8"));
                        final ContentResolver iContentResolver = getActivity().getContentResolver();
                        contentResolver = iContentResolver;
                        emptyContactsCursor = contentResolver.query(phoneUri, DISPLAY_NAME_PROJECTION, null, null,
                                null);
                        // One matching row is enough; the display name itself is never read.
                        if (emptyContactsCursor != null && emptyContactsCursor.getCount() > 0) {
                            mLog.error("CursorDataViewFragment", "isContactPresent(%s): true", number);
                            return true;
                        }
                    } catch (final Exception e) {
                       // Ignore
                    } finally {
                        // The cursor is closed here on every path, including the early return of
                        // true.
                        if (emptyContactsCursor != null) {
                            emptyContactsCursor.close();
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (final Exception e) {
            // The outer catch also covers getActivity() being null while the fragment is detached.
            return false;
        }

    }

    /**
     * Empty hook that subclasses can override.
     */
    protected void refreshSelection() {
    }

    /**
     * Turns the arguments into listQuery, the display mode and the page size. It also sets up the
     * data observer, the Files helper and the NAB service handler, which later callbacks depend
     * on.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            final String adapterType = getArguments().getString("adapter_type");
            // Share detail lists get a ShareResourcesQueryDto bound to one share uid; every other
            // type uses a plain ListQueryDto.
            if (mFragmentQueryLogicHelper.isShareByMeQuery(adapterType)
                    || mFragmentQueryLogicHelper.isShareWithMeQuery(adapterType)) {
                final String share_uid = getArguments().getString("share_uid");
                shareItem = (ShareDescriptionItem) getArguments().getSerializable("share_item_dto");
                // The int stored under "options_menu_res_id" is a menu resource id, and
                // onCreateOptionsMenu inflates it. A missing key gives -1, and then no options
                // menu is inflated.
                pendingPosition = getArguments().getInt("options_menu_res_id", -1);

                // share details
                listQuery = new ShareResourcesQueryDto();
                ((ShareResourcesQueryDto) listQuery).setShareUid(share_uid);

            } else {
                // all other types
                listQuery = new ListQueryDto();
            }

            // type of item
            listQuery.setTypeOfItem(adapterType);

            listQuery.setMode(1);

            // set the adapter view mode
            displayMode = getArguments().getByte("adapter_view_mode");
            // Page size is 40 rows by default. Shared-with-me contacts and groups and share-state
            // lists use 10, so "GROUPS_SHRE_WITH_ME" loads 10 rows per page.
            int size = 40;
            if ("CONTACTS_SHRE_WITH_ME".equals(adapterType)
                    || "GROUPS_SHRE_WITH_ME".equals(adapterType)) {
                size = 10;
            } else if (mFragmentQueryLogicHelper.isShareStateQuery(adapterType)) {
                size = 10;

            }
            listQuery.setPageSize(size);
            if (getArguments().containsKey("filter_uid")) {
                listQuery.setFilterUid(getArguments().getString("filter_uid"));
            }
            // Defaults to false when the key is missing, so the adapter is not built in
            // onCreateView unless the caller asks for it.
            autoInitDataOnCreate = getArguments().getBoolean("auto_init_data_on_create", false);
        }
        // Registers interest in a single change type, the share timestamp change.
        dataChangeTypes = new String[] { "data_change_type_share_timestamp" };
        // When the adapter turns empty while a progress dialog waits for a delayed dismiss, it is
        // dismissed here. The flag is then cleared so it happens only once.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                if (descriptionAdapter.isEmpty() && delayedDismissDialog) {
                    mDialogFactory.dismissProgressDialog(true);
                    delayedDismissDialog = false;
                }
            }
        };
        // Needs this fragment, so it is created here and not at field time.
        files = mFilesFactory.create(this);
        // The result handler gets this fragment, so NAB replies can call back into it.
        nabSyncServiceHandler = mNabSyncServiceHandlerFactory
                .newNabSyncServiceHandler(new CursorDataViewFragment$ViewNabResultHandler(this, (byte) 0));
    }

    /**
     * Creates the progress dialog once and keeps it in loadingDialog; later calls reuse it. It
     * cannot be closed by touching outside it, and its cancel listener is empty.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = mDialogFactory.createProgressDialog(getActivity(), false, null,
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            loadingDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Inflates the layout and shows either the grid (display mode 1) or the list (any other
     * value). Only the visible view gets the touch, scroll, click and action listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = null;
        // Without a container the fragment has no UI, and no view is inflated.
        if (container == null) {
            return null;
        }

        v = inflater.inflate(R.layout.cursor_data_view_fragment_00d4, null);

        listView = (ListView) v.findViewById(R.id.files_list_folders);
        gridView = (GridView) v.findViewById(R.id.photos_grid);
        // The grid must be a SquareItemsGridView here, and in the other branch the list an
        // ItemsListView, or the casts throw.
        if (displayMode == 1) {
            ((SquareItemsGridView) gridView).addActionListener(this);
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            gridView.setSelector(R.color.color_005e);
            gridView.setOnScrollListener(this);
            gridView.setOnTouchListener(this);
            gridView.setOnItemClickListener(this);
        } else {
            gridView.setVisibility(View.GONE);
            listView.setSelector(R.drawable.ic_008c);
            ((ItemsListView) listView).addListViewActionListener(this);
            listView.setVisibility(View.VISIBLE);
            listView.setOnTouchListener(this);
            listView.setOnScrollListener(this);
            listView.setOnItemClickListener(this);

        }
        progressBar = (ProgressBar) v.findViewById(R.id.loading_more_progress);
        // The adapter is built now only when auto-init is on or an adapter already exists.
        // Otherwise the header is left unbound.
        if (autoInitDataOnCreate) {
            bindHeaderView(v);
        } else {
            if (descriptionAdapter != null) {
                bindHeaderView(v);
            }
        }
        // The count view is inflated without a parent and is not added to the fragment layout
        // here. onLoadingFinished later fills its text.
        LayoutInflater layoutinflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
        searchCountView = (TextView) layoutinflater.inflate(R.layout.data_view_fragment_0068, null);

        return v;
    }

    /**
     * Builds the share adapter for the current list type once, while descriptionAdapter is still
     * null, and wires it and its visitor to the view for the display mode.
     */
    @Override
    protected final void bindHeaderView(View v) {
        CursorDescriptionItemAdapter adapter = null;
        if (listQuery != null && descriptionAdapter == null) {
            // Share-state and song, document or folder share lists use a list-based adapter;
            // picture and video share lists use the grid.
            if (mFragmentQueryLogicHelper.isShareStateQuery(listQuery.getTypeOfItem())
                    || mFragmentQueryLogicHelper.isSongDocumentFolderShareQuery(listQuery.getTypeOfItem())) {
                adapter = mShareDescriptionItemAdapterFactory.createAdapter(this, listView, null, listQuery, true,
                        displayMode);
            } else if (mFragmentQueryLogicHelper.isPictureOrVideoShareQuery(listQuery.getTypeOfItem())) {
                adapter = mShareDescriptionItemAdapterFactory.createAdapter(this, null, gridView, listQuery, true,
                        displayMode);
            } else {
                mLog.warning("CursorDataViewFragment", "not supported adapter type: %s", listQuery.getTypeOfItem());
            }

            // The visitor is only created when an adapter exists. An unsupported type leaves
            // descriptionFilesVisitor null, and openResource then passes null to files.
            if (adapter != null) {
                descriptionFilesVisitor = mDescriptionFilesVisitorFactory
                        .createVisitor(this, 1, -1, adapter);
                descriptionFilesVisitor.setPlayThisSongOnly(true);
            }
            // This runs even when adapter is null, so an unsupported type sets a null adapter on
            // the view and still registers it for the context menu.
            if (displayMode == 0) {
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);
                listView.setAdapter(adapter);
                registerForContextMenu(listView);
            } else {
                gridView.setOnItemClickListener(this);
                gridView.setOnItemLongClickListener(this);
                gridView.setAdapter(adapter);
                registerForContextMenu(gridView);
            }
            if (adapter != null) {
                adapter.setOnLoadingListener(this);
                adapter.setOnResourceClickListener(this);
                adapter.setOnShareClickListener(this);
                descriptionAdapter = adapter;
                descriptionAdapter.registerDataSetObserver(dataSetObserver);
            }
            // firstRefresh takes the current offline mode state.
            firstRefresh = mOfflineModeManager.isAppInOfflineMode();
        }
    }

    /**
     * Any progress dialog waiting for a delayed dismiss is closed before the empty message
     * appears.
     */
    @Override
    public final void showEmptyView(String msg) {
        if (delayedDismissDialog) {
            mDialogFactory.dismissProgressDialog(true);
            delayedDismissDialog = false;
        }

        super.showEmptyView(msg);
    }

    @Override
    public void refresh() {
    }

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public QueryDto createQuery(String sortby) {
        return listQuery;
    }

    /**
     * Without a status listener the fragment always reports loading. With one, it is loading only
     * while its page is the current one.
     */
    @Override
    public boolean isLoading() {
        return statusListener != null ? statusListener.isCurrentPage(fragmentPosition) : true;
    }

    /**
     * pendingPosition holds the options menu resource id from the arguments, not a list position.
     * -1 means no menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (pendingPosition != -1) {
            if (getActivity() != null) {
                inflater.inflate(pendingPosition, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three select items start the action mode. Anything else goes to the parent, and a
        // detached fragment returns false.
        if (getActivity() != null) {
            if (item.getItemId() == R.id.select_menu || item.getItemId() == R.id.media_select_menu
                    || item.getItemId() == R.id.contact_select_menu) {
                startActionMode();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
        return false;
    }

    /**
     * changed == true means new content arrived, so the load-more indicator is hidden and
     * loadingMore cleared. A pending progress dialog is also closed.
     */
    @Override
    public void setRefreshing(boolean changed) {
        if (changed && progressBar != null) {
            mLog.debug("CursorDataViewFragment", "onDataContentChanged, setinvisible");
            loadingMore = false;
            progressBar.setVisibility(View.GONE);
        }
        if (delayedDismissDialog) {
            mDialogFactory.dismissProgressDialog(true);
            delayedDismissDialog = false;
        }
        // The scroll to the saved position is delayed 100 ms so the view can lay out its new rows.
        // It is then reset to -1 so it happens once.
        if (refreshPosition != -1) {
            handler.postDelayed(new ScrollToRunnable(refreshPosition, true), 100L);
            refreshPosition = -1;
        }
    }

    /**
     * Fills the action mode menu. It returns false when selection mode is already showing, or when
     * nothing is selected and the list type is not allowed offline.
     */
    @Override
    public final boolean onCreateModeMenu(ActionMode mode, Menu menu, MenuInflater inflater) {
        if (isSelectionMode()) {
            return false;
        }

        T item = null;
        if (selectedPosition >= 0) {
            item = descriptionAdapter.getItemAt(selectedPosition);
        }

        // Offline-allowed types may open the action mode with no item selected; other types need
        // one.
        if (item == null && !mFragmentQueryLogicHelper.isAllowedInOfflineMode(listQuery.getTypeOfItem())) {
            return false;
        }

        int menuId = mFragmentMenuHelper.getMenuResourceId(listQuery.getTypeOfItem(), contentType, false);
        if (menuId != -1) {
            inflater.inflate(menuId, menu);
        }
        // For offline-allowed types the selection check marks are shown and the title updated as
        // soon as the mode opens.
        if (mFragmentQueryLogicHelper.isAllowedInOfflineMode(listQuery.getTypeOfItem())) {
            showSelection(true);
            updateActionTitle(mode);
        }
        return true;
    }

    /**
     * Handles action mode items. Share, download, download-contacts and details each work on the
     * current selection. Only share and download return true and so finish the mode.
     */
    @Override
    public final boolean onModeItemClicked(MenuItem item, int position) {
        boolean shouldFinish = false;
        if (item.getItemId() == R.id.id_03bd) {
            List<T> items = getItems();
            // Shares the selected items onward from this share; listQuery must be a
            // ShareResourcesQueryDto here. findMinContentNumber passes the lowest content number
            // among the items.
            mShareOptionsHelper.shareFromFragment(null, this,
                    ((ShareResourcesQueryDto) listQuery).getShareUid(), items,
                    findMinContentNumber(items));
            shouldFinish = true;
            // Asks the next refresh, empty view or empty adapter to dismiss the progress dialog.
            delayedDismissDialog = true;
            setKeyDownPending();
            resetSelection();
        } else if (item.getItemId() == R.id.id_03d0) {
            // download goes at the top of share
            if (mFragmentQueryLogicHelper.isShareWithMeQuery(listQuery.getTypeOfItem())) {
                mLog.debug("CursorDataViewFragment", " <<<<<<Share Download>>>>>>");
                final int selectedItemsCount = getItemCount();
                final List<T> items = getItems();
                // Several selected items are split: contacts and groups go through the NAB path,
                // everything else is collected and downloaded in one batch.
                if (selectedItemsCount > 1) {

                    List<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();

                    try {
                        boolean isContact = false;
                        boolean isGroup = false;
                        // item2 must be a ShareResourceDescriptionItem, as in a share detail list;
                        // the local shareItem hides the field inside this loop.
                        for (T item2 : items) {
                            ShareResourceDescriptionItem shareItem = (ShareResourceDescriptionItem) item2;
                            if (mCsDtoBuilder.isContacts(shareItem)) {
                                addContactForDownload(shareItem);
                                isContact = true;
                            } else if (mCsDtoBuilder.isGroups(shareItem)) {
                                addGroupForDownload(shareItem);
                                isGroup = true;
                            } else {
                                DescriptionItem descriptionItem = mRemoteDescriptionFactory.createShareItem(
                                        this.shareItem, shareItem, mCsDtoBuilder);
                                descriptionItems.add(descriptionItem);
                            }
                        }
                        // The NAB request is sent only when at least one contact or group was
                        // queued. The flags say which field collections to include.
                        if (isContact || isGroup) {
                            downloadContactsAndGroups(isContact, isGroup, shareItem.getContentToken());
                        }
                        // Called even when every item was a contact or group, in which case the
                        // list is empty.
                        mDownloadHelper.downloadItems(descriptionItems, false, false);
                    } catch (ModelException e) {
                        mToastFactory.makeToastFromResId(R.string.shared_item_open_failed_toast,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (selectedItemsCount > 0) {
                    // A single selection goes through download() with the share from the
                    // arguments.
                    ShareResourceDescriptionItem resourceItem = (ShareResourceDescriptionItem) items.get(0);
                    download(shareItem, resourceItem);
                } else {
                    mLog.debug("CursorDataViewFragment", "download, no selected items");
                }
            }
            shouldFinish = true;
            resetSelection();
        } else if (item.getItemId() == R.id.id_03bc) {
            // Downloads every selected contact or group in one NAB request. Whether items count as
            // contacts or groups comes from the list type, not from each item.
            mLog.debug("CursorDataViewFragment", "downloading contact >>>>>>>>>>>>>>>> : %s",
                    listQuery.getTypeOfItem());
            if (mFragmentQueryLogicHelper.isShareWithMeQuery(listQuery.getTypeOfItem())) {
                if (getItemCount() > 0) {
                    List<T> shareResourceDescriptionItems = getItems();
                    boolean isContact = false;
                    boolean isGroups = false;
                    // In any other share-with-me list both flags stay false, and nothing is
                    // queued.
                    if (listQuery.getTypeOfItem().equals("CONTACTS_SHRE_WITH_ME")) {
                        isContact = true;
                    } else if (listQuery.getTypeOfItem().equals("GROUPS_SHRE_WITH_ME")) {
                        isGroups = true;
                    }
                    for (T shareResourceDescriptionItem : shareResourceDescriptionItems) {
                        ShareResourceDescriptionItem resourceItem = (ShareResourceDescriptionItem) shareResourceDescriptionItem;
                        if (isContact) {
                            addContactForDownload(resourceItem);
                        } else if (isGroups) {
                            addGroupForDownload(resourceItem);
                        }
                    }
                    // Sent even when the flags are false; then nothing that nabDownloadCall reads
                    // is added.
                    downloadContactsAndGroups(isContact, isGroups, shareItem.getContentToken());
                }
            }
        } else if (item.getItemId() == R.id.menu_item_details) {
            final int selectedItemsCount = getItemCount();
            final List<T> items = getItems();
            // Details only work for exactly one selected item; other counts just clear the
            // selection.
            if (selectedItemsCount == 1) {
                ShareResourceDescriptionItem resourceItem = (ShareResourceDescriptionItem) items.get(0);

                showItemDetails(this.shareItem, resourceItem);
            }

            resetSelection();
        }
        // The details and download-contacts branches return false, so the action mode stays open
        // after them.
        return shouldFinish;
    }

    /**
     * Opens the details screen for one shared resource. Albums, collections and playlists go to
     * the shared playlist info action; every other item goes to the details action. Any exception,
     * including ModelException, is only logged.
     */
    protected final void showItemDetails(ShareDescriptionItem shareDescriptionItem, ShareResourceDescriptionItem item) {
        try {
            DescriptionItem descriptionItem = mRemoteDescriptionFactory.createShareItem(shareDescriptionItem, item,
                    mCsDtoBuilder);
            // Change for shared playlist
            if (descriptionItem instanceof GroupDescriptionItem) {
                // Album, collection and playlist items carry the share location and media server,
                // which the playlist info action reads from this bundle.
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", contentType);
                bundle.putString("path", descriptionItem.getIdPathFile());
                if (descriptionItem instanceof PictureAlbumsDescriptionItem) {
                    bundle.putString("item_type", "PICTURE_ALBUMS");
                } else if (descriptionItem instanceof VideoCollectionsDescriptionItem) {
                    bundle.putString("item_type", "COLLECTIONS");
                } else if (descriptionItem instanceof SongGroupsDescriptionItem) {
                    bundle.putString("item_type", "PLAYLISTS");
                }
                bundle.putString("share_uid", descriptionItem.getShareUid());
                bundle.putString("server", descriptionItem.getServer());
                bundle.putString("share_location", ((GroupDescriptionItem) descriptionItem)
                        .getShareLocation());
                bundle.putString("share_media_server", descriptionItem.getShareMediaServer());
                bundle.putSerializable("share_item_dto", descriptionItem);
                // The shared playlist info action is passed null instead of this fragment, so it
                // has no callback here.
                mRetrieveSharedPlaylistInfoActionFactory.create(getActivity()).execute(bundle, null);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", contentType);
                bundle.putString("path", descriptionItem.getIdPathFile());
                if (descriptionItem instanceof PictureDescriptionItem) {
                    bundle.putString("item_type", "PICTURE");
                } else if (descriptionItem instanceof MovieDescriptionItem) {
                    bundle.putString("item_type", "MOVIE");
                } else if (descriptionItem instanceof DocumentDescriptionItem) {
                    bundle.putString("item_type", "DOCUMENT");
                } else if (descriptionItem instanceof FolderDescriptionItem) {
                    bundle.putString("item_type", "BROWSE FOLDER");
                    // For folders the bundle is replaced by the one from createDetailsBundle. The
                    // entries set above are dropped, and only share_uid and server are added back
                    // below.
                    bundle = mBundleHelperProvider.get().createDetailsBundle(descriptionItem, contentType, true,
                        descriptionItem.getFileType());
                } else if (descriptionItem instanceof SongDescriptionItem) {
                    bundle.putString("item_type", "SONG");
                }
                bundle.putString("share_uid", descriptionItem.getShareUid());
                bundle.putString("server", descriptionItem.getServer());
                // Kept in fileAction, and this fragment is passed as the callback.
                fileAction = mRetrieveDetailsActionFactory.create(getActivity());
                fileAction.execute(bundle, this);
            }
        } catch (Exception e) {
            // The share and the resource are passed together in one Object array for the log
            // format.
            mLog.debug("CursorDataViewFragment", "Can't get info for item: %s, %s", e,
                    new Object[] { shareDescriptionItem, item });
        }
    }

    /**
     * Queues one contact resource for download. A ContactsCloud.Data row with the same guid means
     * the contact is already on the device and can be downloaded directly. Without one it must be
     * fetched from the server first. Runs a content query, so GetShareResourcesTask calls it off
     * the main thread.
     */
    private void addContactForDownload(ShareResourceDescriptionItem resourceItem) {
        Cursor c = null;
        try {
            c = getActivity().getContentResolver().query(
                    ContactsCloud.Data.CONTENT_URI,
                    new String[] { "guid" }, "guid=?",
                    new String[] { resourceItem.getResourceId() }, null);
            // A null cursor counts as missing, so the contact goes to the get-and-download list.
            if (c != null && c.getCount() > 0) {
                // contact exists on
                // device...directly download from
                // server
                if (contactsDirectDownloadIds == null) {
                    contactsDirectDownloadIds = new ArrayList<>();
                }
                contactsDirectDownloadIds.add(resourceItem.getResourceId());
            } else {
                // Request the contact to be downloaded from
                // server
                if (contactsGetAndDownloadIds == null) {
                    contactsGetAndDownloadIds = new ArrayList<>();
                }
                contactsGetAndDownloadIds.add(resourceItem.getResourceId());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same split as addContactForDownload, using the group guid in ContactsCloud.GroupsMembership.
     * A group counts as local only if it has at least one membership row.
     */
    private void addGroupForDownload(ShareResourceDescriptionItem resourceItem) {
        Cursor c = null;
        try {
            c = getActivity().getContentResolver().query(
                    ContactsCloud.GroupsMembership.CONTENT_URI,
                    new String[] { "group_guid" },
                    "group_guid=?",
                    new String[] { resourceItem.getResourceId() }, null);
            if (c != null && c.getCount() > 0) {
                // group exists on device..directly
                // download from server
                if (groupsDirectDownloadMap == null) {
                    groupsDirectDownloadMap = new HashMap<>();
                }
                // Keyed by group name, so two groups with the same name keep only the last
                // resource id.
                groupsDirectDownloadMap.put(resourceItem.getName(),
                        resourceItem.getResourceId());
            } else {
                // Request the group to be downloaded from
                // server
                if (groupsGetAndDownloadMap == null) {
                    groupsGetAndDownloadMap = new HashMap<>();
                }
                groupsGetAndDownloadMap.put(resourceItem.getName(),
                        resourceItem.getResourceId());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Sends the queued contacts and groups. Direct-only downloads call the service at once. If any
     * item needs fetching, GetSharedToken first resolves the share uid from the content token and
     * then calls nabDownloadCall.
     */
    private void downloadContactsAndGroups(boolean isContact,
            boolean isGroup, String token) {
        mLog.debug("CursorDataViewFragment", "downloadContactsAndGroups :: isContact : %b ::isGroup : %b :: ShareUid :: %s",
                isContact, isGroup, token);
        if ((groupsGetAndDownloadMap != null && groupsGetAndDownloadMap.size() > 0)
                || (contactsGetAndDownloadIds != null && contactsGetAndDownloadIds.size() > 0)) {
            // resources missing on the device need the share uid first
            new GetSharedToken(token, null,
                    "contact_group_download", isContact,
                    isGroup).execute();
        } else {
            // Token and share uid are null, so nabDownloadCall leaves both keys out of the
            // request.
            nabDownloadCall(isContact, isGroup, null, null);
        }
    }

    /**
     * Resolves a share uid from a content token in the background, then continues on the main
     * thread. With the flag "contact_group_download" it starts the bulk NAB download; any other
     * flag becomes the type of a single resource request.
     */
    protected class GetSharedToken extends AsyncTask<Void, Void, Void> {
        private ShareResourceDescriptionItem mResourceItem;
        private String mShareToken;
        private String mShareUid;
        private String mRequestFlag;
        private boolean mIsContact;
        private boolean mIsGroup;
        /**
         * Starts as an empty string so onPostExecute can test its length even if the background
         * call did not run.
         */
        private String mUids = "";

        /**
         * Used when one contact or group is opened. The download flags stay false, since
         * requestSharedResource does not use them.
         */
        GetSharedToken(String shareToken,
                ShareResourceDescriptionItem resourceItem, String requestFlag) {
            this.mShareToken = shareToken;
            this.mResourceItem = resourceItem;
            this.mRequestFlag = requestFlag;
        }

        /**
         * Used by the bulk download path, which needs the contact and group flags later for
         * nabDownloadCall. The resource item is null there.
         */
        protected GetSharedToken(String shareToken, ShareResourceDescriptionItem resourceItem,
                                 String requestFlag, boolean isContact, boolean isGroup) {
            this.mShareToken = shareToken;
            this.mRequestFlag = requestFlag;
            this.mResourceItem = resourceItem;
            this.mIsContact = isContact;
            this.mIsGroup = isGroup;
        }

        @Override
        protected void onPreExecute() {
            mLog.debug("CursorDataViewFragment", "GetSharedToken::onPreExecute");
            showLoadingDialog();
        }

        /**
         * Runs on the worker thread. Only the blocking sync call is made here, and the result is
         * read in onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            mLog.debug("CursorDataViewFragment", "GetSharedToken::doInBackground");
            // A null or empty result means the uid could not be resolved, and onPostExecute then
            // shows the failure toast.
            mUids = mShareManager.syncByContentToken(mShareToken, false);
            if (mUids != null && mUids.length() > 0) {
                mLog.debug("CursorDataViewFragment", "GetSharedToken::doInBackground ::  Uids %s", mUids);
                mShareUid = mUids;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLog.debug("CursorDataViewFragment", "GetSharedToken::onPostExecute");
            // If the fragment is no longer added and visible, the result is dropped silently. The
            // dialog below is still dismissed.
            if (isAdded() && isVisible()) {
                if (mUids != null && mUids.length() > 0) {
                    mLog.debug("CursorDataViewFragment", "GetSharedToken::onPostExecute :: ShareUid :: %s",
                            mShareUid);
                    // The flag picks the follow-up: the bulk download gets both the token and the
                    // uid, and a single resource request gets the resource item.
                    if ("contact_group_download".equals(mRequestFlag)) {
                        nabDownloadCall(mIsContact, mIsGroup,
                                mShareToken, mShareUid);
                    } else {
                        requestSharedResource(mRequestFlag, mShareUid, mResourceItem, mShareToken);
                    }
                } else {
                    mLog.debug("CursorDataViewFragment", "GetSharedToken::Failed in getting ContentToken");
                    mToastFactory.makeToastFromResId(R.string.shared_item_open_failed_toast, Toast.LENGTH_LONG).show();
                }
            }
            // Dismissed on every path, success or not, so the progress dialog never stays up after
            // the task.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Queues the sample of every summary group of a share for NAB download, doing the local
     * contact lookups off the main thread. Only contact and group samples are queued; other kinds
     * are skipped.
     */
    private class GetShareResourcesTask extends AsyncTask<Void, Void, Void> {
        private final String mShareToken;
        private final List<ResourceSummaryGroup> mResourceSummaryGroups;
        private boolean mIsContact;
        private boolean mIsGroup;

        GetShareResourcesTask(String shareToken, List<ResourceSummaryGroup> resourceSummaryGroups) {
            this.mShareToken = shareToken;
            this.mResourceSummaryGroups = resourceSummaryGroups;
        }

        /**
         * Writes the shared download fields from the worker thread; onPostExecute reads them
         * afterwards on the main thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (mResourceSummaryGroups != null) {
                for (ResourceSummaryGroup group : mResourceSummaryGroups) {
                    ShareResourceDescriptionItem sample = group.getSample();
                    // A group without a sample is skipped, not failed.
                    if (sample == null) {
                        continue;
                    }
                    if (mCsDtoBuilder.isContacts(sample)) {
                        addContactForDownload(sample);
                        mIsContact = true;
                    } else if (mCsDtoBuilder.isGroups(sample)) {
                        addGroupForDownload(sample);
                        mIsGroup = true;
                    }
                }
            }
            return null;
        }

        /**
         * Nothing is sent when no sample was a contact or group, so a share of only files
         * downloads nothing here.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (mIsContact || mIsGroup) {
                downloadContactsAndGroups(mIsContact, mIsGroup, mShareToken);
            }
        }
    }

    /**
     * Builds the DOWNLOAD_SHARED_CONTACTS request from the queued field collections. Only
     * collections of the requested kinds that are non-null and non-empty are included. For
     * example, a direct-only contact download sends one key plus no share uid or token.
     */
    final void nabDownloadCall(boolean isContact, boolean isGroup, String token, String shareUid) {
        mLog.debug("CursorDataViewFragment", "nabDownloadCall :: isContact : %b ::isGroup :%b :: shareToken : %s :: shareUid : %s",
                isContact, isGroup, token, shareUid);
        Map<String, Object> requestParams = new HashMap<>();
        // With isContact false the contact lists are ignored even if they hold ids; the same holds
        // for groups below.
        if (isContact) {
            if (contactsGetAndDownloadIds != null && contactsGetAndDownloadIds.size() > 0) {
                requestParams.put("CONTACTS_GET_AND_DOWNLOAD", contactsGetAndDownloadIds);
            }

            if (contactsDirectDownloadIds != null && contactsDirectDownloadIds.size() > 0) {
                requestParams.put("CONTACTS_DIRECT_DOWNLOAD", contactsDirectDownloadIds);
            }
        }
        if (isGroup) {
            if (groupsGetAndDownloadMap != null && groupsGetAndDownloadMap.size() > 0) {
                requestParams.put("GROUPS_GET_AND_DOWNLOAD", groupsGetAndDownloadMap);
            }
            if (groupsDirectDownloadMap != null && groupsDirectDownloadMap.size() > 0) {
                requestParams.put("GROUPS_DIRECT_DOWNLOAD", groupsDirectDownloadMap);
            }
        }

        // The share uid and token go in only as a pair, which happens when GetSharedToken resolved
        // the uid first.
        if (token != null && shareUid != null) {
            requestParams.put("shareUid", shareUid);
            requestParams.put("shareToken", token);
        }
        // The sync listener is told a restore started before the service call is made.
        mSynclistener.onRestoreStarted();
        nabSyncServiceHandler.makeServiceCall(NabActions.DOWNLOAD_SHARED_CONTACTS, requestParams);
    }

    @Override
    public final void onResultReceived(int requestCode,
                                          int resultCode, Intent data) {
    }

    /**
     * Calling this leaves selection mode as a side effect; it always reports content.
     */
    @Override
    public final boolean hasContent() {
        if (isSelectionMode()) {
            showSelection(false);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected final void onItemSelected(DescriptionItem item) {
    }

    @Override
    protected final boolean onPrimaryAction(FileAction file) {
        return false;
    }

    @Override
    protected final boolean onSecondaryAction(FileAction file) {
        return false;
    }

    @Override
    protected final boolean onTertiaryAction(FileAction file) {
        return false;
    }

    @Override
    protected final boolean onRemoveAction() {
        return false;
    }

    @Override
    protected final boolean onErrorAction() {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    /**
     * The parent prepares the menu first, then the helper adjusts its items for the list type and
     * the current selection.
     */
    @Override
    protected final void prepareActionMode(ActionMode mode, Menu menu) {
        super.prepareActionMode(mode, menu);
        mFragmentMenuHelper.prepareMenu(mLog, menu, listQuery.getTypeOfItem(), getItems(),
                null, null, contentType);
    }

    /**
     * A tap in action mode with adapter loading disabled is handled as a long press. Otherwise the
     * tap either toggles a selection or opens the item. The position is not adjusted for list
     * headers here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = getActivity();
        if (activity == null || descriptionAdapter == null) {
            return;
        }

        // actionMode being non-null means selection is in progress, and then the long-click path
        // updates the selection.
        if (actionMode != null && !descriptionAdapter.isLoadingEnabled()) {
            onItemLongClick(parent, view, position, id);
        } else {
            AbstractCursorDescriptionItem item = descriptionAdapter.getItemAt(position);
            if (item != null) {
                // When toggleSelection handles the tap, the position is recorded and the action
                // mode is refreshed with a new title. The item is not opened.
                if (toggleSelection(view, (T) item, position)) {
                    updateSelectedPosition(position, (T) item);
                    parent.invalidate();
                    invalidateActionMode();
                    updateActionTitle(actionMode);
                } else {
                    item = descriptionAdapter.getItemAt(position);
                    if (item != null) {
                        if (item instanceof ShareDescriptionItem) {
                            ShareDescriptionItem sharedItem = (ShareDescriptionItem) item;
                            // A share with one resource opens that resource directly. One with
                            // more opens ShareActivity, set up from the first summary group only.
                            // A count of 0 is only logged.
                            if (sharedItem.getTotalResourceCount() == 1) {
                                ShareResourceDescriptionItem resourceItem = sharedItem
                                        .getResourceSummaryGroups().get(0).getSample();
                                openResource(sharedItem, resourceItem, position);
                            } else if (sharedItem.getTotalResourceCount() > 1) {
                                Bundle resourcesBundle = new Bundle();
                                resourcesBundle.putSerializable("share_item_dto",
                                        item);
                                // When populateShareBundle does not know the group kind, the
                                // activity is not started.
                                if (populateShareBundle(resourcesBundle,
                                        ((ShareDescriptionItem) item).getResourceSummaryGroups().get(0))) {
                                    startShareActivity(activity.getBaseContext(), (ShareDescriptionItem) item,
                                            resourcesBundle);
                                } else {
                                    mLog.debug("CursorDataViewFragment", "not supported item: %s", item);
                                }
                            } else {
                                mLog.debug("CursorDataViewFragment", "empty share, ignored");
                            }
                        } else if (mFragmentQueryLogicHelper.isShareByMeQuery(listQuery.getTypeOfItem())
                                || mFragmentQueryLogicHelper.isShareWithMeQuery(listQuery.getTypeOfItem())) {

                            // In a share detail list each row is one resource, opened with the
                            // parent share from the arguments.
                            ShareResourceDescriptionItem shareItem = (ShareResourceDescriptionItem) item;
                            openResource(this.shareItem, shareItem, position);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the arguments for a ShareActivity that shows one resource group. Adapter type, view
     * mode and menu come from the group kind; for example, a share-with-me group of 3 picture
     * albums gives "PICTURE_ALBUMS_SHRE_WITH_ME", grid mode 1 and a name from mShareStringsHelper.
     * Returns false for an unknown kind, after "share_on_click" is already set.
     */
    private boolean populateShareBundle(Bundle bundle, ResourceGroup group) {
        String type = listQuery.getTypeOfItem();
        // Decides between the with-me and by-me variant of every adapter type below, based on the
        // current list type.
        boolean relatedToShareWithMe = QueryDto.isShareWithMeRelatedQuery(type);
        boolean showName = false;
        // Set before the kind is known, so it stays in the bundle even when the method returns
        // false.
        bundle.putBoolean("share_on_click", true);
        if (mCsDtoBuilder.isPictures(group)) {
            // picture containers
            bundle.putString("adapter_type", relatedToShareWithMe ? "PICTURE_SHRE_WITH_ME"
                    : "PICTURE_SHARE_BY_ME");
            // Pictures, videos, picture albums and video playlists use grid mode 1; the other
            // kinds use list mode 0.
            bundle.putByte("adapter_view_mode", (byte) 1);
            bundle.putInt("options_menu_res_id", R.menu.picture_share_by_me_001e);
            showName = true;
        } else if (mCsDtoBuilder.isVideos(group)) {
            // video containers
            bundle.putString("adapter_type", relatedToShareWithMe ? "VIDEO_SHRE_WITH_ME"
                    : "VIDEO_SHARE_BY_ME");
            bundle.putByte("adapter_view_mode", (byte) 1);
            bundle.putInt("options_menu_res_id", R.menu.video_share_by_me_0021);
            showName = true;
        } else if (mCsDtoBuilder.isPictureAlbums(group)) {
            // albums
            if (group.getCount() > 1) {
                // More than one album lists the albums themselves; a single album lists the
                // pictures inside that album.
                bundle.putString("adapter_type",
                        relatedToShareWithMe ? "PICTURE_ALBUMS_SHRE_WITH_ME"
                                : "PICTURE_ALBUMS_SHARE_BY_ME");
                bundle.putInt("options_menu_res_id", R.menu.picture_albums_share_by_me_0019);
            } else {
                bundle.putString(
                        "adapter_type",
                        relatedToShareWithMe ? "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME"
                                : "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME");
                bundle.putInt("options_menu_res_id", R.menu.picture_share_by_me_001e);
            }
            // Both album variants share grid mode 1 and the name logic.
            bundle.putByte("adapter_view_mode", (byte) 1);
            showName = true;
        } else if (mCsDtoBuilder.isVideoPlaylists(group)) {
            // video albums
            if (group.getCount() > 1) {
                bundle.putString("adapter_type", relatedToShareWithMe ? "VIDEO_PLAYLIST_SHRE_WITH_ME"
                        : "VIDEO_PLAYLIST_SHARE_BY_ME");
                bundle.putInt("options_menu_res_id", R.menu.video_playlist_share_by_me_001f);
            } else {
                bundle.putString(
                        "adapter_type",
                        relatedToShareWithMe ? "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME"
                                : "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME");
                bundle.putInt("options_menu_res_id", R.menu.video_share_by_me_0021);
            }
            bundle.putByte("adapter_view_mode", (byte) 1);
            showName = true;
        } else if (mCsDtoBuilder.isDocuments(group)) {
            // documents
            bundle.putString("adapter_type",
                    relatedToShareWithMe ? "DOCUMENT_SHRE_WITH_ME" : "DOCUMENT_SHARE_BY_ME");
            // Documents use list mode 0, like songs, folders, song playlists, contacts and groups.
            bundle.putByte("adapter_view_mode", (byte) 0);
            bundle.putInt("options_menu_res_id", R.menu.document_share_by_me_001b);
            showName = true;
        } else if (mCsDtoBuilder.isSongs(group)) {
            // songs
            bundle.putString("adapter_type",
                    relatedToShareWithMe ? "SONG_SHRE_WITH_ME" : "SONG_SHARE_BY_ME");
            bundle.putByte("adapter_view_mode", (byte) 0);
            bundle.putInt("options_menu_res_id", R.menu.song_share_by_me_0020);
            showName = true;
        } else if (mCsDtoBuilder.isFolder(group)) {
                // folders
                if (group.getCount() > 1) {
                    bundle.putString("adapter_type",
                        relatedToShareWithMe ? "FOLDERS_SHRE_WITH_ME" : "FOLDERS_SHARE_BY_ME");
                    bundle.putInt("options_menu_res_id", R.menu.folders_share_by_me_001d);
                } else {
                    bundle.putString("adapter_type",
                        relatedToShareWithMe ? "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME"
                                : "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME");
                    bundle.putInt("options_menu_res_id", R.menu.files_with_specific_folder_share_by_me_001c);
                }
                bundle.putByte("adapter_view_mode", (byte) 0);
                showName = true;
        } else if (mCsDtoBuilder.isSongPlaylists(group)) {
                // song playlist
                if (group.getCount() > 1) {
                    bundle.putString("adapter_type",
                        relatedToShareWithMe ? "SONG_PLAYLIST_SHRE_WITH_ME" : "SONG_PLAYLIST_SHARE_BY_ME");
                    bundle.putInt("options_menu_res_id", R.menu.video_playlist_share_by_me_001f);
                } else {
                    bundle.putString("adapter_type",
                        relatedToShareWithMe ? "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME"
                                : "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME");
                    bundle.putInt("options_menu_res_id", R.menu.song_share_by_me_0020);
                }
                bundle.putByte("adapter_view_mode", (byte) 0);
                showName = true;
        } else if (mCsDtoBuilder.isContacts(group)) {
            bundle.putString("adapter_type",
                    relatedToShareWithMe ? "CONTACTS_SHRE_WITH_ME" : "CONTACTS_SHARE_BY_ME");
            bundle.putByte("adapter_view_mode", (byte) 0);
            // Only contact and group bundles carry an edit flag, each under its own key.
            bundle.putBoolean("share_contact_edit", true);
            bundle.putInt("options_menu_res_id", R.menu.contacts_share_by_me_0046);
            showName = true;
        } else if (mCsDtoBuilder.isGroups(group)) {
            bundle.putString("adapter_type",
                    relatedToShareWithMe ? "GROUPS_SHRE_WITH_ME" : "GROUPS_SHARE_BY_ME");
            bundle.putByte("adapter_view_mode", (byte) 0);
            bundle.putBoolean("share_groups_edit", true);
            bundle.putInt("options_menu_res_id", R.menu.groups_share_by_me_0045);
            showName = true;
        } else {
            // No bundle entries for kind, mode or menu are written for an unknown kind.
            return false;
        }
        // Every supported kind sets showName. A count of 1 uses the sample's name if there is a
        // sample, a larger count uses a group description, and a count of 0 adds no name.
        if (showName) {
            if (group.getCount() == 1) {
                if (group.getSample() != null)
                    bundle.putString("name", group.getSample().getName());
            } else if (group.getCount() > 1) {
                bundle.putString("name", mShareStringsHelper.getGroupDescription(group));
            }
        }
        return true;
    }

    /**
     * Starts ShareActivity for one share with the prepared bundle, then sends the viewed request
     * for that share.
     */
    private void startShareActivity(final Context ctx, final ShareDescriptionItem item, Bundle resourcesBundle) {
        Intent intent = new Intent(ctx, ShareActivity.class);
        intent.putExtra("share_uid", item.getContentToken());
        intent.putExtras(resourcesBundle);
        // NEW_TASK is set because the context passed in can be the activity's base context, not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        // The viewed request is sent after the activity starts; markShareViewed only sends it for
        // share-with-me or unviewed lists.
        markShareViewed(item, true);
    }

    /**
     * Starts a single selection from a long press. Share-state lists and fragments without an
     * adapter do not support it and return false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AbstractCursorDescriptionItem item = null;
        // listQuery is read here, so this must not run before onCreate has built the query.
        if (descriptionAdapter == null || mFragmentQueryLogicHelper.isShareStateQuery(listQuery.getTypeOfItem())) {
            return false;
        }
        // Any earlier selection and action mode are cleared first, so only the pressed item is
        // selected.
        resetSelectedItem();
        dismissActionMode();
        // The visible list has header rows, so their count is subtracted before looking up the
        // item; the grid has none. For example, position 3 with one header selects item 2.
        if (listView.getVisibility() == View.VISIBLE) {
            item = descriptionAdapter.getItemOrNull(position - listView.getHeaderViewsCount());
        } else {
            item = descriptionAdapter.getItemOrNull(position);
        }
        if (item != null) {
            descriptionAdapter.setItemSelected((T) item, true);
            // The content number and selectedPosition store the raw position before the header
            // adjustment.
            item.setContentNumber(position);
            selectedPosition = position;
            descriptionAdapter.notifyDataSetChanged();
            return super.onItemLongClick(parent, view, position, id);
        }
        return false;
    }

    /**
     * Handles a tap on one resource group inside a share row. A group holding a single resource
     * opens it, and a single document first offers the options dialog. Larger groups open
     * ShareActivity with that group.
     */
    @Override
    public final void onResourceClick(final ShareDescriptionItem item, final int resourceIndex) {
        Activity activity = getActivity();
        if (activity == null || item == null) {
            return;
        }

        List<ResourceSummaryGroup> resourceSummaryGroups = item.getResourceSummaryGroups();

        // The index must fall inside the list and the group must hold exactly one resource for the
        // single-resource path; otherwise the else branch opens ShareActivity.
        if (resourceSummaryGroups != null && resourceIndex <= resourceSummaryGroups.size() - 1
                && resourceSummaryGroups.get(resourceIndex).getCount() == 1) {
            final ShareResourceDescriptionItem resourceItem = resourceSummaryGroups.get(resourceIndex).getSample();
            // Only documents get the options dialog. Its choices map to the same indexes as in
            // handleShareOption: 0 download, 1 remove, 2 open, 3 details.
            if (mCsDtoBuilder.isDocuments(resourceItem)) {
                SelectionDialog$OnItemSelectionListener listener = new SelectionDialog$OnItemSelectionListener() {
                    @Override
                    public void onItemSelected(int which) {
                        if (which == 0) {
                            download(item, resourceItem);
                        } else if (which == 1) {
                            confirmDeleteOrLeave(getActivity(), (T) item);
                        } else if (which == 2) {
                            openResource(item, resourceItem, resourceIndex);
                        } else if (which == 3) {
                            showItemDetails(item, resourceItem);
                        }
                    }
                };
                SelectionDialog dialog = new SelectionDialog(activity, mLog);
                dialog.setTitle(R.string.share_options_title);
                dialog.setItemsFromResource(R.array.share_with_me_single_options, -1);
                dialog.setOwnerActivity(activity);
                dialog.setOnItemSelectionListener(listener);
                dialog.show();
            } else {
                openResource(item, resourceItem, resourceIndex);
            }
        } else {
            // A null group list also reaches this branch, where the group at resourceIndex is
            // looked up again.
            Bundle resourcesBundle = new Bundle();
            resourcesBundle.putSerializable("share_item_dto", item);
            if (populateShareBundle(resourcesBundle, item.getResourceSummaryGroups().get(resourceIndex))) {
                startShareActivity(activity.getBaseContext(), item, resourcesBundle);
            } else {
                mLog.debug("CursorDataViewFragment", "onResourceClick, not supported item: %s", item);
            }
        }
    }

    /**
     * Opens one shared resource by kind. A contact or group found locally opens its screen, and
     * one not found is requested through GetSharedToken. Playlists and folders open in
     * ShareActivity, and other files open through files. Each branch then marks the share viewed,
     * and a ModelException shows the failure toast.
     */
    protected final void openResource(ShareDescriptionItem shareDescriptionItem, ShareResourceDescriptionItem item, int position) {
        mLog.debug("CursorDataViewFragment", "openResource: %s, share: %s", item,
                shareDescriptionItem);
        try {
            if (mCsDtoBuilder.isContacts(item)) {
                {
                    Cursor c = null;
                    try {
                        c = getActivity().getContentResolver().query(
                                ContactsCloud.Data.CONTENT_URI,
                                new String[] { "guid" }, "guid=?",
                                new String[] { item.getResourceId() }, null);
                        // A contact with no ContactsCloud.Data row, or a null cursor, is fetched
                        // through the NAB service after its share uid is resolved, with the flag
                        // "contacts".
                        if (c == null || c.getCount() <= 0) {
                            new GetSharedToken(shareDescriptionItem.getContentToken(), item,
                                    "contacts").execute();
                        } else {
                            openContactCard(item.getResourceId());
                        }
                    } finally {
                        // isClosed() is checked before closing.
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
                // The share is marked viewed even when the contact is only being requested, not
                // shown yet.
                markShareViewed(shareDescriptionItem, true);
            } else if (mCsDtoBuilder.isGroups(item)) {
                {
                    Cursor c = null;
                    try {
                        c = getActivity().getContentResolver().query(
                                ContactsCloud.GroupsMembership.CONTENT_URI,
                                new String[] { "group_guid" },
                                "group_guid=?",
                                new String[] { item.getResourceId() }, null);
                        // A group with membership rows opens its contact list; otherwise it is
                        // fetched like a missing contact, with the flag "groups".
                        if (c != null && c.getCount() > 0) {
                            openGroupContacts(item.getResourceId(), item.getName());
                        } else {
                            // Creates the dialog before the task; the task's own onPreExecute then
                            // finds it already built and reuses it.
                            showLoadingDialog();
                            new GetSharedToken(shareDescriptionItem.getContentToken(), item,
                                    "groups").execute();
                        }
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
                markShareViewed(shareDescriptionItem, true);
            } else if ("playlist".equalsIgnoreCase(item.getType())
                    || mCsDtoBuilder.isFolder(item)) {

                // Playlists and folders are not opened in place. A share item with server and
                // location details is built, and ShareActivity shows its content.
                Bundle bundle = new Bundle();
                DescriptionItem descriptionItem = null;
                // Folders use createShareFolderItem and playlists use createShareGroupItem; both
                // take the share's content token.
                if (mCsDtoBuilder.isFolder(item)) {
                    descriptionItem = mRemoteDescriptionFactory
                            .createShareFolderItem(shareDescriptionItem.getContentToken(), item);
                } else {
                    descriptionItem = mRemoteDescriptionFactory.createShareGroupItem(
                            shareDescriptionItem.getContentToken(), item, mCsDtoBuilder);
                }
                // The resource item itself is passed as the group. An unknown kind starts no
                // activity, but the share is still marked viewed below.
                if (populateShareBundle(bundle, item)) {
                    bundle.putString("server", descriptionItem.getServer());
                    bundle.putString("share_uid", descriptionItem.getShareUid());
                    bundle.putString("share_media_server", descriptionItem.getShareMediaServer());
                    bundle.putString("share_dv_server", descriptionItem.getDvServer());

                    if (descriptionItem instanceof GroupDescriptionItem) {
                        bundle.putString("share_location",
                                ((GroupDescriptionItem) descriptionItem).getShareLocation());
                    } else if (descriptionItem instanceof FolderDescriptionItem) {
                        bundle.putString("share_location",
                                ((FolderDescriptionItem) descriptionItem).getShareLocation());
                    }
                    // show_header_view is set to false for the started activity.
                    bundle.putBoolean("show_header_view", false);
                    startShareActivity(getActivity(), shareDescriptionItem, bundle);
                }
                markShareViewed(shareDescriptionItem, true);
            } else {
                DescriptionItem descriptionItem = mRemoteDescriptionFactory.createShareItem(shareDescriptionItem, item,
                        mCsDtoBuilder);
                // Pictures take the position as their picture number; every other item takes it as
                // its content number.
                if (descriptionItem instanceof PictureDescriptionItem) {
                    ((PictureDescriptionItem) descriptionItem).setPictureNumber(position);
                } else {
                    descriptionItem.setContentNumber(position);
                }
                // descriptionFilesVisitor is null when bindHeaderView found no supported adapter.
                files.openDescriptionItem(descriptionItem,
                        descriptionFilesVisitor);
                markShareViewed(shareDescriptionItem, true);
            }
        } catch (ModelException e) {
            e.printStackTrace();
            mToastFactory.makeToastFromResId(R.string.shared_item_open_failed_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the contact list of a group already present on the device. The group name is used both
     * as the group name and as the screen title, and FROM_SHARE is set to true.
     */
    private void openGroupContacts(String resourceId, String groupName) {
        Intent contactIntent = new Intent(getActivity(), GroupsContactsListActivity.class);
        contactIntent.putExtra("group_guid", resourceId);
        contactIntent.putExtra("group_name", groupName);
        contactIntent.putExtra("title", groupName);
        contactIntent.putExtra("FROM_SHARE", true);
        contactIntent.putExtra("contact_key", "");
        contactIntent.putExtra("monitor_group_screen", "groups");
        startActivity(contactIntent);
    }

    /**
     * Opens the contact card for a shared contact by its guid. Protected so subclasses can open it
     * another way.
     */
    protected void openContactCard(String contactUid) {
        Intent intent = new Intent(getActivity(), ContactCardActivity.class);
        intent.putExtra("shared_contact_guid", contactUid);
        startActivity(intent);
    }

    /**
     * A share of the unviewed list was marked viewed: the list is loaded again, so it leaves it.
     */
    final void refreshItem() {
        reloadList();
    }

    /**
     * The cloud took the viewed state: the item keeps it, so opening it again sends no second
     * request before the list reloads.
     */
    static void access$4400(CursorDataViewFragment fragment, ShareDescriptionItem item, boolean viewed) {
        fragment.mLog.debug("CursorDataViewFragment", "share %s viewed: %b", item.getContentToken(), viewed);
        item.setViewedSinceShareLastModified(viewed);
    }

    /**
     * Static entry point that forwards to openContactCard on the given fragment.
     */
    static void access$4600(CursorDataViewFragment fragment, String contactUid) {
        fragment.openContactCard(contactUid);
    }

    /**
     * Static entry point that forwards to the private openGroupContacts on the given fragment.
     */
    static void access$4700(CursorDataViewFragment fragment, String resourceId, String groupName) {
        fragment.openGroupContacts(resourceId, groupName);
    }

    /**
     * Starts a load-more when the last row is fully on screen. This happens at most once per
     * second, only while canLoadMore is false, and only when no load is outstanding. The progress
     * bar shows until a loading callback clears loadingMore.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if ((System.currentTimeMillis() - lastScrollTime) > 1000) { // check if more than one second
            // canLoadMore holds the last isUp from onScrollDirection, so loads only start after it
            // reported false.
            if (!canLoadMore) {
                // The last row is on screen when first plus visible equals total; for example 30 +
                // 10 == 40.
                if ((totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount))) {
                    // The last child's bottom must be within the view height, so a partly cut-off
                    // last row does not count as the end. Only the view for the current display
                    // mode is checked.
                    boolean reachedEnd = (displayMode == 1) ? gridView
                            .getChildAt(gridView.getChildCount() - 1).getBottom() <= gridView.getHeight()
                            : listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView
                                    .getHeight();
                    // The loadingMore flag stops a second request from starting before
                    // onLoadingFinished or setRefreshing clears it.
                    if (reachedEnd && !loadingMore) {
                        mLog.debug("CursorDataViewFragment", "onScroll, setvisible");
                        progressBar.setVisibility(View.VISIBLE);
                        // The adapter is given the last index of the current rows, totalItemCount
                        // - 1.
                        descriptionAdapter.selectPosition(totalItemCount - 1);
                        loadingMore = true;
                        // The one-second gap is measured from this moment, when a load actually
                        // started, not from every scroll event.
                        lastScrollTime = System.currentTimeMillis();

                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Stores the direction for onScroll. A true value also cancels an outstanding load-more
     * indicator and clears loadingMore.
     */
    @Override
    public final void onScrollDirection(boolean isUp) {
        canLoadMore = isUp;
        if (canLoadMore && loadingMore) {
            progressBar.setVisibility(View.GONE);
            loadingMore = false;
        }
    }

    @Override
    public final void onFlingVelocity(float velocity) {
    }

    @Override
    public final void onLayoutReady() {
    }

    /**
     * Sends a viewed request only from share-with-me or unviewed lists, and only for a share not
     * yet viewed since its last change. The isRead argument is not read.
     */
    protected final void markShareViewed(ShareDescriptionItem item, boolean isRead) {
        if ((INFRA_SHRE_WITH_ME.equals(listQuery.getTypeOfItem()) || SHARE_UNVIEWED.equals(listQuery
                .getTypeOfItem())) && !item.isViewedSinceShareLastModified()) {
            // The handler gets the paging adapter and whether the list is the unviewed one, so it
            // can reload or update the list once the cloud accepts the request.
            CursorDataViewFragment$ViewShareResultHandler resultHandler = new CursorDataViewFragment$ViewShareResultHandler(mShareStateManager, item,
                    getPagingAdapter(), this, true, SHARE_UNVIEWED.equals(listQuery.getTypeOfItem()));
            new ShareRequestTask(mLog, null, mShareManager, resultHandler)
                    .execute(ShareRequestParams.viewShare(item.getContentToken(), true));

        }
    }

    /**
     * Returns the adapter as a paging adapter. If the cast fails, the exception is printed and
     * null is returned; null itself passes the cast.
     */
    protected PagingAdapter<ShareDescriptionItem> getPagingAdapter() {
        try {
            return (AbstractDescriptionItemAdapter) descriptionAdapter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only clears the selection and the action mode; no data is reloaded here.
     */
    public final void reloadData() {
        resetSelectedItem();
        dismissActionMode();

    }

    @Override
    public final boolean acceptRepeat() {
        return false;
    }

    /**
     * Returns the inherited shareUid, not the share uid read from the arguments in onCreate.
     */
    @Override
    public final String getPrevShareUid() {
        return shareUid;
    }

    /**
     * Share-state lists answer at ROOT level; every other list, including share detail lists,
     * answers at OFFSPRING.
     */
    @Override
    public final ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel getLevel() {
        return mFragmentQueryLogicHelper.isShareStateQuery(getItemType()) ? ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel.ROOT : ShareUnsyncHandler$ShareUnsyncListener$ListenerLevel.OFFSPRING;
    }

    /**
     * The query string is the list's item type.
     */
    @Override
    public final String getQuery() {
        return getItemType();
    }
}
