/*
 * Runs the share flows for description items: it fills the shared selection, then opens the share
 * screen or asks for a public link that goes to the clipboard or a send chooser. Lists made wholly
 * of song groups or timeline entries are first expanded into the selection by an
 * AddCollectionToSelectionTask, which reports back through onFinished or onFailed. Other selection
 * edits run on SelectionHandlerTask, and removal of shared resources runs on ShareRequestTask. All
 * these flows share one progress dialog and keep at most one running task of each kind, cancelling
 * or stopping the old one before starting another.
 */
package com.bridato.syncdrive.android.ui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.cs.dto.Link;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem.TimelineType;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;
import com.bridato.syncdrive.android.model.share.ShareRequestResult;
import com.bridato.syncdrive.android.model.share.ShareRequestTask;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.model.util.SelectionHandler$SelectionMetaData;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToSelectionState;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToSelectionTask;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToSelectionTask$OnFinishedListener;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.views.ShareErrorDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a singleton, so its fields (tasks, dialog, share flags, pending objects) are shared
 * by every screen that uses it; a new flow replaces the state of the previous one.
 */
@Singleton
public class ShareOptionsHelper implements Constants, AddCollectionToSelectionTask$OnFinishedListener {

    private final Log log;

    private final SelectionHandler selectionHandler;

    private final ShareManager shareManager;

    /**
     * Shared by createPublicShare and shareFromFragment; each cancels the running request before
     * starting its own, and cancelling the progress dialog cancels it too.
     */
    private ShareRequestTask shareRequestTask = null;

    /**
     * Only one selection task runs at a time; cancelSelectionTask is called before each new one.
     */
    private SelectionHandlerTask<?> selectionTask = null;

    /**
     * Kept so a new collection share can stop an expansion that is still running before starting
     * its own.
     */
    private AddCollectionToSelectionTask addCollectionTask = null;

    private List<Object> shareItems;

    private String shareUid;

    /**
     * Created lazily by getPendingObjects and emptied, not replaced, by clearPendingObjects at the
     * start of each share flow.
     */
    private List<Object> pendingObjects;

    final DialogFactory dialogFactory;

    /**
     * The single progress dialog for every flow here; showProgressDialog dismisses the previous
     * one before replacing it, and callbacks dismiss whatever this field holds when they run.
     */
    Dialog progressDialog;

    final ToastFactory toastFactory;

    private final DynamicListsPagingMechanismFactory pagingMechanismFactory;

    private final AddCollectionToSelectionState addCollectionState;

    private final QueryLogicHelper queryLogicHelper;

    /**
     * Stored by shareList so that onFinished, which runs after the asynchronous collection
     * expansion, can choose the same clipboard or direct-share path.
     */
    private boolean copyToClipboard;

    private boolean directShare;

    final PreferencesEndPoint preferencesEndPoint;

    @Inject
    public ShareOptionsHelper(Log log, SelectionHandler selectionHandler, ShareManager shareManager, DialogFactory dialogFactory,
    		ToastFactory toastFactory, DynamicListsPagingMechanismFactory pagingMechanismFactory,
    		AddCollectionToSelectionState addCollectionState, QueryLogicHelper queryLogicHelper,
    		PreferencesEndPoint preferencesEndPoint) {
        this.log = log;
        this.selectionHandler = selectionHandler;
        this.shareManager = shareManager;
        this.dialogFactory = dialogFactory;
        this.toastFactory = toastFactory;
        this.pagingMechanismFactory = pagingMechanismFactory;
        this.addCollectionState = addCollectionState;
		this.queryLogicHelper = queryLogicHelper;
        this.preferencesEndPoint = preferencesEndPoint;
    }

    /**
     * With both flags false the flow ends in the share screen rather than in a public link.
     */
    public final void shareItem(final Activity activity, final DescriptionItem item,
            ListQueryDto query) {
        shareItemWithOptions(activity, item, query, false, false);
    }

