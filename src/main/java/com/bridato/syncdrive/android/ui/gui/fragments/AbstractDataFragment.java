/*
 * Base for fragments that show query results as a list or grid. It keeps the adapter, the
 * selection and the contextual action mode. Menu and long-click actions pass a permission check
 * and become file actions stored in the download helper, and their outcomes return through the
 * FileActionListener callbacks. A refresh compares stored data-change timestamps with
 * lastRefreshTime to choose a full reload, an in-place refresh or nothing. onCreate reads the
 * arguments (group key, pager position, change types, public-share flag) that refresh and the menu
 * code rely on, and subclasses supply the abstract hooks.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.CopyRightActionType;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.CollectionDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler$ListenerStructData;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler$ShareUnsyncListener;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator$LocalCacheValidatorListener;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.AlbumsListAdapter;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DetailDescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.DetailTitleHelper;
import com.bridato.syncdrive.android.ui.gui.PermissionHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction$UpdateAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * T is the adapter's item type. The fragment also acts as listener for share-unsync notices, cache
 * validation results, file action outcomes and paging.
 */
public abstract class AbstractDataFragment<T extends AbstractDescriptionItem> extends AbstractBaseFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, Constants, FileActionListener, ShareUnsyncHandler$ShareUnsyncListener, LocalCacheValidator$LocalCacheValidatorListener, PagingActivity {  
	protected AbstractDescriptionItemAdapter<T> descriptionAdapter;
	@Inject
	protected GroupDescriptionItemManager mGDIManager;
	@Inject
	protected OfflineModeManager mOfflineModeManager;
	protected View emptyView;
	protected boolean publicShare;
	/**
	 * Set by setKeyDownPending; the next showEmptyView consumes it by sending a back press instead
	 * of drawing the empty state.
	 */
	private boolean keyDownPending;
	protected String shareUid;
	/**
	 * Copied from the last accepted action's arguments under delayed_dismiss_dialog, false when
	 * the key is absent; it is left unchanged when the action has no arguments.
	 */
	protected boolean delayedDismissDialog;
	/**
	 * Reset on every accepted action, then set for action type 14, or by refresh when the favorite
	 * timestamp is newer than the last refresh.
	 */
	protected boolean favoriteRefreshNeeded;
	protected LocalCacheValidator cacheValidator;
	/**
	 * Preference keys whose stored times mark data changes; refresh checks only those that also
	 * appear in dataChangeTypes.
	 */
	protected static final String[] timestampKeys;
	protected boolean actionActive = false;
	protected Handler handler;
	/**
	 * Read from the arguments; while it is null, refresh returns NOT_INITIALISED.
	 */
	protected String[] dataChangeTypes;
	protected TextView countView = null;
	protected Button actionButton = null;
	/**
	 * Passed to the permission controller and the details bundles as the content type of this
	 * list.
	 */
	protected int contentType = 1;
	protected byte viewType = 0;
	protected String groupKey = null;
	protected GroupDescriptionItem groupItem = null;
	/**
	 * -1 means no single item is selected; a long click sets it and ending the action mode resets
	 * it.
	 */
	protected int selectedPosition = -1;
	protected ActionMode.Callback modeCallback = new AbstractDataFragment$ModeCallback(this);
	/**
	 * Pager page index, -1 without arguments; isLoading asks the status listener whether this page
	 * is current.
	 */
	protected int fragmentPosition = -1;
	protected boolean filterFlag;
	protected boolean emptyViewShown = false;
	protected FragmentStatusListener statusListener;
	/**
	 * 1 selects the grid and 0 the list for scrolling and visible-position lookups.
	 */
	protected byte displayMode = 1;
	protected boolean firstRefresh = true;
	protected DataSetObserver dataSetObserver = null;
	/**
	 * Set at construction, so only changes stored after the fragment is created can trigger a
	 * reload; refreshAdapter and selectItem move it forward.
	 */
	protected long lastRefreshTime = System.currentTimeMillis();
	/**
	 * Filled by reloadList with the visible position taken just before the adapter refresh.
	 */
	protected int refreshPosition = -1;
	/**
	 * Last positive position found by getVisiblePosition, preferred there over the first visible
	 * row.
	 */
	protected int cachedPosition = -1;
	protected int pendingPosition = -1;
	protected PagingActivity pagingListener;
	protected AlbumsListAdapter albumsAdapter;
	protected ListView listView;
	protected GridView gridView;
	protected PermissionController permissionController;
	protected TextView searchCountView;
	protected Files files;
	protected ListQueryDto listQuery;
	protected DescriptionFilesVisitor filesVisitor;
	/**
	 * Non-null while the contextual mode runs; isActionModeActive and the callback test this
	 * reference.
	 */
	protected ActionMode actionMode;
	@Inject
	QueryLogicHelper mFragmentQueryLogicHelper;
	@Inject
	UpdatePlaylistsAlbumsActionFactory mUpdatePlaylistsAlbumsActionFactory;
	@Inject
	UpdateItemInfoActionFactory mUpdateItemInfoFileActionFactory;
	@Inject
	ShareOptionsHelper mShareOptionsHelper;
	@Inject
	ShareErrorDialogHelper mShareErrorDialogHelper;
	@Inject
	Provider<BundleHelper> mBundleHelperProvider;
	@Inject
	DetailTitleHelper mDetailTitleHelper;
	@Inject
	FilesFactory mFilesFactory;
	@Inject
	protected BaseActivityUtils mBaseActivityUtils;
	@Inject
	PreferencesEndPoint mPep;
	@Inject
	LocalCacheValidatorFactory mLocalCacheValidatorFactory;
	@Inject
	FragmentMenuHelper mFragmentMenuHelper;
	@Inject
	RetrieveDetailsActionFactory mRetrieveDetailsFileActionFactory;
	@Inject
	DeleteFileActionFactory mDeleteFileActionFactory;
	@Inject
	ShareUnsyncHandler mShareUnsyncHandler;
	@Inject
	CsDaoOperation mCsDaoOperation;
	@Inject
	Resources mResources;
	@Inject
	Converter mConverter;
	@Inject
	DownloadHelper mDownloadHelper;
	@Inject
	WarningFactory mWarningFactory;
	
