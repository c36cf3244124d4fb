/*
 * Replaces the repository path list of a playlist or album group item with a new list from a
 * Bundle, runs an update task and reports the outcome. execute reads the Bundle into fields. It
 * then either shows a removal confirmation whose positive button calls performUpdate, or calls
 * performUpdate at once behind a progress dialog. performUpdate snapshots the current list into
 * the static copyOfRepoPaths table before overwriting it. The task callback then either restores
 * that snapshot on error or discards stale snapshots on success. Both places in this class that
 * rewrite the group item's list hold the list's own lock.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.UpdatePlaylistsAlbumsTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DeleteSingleFileDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class UpdatePlaylistsAlbumsAction implements Constants, FileAction {
    private String adapterType;

    private String[] reposPath;

    String collectionName;

    String groupNumber;

    private String itemType;

    private Bundle extras;

    private int deletedItemsIndex;

    int updatedItemCount = 0;

    String updatedItemName;

    boolean delayedDismissDialog;

    /**
     * Creation time in milliseconds; it ends this action's snapshot key and decides which
     * snapshots of the same collection count as older or newer than this action.
     */
    long createdTime = System.currentTimeMillis();

    /**
     * Snapshots of repository path lists shared by every instance, keyed by
     * itemType_collectionName_groupNumber_createdTime; every access in this class locks the table
     * itself.
     */
    static Hashtable<String, List<String>> copyOfRepoPaths = new Hashtable<String, List<String>>();

    /**
     * Key of this action's snapshot; stays null until performUpdate saves one, and while null both
     * removeOldCopies and the error restore do nothing.
     */
    String copyKey;

    private ListQueryDto listQuery = null;

    private boolean refreshAlways = false;

    int existingItemCount = 0;

    final Log log;

    final ToastFactory toastFactory;

    final DialogFactory dialogFactory;

    private final UpdatePlaylistsAlbumsTaskFactory taskFactory;

    private GuiCallback<String[]> callback;

    final Activity activity;

    private final int maxSelectionSize;

    GroupDescriptionItem groupDescriptionItem;

    private DialogInterface.OnClickListener clickListener;

    FileActionListener listener;

    Dialog progressDialog;

    boolean showDialog;

    private Dialog dialog;

    public UpdatePlaylistsAlbumsAction(Log log, ToastFactory toastFactory,
            DialogFactory dialogFactory, UpdatePlaylistsAlbumsTaskFactory taskFactory,
            Activity activity, GroupDescriptionItem groupDescriptionItem,
            boolean showDialog) {
        this.log = log;
        this.toastFactory = toastFactory;
        this.dialogFactory = dialogFactory;
        this.taskFactory = taskFactory;
        this.activity = activity;
        maxSelectionSize = 10;
        this.groupDescriptionItem = groupDescriptionItem;
        this.showDialog = showDialog;
        // Task callback; it runs after the task started in performUpdate finishes, and both the
        // success and error paths dismiss progressDialog.
        callback = new AbstractGuiCallback<String[]>() {
            @Override
            public final void onSuccess(String[] result) {
                // Drops this snapshot and any older one for the same collection now that the new
                // list is accepted; snapshots saved by later actions stay.
                removeOldCopies();
                // With delayed dismiss the result message is shown through the progress dialog;
                // otherwise the dialog closes and a long toast carries the message.
                if (delayedDismissDialog) {
                    dialogFactory.showMessageAndDismiss(activity, progressDialog,
                            buildResultMessage(), -1);
                } else {
                    dialogFactory.dismissDialog(activity, progressDialog);
                    toastFactory.makeToastFromText(buildResultMessage(), Toast.LENGTH_LONG).show();
                }
                if (listener != null) {
                    listener.onActionAccepted(UpdatePlaylistsAlbumsAction.this);
                }
            }

            @Override
            public final boolean onError(Exception exception) {
                log.errorWithThrowable("UpdatePlaylistsAlbumsAction", "err: %s",
                        exception, new Object[0]);
                dialogFactory.dismissDialog(activity, progressDialog);
                // Restore the oldest saved copy of the repos paths unless a newer update is pending
                if (groupDescriptionItem != null) {
                    List repos = groupDescriptionItem.getReposPath();
                    if (repos != null) {
                        if (copyKey != null) {
                            // Stripping the trailing time leaves
                            // itemType_collectionName_groupNumber, the prefix shared by every
                            // snapshot of the same collection.
                            String keyPrefix = copyKey.substring(0, copyKey.lastIndexOf("_"));
                            boolean canUseOldBackUp = true;
                            long createTime = createdTime;
                            String oldKey;
                            List<String> backup;
                            synchronized (UpdatePlaylistsAlbumsAction.copyOfRepoPaths) {
                                Iterator iter = UpdatePlaylistsAlbumsAction.copyOfRepoPaths.keySet().iterator();
                                while (iter.hasNext()) {
                                    String currentKey = (String) iter.next();
                                    if (currentKey.startsWith(keyPrefix + "_")) {
                                        long createTimeNew = Long.parseLong(currentKey.substring(currentKey.lastIndexOf("_") + 1));
                                        // A snapshot newer than this action means a later update
                                        // has already replaced the list, so restoring here would
                                        // undo it; the scan stops and nothing is restored.
                                        if (createdTime < createTimeNew) {
                                            log.debug("UpdatePlaylistsAlbumsAction", "new key, ignore, currentKey: %s, newKey: %s", copyKey, currentKey);
                                            canUseOldBackUp = false;
                                            break;
                                        }
                                        // Otherwise the smallest time seen is kept, starting from
                                        // this action's own, so the restore picks the state from
                                        // before the earliest pending update. Example: keys ending
                                        // _100 and _200 with createdTime 200 restore the copy
                                        // under _100.
                                        if (createTime > createTimeNew) {
                                            createTime = createTimeNew;
                                        }
                                    }
                                }
                                oldKey = keyPrefix + "_" + createTime;
                                backup = UpdatePlaylistsAlbumsAction.copyOfRepoPaths.get(oldKey);
                            }
                            if (canUseOldBackUp && backup != null) {
                                log.debug("UpdatePlaylistsAlbumsAction", "restore, key: %s", oldKey);
                                synchronized (repos) {
                                    repos.clear();
                                    repos.addAll(backup);
                                    log.debug("UpdatePlaylistsAlbumsAction", "restore, repos.size: %d, repos: %s", repos.size(), new ObjectArray(repos));
                                }
                                // After restoring, this clears the restored snapshot and this
                                // action's own, since both have times at or below createdTime.
                                removeOldCopies();
                            }
                        }
                    }
                }
                boolean handled = false;
                // When the base callback handles the error, no warning screen is shown and true is
                // returned.
                if (super.onError(exception)) {
                    handled = true;
                } else {
                    // Code 505 is only logged; handling continues below.
                    if ((exception instanceof ModelException)
                            && ((ModelException) exception).getCode().equals("505")) {
                        log.error("Update Callback on Error", ((ModelException) exception)
                                .getCode());
                    }
                    if (showDialog) {
                        Intent intent;
                        Bundle warningBundle;
                        // The file-not-found warning also tells the listener the action was
                        // rejected, passing an EmptyAction. Other errors show the delete-failed
                        // warning without notifying the listener.
                        if (((exception instanceof ModelException))
                                && ("err_filenotfound"
                                .equals(((ModelException) exception)
                                        .getCode()))) {
                            warningBundle = new Bundle();
                            warningBundle.putInt("TITLE", R.string.dialog_title_error_default);
                            warningBundle.putInt("HEAD", R.string.file_not_found_head);
                            warningBundle.putInt("BODY", R.string.file_not_found_body);
                            intent = new Intent(activity, WarningActivity.class);
                            intent.putExtras(warningBundle);
                            activity.startActivity(intent);
                            if (listener != null) {
                                listener.onActionRejected(new EmptyAction(null, 5));
                            }
                        } else {
                            warningBundle = new Bundle();
                            warningBundle.putInt("TITLE", R.string.delete_failed_title);
                            warningBundle.putInt("HEAD", R.string.delete_failed_head);
                            warningBundle.putInt("BODY", R.string.delete_failed_body);
                            intent = new Intent(activity, WarningActivity.class);
                            intent.putExtras(warningBundle);
                            activity.startActivity(intent);
                        }
                    }
                }
                // Stays false whenever the base callback declines, even if a warning screen was
                // started.
                return handled;
            }
        };
    }

    // Text shown to the user once the update has succeeded
    private String buildResultMessage() {
        // Confirmed removals get one fixed text; an empty groupNumber means a new collection was
        // created.
        if (showDialog) {
            return activity.getString(R.string.items_removed_from_collection);
        }
        if (TextUtils.isEmpty(groupNumber)) {
            return activity.getString(R.string.collection_created_format, collectionName);
        }
        // A single named item gives the added-to-collection text when nothing was already there;
        // otherwise it gives the count message with count 0, remaining 1 and toBeRemoved 1.
        if (!TextUtils.isEmpty(updatedItemName)) {
            if (existingItemCount == 0) {
                return activity.getString(R.string.item_added_to_collection_format, updatedItemName, collectionName);
            }
            return buildItemCountMessage(0, 1, 1, collectionName);
        }
        // For several items with none existing, plural_0008 is chosen by updatedItemCount.
        // Otherwise, for example, 5 updated and 2 existing call buildItemCountMessage(5, 3, 2,
        // name).
        if (existingItemCount == 0) {
            return activity.getResources().getQuantityString(R.plurals.plural_0008, updatedItemCount,
                    Integer.valueOf(updatedItemCount), collectionName);
        }
        return buildItemCountMessage(updatedItemCount, updatedItemCount - existingItemCount, existingItemCount, collectionName);
    }

    /**
     * Does nothing when execute found no repos_path. It is called either directly from execute or
     * from the confirmation's positive button.
     */
    final void performUpdate() {
        if (reposPath != null) {
            if (groupDescriptionItem != null) {
                List itemRepoList = groupDescriptionItem.getReposPath();
                if (itemRepoList != null) {
                    // The snapshot must be taken before the clear below, because it is what the
                    // error callback restores.
                    saveCopyOfRepoPaths(itemRepoList);
                    synchronized (itemRepoList) {
                        itemRepoList.clear();
                        if (reposPath != null) {
                            for (int i = 0; i < reposPath.length; i++) {
                                itemRepoList.add(reposPath[i]);
                            }
                        }
                    }
                    log.debug("UpdatePlaylistsAlbumsAction", "repos.size: %d, repos: %s", itemRepoList.size(), new ObjectArray(itemRepoList));
                }
            }
            // A failure to show the progress dialog is only logged, so the task still starts.
            try {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            } catch (Exception ex) {
                log.errorWithThrowable("UpdatePlaylistsAlbumsAction", "Exc: %s", ex, new Object[0]);
            }
            // The task's result comes back through callback; listQuery is null unless
            // startWithQuery set it.
            taskFactory
                    .createUpdatePlaylistsAlbumsTask(adapterType, collectionName, groupNumber, itemType, reposPath, listQuery, callback)
                    .execute(new Void[0]);
        }
    }

    /**
     * Joins two quantity strings with a space: plural_0009 chosen by count with arguments
     * remaining and count, then plural_000a chosen by toBeRemoved with arguments toBeRemoved and
     * name. Example: (5, 3, 2, name) formats plural_0009 for quantity 5 with 3 and 5.
     */
    final String buildItemCountMessage(int count, int remaining, int toBeRemoved, String name) {
        Resources resources = activity.getResources();
        String countText = resources.getQuantityString(R.plurals.plural_0009, count, remaining, count);

        String removedText = resources.getQuantityString(R.plurals.plural_000a, toBeRemoved, toBeRemoved, name);

        return String.format("%s %s", countText, removedText);
    }

    /**
     * Stores a new ArrayList built from the list, so the clear and refill that follow in
     * performUpdate leave the snapshot as it was. Example: itemType T, collection C, group 7 and
     * createdTime 1000 give the key T_C_7_1000.
     */
    private void saveCopyOfRepoPaths(List<String> repos) {
        this.copyKey = (this.itemType + "_" + this.collectionName + "_" + this.groupNumber + "_" + this.createdTime);
        this.log.debug("UpdatePlaylistsAlbumsAction", "makeACopy, key: %s, repos.size: %d", this.copyKey, Integer.valueOf(repos.size()));
        synchronized (copyOfRepoPaths) {
            copyOfRepoPaths.put(this.copyKey, new ArrayList(repos));
        }
    }

    /**
     * Removes snapshots of the same collection whose time is at or below createdTime, including
     * this action's own, and keeps those of later actions. Example: keys ending _100, _200 and
     * _300 with createdTime 200 leave only _300.
     */
    final void removeOldCopies() {
        if (this.copyKey != null) {
            String keyPrefix = this.copyKey.substring(0, this.copyKey.lastIndexOf("_"));
            synchronized (copyOfRepoPaths) {
                // Keys are removed through the iterator itself, which is what allows deleting
                // while scanning the table.
                for (Iterator iterator = copyOfRepoPaths.keySet().iterator(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    if (key.startsWith(keyPrefix + "_")) {
                        long time = Long.parseLong(key.substring(key.lastIndexOf("_") + 1));
                        if (this.createdTime >= time) {
                            iterator.remove();
                        }
                    }
                }
            }
            this.log.debug("UpdatePlaylistsAlbumsAction", "after remove, mCopyOfRepoPaths.size: %d", copyOfRepoPaths.size());
        }
    }

    /**
     * data must be non-null; missing ints default to 0 and missing strings to null. Returns true
     * before any task result is known.
     */
    @Override
    public final boolean execute(Bundle data, FileActionListener listener) {
        this.extras = data;
        this.delayedDismissDialog = data.getBoolean("delayed_dismiss_dialog");
        this.reposPath = data.getStringArray("repos_path");
        this.collectionName = data.getString("collection_name");
        this.groupNumber = data.getString("group_number");
        this.itemType = data.getString("item_type");
        this.updatedItemName = data.getString("updated_item_name");
        this.deletedItemsIndex = data.getInt("deleted_items_index");
        this.updatedItemCount = data.getInt("updated_item_count", 0);
        this.existingItemCount = data.getInt("existing_item_count", 0);
        this.refreshAlways = data.getBoolean("refresh_always", false);
        this.adapterType = data.getString("adapter_type");

        this.listener = listener;
        String name = null;
        String title = null;
        int i;
        String message;

        // This path needs a non-null groupDescriptionItem, because its type picks album or
        // playlist wording.
        if (showDialog) {
            this.clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Any other button leaves the list untouched.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Clearing the flag makes onSuccess dismiss the progress dialog and show a
                        // toast instead of a delayed message.
                        if (UpdatePlaylistsAlbumsAction.this.delayedDismissDialog) {
                            UpdatePlaylistsAlbumsAction.this.delayedDismissDialog = false;
                            dialog.dismiss();
                        }
                        performUpdate();
                    }
                }
            };
            // Here i is 1 for picture albums and 0 otherwise; in the non-dialog branch the same
            // variable holds a string resource id.
            if (groupDescriptionItem.getGroupDescriptionItemType() == GroupDescriptionItem.GroupDescriptionItemType.PICTURE_ALBUM) {
                i = 1;
            } else {
                i = 0;
            }
            name = this.collectionName;
            Resources resources = activity.getResources();

            // With updatedItemCount 0, a single-file delete dialog is built with thumbnail and
            // file details from the extras. Otherwise a yes/no warning is built, its quantity
            // string chosen by updatedItemCount and its No button given no listener.
            if (updatedItemCount == 0) {
                DeleteSingleFileDialog deleteDialog = new DeleteSingleFileDialog(activity);
                if (i != 0) {
                    title = activity.getString(R.string.remove_from_album_title);
                } else {
                    title = activity.getString(R.string.remove_from_playlist_title);
                }
                deleteDialog.setDisplayTitle(title);
                if (i != 0) {
                    message = resources.getQuantityString(R.plurals.plural_0006, 1, name);
                } else {
                    message = resources.getQuantityString(R.plurals.plural_0007, 1, name);
                }

                deleteDialog.setDisplayMessage(message);
                deleteDialog.setDeleteListener(this.clickListener);
                deleteDialog.setFileInfo(this.extras.getString("details_type"), this.extras.getString("extension"));

                deleteDialog.setThumbnailSize(this.extras.getInt("thumbnail_height"), this.extras.getInt("thumbnail_width"));
                deleteDialog.setThumbnailUrl(this.extras.getString("content_token"));
                deleteDialog.setThumbnailPath(this.extras.getString("thumbnail_url"));
                dialog = deleteDialog;
            } else {
                if (i != 0) {
                    message = resources.getQuantityString(R.plurals.plural_0006, this.updatedItemCount, new Object[]{name});
                } else {
                    message = resources.getQuantityString(R.plurals.plural_0007, this.updatedItemCount, new Object[]{name});
                }
                DialogDetails dialogDetails;
                if (i != 0) {
                    dialogDetails = new DialogDetails(activity, DialogDetails.MessageType.WARNING,
                            activity.getString(R.string.remove_from_album_title), message, activity.getString(R.string.button_yes), this.clickListener, activity.getString(R.string.button_no), null);
                } else {
                    dialogDetails = new DialogDetails(activity, DialogDetails.MessageType.WARNING,
                            activity.getString(R.string.remove_from_playlist_title), message, activity.getString(R.string.button_yes), this.clickListener, activity.getString(R.string.button_no), null);
                }
                dialog = this.dialogFactory.createDialog(dialogDetails);
            }
            this.dialog.setOwnerActivity(this.activity);
            // The progress dialog is built now but shown only if performUpdate runs after
            // confirmation.
            this.progressDialog = this.dialogFactory.createProgressDialog(this.activity, true, this.activity.getString(R.string.progress_removing), null);

            this.dialog.show();
        } else {
            // Without confirmation, the progress text says creating when groupNumber is empty and
            // adding otherwise, and the update starts at once.
            if (TextUtils.isEmpty(this.groupNumber)) {
                i = R.string.progress_creating;
            } else {
                i = R.string.progress_adding;
            }
            this.progressDialog = this.dialogFactory.createProgressDialog(this.activity, true, this.activity.getString(i), null);
            performUpdate();
        }
        return true;
    }

    /**
     * listQuery has to be set before execute, because performUpdate hands it to the task.
     */
    public final void startWithQuery(Bundle bundle, ListQueryDto listQuery, FileActionListener listener) {
        this.listQuery = listQuery;
        execute(bundle, listener);
    }

    /**
     * Returns the constant 10 set in the constructor.
     */
    @Override
    public final int getActionType() {
        return this.maxSelectionSize;
    }

    /**
     * The Bundle from the last execute call, or null before one.
     */
    @Override
    public final Bundle getArguments() {
        return this.extras;
    }

    public final boolean isShowDialog() {
        return this.showDialog;
    }

    /**
     * True for confirmed removals, or when the Bundle set refresh_always.
     */
    public final boolean shouldRefresh() {
        return (this.showDialog) || (this.refreshAlways);
    }
}