    public final void shareItemWithOptions(final Activity activity, final DescriptionItem item,
            ListQueryDto query, boolean copyToClipboard, boolean directShare) {
        // Also cleared by shareList; both calls leave the pending list empty.
        clearPendingObjects();
		List<DescriptionItem> items = new ArrayList<DescriptionItem>();
		items.add(item);
        shareList(activity, items, query, copyToClipboard, directShare);
    }

    /**
     * query must not be null when items is non-null, because its type of item is read to build the
     * share message; on the direct path it is read even when items is null.
     */
    public final void shareList(final Activity activity, final List<DescriptionItem> items,
            ListQueryDto query, boolean copyToClipboard, boolean directShare) {
        // The selection is reset first so the share covers only the given items, not earlier
        // choices.
        selectionHandler.clearSelection();
        clearPendingObjects();
        this.copyToClipboard = copyToClipboard;
        this.directShare = directShare;
        if (items != null) {
			boolean allGroups = AddCollectionToSelectionTask.isAllSongGroups(items);
			boolean allTimeline = AddCollectionToSelectionTask.isAllTimeLine(items);
			// Collections whose members are not yet in memory are expanded off the caller's path;
			// any other list is added to the selection directly.
			if (allGroups || allTimeline) {
            	// Built now because the anonymous activity below can only capture a final local;
            	// getUrl hands it back to onFinished.
            	final String message = buildShareMessage(activity, items, query.getTypeOfItem());
                // Hands the calling activity and share message to the collection task
                PagingActivity helperActivity = new PagingActivity() {

                    @Override
                    public void showProgress() {
                        //Do nothing
                    }
                    
                    @Override
                    public void setRefreshing(boolean isRefreshing) {
                        //Do nothing
                    }

                    @Override
					public boolean isLoading() {
						return false;
					}

                    @Override
                    public QueryDto createQuery(String query) {
                        return null;
                    }
                    
                    @Override
                    public String getPageTitle() {
                        return null;
                    }
                    
                    // Returns the share message rather than a URL; onFinished passes it to the
                    // share screen as its name.
                    @Override
                    public String getUrl() {
                        return message;
                    }
                    
                    // If the task asks this helper to refresh, the real calling activity is
                    // closed.
                    @Override
                    public void refresh() {
                        activity.finish();
                    }
                    
                    // Only a RootActivity has extras to pass on; any other caller yields null.
                    public Bundle getExtras() {
                        return activity instanceof RootActivity ? ((RootActivity)activity).getExtras() : null;
                    }

					// onFinished and onFailed use this to reach the calling activity again.
					@Override
					public Activity getActivity2() {
						return activity;
					}
                };
                // Stops an older expansion so two tasks never add to the same selection at once.
                if (addCollectionTask!=null) {
					addCollectionTask.stop();
					addCollectionTask = null;
				}
				// Shown before the task starts; onFinished or onFailed dismisses it.
				showProgressDialog(activity);
				addCollectionTask = new AddCollectionToSelectionTask(log, selectionHandler,
						pagingMechanismFactory, queryLogicHelper, helperActivity,
						items, addCollectionState, this, allGroups, allTimeline, query);
				addCollectionTask.start();
				// The rest of the flow continues in onFinished, so nothing below runs on this
				// path.
				return;
			} else {
				selectionHandler.addToSelection(items);
			}
        }
        // Either flag sends the selection to the public-link request; only when both are false
        // does the share screen open.
        if (directShare || copyToClipboard) {
            createPublicShare(activity, copyToClipboard);
        } else {
            startShareActivity(activity, buildShareMessage(activity, items, query.getTypeOfItem()));
        }
    }

