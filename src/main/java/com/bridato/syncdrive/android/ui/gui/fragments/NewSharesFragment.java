/*
 * Shows a hidden-by-default panel with a strip of shares of type SHARE_UNVIEWED, newest version
 * first, and keeps a stored count of them. onCreate builds the list query; onCreateView inflates
 * the panel and replays any adapter binding that was requested before the view existed. The
 * adapter's load callbacks (first item loaded, empty list, failed load) decide whether the panel
 * is shown, always through runnables posted on the UI thread. A changed count is saved under the
 * share state lock, which may refresh the root activity's sliding menu badges. Tapping items opens
 * either a single resource or a share-details activity.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.widgets.SlidesAdapterView;
import com.bridato.syncdrive.android.model.gui.widgets.SlidesView;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter.SlidesViewAdapterListener;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;

import javax.inject.Inject;

public class NewSharesFragment extends CursorDataViewFragment<ShareDescriptionItem> implements Constants,
        SlidesViewAdapterListener, PagingActivity {
    private final String logTag = "WaitingForWifiFragment";
    SnapshotView snapshotView;
    /**
     * Shared runnable that hides the fragment's root view; showNewSharesMessage posts it for
     * counts of zero or less, and hideSnapshotView posts it too.
     */
    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            mLog.debug(logTag, "createHideRunnable:GONE");
            setViewVisibility(View.GONE);
        }
    };
    /**
     * Set when showLoadingDialog runs before onCreateView; onCreateView checks it to redo the
     * binding, and the binding clears it.
     */
    private boolean pendingSlidesInit = false;

    @Inject
    SlidesViewAdapterFactory mSlidesViewAdapterFactory;
    /**
     * Null until showLoadingDialog first runs with a view; later calls reattach this same adapter
     * to the new SlidesView. onAdapterDataChanged, and selectShareFromIntent when given a uid,
     * call it directly, so it must be set before they run.
     */
    SlidesViewAdapter<ShareDescriptionItem> slidesAdapter;

    public NewSharesFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle beginningState) {
        super.onCreate(beginningState);
        // Sorting by versionCreated descending puts the newest shares first; the query allows one
        // concurrent query and is marked quiet.
        SortInfoDto sortInfo = new SortInfoDto();
        sortInfo.setField("versionCreated");
        sortInfo.setSortType("desc");
        listQuery = new ListQueryDto();
        ListQueryDto listQuery = new ListQueryDto();
        listQuery.setSorting(sortInfo);
        listQuery.setMode(1);
        listQuery.setMaxAllowedConcurrentQueries(1);
        listQuery.setTypeOfItem("SHARE_UNVIEWED");
        listQuery.setQuietQuery(true);
        // This local query replaces the field assigned above, and createQuery returns this field
        // for every queryId.
        this.listQuery = listQuery;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The panel gets a fixed id, the board-shared type icon and an empty title; a tap anywhere
        // on it opens the full share grid.
        snapshotView = (SnapshotView) inflater.inflate(R.layout.shared_files_container, null);
        snapshotView.setVisibleIconIds(new int[] {
            R.drawable.icon_board_shared
        });
        snapshotView.setId(R.id.online_content_container);
        snapshotView.setIconResource(R.drawable.arrow_right_icon);
        snapshotView.setTypeIcon(R.drawable.icon_board_shared);
        snapshotView.setTitle("");
        snapshotView.setOnSnapshotViewClickListener(new SnapshotView.OnSnapshotViewClickListener() {
            @Override
            public final void onSnapshotViewClick(SnapshotView view, String uri) {
                openShareGrid();
            }
        });
        // Redoes a binding that was requested while snapshotView was still null.
        if (pendingSlidesInit) {
            showLoadingDialog();
        }
        return snapshotView;
    }

    // Binds the slides adapter to the view, or defers it until the view has been created.
    final void showLoadingDialog() {
        if (snapshotView == null) {
            pendingSlidesInit = true;
        } else {
            SlidesView slideView = (SlidesView)snapshotView.findViewById(R.id.in_shared_files_slides);
            // The first binding creates the adapter and a description-files visitor around it;
            // later bindings only reattach, so the visitor is created once.
            if (slidesAdapter == null) {
                slidesAdapter = mSlidesViewAdapterFactory.create(this, this, slideView, listQuery, false);
                descriptionFilesVisitor = mDescriptionFilesVisitorFactory.createVisitor(this,
                        1, -1, slidesAdapter);
            } else {
                slidesAdapter.attach(this, slideView);
            }
            // The limit is applied and the click listener set on every binding, because the
            // SlidesView is a new instance each time the view is recreated.
            slidesAdapter.setLimit(10);
            slideView.setOnItemClickListener(new SlidesAdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(SlidesAdapterView<?> parent, View view, int position, long id) {
                    ShareDescriptionItem item = slidesAdapter.getItemAt(position);
                    if (item != null) {
                        // An item with exactly one resource group opens that resource at index 0;
                        // more than one group opens share details; a null item or zero groups does
                        // nothing.
                        if (item.getResourceSummaryGroupCount() == 1) {
                            onResourceClick(item, 0);
                        } else if (item.getResourceSummaryGroupCount() > 1) {
                            openShareDetails(item);
                        }
                    }
                }
            });
            snapshotView.setSlidesAdapter(slidesAdapter);
            // Cleared so a later onCreateView does not bind again unless showLoadingDialog is
            // deferred again.
            pendingSlidesInit = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The panel starts hidden until a load reports a positive count.
        setViewVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Does nothing when getView is null, that is, before the view is created or after it is
     * destroyed.
     */
    protected final void setViewVisibility(int Visibile) {
        View contentView = getView();
        if (contentView != null) {
            contentView.setVisibility(Visibile);
        }
    }

    /**
     * Only a positive count shows the message; zero leaves the panel as it is. The list is
     * refreshed either way when the adapter exists.
     */
    final void onNewSharesCountChanged(int currentNewSharesCount) {
        if (currentNewSharesCount > 0) {
            showNewSharesMessage(currentNewSharesCount);
        }

        if (slidesAdapter != null) {
            slidesAdapter.refreshList();
        } else {
            mLog.warning(logTag, "adapter not initialized");
        }
    }

    /**
     * rawCount from the first loaded item is used both for the message and as the stored badge
     * count.
     */
    @Override
    public final void onFirstItemLoaded(Object source, String keySortField, final int rawCount) {
        updateNewSharesBadge(rawCount);
    }

    /**
     * Shows or hides the panel for rawCount first, then saves it. The sliding menu is refreshed
     * only when the stored value actually changed and the host is a RootActivity with visible
     * badges, so reporting the same count twice causes no menu refresh.
     */
    private void updateNewSharesBadge(final int rawCount) {
        showNewSharesMessage(rawCount);

        if (saveNewSharesCount(rawCount)) {
            FragmentActivity rawActivity = getActivity();
            if (rawActivity instanceof RootActivity && ((RootActivity) rawActivity).isNewItemsCountBadgesVisibleOnSlidingMenu()) {
                ((RootActivity) rawActivity).refreshSlidingMenu();
            }
        }
    }

    // Stores the new shares count in the shared state; returns true if it differed from the stored one.
    private boolean saveNewSharesCount(int rawCount) {
        boolean isChanged = false;
        Bundle temps = null;
        // Read, compare and write happen under one lock, so no other update can land between the
        // read and the write. A missing bundle or key reads as -1, so the first save of any count
        // of 0 or more counts as a change; e.g. stored 3 and rawCount 3 saves nothing and returns
        // false.
        synchronized (mShareStateManager.getLock()) {
            Bundle bundle = mShareStateManager.loadShareInfo();
            int storedCount = bundle != null && bundle.containsKey("new_shares_count")
                    ? bundle.getInt("new_shares_count", -1) : -1;
            if (storedCount != rawCount) {
                isChanged = true;
                // A copy of the loaded bundle keeps its other keys while only new_shares_count is
                // replaced.
                temps = bundle == null ? new Bundle() : new Bundle(bundle);
                temps.putInt("new_shares_count", rawCount);
                mShareStateManager.saveShareInfo(temps);
            }
        }
        return isChanged;
    }

    /**
     * Does nothing when the fragment has no activity. A count of 1 uses the singular string, and
     * larger counts use the plural format with the number; e.g. 4 fills the plural text with 4.
     * View changes are posted with runOnUiThread, so this may be called from any thread.
     */
    private void showNewSharesMessage(int rawCount) {
        final Activity rawActivity = getActivity();
        if (rawActivity != null) {
            if (rawCount > 0) {
                final String message;
                if (rawCount == 1) {
                    message = getString(R.string.single_newfile_received_text);
                } else {
                    message = getString(R.string.multiple_newfiles_received_text, rawCount);
                }
                rawActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLog.debug(logTag, "createHideRunnable:VISIBLE");
                        setViewVisibility(View.VISIBLE);
                        snapshotView.showItem(message, R.drawable.arrow_right_icon, true, true);
                    }
                });
            } else {
                rawActivity.runOnUiThread(hideRunnable);
            }
        }
    }

    /**
     * Uses the number of items the adapter currently holds, not the count reported by the server,
     * and requires slidesAdapter to be set.
     */
    protected final void onAdapterDataChanged() {
        showNewSharesMessage(slidesAdapter.getCount());
    }

    /**
     * An empty list and a failed load both hide the panel rather than show any message.
     */
    @Override
    public final void onEmptyList(String method) {
        mLog.debug(logTag, "onNoOnlineContent(%s)", method);
        hideSnapshotView();
    }

    @Override
    public final void onLoadFailed(String method) {
        mLog.debug(logTag, "onLoadFailed(%s)", method);
        hideSnapshotView();
    }

    public final void hideSnapshotView() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(hideRunnable);
        }
    }

    /**
     * Opening a contact card resets the count to zero, which hides the panel and stores 0,
     * refreshing the menu if the stored value differed.
     */
    @Override
    protected final void openContactCard(String id) {
        updateNewSharesBadge(0);
    }

    /**
     * Starts ShareActivity for a result, filtered by the item's content token, with extras that
     * set the adapter type, the view mode, automatic data loading and which data change type to
     * listen for.
     */
    protected final void openShareDetails(ShareDescriptionItem sharedDescriptionItem) {
        Activity rawActivity = getActivity();
        if (rawActivity != null) {
            Bundle bundleExtras = new Bundle();
            bundleExtras.putString("name", getString(R.string.fragment_share));
            bundleExtras.putString("adapter_type", "SHRE_WITH_ME");
            bundleExtras.putByte("adapter_view_mode", (byte) 0);
            bundleExtras.putBoolean("auto_init_data_on_create", true);
            bundleExtras.putStringArray("data_change_type_key",
                    new String[] {
                        "data_change_type_share_timestamp"
                    });
            bundleExtras.putString("filter_uid", sharedDescriptionItem.getContentToken());
            Intent shareActIntent = new Intent(rawActivity, ShareActivity.class);
            shareActIntent.putExtras(bundleExtras);
            rawActivity.startActivityForResult(shareActIntent, 24405);
        }
    }

    /**
     * Opens the grid pager at page 0 with the SHARE adapter type; nothing happens when detached.
     */
    protected final void openShareGrid() {
        Activity rawActivity = getActivity();
        if (rawActivity != null) {
            Bundle bundleExtras = new Bundle();
            bundleExtras.putString("adapter_type", "SHARE");
            bundleExtras.putInt("page_index", 0);
            Intent intent = new Intent(rawActivity, GridListViewPager.class);
            intent.putExtras(bundleExtras);
            rawActivity.startActivity(intent);
        }
    }

    /**
     * Reports loading at all times. The paging callbacks below are left empty, and the title and
     * URL are null.
     */
    @Override
    public final boolean isLoading() {
        return true;
    }

    @Override
    protected final PagingAdapter<ShareDescriptionItem> getPagingAdapter() {
        return slidesAdapter;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void setRefreshing(boolean actionActive) {
    }

    @Override
    public final void setActionActive() {
    }

    @Override
    public final String getPageTitle() {
        return null;
    }

    @Override
    public final String getUrl() {
        return null;
    }

    @Override
    public final QueryDto createQuery(String queryId) {
        return listQuery;
    }

    @Override
    public final void showProgress() {
    }

    /**
     * Opens details for the first loaded item whose content token equals the intent's filter_uid.
     * A null intent or an empty uid does nothing, and items the adapter has not loaded yet cannot
     * match.
     */
    public final void selectShareFromIntent(Intent rawIntent) {
        String uid = rawIntent == null ? null : rawIntent.getStringExtra("filter_uid");
        if (!TextUtils.isEmpty(uid)) {
            int itemsCount = slidesAdapter.getCount();
            for (int i = 0; i < itemsCount; i++) {
                ShareDescriptionItem shareDescriptionItem = slidesAdapter.getItemAt(i);
                if (uid != null && shareDescriptionItem != null && uid.equals(shareDescriptionItem.getContentToken())) {
                    openShareDetails(shareDescriptionItem);
                    break;
                }
            }
        }
    }
}