   @Override
   public final Activity getActivity2() {
         return getActivity();
    }

	/**
	 * Paging is unlocked even when no mode was running.
	 */
	protected final void dismissActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
		if (statusListener != null) {
			statusListener.lockPaging(false);
		}
	}

	public final void resetSelection() {
		dismissActionMode();
		selectedPosition = -1;
	}

	protected void prepareActionMode(final ActionMode mode, final Menu menu) {
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mShareUnsyncHandler.addListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mShareUnsyncHandler.removeListener(this);
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent,
			final View view, final int position, final long id) {
		// Any running mode is ended first so the new one is bound to the newly pressed position;
		// returning true consumes the long press so no item click follows.
		dismissActionMode();
		selectedPosition = position;
		startActionMode();
		return true;
	}

	/**
	 * At most one mode is started; paging stays locked until dismissActionMode or the callback's
	 * onDestroyActionMode unlocks it.
	 */
	protected final void startActionMode() {
		if (actionMode == null) {
			// The host must be an ActionBarActivity; any other host fails this cast with a
			// ClassCastException.
			actionMode = ((ActionBarActivity) getActivity())
					.startSupportActionMode(modeCallback);
		}
		if (statusListener != null) {
			statusListener.lockPaging(true);
		}
	}

	protected final void invalidateActionMode() {
		if (actionMode != null) {
			actionMode.invalidate();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the defaults remain: no group, position -1, no change types (so
		// refresh returns NOT_INITIALISED) and not a public share.
		if (getArguments() != null) {
			final String key = getArguments().getString(
					"group_description_item_key");
			// A missing key keeps any earlier groupKey instead of clearing it.
			if (key != null) {
				groupKey = key;
			} else {
				mLog.debug("AbstractDataFragment", "key is null, oldKey: %s", groupKey);
			}
			if (groupKey != null) {
				// A key with no stored group leaves groupItem null and is only logged.
				groupItem = mGDIManager.get(groupKey);
				if (groupItem == null) {
					mLog.error("AbstractDataFragment",
							"mGroupDescriptionItem is null, mKeyOfGroupDescriptionItem: %s",
							groupKey);
				}
			}
			fragmentPosition = getArguments().getInt("fragment_position", -1);
			dataChangeTypes = getArguments().getStringArray(
					"data_change_type_key");
			// Absent from the arguments, this reads as false.
			publicShare = getArguments().getBoolean("is_public_share");
		}
		// The no-argument Handler binds to the looper of the thread running onCreate.
		handler = new Handler();
		files = mFilesFactory.create(this);
		setHasOptionsMenu(true);
		emptyView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (permissionController != null) {
			permissionController.clearContext();
			permissionController = null;
		}
		
		// A file action still pending when the fragment goes away is wound up. For type 1, a
		// delete runs its callback and a playlist delete is cancelled. For type 4, a details
		// lookup is cancelled. Other types are left as they are.
		if(mDownloadHelper.getFileAction() != null){
			switch (mDownloadHelper.getFileAction().getActionType()) {
			case 1: {
				if (mDownloadHelper.getFileAction() instanceof DeleteFileAction) {
					((DeleteFileAction) mDownloadHelper.getFileAction()).runCallback();
				} else if (mDownloadHelper.getFileAction() instanceof DeletePlaylistAction) {
					((DeletePlaylistAction) mDownloadHelper.getFileAction()).cancel();
				}
				break;
			}
			case 4: {
				if (mDownloadHelper.getFileAction() instanceof RetrieveDetailsAction) {
					((RetrieveDetailsAction) mDownloadHelper.getFileAction()).cancel();
				}
				break;
			}
			default:
				break;
			}
		}
		// The observer is unregistered before release, and the adapter field is nulled so later
		// calls see null and skip their work.
		if (descriptionAdapter != null) {
			descriptionAdapter.clearSelection();
			if (dataSetObserver != null) {
				descriptionAdapter.unregisterDataSetObserver(dataSetObserver);
				dataSetObserver = null;
			}
			descriptionAdapter.release();
			descriptionAdapter = null;
		}
		if (listView != null) {
			listView.setAdapter(null);
		}
		pagingListener = null;
		statusListener = null;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// showProgress clears actionActive whatever the request.
		showProgress();
		// Request 2 passes a result on only when it is OK with a true refresh extra, or when the
		// result code is 10 or 11. Request 3 passes only code 10, requests 4 and 8 always pass,
		// and request 5 goes to onRefreshResult. Other requests are dropped.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// An OK result for request 2 must carry an intent with extras; its refresh flag,
				// false when absent, decides whether the result is passed on.
				mLog.debug("AbstractDataFragment",
						"onActivityResult(RESULT_OK, data=%b)", data
								.getExtras().getBoolean("refresh"));
				if (data.getExtras().getBoolean("refresh")) {
					onResultReceived(requestCode, resultCode, data);
				}
			} else if (resultCode == 10 || resultCode == 11) {
				onResultReceived(requestCode, resultCode, data);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				mLog.debug("AbstractDataFragment",
						"onActivityResult(RESULT_CANCELED)");
			}
		} else if (requestCode == 3) {
			if (resultCode == 10) {
				onResultReceived(requestCode, resultCode, data);
			}
		} else if (requestCode == 4 || requestCode == 8) {
			onResultReceived(requestCode, resultCode, data);
		} else if (requestCode == 5) {
			onRefreshResult(resultCode, data);
		}
	}

	public final void setPagingListener(final PagingActivity listener) {
		pagingListener = listener;
	}

	public final void setStatusListener(final FragmentStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * isActionActive reports whether this was called since the last showProgress, which
	 * onActivityResult and both action callbacks call.
	 */
	public void setActionActive() {
		actionActive = true;
	}

	@Override
	public void showProgress() {
		actionActive = false;
	}

	public final boolean isActionActive() {
		return actionActive;
	}

	/**
	 * Checked against the detail menu id, so a NOT_TRANSCODED item also starts an update action
	 * here.
	 */
	protected final boolean isPermitted(DescriptionItem item) {
		return resolvePermission(R.id.menu_item_detail, item);
	}

	/**
	 * Creates the permission controller lazily from the application context. Returns true only for
	 * an item that is permitted and not flagged NOT_TRANSCODED. For NOT_TRANSCODED it starts an
	 * update-info action carrying the menu id and returns false, and the update goes on with this
	 * fragment as the action's listener.
	 */
	private boolean resolvePermission(final int itemId, final DescriptionItem item) {
		boolean result = false;
		if (permissionController == null) {
			permissionController = new PermissionController(getActivity()
					.getApplicationContext(), mLog);
		}
		final PermissionController.PermissionType type = permissionController
				.getItemPermission(PermissionHelper.getPermissionAction(itemId),
						item, contentType);
		if (type != PermissionController.PermissionType.NOT_PERMITTED) {
			if (type == PermissionController.PermissionType.NOT_TRANSCODED) {
				mUpdateItemInfoFileActionFactory.create(getActivity(), item, itemId)
						.execute(mBundleHelperProvider.get().createDetailsBundle(item, contentType,
                                (item instanceof FolderDescriptionItem), item.getFileType()), this);
			} else {
				result = true;
			}
		}
		return result;
	}

	@Override
	public final boolean onActionRejected(final FileAction action) {
		mLog.debug("AbstractDataFragment", "onActionError()");
		showProgress();
		return onErrorAction();
	}

	@Override
	public final boolean onActionAccepted(final FileAction action) {
		mLog.debug("AbstractDataFragment", "actionPerformed(), action.getBundle(): %s", action.getArguments());
		boolean result = true;
		showProgress();
		mDownloadHelper.setFileAction(null);
		final Bundle args = action.getArguments();
		if (args != null) {
			delayedDismissDialog = args.getBoolean("delayed_dismiss_dialog",
					false);
		}
		favoriteRefreshNeeded = false;
		switch (action.getActionType()) {
		case 1: {
			result = onPrimaryAction(action);
			break;
		}
		case 14: {
			favoriteRefreshNeeded = true;
			result = onSecondaryAction(action);
			break;
		}
		case 10: {
			result = onTertiaryAction(action);
			break;
		}
		case 13: {
			result = onRemoveAction();
			break;
		}
		case 7: {
			// An update whose item already has a link goes straight to handleUpdateAction.
			// Otherwise the local cache is checked first, and the answer arrives in onValidated or
			// onNotValidated. A non-update action or a null item still returns true.
			if (action instanceof UpdateItemInfoAction$UpdateAction) {
				final UpdateItemInfoAction$UpdateAction updateAction = (UpdateItemInfoAction$UpdateAction) action;
				final DescriptionItem item = updateAction.getOldItem();
				final int mode = updateAction.getMode();
				if (item != null) {
					if (item.getLinkFound()) {
						handleUpdateAction(mode, item);
					} else if (getActivity() != null) {
						cacheValidator = mLocalCacheValidatorFactory.create(this, mode);
						cacheValidator.validate(item);
					}
					break;
				}
			}
			break;
		}
		case 2:
		case 3: {
			break;
		}
		default: {
			result = false;
			break;
		}
		}
		return result;
	}

	/**
	 * Routes a menu click through the same permission check and action chain as deleteItem and
	 * removeFromCollection.
	 */
	public final boolean onMenuItemSelected(final MenuItem item,
			final DescriptionItem itemInfo, final int position) {
		return handleItemAction(item.getItemId(), itemInfo, position);
	}

	/**
	 * Returns true when the item is null, when permission is refused or deferred, and when the id
	 * is handled. It returns false only for a permitted item whose id is none of those listed,
	 * leaving the caller to handle it.
	 */
	private boolean handleItemAction(final int contextItemId,
			final DescriptionItem item, final int position) {
		boolean result = true;
		if (item != null) {
			if (resolvePermission(contextItemId, item)) {
				final boolean copyrighted = item.getCopyrighted();
				final BundleHelper bundleHelper = mBundleHelperProvider.get();
				mLog.debug("AbstractDataFragment",
						"item.getItemId() = %d", contextItemId);
				if (contextItemId == R.id.menu_item_share) {
					if (copyrighted) {
						mBaseActivityUtils.startCopyRightActivity(getActivity(),
								Constants.CopyRightActionType.SEND);
					} else {
						// Share options are offered only when the config supports them and has not
						// disabled them; otherwise the item is shared directly.
						if (!mApiConfigManager.isShareOptionsDisabled() && mApiConfigManager.isShareOptionsSupported()) {
							mShareOptionsHelper.shareItemWithOptions(getActivity(),
									item, listQuery, false, true);
						} else {
							mShareOptionsHelper.shareItem(getActivity(), item, listQuery);
						}
					}
				} else {
					if (contextItemId == R.id.menu_item_detail) {
						onItemSelected(item);
					} else {
						if (contextItemId == R.id.menu_item_remove_from_playlist) {
							// The group is looked up again before building the bundle so the
							// update targets the stored group, and the item is flagged deleted
							// before it is packed.
							refreshGroupItem();
							item.setDeleted(true);
							final Bundle updateBundle = bundleHelper.createSingleItemUpdateBundle(
									getItemType(), item, groupItem, 0, position, true);
							mDownloadHelper.setFileAction(mUpdatePlaylistsAlbumsActionFactory
									.create(getActivity(), groupItem, true));
							mDownloadHelper.getFileAction().execute(updateBundle, this);
						} else {
							if (contextItemId == R.id.menu_item_delete) {
								// Uses listQuery's item type, so this path needs a query to be
								// set.
								final Bundle deleteBundle = bundleHelper.createItemBundle(item,
										listQuery.getTypeOfItem(), position, true);
								mDownloadHelper.setFileAction(mDeleteFileActionFactory.create(getActivity()));
								mDownloadHelper.getFileAction().execute(deleteBundle, this);
							} else {
								if (contextItemId == R.id.menu_item_details) {
									// Timeline, picture-album and video-collection items have
									// their details built from the item's own fields and opened in
									// DetailsActivity; other items fetch details through a
									// retrieve-details action.
									if (item instanceof TimeLineDescriptionItem
											|| item instanceof PictureAlbumsDescriptionItem
											|| item instanceof VideoCollectionsDescriptionItem) {
										final CollectionDetailDescriptionItem collectionItem = new CollectionDetailDescriptionItem();
										if (item instanceof TimeLineDescriptionItem) {
											final TimeLineDescriptionItem timeLineItem = (TimeLineDescriptionItem)item;
											collectionItem.setName(timeLineItem.getFormattedCollectionName(
													mLog, mConverter, mApiConfigManager, mResources));
											// Dates west of UTC are shifted back by the zone offset
											final int zoneOffset = TimeZone
													.getDefault().getRawOffset();
											// Example: at UTC-5 the raw offset is -18000000 ms, so
											// subtracting it adds five hours to the creation time;
											// zones at or east of UTC keep the date unchanged.
											if (zoneOffset < 0) {
												collectionItem.setDate(new Date(item
														.getCreationDate().getTime()
														- zoneOffset));
											} else {
												collectionItem.setDate(item.getCreationDate());
											}
										} else {
											collectionItem.setName(item
													.getCollectionName());
											collectionItem.setDate(item
													.getCreationDate());
										}
										collectionItem.setCount(item
												.getNumberOfElements());
										// The uid slot receives the display title from the detail
										// title helper.
										collectionItem
												.setUid(mDetailTitleHelper
														.getItemTitle(item));
										final DetailDescriptionVisitorImpl visitor = new DetailDescriptionVisitorImpl(
												getActivity(), mApiConfigManager);
										// The visitor collects the detail fields and is handed to
										// DetailsActivity as a parcelable under response_singular.
										collectionItem.acceptVisitor(mConverter,
												mCsDaoOperation, visitor);
										final Bundle dataBundle = new Bundle();
										dataBundle.putParcelable("response_singular", visitor);
										final Intent intent = new Intent(getActivity(),
												DetailsActivity.class);
										intent.putExtras(dataBundle);
										startActivity(intent);
									} else {
										final Bundle detailsBundle = BundleHelper.createDetailsBundle(item, contentType,
                                                (item instanceof FolderDescriptionItem), item.getFileType());
										// The new action replaces any pending one in the download
										// helper, where onDestroy can cancel it as a type 4
										// action.
										mDownloadHelper.setFileAction(mRetrieveDetailsFileActionFactory.create(getActivity()));
										mDownloadHelper.getFileAction().execute(detailsBundle, this);
									}
								} else {
									if (contextItemId == R.id.menu_item_download) {
										mDownloadHelper.downloadItem(item, false, false);
									} else {
										result = false;
									}
								}
							}
						}
					}
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * A share change made from this list (such as removing resources) is done: the page that
	 * held the position is loaded again, or the whole list when no position is known.
	 */
	public final void onShareFinished(final int position) {
		if (descriptionAdapter != null && position >= 0) {
			descriptionAdapter.onItemRemoved(position);
		} else {
			reloadList();
		}
	}

	/**
	 * The count and the action button show only for search queries and are hidden for any other
	 * query; nothing changes while countView is unset.
	 */
	public final void updateSearchCount(final int count) {
		if (countView != null) {
			if (listQuery instanceof SearchQueryDto) {
				countView.setText(getActivity().getString(
						R.string.multsel_search_tag, count));
				countView.setVisibility(View.VISIBLE);
				if (actionButton != null) {
					actionButton.setVisibility(View.VISIBLE);
				}
			} else {
				countView.setVisibility(View.GONE);
				if (actionButton != null) {
					actionButton.setVisibility(View.GONE);
				}
			}
		}
	}

	protected final void bindButtonClick() {
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}
	}

	public final String getItemType() {
		// Null while no query is set, which getAdapterType and getSearchQueryType pass on.
		return (listQuery == null) ? null : listQuery.getTypeOfItem();
	}

	/**
	 * The type the host gave this list under "adapter_type", or the query's type without one.
	 */
	public final String getAdapterType() {
		String adapterType = (getArguments() != null) ? getArguments().getString("adapter_type") : null;
		return (adapterType != null) ? adapterType : getItemType();
	}

	/**
	 * The item type a search started from this list covers; timelines search the pictures or
	 * videos they group.
	 */
	public final String getSearchQueryType() {
		String type = getItemType();
		if ("MONTH_TIMELINE_IMAGES".equals(type)) {
			return "PICTURE";
		} else if ("MONTH_TIMELINE_VIDEOS".equals(type)) {
			return "MOVIE";
		}
		// Other types, including null, pass through unchanged.
		return type;
	}

	/**
	 * Back first ends a running selection; returns true when it did.
	 */
	public boolean handleBackKey() {
		if (isActionModeActive()) {
			resetSelection();
			return true;
		}
		return false;
	}

	/**
	 * The search dialog was closed without searching: a list of search results closes too,
	 * back to the list the search started from; any other list stays.
	 */
	public void cancelSearch() {
		if (listQuery instanceof SearchQueryDto && getActivity() != null) {
			getActivity().finish();
		}
	}

	/**
	 * The visitor's group is cleared first, so a failed lookup leaves it without one. When a group
	 * is found, or groupItem is kept from before, it is set on the visitor and stored again under
	 * a key rebuilt from the item, so groupKey follows the item. filesVisitor must be set before
	 * this runs.
	 */
	protected final void refreshGroupItem() {
		filesVisitor.setGroupDescriptionItem((GroupDescriptionItem) null);
		if (groupKey != null) {
			groupItem = mGDIManager.get(groupKey);
		}
		if (groupItem != null) {
			filesVisitor.setGroupDescriptionItem(groupItem);
			groupKey = GroupDescriptionItemManager.buildKey(groupItem);
			mGDIManager.put(groupKey, groupItem);
		}
	}

	/**
	 * Uses a fixed menu id so the single-item delete gets the same permission check as the menu
	 * path.
	 */
	public final void deleteItem(final DescriptionItem item, final int position) {
		handleItemAction(R.id.menu_item_delete, item, position);
	}

	public final void removeFromCollection(final DescriptionItem item,
			final int position) {
		handleItemAction(R.id.menu_item_remove_from_playlist, item, position);
	}

	/**
	 * Does nothing while detached. With removeFromCollection, every item is flagged deleted and
	 * all are sent as one update against the refreshed group. Otherwise the items go to a single
	 * delete action. Either way the new action replaces any pending one in the download helper.
	 */
	public final void deleteItems(final ArrayList<DescriptionItem> items,
			final boolean removeFromCollection, final int position) {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			if (removeFromCollection) {
				for (final DescriptionItem item : items) {
					item.setDeleted(true);
				}
				refreshGroupItem();
				final Bundle updateBundle = mBundleHelperProvider.get().createItemsUpdateBundle(
						getItemType(), items, groupItem,
						0, position, true);
				mDownloadHelper.setFileAction(mUpdatePlaylistsAlbumsActionFactory
						.create(activity, groupItem, true));
				mDownloadHelper.getFileAction().execute(updateBundle, this);
			} else {
				final Bundle deleteBundle = mBundleHelperProvider.get().createFileListBundle(items, true);
				mDownloadHelper.setFileAction(mDeleteFileActionFactory.create(activity));
				mDownloadHelper.getFileAction().execute(deleteBundle, this);
			}
		}
	}

	/**
	 * Unlike deleteItems, it hands the query to the delete action's showForQuery instead of
	 * executing a bundle.
	 */
	public final void deleteWithQuery(final Bundle queryBundle,
			final QueryDto queryDto) {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			final DeleteFileAction fileAction = mDeleteFileActionFactory.create(activity);
			mDownloadHelper.setFileAction(fileAction);
			fileAction.showForQuery(queryBundle, queryDto, this);
		}
	}

	/**
	 * contextItemId is the menu id carried as the update mode. Detail opens the item, download
	 * starts a download, playlist needs nothing, and any other id is only logged.
	 */
	private void handleUpdateAction(final int contextItemId,final DescriptionItem item) {
		if (contextItemId == R.id.menu_item_detail) {
			onItemSelected(item);
		} else {
			if (contextItemId == R.id.menu_item_download) {
				mDownloadHelper.downloadItem(item, false, false);
			} else {
				if (contextItemId == R.id.menu_item_playlist) {
					// nothing to do for the playlist action
				} else {
					mLog.error("AbstractDataFragment", "unsupported update action, contextItemId: %d", contextItemId);
				}
			}
		}
	}

	/**
	 * Returns the selected items rather than all items, or null without an adapter.
	 */
	protected final List<T> getItems() {
		return (descriptionAdapter != null) ? descriptionAdapter.getSelectedItems() : null;
	}

	/**
	 * Returns the smallest contentNumber, which toggleSelection sets to the item's position. For a
	 * null list, or an empty one, the result is -1. Example: numbers 7, 3 and 12 give 3. An item
	 * whose number is Integer.MAX_VALUE cannot be told apart from no item and also yields -1.
	 * Every element must be an AbstractDescriptionItem.
	 */
	protected static int findMinContentNumber(final List list) {
		int result = -1;
		if (list != null) {
			result = Integer.MAX_VALUE;
			for (final AbstractDescriptionItem item : (List<AbstractDescriptionItem>) list) {
				result = ((item.getContentNumber() < result) ? item
						.getContentNumber() : result);
			}
			if (result == Integer.MAX_VALUE) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Counts selected items only, 0 without an adapter.
	 */
	protected final int getItemCount() {
		return (descriptionAdapter != null) ? descriptionAdapter.getSelectedItems().size() : 0;
	}

	/**
	 * Deselects the item at selectedPosition and clears its stored position. selectedPosition is
	 * left as it is when no item exists at that position.
	 */
	protected void resetSelectedItem() {
		if ((selectedPosition != -1) && (descriptionAdapter != null)) {
			final T item = descriptionAdapter.getItemOrNull(selectedPosition);
			if (item != null) {
				descriptionAdapter.setItemSelected(item, false);
				item.setContentNumber(-1);
				selectedPosition = -1;
				descriptionAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * False in this class; subclasses may override it.
	 */
	public boolean isShowingEmptyState() {
		return false;
	}

	public final boolean isEmptyViewShown() {
		return emptyViewShown;
	}

	/**
	 * Receives request 5 results from onActivityResult; this default ignores them.
	 */
	public void onRefreshResult(final int resultCode, final Intent data) {
	}

	/**
	 * Returns true when the current query disables selection, and switches selection mode off in
	 * the adapter if it was on. Without a query it returns false.
	 */
	public boolean onQueryChanged() {
		boolean result = false;
		if (listQuery != null) {
			if (QueryLogicHelper.isSelectionDisabled(filterFlag, listQuery.getTypeOfItem())) {
				if (isSelectionMode() && (descriptionAdapter != null)) {
					descriptionAdapter.setLoadingEnabled(false);
				}
				result = true;
			}
		}
		return result;
	}

	public final boolean isActionModeActive() {
		return actionMode != null;
	}

	@Override
	public final void onValidated(final int mode, final DescriptionItem item,
			final Object context) {
		handleUpdateAction(mode, item);
		// The validator is dropped once its answer has been handled.
		cacheValidator = null;
	}

	@Override
	public final void onNotValidated(final DescriptionItem item, final Object context) {
		if (getActivity() != null) {
			// The size is compared in whole kilobytes. Example: 5,000,000 bytes is 4882 KB, which
			// reaches a 4000 KB limit and shows the too-large warning. Below the limit, the
			// missing-transcode warning shows instead.
			if ((item.getSize() / 1024L) >= mApiConfigManager.getMaxTranscodeSizeKb()) {
				mBaseActivityUtils.showSongTooLargeWarning(item);
			} else {
				mBaseActivityUtils.showTranscodeMissingWarning(item);
			}
		}
		cacheValidator = null;
	}

	public final AbstractDescriptionItemAdapter<T> getAdapter() {
		return descriptionAdapter;
	}

	/**
	 * Counts selected items, not the adapter's total; onNotify passes whether it is zero to the
	 * error dialog.
	 */
	public final int getAdapterCount() {
		return (descriptionAdapter == null) ? 0 : descriptionAdapter.getSelectedCount();
	}

	/**
	 * Selection mode is stored as the adapter's loading-enabled flag, which showSelection and
	 * onQueryChanged set.
	 */
	public final boolean isSelectionMode() {
		return descriptionAdapter != null && descriptionAdapter.isLoadingEnabled();
	}

	/**
	 * Flips the item's selection and the visibility of its multsel_view marker. A selected item
	 * stores its position as contentNumber, and a deselected one gets -1. Returns false with no
	 * change when the row lacks the marker, the adapter is missing, or selection mode is off.
	 */
	protected final boolean toggleSelection(final View view,final T item, final int position) {
		boolean result = true;
		final View selectionView = (view != null) ? view.findViewById(R.id.multsel_view) : null;
		if (selectionView != null && descriptionAdapter != null  && isSelectionMode()) {
			if (!descriptionAdapter.isItemSelected(item)) {
				selectionView.setVisibility(View.VISIBLE);
				descriptionAdapter.setItemSelected(item, true);
				item.setContentNumber(position);
			} else {
				selectionView.setVisibility(View.GONE);
				descriptionAdapter.setItemSelected(item, false);
				item.setContentNumber(-1);
			}
		}else {
			result = false;
		}
		return result;
	}

	protected final void updateActionTitle(final ActionMode mode) {
		if ((mode != null) && (descriptionAdapter != null)) {
			final List<T> items = descriptionAdapter.getSelectedItems();
			final int size = (items == null) ? 0 : items.size();
			// The tag holds the same count so the callback can tell that something is selected
			// when selectedPosition is -1.
			mode.setTitle(getString(R.string.multsel_selected, size));
			mode.setTag(size);
		}
	}

	/**
	 * A selected item's own position becomes selectedPosition. Otherwise, when exactly one item is
	 * selected, that item's adapter position is used, reduced by one when the adapter reports no
	 * header view. For example, position 5 becomes 4, and a lookup of -1 stays -1. With zero or
	 * several items selected, the result is -1.
	 */
	protected final void updateSelectedPosition(final int position,
			final T item) {
		if (descriptionAdapter != null) {
			if ((item != null) && descriptionAdapter.isItemSelected(item)) {
				selectedPosition = position;
			} else {
				final List<T> items = (descriptionAdapter != null) ? descriptionAdapter.getSelectedItems()
                        : null;
				boolean isOneItemSelected = (items != null) && (items.size() == 1);
				if (isOneItemSelected) {
					if (descriptionAdapter != null) {
						final int originalPosition = descriptionAdapter
								.getItemPosition(items.get(0));
						if (originalPosition != -1) {
							selectedPosition = (!descriptionAdapter
									.hasHeaderView()) ? (originalPosition - 1)
									: originalPosition;
						} else {
							selectedPosition = originalPosition;
						}
					}
				} else {
					selectedPosition = -1;
				}
			}
		}
	}

	/**
	 * Turning selection off pauses the adapter first; in both cases the flag is stored and the
	 * rows are redrawn.
	 */
	protected void showSelection(boolean turnOn) {
		if (descriptionAdapter != null) {
			if (!turnOn) {
				descriptionAdapter.onPause();
			}
			descriptionAdapter.setLoadingEnabled(turnOn);
			descriptionAdapter.notifyDataSetChanged();
		} else {
			mLog.debug("AbstractDataFragment",
					"showSelection, mDescriptionItemAdapter is null");
		}

	}

	/**
	 * A fragment in a pager loads only while it is the page in view; on its own it always loads.
	 */
	@Override
	public boolean isLoading() {
		return (statusListener != null) ? statusListener.isCurrentPage(fragmentPosition) : true;
	}

	/**
	 * Tells the adapter the item at position was removed, and stamps lastRefreshTime so stored
	 * changes from before now no longer trigger a reload.
	 */
	public final void selectItem(final int position) {
		if ((descriptionAdapter != null) && (position != -1)) {
			lastRefreshTime = System.currentTimeMillis();
			descriptionAdapter.onItemRemoved(position);
		}
	}

	/**
	 * Returns NOT_INITIALISED until both the change types and an activity exist. A reload happens
	 * when any watched change type has a stored time newer than lastRefreshTime. Without an
	 * adapter, refreshAdapter binds the header. REFRESH_EXISTING reloads items in place, or
	 * refreshes when the list is empty. Anything else returns IGNORED.
	 */
	public final AbstractDataFragment$FragmentRefreshResult refresh(AbstractDataFragment$FragmentRefreshRequest request) {
		AbstractDataFragment$FragmentRefreshResult result;
		if ((dataChangeTypes == null) || (getActivity() == null)) {
			result = AbstractDataFragment$FragmentRefreshResult.NOT_INITIALISED;
		} else {
			// The first refresh while online only refreshes the existing items
			if (firstRefresh && !mOfflineModeManager.isAppInOfflineMode()) {
				request = AbstractDataFragment$FragmentRefreshRequest.REFRESH_EXISTING;
				firstRefresh = false;
			}
			boolean reloadList = false;
			if (request != AbstractDataFragment$FragmentRefreshRequest.REFRESH_EXISTING) {
				// Example: a watched upload key stored 1000 ms after lastRefreshTime triggers a
				// reload, and a match on the favorite key also sets favoriteRefreshNeeded. A key
				// with no stored value reads 0 and never matches. The first match ends both loops.
				for (final String clv : AbstractDataFragment.timestampKeys) {
					for (final String argv : dataChangeTypes) {
						if (!clv.equals(argv)) {
							continue;
						}
						if (mPep.getLong(argv, 0L) > lastRefreshTime) {
							if ("data_change_type_favorite_timestamp".equals(clv)) {
								favoriteRefreshNeeded = true;
							}
							reloadList = true;
							break;
						}
					}
					if (reloadList) {
						break;
					}
				}
			}
			if (reloadList) {
				reloadList();
				result = AbstractDataFragment$FragmentRefreshResult.TO_REFRESH;
			} else if (descriptionAdapter == null) {
				refreshAdapter();
				result = AbstractDataFragment$FragmentRefreshResult.TO_REFRESH;
			} else if (request == AbstractDataFragment$FragmentRefreshRequest.REFRESH_EXISTING) {
				if (descriptionAdapter.getItemCount() > 0) {
					descriptionAdapter.reloadList();
				} else {
					descriptionAdapter.refreshList();
				}
				result = AbstractDataFragment$FragmentRefreshResult.TO_REFRESH;
			} else {
				mLog.debug("AbstractDataFragment", "no needs for update, mFragmentPosition: %d", fragmentPosition);
				result = AbstractDataFragment$FragmentRefreshResult.IGNORED;
			}
		}
		return result;
	}

	/**
	 * Saves the visible position in refreshPosition before the adapter refresh.
	 */
	protected final void reloadList() {
		refreshPosition = getVisiblePosition();
		refreshAdapter();
	}

	/**
	 * The time is stamped before refreshing, so changes stored while the refresh runs count as
	 * newer. The adapter is paused before its list is refreshed.
	 */
	public final void refreshAdapter() {
		lastRefreshTime = System.currentTimeMillis();
		if (descriptionAdapter != null) {
			descriptionAdapter.onPause();
			descriptionAdapter.refreshList();
		} else {
			bindHeaderView(null);
		}
	}

	/**
	 * Brings a position into view in the list or grid shown; with smooth set it scrolls there,
	 * otherwise it jumps.
	 */
	protected final class ScrollToRunnable implements Runnable {
		private final int position;
		private final boolean smooth;

		protected ScrollToRunnable(final int position, final boolean smooth) {
			this.position = position;
			this.smooth = smooth;
		}

		@Override
		public void run() {
			final AbsListView view = (displayMode == 1) ? gridView : listView;
			// A missing view or a negative position leaves the scroll untouched.
			if (view == null || position < 0) {
				return;
			}
			if (smooth) {
				view.smoothScrollToPosition(position);
			} else {
				view.setSelection(position);
			}
		}
	}

	/**
	 * Starts from cachedPosition, falling back to the first visible row when that is -1. The
	 * candidate is returned only when it is positive and inside the visible range; otherwise the
	 * result is -1. Example: with nothing cached and rows 8 to 15 visible, it returns 8 and caches
	 * 8. With 3 cached, it returns -1 but keeps 3. Position 0 is never returned.
	 */
	protected final int getVisiblePosition() {
		if (displayMode == 1) {
			if (gridView == null) {
				return -1;
			}
		} else if ((displayMode == 0) && (listView == null)) {
			return -1;
		}
		int visiblePosition = cachedPosition;
		int fVisPos;
		int lVisPos;
		if (displayMode == 1) {
			if (visiblePosition == -1) {
				visiblePosition = gridView.getFirstVisiblePosition();
			}
			fVisPos = gridView.getFirstVisiblePosition();
			lVisPos = gridView.getLastVisiblePosition();
		} else {
			if (visiblePosition == -1) {
				visiblePosition = listView.getFirstVisiblePosition();
			}
			fVisPos = listView.getFirstVisiblePosition();
			lVisPos = listView.getLastVisiblePosition();
		}
		mLog.debug("AbstractDataFragment",
				"getVisiblePosition, index: %d, fVisPos: %d, lVisPos: %d",
				visiblePosition, fVisPos, lVisPos);
		if (visiblePosition > 0) {
			cachedPosition = visiblePosition;
			if ((visiblePosition >= fVisPos) && (visiblePosition <= lVisPos)) {
				return visiblePosition;
			}
		}
		return -1;
	}

	public void showEmptyView(final String title) {
		// A pending key-down is consumed by sending a back press to the activity, and no empty
		// state is drawn.
		if (keyDownPending) {
			keyDownPending = false;
			getActivity().onKeyDown(KeyEvent.KEYCODE_BACK,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else {
			View parent = getView();
			if (parent instanceof ViewGroup) {
				ViewGroup parentGroup = (ViewGroup) parent;
				// The empty state goes into the data_list container when that is a ViewGroup,
				// otherwise into the root view. An earlier empty_list_area view is removed first,
				// and the layout params come from copyLayoutParams applied to the container's
				// params with center gravity.
				final View adapterView = parentGroup
						.findViewById(R.id.data_list);
				if (adapterView instanceof ViewGroup) {
					parentGroup = (ViewGroup) adapterView;
				}
				final ViewGroup.LayoutParams emptyViewParams = mBaseActivityUtils
						.copyLayoutParams(parentGroup.getLayoutParams(),
								Gravity.CENTER, new ViewGroup.MarginLayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT));
				emptyView = ((LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.general_empty_state, null);
				final View emptyStateView = parentGroup.findViewById(R.id.empty_list_area);
				if (emptyStateView != null) {
					parentGroup.removeView(emptyStateView);
				}
				final TextView emptyTitleTextView = (TextView) emptyView
						.findViewById(R.id.empty_state_first_row_text);
				final TextView emptyListTextView = (TextView) emptyView
						.findViewById(R.id.empty_state_bold_text);
				final ImageView emptyImageView = (ImageView) emptyView
						.findViewById(R.id.empty_state_icon);
				// Needs both the adapter and listQuery to be set.
				emptyListTextView.setText(descriptionAdapter.getTitle());
				emptyTitleTextView.setText(title);
				final String type = listQuery.getTypeOfItem();
				// The view is added only when the query has an item type. emptyViewShown is
				// set once it is added.
				if (type != null) {
					// The icon follows the query's category; a type matching none keeps the
					// layout's own image.
					if (QueryLogicHelper.isPictureQuery(type)) {
						emptyImageView
								.setImageResource(R.drawable.empty_list_icon_image_gallery);
					} else if (QueryLogicHelper.isMusicCategoryQuery(type)) {
						emptyImageView
								.setImageResource(R.drawable.empty_list_icon_music);
					} else if (QueryLogicHelper.isVideoQuery(type)) {
						emptyImageView
								.setImageResource(R.drawable.empty_list_icon_video_gallery);
					} else if (QueryLogicHelper.isAlbumsQuery(type)) {
						emptyImageView
								.setImageResource(R.drawable.empty_list_icon_my_albums);
					} else if (QueryLogicHelper.isDocumentQuery(type)) {
						emptyImageView
								.setImageResource(R.drawable.empty_list_icon_yourcloudcan);
					} else if (QueryLogicHelper.isMonthTimelineQuery(type)) {
						emptyImageView
								.setImageResource(R.drawable.ic_014c);
					}
					parentGroup.addView(emptyView, emptyViewParams);
					listView.setEmptyView(emptyView);
					emptyViewShown = true;

				}
			}
		}
	}

	/**
	 * Acts only after showEmptyView added the view. It removes the view from the root view and
	 * detaches it from the list, so the next showEmptyView inflates a new one.
	 */
	public void hideEmptyView() {
		if (emptyViewShown && (emptyView != null)) {
			emptyView.setVisibility(View.GONE);
			final View parent = getView();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(emptyView);
				listView.setEmptyView(null);
			}
			emptyView = null;
			emptyViewShown = false;
		}
	}

	/**
	 * Jumps without animation; with refresh set, the adapter also reloads its items.
	 */
	protected final void scrollToPosition(final int pos, final boolean refresh) {
		mLog.debug("AbstractDataFragment", "scrollToPosition: %d", pos);
		if (displayMode == 1) {
			if (gridView != null) {
                gridView.setSelection(pos);
			}
		} else if (listView != null) {
			listView.setSelection(pos);
		}
		if (refresh && (descriptionAdapter != null)) {
			descriptionAdapter.reloadList();
		}
	}

	/**
	 * Hands the fragment arguments to paging as its extras.
	 */
	@Override
	public Bundle getExtras() {
		return getArguments();
	}

	@Override
	public final boolean onNotify(final String uid,
			final ShareUnsyncHandler$ListenerStructData data) {
		// Returns false only when no activity state listener is set.
		boolean result = false;
		mLog.debug("AbstractDataFragment",
				"onShareUnsync.called, shareUid: %s, this: %s, lsd: %s", uid, this,
				data);
		if (mActivityStateListener != null) {
			// Kept until a dialog is dismissed.
			shareUid = uid;
			final String query = getQuery();
			// For the SHRE_WITH_ME list shown in the foreground, a notice not marked as
			// share-with-me offspring opens an error dialog whose dismissal clears shareUid and
			// refreshes. Otherwise, in the foreground, the list refreshes at once.
			if ("SHRE_WITH_ME".equals(query)) {
				if (!data.isShareWithMeOffspring() && mActivityStateListener.isInForeground()) {
					mShareErrorDialogHelper.showErrorDialog(getActivity(),false, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(final DialogInterface dialog) {
							shareUid = null;
							// With RELOAD_IF_REQUIRED the list reloads only when a watched
							// timestamp is newer than the last refresh, except on the first online
							// refresh.
							refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
						}
					});
					result = true;
				}
				if (mActivityStateListener.isInForeground() && !result) {
					refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
				}
			} else if (QueryDto.isShareWithMeRelatedQuery(query) && mActivityStateListener.isInForeground()) {
				// For other share-with-me related queries in the foreground, the dialog receives
				// whether no items are selected.
				result = getAdapterCount() == 0;
				mShareErrorDialogHelper.showErrorDialog(getActivity(),result,
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(final DialogInterface dialog) {
								shareUid = null;
								refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
							}
						});
			}
			result = true;
		}
		return result;
	}

	public final void setKeyDownPending() {
		keyDownPending = true;
	}

	/**
	 * Called from handleItemAction and handleUpdateAction for the detail menu id.
	 */
	protected abstract void onItemSelected(final DescriptionItem item);

	/**
	 * Called with null by refreshAdapter when no adapter exists yet.
	 */
	protected abstract void bindHeaderView(final View view);

	/**
	 * Result of an accepted action of type 13.
	 */
	protected abstract boolean onRemoveAction();

	/**
	 * Receives the results that onActivityResult passes on for requests 2, 3, 4 and 8.
	 */
	protected abstract void onResultReceived(final int requestCode, final int resultCode, final Intent data);

	/**
	 * Called when the action mode ends; the result is not used there.
	 */
	public abstract boolean hasContent();

	/**
	 * Its result becomes the result of onActionRejected.
	 */
	protected abstract boolean onErrorAction();

	/**
	 * Handles accepted actions of type 1.
	 */
	protected abstract boolean onPrimaryAction(final FileAction action);

	/**
	 * Handles accepted actions of type 14, after favoriteRefreshNeeded has been set.
	 */
	protected abstract boolean onSecondaryAction(final FileAction action);

	/**
	 * Handles accepted actions of type 10.
	 */
	protected abstract boolean onTertiaryAction(final FileAction action);

	/**
	 * Its result is returned as the action mode's creation result.
	 */
	public abstract boolean onCreateModeMenu(final ActionMode mode,final Menu menu, final MenuInflater inflater);

	/**
	 * Receives selectedPosition, which is -1 when several items are selected.
	 */
	public abstract boolean onModeItemClicked(final MenuItem item, final int position);

	static {
		// refresh walks these keys in this order and stops at the first newer one. So a newer
		// delete timestamp ends the search before the favorite key is checked, and
		// favoriteRefreshNeeded stays unset.
		timestampKeys = new String[] { "data_change_type_delete_timestamp",
				"data_change_type_favorite_timestamp",
				"data_change_type_upload_timestamp",
				"data_change_type_share_timestamp",
				"data_change_type_album_timestamp",
				"data_change_type_all_timestamp" };
	}
	
}