	/**
	 * Picks the label from typeOfItem or from the class of the first item only, and formats it
	 * into the share placeholder string. For example, a list whose first item is a
	 * MovieDescriptionItem gets the movie label whatever the later items are. Returns null for a
	 * null or empty list, for an item type with no branch, and for timeline items that are neither
	 * photos nor videos.
	 */
	private static String buildShareMessage(Context context,
			final List<DescriptionItem> items, String typeOfItem) {
		if (items != null && items.size() > 0) {
        	// "ALL" outranks the item types; shareMixed always passes it, so mixed shares get the
        	// all label.
        	if ("ALL".equals(typeOfItem)) {
				return String.format(context.getString(R.string.share_placeholder_item),
						context.getString(R.string.file_shared_activity_all));
        	} else {
                // Only the first element is looked at, so a mixed list takes the label of whatever
                // comes first.
                DescriptionItem singleItem = items.get(0);
                if (singleItem instanceof PictureDescriptionItem) {
    				return String.format(context.getString(R.string.share_placeholder_item),
    						context.getString(R.string.file_shared_activity_picture));
                } else if (singleItem instanceof PictureAlbumsDescriptionItem) {
    				return String.format(context.getString(R.string.share_placeholder_item),
    						context.getString(R.string.file_shared_activity_picture));
                } else if (singleItem instanceof MovieDescriptionItem) {
    				return String.format(context.getString(R.string.share_placeholder_item),
    						context.getString(R.string.file_shared_activity_movie));
                } else if (singleItem instanceof VideoCollectionsDescriptionItem) {
    				return String.format(context.getString(R.string.share_placeholder_item),
    						context.getString(R.string.file_shared_activity_movie));
                } else if (singleItem instanceof SongDescriptionItem) {
    				return String.format(context.getString(R.string.share_placeholder_item),
    						context.getString(R.string.file_shared_activity_song));
                } else if (singleItem instanceof SongGroupsDescriptionItem) {
                    // Playlists and other song groups both get the song label.
                    SongGroupsDescriptionItem songGroupItem = (SongGroupsDescriptionItem) singleItem;
                    if ("PLAYLISTS".equals(songGroupItem.getTypeOfItem())) {
        				return String.format(context.getString(R.string.share_placeholder_item),
        						context.getString(R.string.file_shared_activity_song));
                    	
                    } else {
        				return String.format(context.getString(R.string.share_placeholder_item),
        						context.getString(R.string.file_shared_activity_song));
                    }
                } else if (singleItem instanceof DocumentDescriptionItem) {
    				return String.format(context.getString(R.string.share_placeholder_item),
    						context.getString(R.string.file_shared_activity_document));
                } else if (singleItem instanceof FolderDescriptionItem) {
    				return String.format(context.getString(R.string.share_placeholder_item),
    						context.getString(R.string.file_shared_activity_folder));
                } else if (singleItem instanceof ContactsDescriptionItem) {
    				return String.format(context.getString(R.string.share_placeholder_item),
    						context.getString(R.string.file_shared_activity_contact));
                } else if (singleItem instanceof GroupsDescriptionItem) {
    				return String.format(context.getString(R.string.share_placeholder_item),
    						context.getString(R.string.file_shared_activity_contactgroup));
                } else if (singleItem instanceof TimeLineDescriptionItem) {
                	TimeLineDescriptionItem item = (TimeLineDescriptionItem) singleItem;
                	// Only the photo and video timeline types map to a label; any other type falls
                	// through to the null at the end.
                	if (item.getType() == TimelineType.PHOTOS) {
        				return String.format(context.getString(R.string.share_placeholder_item),
        						context.getString(R.string.file_shared_activity_picture));
                	} else if (item.getType() == TimelineType.VIDEOS) {
        				return String.format(context.getString(R.string.share_placeholder_item),
        						context.getString(R.string.file_shared_activity_movie));
                	}
                }
            }
        }
		return null;
	}

