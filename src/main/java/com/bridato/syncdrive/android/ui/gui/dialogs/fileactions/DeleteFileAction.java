/*
 * Runs a delete of cloud items behind a confirmation dialog, in one of three modes: a single path,
 * a list of items taken from a serialized bundle entry, or a query. execute() or showForQuery()
 * reads the arguments, then stores the confirmation dialog, the progress dialog and the matching
 * callback in shared fields before showing the confirmation. Its yes button runs one shared click
 * listener, which picks the mode and calls the remote end point. The callbacks dismiss the
 * progress dialog, report success or a warning, notify the listener and refresh the storage meter.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.DeleteGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SongGroupsQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DeleteSingleFileDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class DeleteFileAction implements Constants, FileAction {
    final Activity activity;
    final DialogFactory dialogFactory;
    final ToastFactory toastFactory;
    final Log log;
    final RemoteDataEndPoint remoteDataEndPoint;
    /**
     * Built by execute() or showForQuery() but shown only by the click listener once the user
     * confirms; every callback path dismisses it.
     */
    Dialog progressDialog;
    Bundle bundle;
    FileActionListener listener;
    /**
     * Set in execute() from whether the "myfiles_serializable" key is present; when true, the
     * click listener deletes the items list and ignores query and path.
     */
    boolean myFilesMode = false;
    /**
     * Filled only in list mode, with one entry per FileMetadata element of the bundle list.
     */
    ArrayList<ItemQueryDto> items = null;
    /**
     * Taken from the "song_items_hashcodes" argument; if that is null or empty, a successful
     * delete may fill it from the result extras through restoreSongItems().
     */
    private ArrayList<Integer> songItemsHashcodes = null;
    private Appenrich appenrich;
    /**
     * The confirmation dialog built most recently; isDialogShowing() reads it.
     */
    private Dialog currentDialog;
    /**
     * Set only by showForQuery(). When non-null, it selects deletion by query and the album,
     * artist or genre wording in the title and text helpers.
     */
    QueryDto query = null;
    private final StorageMeterTaskFactory storageMeterTaskFactory;
    StorageMeterTask storageMeterTask;
    /**
     * deleteCallback serves single-path and query deletes, and bundleCallback serves list deletes;
     * runCallback() cancels one of them.
     */
    DeleteGuiCallback deleteCallback;
    GuiCallback<Bundle> bundleCallback;
    /**
     * Fixed at 1 in the constructor and returned by getActionType().
     */
    private final int actionType;
    private DialogInterface.OnClickListener onClickListener;
    Path path;
    /**
     * Read from "delayed_dismiss_dialog", which is false when absent; when true, success is shown
     * as a message on the progress dialog's dismissal instead of as a toast.
     */
    boolean delayedDismiss;

    public DeleteFileAction(final Log log, StorageMeterTaskFactory storageMeterTaskFactory, ToastFactory toastFactory,
            RemoteDataEndPoint dataEndPoint, DialogFactory dialogFactory, Appenrich appenrich,
            Activity activity) {
        this.log = log;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.toastFactory = toastFactory;
        this.remoteDataEndPoint = dataEndPoint;
        this.dialogFactory = dialogFactory;
        this.activity = activity;
        this.appenrich = appenrich;
        this.actionType = 1;

        // Shared yes-button handler. The mode checks run in a fixed order: list mode first, then a
        // query, then a single path. An empty list does nothing, and the progress dialog stays
        // hidden. For a single path, the item is marked as a folder only when the bundle's
        // item_type is "BROWSE FOLDER".
        this.onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(myFilesMode) {
                    if(items.size() > 0) {
                        progressDialog.show();
                        remoteDataEndPoint.deleteItems(items, bundleCallback);
                    }
                } else if (query != null) {
                    progressDialog.show();
                    remoteDataEndPoint.deleteByQuery(query, deleteCallback);
                } else if(path != null) {

                    ItemQueryDto itemQueryDto = new ItemQueryDto();
                    String itemType = bundle.getString("item_type");
                    if (itemType != null && itemType.equals("BROWSE FOLDER")) {
                        itemQueryDto.setTypeOfItem(itemType);
                    }
                    itemQueryDto.setPath(path);
                    progressDialog.show();
                    remoteDataEndPoint.deleteItem(itemQueryDto, deleteCallback);
                }

            }
        };

        // Created once per action with a finish callback that does nothing; each success path
        // calls execute() on it after the delete.
        this.storageMeterTask =
                this.storageMeterTaskFactory.createStorageMeterTask(new StorageMeterTask.FinishedCallback() {
                    public void onFinished(boolean isSuccess) {
                    }
                });

    }

    /**
     * Builds the callback for single-path and query deletes; execute() and showForQuery() each
     * call it, so every run gets a fresh instance.
     */
    private void initDeleteCallback() {
        this.deleteCallback =
                new DeleteGuiCallback() {
                    @Override
                    public final void onSuccess(Object result) {
                        onDeleted((Path) result);
                    }

                    // Logs the error and dismisses the progress dialog first. A file-not-found
                    // code shows a not-found warning, with the plural body in list mode, and
                    // reports rejection with an EmptyAction. Any other failure shows the
                    // delete-failed warning, with the multiple-items heading in list or query
                    // mode, and leaves the listener uncalled. Returns false in every case.
                    @Override
                    public final boolean onError(Exception exception) {
                        log.errorWithThrowable("ERROR", "exception: %s", exception,
                                new Object[0]);
                        dialogFactory.dismissProgressDialog(activity,
                                progressDialog);
                        // A "505" code only adds a log line; the warning shown is still chosen by
                        // the next check.
                        if (exception instanceof ModelException && ((ModelException) exception).getCode().equals("505")) {
                            log.error("Delete Callback on Error",
                                    ((ModelException) exception).getCode());
                        }
                        if (exception instanceof ModelException && "err_filenotfound"
                                .equals(((ModelException) exception).getCode())) {
                            Bundle b = new Bundle();
                            b.putInt("TITLE" , R.string.dialog_title_error_default);
                            b.putInt("HEAD" , R.string.file_not_found_head);
                            if (myFilesMode) {
                                b.putInt("BODY", R.string.files_not_found_body);
                            } else {
                                b.putInt("BODY", R.string.file_not_found_body);
                            }
                            Intent in = new Intent(activity,WarningActivity.class);
                            in.putExtras(b);
                            activity.startActivity(in);
                            if(listener != null) {
                                listener.onActionRejected(new EmptyAction(null, 5));
                            }
                        }else {
                            Bundle b = new Bundle();
                            b.putInt("TITLE", R.string.delete_failed_title);
                            if(myFilesMode||query!=null) {
                                b.putInt("HEAD", R.string.delete_failed_multiple_head);
                            }else {
                                b.putInt("HEAD", R.string.delete_failed_head);
                            }
                            b.putInt("BODY", R.string.delete_failed_body);
                            Intent in = new Intent(activity,WarningActivity.class);
                            in.putExtras(b);
                            activity.startActivity(in);

                        }
                        return false;
                    }

                    // Success for one path or a query. With delayedDismiss set, the success text
                    // goes to the progress dialog's dismissal; otherwise the dialog is dismissed
                    // and a long toast is shown. The Appenrich event, the listener and the storage
                    // meter then run, in that order.
                    @Override
                    public final void onDeleted(Path path) {
                        if (delayedDismiss) {
                            dialogFactory.dismissProgressDialogWithMessage(activity,
                                    progressDialog, null, R.string.delete_success);
                        } else {
                            dialogFactory.dismissProgressDialog(activity, progressDialog);
                            toastFactory.makeToastFromResId(R.string.delete_success, Toast.LENGTH_LONG).show();
                        }
                        sendAppenrichEvent();
                        if (listener != null) {
                            listener.onActionAccepted(DeleteFileAction.this);
                        }
                        storageMeterTask.execute();
                    }

                    // Same as onDeleted(), except that it first lets the result extras supply song
                    // item hash codes when none came with the arguments.
                    @Override
                    public final void onDeletedWithExtras(Path path, Bundle extras) {
                        restoreSongItems(extras);
                        if (delayedDismiss) {
                            dialogFactory.dismissProgressDialogWithMessage(activity,
                                    progressDialog, null, R.string.delete_success);
                        } else {
                            dialogFactory.dismissProgressDialog(activity, progressDialog);
                            toastFactory.makeToastFromResId(R.string.delete_success, Toast.LENGTH_LONG).show();
                        }
                        sendAppenrichEvent();
                        if (listener != null) {
                            listener.onActionAccepted(DeleteFileAction.this);
                        }
                        storageMeterTask.execute();
                    }
                };
    }

    /**
     * Entry point for single-path and list deletes, returning true after the confirmation is
     * shown. The presence of "myfiles_serializable" chooses list mode; otherwise "path" names the
     * single item.
     */
    @Override
    public final boolean execute(Bundle arguments, FileActionListener fileActionListener) {

        this.bundle = arguments;
        this.myFilesMode = (bundle.containsKey("myfiles_serializable"));
        this.delayedDismiss = bundle.getBoolean("delayed_dismiss_dialog");
        if(!myFilesMode) {
            path = new Path(arguments.getString("path"));
            initDeleteCallback();
            // Whether the item is a folder decides the title, and whether an icon or the thumbnail
            // details are shown.
            boolean folder = "BROWSE FOLDER".equals(arguments.getString("item_type"));
            String name = arguments.getString("name");
            DeleteSingleFileDialog deleteSingleFileDialog = new DeleteSingleFileDialog(activity);
            deleteSingleFileDialog.setDisplayTitle(folder ? activity.getString(R.string.delete_dialog_title) : activity.getString(R.string.delete_file_dialog_title));
            // A null or empty name falls back to the generic confirmation; otherwise the name
            // fills the format, e.g. name "a.jpg" gives the named-item text containing "a.jpg".
            deleteSingleFileDialog.setDisplayMessage(name == null || "".equals(name) ? activity.getString(R.string.delete_item_confirm) : activity.getString(R.string.delete_named_item_confirm_format, new Object[]{name}));
            deleteSingleFileDialog.setDeleteListener(onClickListener);
            if(folder) {
                deleteSingleFileDialog.setIconResId(R.drawable.ic_00d1);
            } else {
                deleteSingleFileDialog.setFileInfo(bundle.getString("item_type"), bundle.getString("extension"));
                deleteSingleFileDialog.setThumbnailSize(bundle.getInt("thumbnail_height"), bundle.getInt("thumbnail_width"));
                deleteSingleFileDialog.setThumbnailUrl(bundle.getString("content_token"));
                deleteSingleFileDialog.setThumbnailPath(bundle.getString("thumbnail_url"));
            }
            deleteSingleFileDialog.setOwnerActivity(activity);
            currentDialog = deleteSingleFileDialog;
            progressDialog = dialogFactory.createProgressDialog(activity, true, activity.getString(R.string.progress_deleting), null);
        }else{
            Serializable paths = bundle.getSerializable("myfiles_serializable");
            // The cast is unchecked, so each element is tested and anything that is not a
            // FileMetadata is skipped; e.g. a two-element list whose second element is a String
            // yields one item.
            if (paths instanceof ArrayList<?>) {
                @SuppressWarnings("unchecked")
                ArrayList<FileMetadata> fileMedata = (ArrayList<FileMetadata>) paths;
                ArrayList<ItemQueryDto> tempItems = new ArrayList<>();
                for(Object object : fileMedata){
                    if(object instanceof FileMetadata){
                        FileMetadata filemetaData= (FileMetadata)object;
                        ItemQueryDto item=new ItemQueryDto();
                        String typeOfItem = filemetaData.mTypeOfItem;
                        // Only the folder type is copied; any other type leaves the item's type
                        // unset.
                        if ("BROWSE FOLDER".equals(typeOfItem)) {
                            item.setTypeOfItem("BROWSE FOLDER");
                        }
                        Path itemPath=new Path(filemetaData.mPath);
                        item.setPath(itemPath);
                        tempItems.add(item);
                    }
                }
                items = tempItems;
            }
            // List-mode callback: on success it passes a Bundle of per-item results to
            // onDeleteResult(), and onError applies the same rules as the single-item callback.
            bundleCallback=new AbstractGuiCallback() {
                @Override
                public final void onSuccess(Object bundle) {
                    Bundle b = (Bundle) bundle;
                    onDeleteResult(b);
                }

                @Override
                public final boolean onError(Exception error) {
                    log.errorWithThrowable("ERROR", "exception: %s", error,
                            new Object[0]);
                    dialogFactory.dismissProgressDialog(activity,
                            progressDialog);

                    if (error instanceof ModelException
                            && ((ModelException) error).getCode().equals("505")) {
                        log.error("Delete Callback on Error",
                                ((ModelException) error).getCode());
                    }

                    if (error instanceof ModelException && "err_filenotfound"
                            .equals(((ModelException) error).getCode())) {
                        Bundle b = new Bundle();
                        b.putInt("TITLE", R.string.dialog_title_error_default);
                        b.putInt("HEAD", R.string.file_not_found_head);
                        if (myFilesMode) {
                            b.putInt("BODY", R.string.files_not_found_body);
                        } else {
                            b.putInt("BODY", R.string.file_not_found_body);
                        }
                        Intent in = new Intent(activity,WarningActivity.class);
                        in.putExtras(b);
                        activity.startActivity(in);
                        if(listener != null) {
                            listener.onActionRejected(new EmptyAction(null, 5));
                        }
                    }else {
                        Bundle b = new Bundle();
                        b.putInt("TITLE", R.string.delete_failed_title);
                        if(myFilesMode||query!=null) {
                            b.putInt("HEAD", R.string.delete_failed_multiple_head);
                        }else {
                            b.putInt("HEAD", R.string.delete_failed_head);
                        }
                        b.putInt("BODY", R.string.delete_failed_body);
                        Intent in = new Intent(activity, WarningActivity.class);
                        in.putExtras(b);
                        activity.startActivity(in);

                    }

                    return false;
                }


            };
            // The title comes from the item count, and the text comes from getSongGroupTitle(),
            // which gives the generic confirmation while query is null. Yes runs the shared
            // listener, and no has no handler.
            DialogDetails dialogDetails = new DialogDetails(
                    this.activity, DialogDetails.MessageType.WARNING,
                    getCountTitle(items.size()), getSongGroupTitle(),
                    activity.getString(R.string.button_yes),
                    onClickListener,
                    activity
                            .getString(R.string.button_no),
                    null);
            currentDialog = dialogFactory.createDialog(dialogDetails);
            currentDialog.setOwnerActivity(activity);

            progressDialog = dialogFactory.createProgressDialog(activity, true,
                    getCountMessage(items.size()), null);
        }
        // Assigned after the dialogs are built but before the confirmation is shown, so both are
        // set before any button can start a delete.
        songItemsHashcodes=arguments.getIntegerArrayList("song_items_hashcodes");
        this.listener = fileActionListener;
        currentDialog.show();
        return true;
    }

    /**
     * Entry point for deletes by query. The count comes from "list item count", defaulting to 1,
     * and drives the title and progress text; the message comes from the query's song group names.
     * myFilesMode is not changed here.
     */
    public final void showForQuery(Bundle arguments, QueryDto query, FileActionListener fileActionListener) {
        this.bundle = arguments;
        this.query = query;
        initDeleteCallback();
        int selectedItems = bundle.getInt("list item count",1);
        DeleteSingleFileDialog deleteSingleFileDialog = new DeleteSingleFileDialog(activity);
        deleteSingleFileDialog.setDisplayTitle(getCountTitle(selectedItems));
        deleteSingleFileDialog.setDisplayMessage(getSongGroupTitle());
        deleteSingleFileDialog.setDeleteListener(onClickListener);
        if(bundle != null) {

            // A thumbnail URL in the bundle means a single item with a preview. Otherwise the icon
            // depends on the query type, with -1, meaning no icon, for artists and genres.
            if(bundle.containsKey("thumbnail_url")) {
                deleteSingleFileDialog.setFileInfo(bundle.getString("item_type"), bundle.getString("extension"));
                deleteSingleFileDialog.setThumbnailSize(bundle.getInt("thumbnail_height"), bundle.getInt("thumbnail_width"));
                deleteSingleFileDialog.setThumbnailUrl(bundle.getString("content_token"));
                deleteSingleFileDialog.setThumbnailPath(bundle.getString("thumbnail_url"));
            } else if(query != null) {
                if("ALBUMS".equals(query.getTypeOfItem())) {
                    deleteSingleFileDialog.setIconResId(R.drawable.ic_0153);
                } else if("ARTISTS".equals(query.getTypeOfItem()) ||
                        "GENRES".equals(query.getTypeOfItem())) {
                    deleteSingleFileDialog.setIconResId(-1);
                } else {
                    deleteSingleFileDialog.setIconResId(R.drawable.ic_00d1);
                }
            } else {
                deleteSingleFileDialog.setIconResId(R.drawable.ic_00d1);
            }
        }
        deleteSingleFileDialog.setOwnerActivity(activity);
        this.currentDialog = deleteSingleFileDialog;
        this.progressDialog = dialogFactory.createProgressDialog(activity, true, getCountMessage(selectedItems), null);
        this.listener = fileActionListener;
        currentDialog.show();
    }

    /**
     * Returns false until a confirmation dialog has been built.
     */
    public final boolean isDialogShowing() {
        return currentDialog == null ? false : currentDialog.isShowing();
    }

    /**
     * Picks the progress text by query type and falls back to the generic items format; the count
     * fills the format, e.g. 4 with ARTISTS uses the artists format with 4.
     */
    private String getCountMessage(int selectedItems) {
        int messageIdentifierId = R.string.delete_items_progress_format;
        if(query != null) {
            if("ALBUMS".equals(query.getTypeOfItem())) {
                messageIdentifierId = R.string.delete_albums_progress_format;
            } else if("ARTISTS".equals(query.getTypeOfItem())) {
                messageIdentifierId = R.string.delete_artists_progress_format;
            } else if("GENRES".equals(query.getTypeOfItem())) {
                messageIdentifierId = R.string.delete_genres_progress_format;
            }
        }
        return(activity.getString(messageIdentifierId, selectedItems));
    }

    /**
     * Uses the singular resource for exactly one item and the plural format otherwise, for each
     * query type. For example, 3 with ALBUMS gives the albums title format with 3, and 1 gives the
     * single-album title. The count is passed as a format argument in both cases.
     */
    private String getCountTitle(int selectedItems) {
        int titleIdentifierId = selectedItems == 1 ? R.string.delete_item_title : R.string.delete_items_title_format;
        if(query != null) {
            if("ALBUMS".equals(query.getTypeOfItem())) {
                titleIdentifierId = selectedItems == 1 ? R.string.delete_album_title : R.string.delete_albums_title_format;
            } else if("ARTISTS".equals(query.getTypeOfItem())) {
                titleIdentifierId = selectedItems == 1 ? R.string.delete_artist_title : R.string.delete_artists_title_format;
            } else if("GENRES".equals(query.getTypeOfItem())) {
                titleIdentifierId = selectedItems == 1 ? R.string.delete_genre_title : R.string.delete_genres_title_format;
            }
        }
        return(activity.getString(titleIdentifierId, selectedItems));
    }

    /**
     * Builds the confirmation text. For an ALBUMS, ARTISTS or GENRES query, it casts to
     * SongGroupsQueryDto: exactly one name uses the named-item format with that name, and any
     * other count uses that type's plural text. With no name list, another query type or no query,
     * the generic text is kept.
     */
    private String getSongGroupTitle() {
        String songGroupName = "";
        int dialogMessageId = R.string.delete_selected_items_confirm;

        if(query != null && ("ALBUMS".equals(query.getTypeOfItem()) || "ARTISTS".equals(query.getTypeOfItem()) ||
                "GENRES".equals(query.getTypeOfItem()))) {
            ArrayList<String> songGroupNames = ((SongGroupsQueryDto)query).getSongGroupNames();
            if(songGroupNames != null) {
                if(songGroupNames.size() == 1) {
                    songGroupName = songGroupNames.get(0);
                    dialogMessageId = R.string.delete_named_item_confirm_format;
                } else if("ALBUMS".equals(query.getTypeOfItem())) {
                    dialogMessageId = R.string.delete_selected_albums_confirm;
                } else if("ARTISTS".equals(query.getTypeOfItem())) {
                    dialogMessageId = R.string.delete_selected_artists_confirm;
                } else if("GENRES".equals(query.getTypeOfItem())) {
                    dialogMessageId = R.string.delete_selected_genres_confirm;
                }
            }
        }

        return(activity.getString(dialogMessageId, songGroupName));

    }

    @Override
    public final int getActionType() {
        return actionType;
    }

    @Override
    public final Bundle getArguments() {
        return this.bundle;
    }

    /**
     * Cancels the pending callback. If both callbacks exist, only the single-path or query one is
     * cancelled.
     */
    public final void runCallback() {
        if(this.deleteCallback != null) {
            deleteCallback.cancel();
        } else if (this.bundleCallback != null) {
            bundleCallback.cancel();
        }
    }

    /**
     * Counts the entries in the result's "success" and "error" sub-bundles, where a missing one
     * counts as 0. With no errors, the progress dialog closes with the success text; otherwise it
     * closes with a partial-result message, e.g. 5 done and 2 failed, and -1 as the resource. It
     * then sets "delayed_dismiss_dialog" in the action's arguments before telling the listener,
     * and refreshes the storage meter.
     */
    protected final void onDeleteResult(Bundle deleteResult) {
        int errorCount = 0;
        int successCount = 0;
        Bundle b;

        Bundle successBundle = deleteResult.getBundle("success");
        if(successBundle != null) {
            successCount = successBundle.size();
        }
        b = deleteResult.getBundle("error");
        if(b != null) {
            errorCount = b.size();
        }
        // Runs before the dismissal, so hash codes from the success results are in place before
        // the listener is called.
        restoreSongItems(successBundle);
        dialogFactory.dismissProgressDialogWithMessage(
                activity,
                progressDialog,
                (errorCount == 0) ? null : activity.getString(
                        R.string.delete_partial_result_format,
                        successCount,
                        errorCount),
                errorCount == 0 ? R.string.delete_success : -1);

        sendAppenrichEvent();
        if(listener != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putBoolean("delayed_dismiss_dialog", true);
            listener.onActionAccepted(this);
        }
        storageMeterTask.execute();
    }

    /**
     * Emits the delete event only when an Appenrich instance was supplied.
     */
    final void sendAppenrichEvent() {
        if(this.appenrich != null) {
            appenrich.emitAppEvent("DELETE_CONTENT_FROM_CLOUD");
        }
    }

    /**
     * Can be null when neither the arguments nor a success result held hash codes.
     */
    public final ArrayList<Integer> getSongItemsHashcodes() {
        return songItemsHashcodes;
    }

    /**
     * Takes hash codes from the extras only when none are set. An existing non-empty list is never
     * replaced, and null extras change nothing.
     */
    protected final void restoreSongItems(Bundle extras) {
        if(extras != null) {
            if(songItemsHashcodes == null || songItemsHashcodes.size() == 0) {
                songItemsHashcodes=extras.getIntegerArrayList("song_items_hashcodes");
            }
        }
    }

    /**
     * One entry of a bulk delete: the item's path, and "BROWSE FOLDER" as its type for a folder
     * (null for a file). Travels serialized in the action's bundle.
     */
    public static class FileMetadata implements Serializable {

        /**
         * Set explicitly so the serialized version id does not depend on the default computed from
         * the class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Raw path string; execute() turns it into a Path.
         */
        final String mPath;
        final String mTypeOfItem;

        public FileMetadata(String path, String typeOfItem) {
            mPath = path;
            mTypeOfItem = typeOfItem;
        }
    }
}