    /**
     * Sends the current selection to ShareRequestTask as a public-share request and hands the
     * first returned link to the clipboard or to a send chooser. The TargetApi annotation covers
     * the ClipData branch, which runs only on Honeycomb or later.
     */
    @TargetApi(11)
    public final void createPublicShare(final Activity activity, final boolean copyToClipboard) {
        
        // Any earlier request is cancelled so its result cannot reach the UI after this one
        // starts.
        if (shareRequestTask != null) {
            shareRequestTask.cancel(true);
            shareRequestTask = null;
        }
        // With nothing selected no request is made; the user gets a toast instead.
        if (selectionHandler.getSelection() != null && selectionHandler.getSelection().size() > 0) {
            ShareResultHandler shareResultHandler = new ShareResultHandler() {
                
                @Override
                public void onRequestStarted() {
                    showProgressDialog(activity);
                }
                
                @Override
                public void onResult(ShareRequestResult result) {
                    // Only public-share results are handled here; any other request type leaves
                    // the progress dialog as it is.
                    if (result.getRequestType() == ShareRequestParams.RequestType.CREATE_PUBLIC_SHARE && activity != null) {
                        // Uses the href of the first link; the share must come back with at least
                        // one link.
                        String publicLink = result.share.getLinks().get(0).getHref();
                        if (copyToClipboard) {
                        	// Before Honeycomb only the text-based clipboard service exists, so
                        	// the link is set as plain text there.
                        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        		ClipboardManager clipboard = (ClipboardManager) activity
                        				.getSystemService(Activity.CLIPBOARD_SERVICE);
                        		clipboard.setText(publicLink);
                        	} else {
                        		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
                        				.getSystemService(Activity.CLIPBOARD_SERVICE);
                        		// The link serves as both the clip label and its content.
                        		ClipData clip = ClipData.newPlainText(publicLink, publicLink);
                        		clipboard.setPrimaryClip(clip);
                        	}
                        	toastFactory.makeToastFromResId(R.string.link_copied, Toast.LENGTH_LONG).show();
                        } else {
                        	
                            // A plain-text send intent inside a chooser lets the user pick any app
                            // that takes text.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, publicLink);
                            activity.startActivity(Intent
                                    .createChooser(sendIntent, activity.getString(R.string.send_link_title)));
                        }
                        // Dismissed only after the link has been handed off, so the dialog covers
                        // the whole request.
                        dialogFactory.dismissDialog(activity, progressDialog);
                    }
                }
                
                @Override
                public void onError(final ModelException e) {
                    // Dismissed once on the callback's thread and again inside the UI-thread
                    // runnable before the error is shown.
                    dialogFactory.dismissDialog(activity, progressDialog);
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                dialogFactory.dismissDialog(activity, progressDialog);
                                showError(activity, e);
                            }
                        });
                    }
                }
            };
            shareRequestTask = new ShareRequestTask(log, selectionHandler,
                    shareManager, shareResultHandler);
            // No item list is passed; the task was built with the selection handler, which holds
            // the chosen items.
            shareRequestTask.execute(ShareRequestParams.createPublicShare((List<DescriptionItem>) null, true));
        } else {
            // Toast.makeText is used directly here, not the injected ToastFactory.
            Toast
                    .makeText(activity, R.string.no_selection, Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    /**
     * Shares a mix of containers and files: the items go into the selection off the UI thread,
     * and the callback opens the share screen once they are in.
     */
    public final void shareMixed(Activity activity, List<DescriptionItem> items, MixContainersCallback callback,
            boolean showProgress) {
        selectionHandler.clearSelection();
        clearPendingObjects();
        // The callback is bound before the selection work starts, so it already has this helper,
        // the activity and the "ALL" message when the result arrives.
        callback.bind(this, activity, buildShareMessage(activity, items, "ALL"));
        addListToSelection(activity, items, callback, showProgress);
    }

    /**
     * The share message travels in the "name" extra; a null message is passed through as it is.
     */
    static void startShareActivity(Activity activity, String name) {
        Intent intent = new Intent(activity.getBaseContext(),
                ShareActivity.class);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    /**
     * Opens the share screen for one existing share and its item, clearing the selection and
     * pending objects first. FLAG_ACTIVITY_NEW_TASK is set because the context may not be an
     * activity.
     */
    public final <T extends AbstractCursorDescriptionItem> void startShareActivityWithItem(
            Context context, String uid, T item) {
        selectionHandler.clearSelection();
        clearPendingObjects();
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("share_uid", uid);
        intent.putExtra("share_item_dto", item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public final void clearSelection() {
        selectionHandler.clearSelection();
    }

    /**
     * Cancelling and dropping the reference keeps one selection task at a time; a cancelled task's
     * result is not expected to reach its callback.
     */
    private void cancelSelectionTask() {
        if (selectionTask != null) {
            selectionTask.cancel(true);
            selectionTask = null;
        }
    }
    
    /**
     * Use the getSelectionMetaData() method to get info about the selection instead of
     * this method.
     */
    @Deprecated
    public final List<DescriptionItem> getSelectedItems() {
        return selectionHandler.getSelection();
    }

    /**
     * The callback gets Boolean true on success; the true passed as default value only fixes the
     * type that performSelection accepts.
     */
    public final void addListToSelection(Activity activity, List<DescriptionItem> list,
            AbstractListGuiCallback<Boolean> callback, boolean showProgress) {
        cancelSelectionTask();
        selectionTask = new SelectionHandlerTask<Boolean>(this, activity, log, selectionHandler, callback, true,
                SelectionRequestType.ADD_LIST, list, true);
		selectionTask.execute();
    }
    
    /**
     * Use the addListToSelection() method instead of this method.
     */
    @Deprecated
    public final void addToSelection(List<DescriptionItem> list) {
        selectionHandler.addToSelection(list);
    }

    /**
     * Integer.MAX_VALUE is only a type witness; the callback receives the count returned by
     * removeFromSelection, never this value.
     */
    public final void removeListFromSelection(Activity activity, List<DescriptionItem> list,
            AbstractListGuiCallback<Integer> callback, boolean showProgress) {
        cancelSelectionTask();
        selectionTask = new SelectionHandlerTask<Integer>(this, activity, log, selectionHandler, callback,
                Integer.MAX_VALUE , SelectionRequestType.REMOVE_LIST, list, true);
        selectionTask.execute();
    }

    /**
     * Use the removeListFromSelection() method instead of this method.
     */
    @Deprecated
    public final int removeFromSelection(List<DescriptionItem> list) {
        return selectionHandler.removeFromSelection(list);
    }

    /**
     * An empty SelectionMetaData is built only so performSelection can check the type of the real
     * metadata.
     */
    public final void getSelectionMetaData(Activity activity, AbstractListGuiCallback<SelectionHandler$SelectionMetaData> callback,
            boolean showProgress) {
        cancelSelectionTask();
        selectionTask = new SelectionHandlerTask<SelectionHandler$SelectionMetaData>(this, activity, log, selectionHandler, callback,
                new SelectionHandler$SelectionMetaData(), SelectionRequestType.GET_META_DATA, null, true);
        selectionTask.execute();
    }

    public final void setShareItems(List<Object> items) {
        shareItems = items;
    }

    public final List<Object> getShareItems() {
        return shareItems;
    }

    enum SelectionRequestType {
        ADD_LIST, REMOVE_LIST, GET_LIST, GET_META_DATA,
    }

    /**
     * An inner class, so it reads the outer dialogFactory and progressDialog when it finishes,
     * which may be a dialog set by a later flow.
     */
    class SelectionHandlerTask<T> extends AsyncTask<Void, Void, T> {

        /**
         * Written on the background thread and read in onPostExecute, so volatile makes the caught
         * exception visible there.
         */
        private volatile Exception exception;

        private final SelectionHandler selectionList;

        private T defaultValue;

        private boolean showProgress;

        /**
         * A weak reference so a long selection task does not keep a finished activity alive; it
         * may be cleared by the time the task ends.
         */
        private WeakReference<Activity> activityRef;

        private AbstractListGuiCallback<T> callback;

        private SelectionRequestType requestType;

        private List<DescriptionItem> items;
        
        final ShareOptionsHelper helper;

        SelectionHandlerTask(ShareOptionsHelper helper, Activity activityContext, Log log,
                SelectionHandler selectionList,
                AbstractListGuiCallback<T> callback, T defaultValue, SelectionRequestType requestType,
                List<DescriptionItem> items, boolean showProgress) {
            super(log);
            this.helper = helper;
            this.activityRef = activityContext != null ? new WeakReference<Activity>(activityContext) : null;
            this.selectionList = selectionList;
            this.callback = callback;
            this.defaultValue = defaultValue;
            this.requestType = requestType;
            this.items = items;
            this.showProgress = showProgress;
            // The dialog is shown in the constructor, on the caller's thread, before execute runs
            // the background work.
            if (this.showProgress) {
                helper.showProgressDialog(activityContext);
            }
        }

        protected T doInBackground(Void... params) {
            return performSelection();
        }

        /**
         * Runs the requested operation on the handler and casts the result to T. A result is
         * returned only when it is non-null, defaultValue is non-null, and defaultValue is an
         * instance of the result's class. For example, removing items may return Integer 3, which
         * matches the Integer.MAX_VALUE default and is returned. Any other outcome returns null.
         */
        private T performSelection() {
            try {
                T result = null;
                if (requestType == SelectionRequestType.ADD_LIST) {
                    selectionList.addToSelection(items);
                    result = (T) Boolean.valueOf(true);
                } else if (requestType == SelectionRequestType.REMOVE_LIST) {
                    result = (T) Integer.valueOf(selectionList.removeFromSelection(items));
                } else if (requestType == SelectionRequestType.GET_LIST) {
                    result = (T) selectionList.getSelection();
                } else if (requestType == SelectionRequestType.GET_META_DATA) {
                    result = (T) selectionList.getSelectionMetaData();
                }
                // defaultValue is never returned; it only guards the unchecked casts above.
                if (result != null && defaultValue != null && result.getClass().isInstance(defaultValue)) {
                    return result;
                }
            } catch (Exception e) {
                exception = e;
                return null;
            }
            return null;
        }

        /**
         * Every null result counts as an error, so a type mismatch calls onError with a null
         * exception because none was caught.
         */
        @Override
        public void onPostExecute(T result) {
            if (showProgress) {
                // If the activity has been collected, null is passed to the dialog factory as the
                // activity.
                dialogFactory.dismissDialog(activityRef != null ? activityRef.get() : null, progressDialog);
            }
            if (callback != null) {
                if (result != null) {
                    callback.onResult(result);
                } else {
                    callback.onError(exception);
                }
            }
        }
    }

    /**
     * Sends a remove-resources request for the given share and resources. On success it records a
     * share timestamp in preferences, tells the fragment which position finished, and closes the
     * activity with RESULT_OK. On error it refreshes the fragment and shows the error on the UI
     * thread.
     */
    @SuppressWarnings("unchecked")
    public final <T extends AbstractDescriptionItem> void shareFromFragment(final Activity activity,
            final AbstractDataFragment<T> fragment, String shareUid, List<T> resources, final int position) {
        if (shareRequestTask != null) {
            shareRequestTask.cancel(true);
            shareRequestTask = null;
        }
        // The fragment's activity stands in when no activity is given, so the dialog and error
        // display still have a window.
        Activity possibleActivity = activity;
        if (possibleActivity == null && fragment != null) {
            possibleActivity = fragment.getActivity();
        }
        final Activity resultActivity = possibleActivity;
        ShareResultHandler shareResultHandler = new ShareResultHandler() {
            
            @Override
            public void onRequestStarted() {
                showProgressDialog(resultActivity);
            }
            
            @Override
            public void onResult(ShareRequestResult result) {
                // The timestamp is saved under a shared preference key before any UI work, so it
                // is stored even if neither a fragment nor an activity is given.
                preferencesEndPoint.putLong("data_change_type_share_timestamp", System
                        .currentTimeMillis());
                if (fragment != null) {
                    // The delete_share message shows only for remove-resources results; -1 means
                    // no message.
                    dialogFactory.dismissDialogWithMessage(resultActivity, progressDialog, null,
                            result.getRequestType() == ShareRequestParams.RequestType.REMOVE_RESOURCES ? R.string.delete_share : -1);
                    fragment.onShareFinished(position);
                }
                // Only an explicitly passed activity is finished; a fragment's activity found as a
                // fallback is left open.
                if (activity != null) {
                    Intent intent = new Intent();
                    // The caller gets back the finished position and a flag telling it to close
                    // itself if it is now empty.
                    intent.putExtra("position", position);
                    intent.putExtra("close_self_if_empty", true);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                    if (result.getRequestType() == ShareRequestParams.RequestType.REMOVE_RESOURCES) {
                        toastFactory.makeToastFromResId(R.string.delete_share, Toast.LENGTH_LONG).show();
                    }
                }
            }
            
            @Override
            public void onError(final ModelException e) {
                if (fragment != null) {
                    // The fragment refreshes its existing data even when no activity is available
                    // to show the error.
                    fragment.refresh(AbstractDataFragment$FragmentRefreshRequest.REFRESH_EXISTING);
                }
                if (resultActivity != null) {
                    resultActivity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            dialogFactory.dismissDialog(resultActivity, progressDialog);
                            showError(resultActivity, e);
                        }
                    });
                }
            }
        };
        shareRequestTask = new ShareRequestTask(log, selectionHandler, shareManager,
                shareResultHandler);
        shareRequestTask.execute(ShareRequestParams.removeResources(shareUid, resources));
    }

    /**
     * Does nothing for a null activity. Cancelling the dialog cancels only the share request, not
     * a selection or collection task.
     */
    private void showProgressDialog(final Activity activity) {
        if (activity != null) {
            dialogFactory.dismissDialog(activity, progressDialog);
            progressDialog = dialogFactory
                    .createProgressDialog(activity, false, null, new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (shareRequestTask != null) {
                                shareRequestTask.cancel(true);
                                shareRequestTask = null;
                            }
                        }
                    });
            // Touches outside the dialog do not dismiss it, so the dialog cannot disappear by
            // accident while a request runs.
            progressDialog.setCanceledOnTouchOutside(false);
            dialogFactory.showDialog(activity, progressDialog);
        }
    }

    /**
     * A new ShareErrorDisplayer is made for each error, tied to the given activity.
     */
    public final void showError(Activity activity, ModelException e) {
        new ShareErrorDisplayer(dialogFactory, activity).showError(e);
    }

    /**
     * The list is emptied in place, so any caller holding it from getPendingObjects sees it empty.
     */
    private void clearPendingObjects() {
        if (pendingObjects != null) {
            pendingObjects.clear();
        }
    }
    
    /**
     * Never returns null: the first call creates an empty list that later calls share.
     */
    public final List<Object> getPendingObjects() {
        if (pendingObjects == null) {
            pendingObjects = new ArrayList<Object>();
        }
        return pendingObjects;
    }

    public final void setShareUid(String shareUid) {
        this.shareUid = shareUid;
    }

    public final String getShareUid() {
        return shareUid;
    }

     /**
      * Replaces the list outright; a null here is replaced by a new list on the next
      * getPendingObjects call.
      */
     public final void setPendingObjects(List<Object> pendingObjects) {
         this.pendingObjects = pendingObjects;
    }

	/**
	 * Called when the collection expansion has filled the selection; it follows the flags saved by
	 * shareList, and getUrl returns the message built there.
	 */
	@Override
	public void onFinished(PagingActivity helperActivity) {
		Activity activity = helperActivity.getActivity2();
		if (activity!=null) {
			dialogFactory.dismissDialog(activity, progressDialog);
			if (directShare || copyToClipboard) {
				createPublicShare(activity, copyToClipboard);
			} else {
				startShareActivity(
						activity,
						helperActivity.getUrl());
			}
		}
	}

	/**
	 * On failure only the dialog is dismissed; no share is started and nothing is shown to the
	 * user.
	 */
	@Override
	public void onFailed(PagingActivity helperActivity) {
		Activity activity = helperActivity.getActivity2();
		if (activity!=null) {
			dialogFactory.dismissDialog(activity, progressDialog);
		}
	}
}
