/*
 * Asks the user to confirm deleting one or more playlists, each named by its UID, then sends the
 * delete request through the remote end point and reports the result through dialogs and a
 * FileActionListener. execute must run first: it stores the arguments, builds the request list,
 * creates the warning dialog, progress dialog and callback, and shows the warning. The confirm
 * listener, set up in an instance initializer, reads the arguments, request list, dialogs and
 * callback that execute filled in. On success, and on rejection, "delayed_dismiss_dialog" is
 * written into the shared arguments that getArguments returns.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.util.ArrayList;

public class DeletePlaylistAction implements FileAction {
    final DialogFactory dialogFactory;
    final Log log;
    final RemoteDataEndPoint remoteDataEndPoint;
    final Activity activity;

    /**
     * Fixed at 1 by the constructor and returned by getActionType.
     */
    private final int actionId;
    FileActionListener listener;
    /**
     * Replaced by a fresh dialog when the user confirms; the callback dismisses whichever dialog
     * is current when the result arrives.
     */
    Dialog progressDialog;
    private Dialog warningDialog;
    /**
     * The same Bundle passed to execute, so flags written here are visible to the caller through
     * getArguments.
     */
    Bundle arguments;

    /**
     * Assigned in execute; cancel delegates to it.
     */
    GuiCallback<Boolean> deleteCallback;
    private boolean multipleCollections = false;
    private ArrayList<String> collectionNames = null;
    /**
     * Filled by buildPlaylistParameters on each execute call; entries are appended and never
     * cleared.
     */
    final ArrayList<PlaylistDefinitionParameters> playlistParameters;

    private DialogInterface.OnClickListener confirmClickListener;

    {
        // Handles the buttons of the removal warning dialog
        confirmClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // When the arguments carry "from_delete_event", no delete request is sent
                    // here. The dialogs still run and success is reported as if one had been.
                    if (arguments == null || (!arguments.getBoolean("from_delete_event"))) {
                        // Sends the whole list in one request; the outcome arrives later through
                        // deleteCallback.
                        remoteDataEndPoint.deletePlaylist(playlistParameters, deleteCallback);
                    }
                    warningDialog.dismiss();
                    // The progress dialog made in execute is replaced here by a new one, and only
                    // this one is shown.
                    progressDialog = dialogFactory.createProgressDialog(activity, true, activity
                            .getString(R.string.progress_deleting), null);
                    progressDialog.show();
                    if (arguments != null && arguments.getBoolean("from_delete_event")) {
                        // Runs synchronously, after the progress dialog is shown, so onSuccess
                        // dismisses it with the success message.
                        deleteCallback.onSuccess(Boolean.TRUE);
                    }
                } else {
                    warningDialog.dismiss();
                    if (arguments == null) {
                        arguments = new Bundle();
                    }
                    // Set on rejection just as on success, so the caller sees the flag either way.
                    arguments.putBoolean("delayed_dismiss_dialog", true);
                    if (listener != null) {
                        listener.onActionRejected(DeletePlaylistAction.this);
                    }
                }
            }
        };
    }

    public DeletePlaylistAction(Log log, RemoteDataEndPoint remoteDataEndPoint,
                                DialogFactory dialogFactory, Activity activity) {
        this.log = log;
        this.remoteDataEndPoint = remoteDataEndPoint;
        this.dialogFactory = dialogFactory;
        this.activity = activity;
        this.actionId = 1;
        playlistParameters = new ArrayList<PlaylistDefinitionParameters>();
    }

    @Override
    public final boolean execute(final Bundle arguments, FileActionListener listener) {
        // Stored first because the confirm listener and the callback read this.arguments later,
        // not the parameter.
        this.arguments = arguments;

        // arguments must not be null; a "collection_names" key selects the multi-playlist path.
        multipleCollections = arguments.containsKey("collection_names");
        if (multipleCollections) {
            collectionNames = arguments.getStringArrayList("collection_names");
        } else {
            collectionNames = new ArrayList<>();
            // A single name becomes a one-element list; if "collection_name" is absent the list
            // holds null and a parameter with a null UID is built.
            collectionNames.add(arguments.getString("collection_name"));
        }

        buildPlaylistParameters();

        // Only the yes button gets confirmClickListener; the no button gets no listener here.
        DialogDetails details = new DialogDetails(activity, DialogDetails.MessageType.WARNING,
                activity.getString(R.string.delete_dialog_title),
                activity.getString(R.string.delete_item_confirm),
                activity.getString(R.string.button_yes), confirmClickListener,
                activity.getString(R.string.button_no), null);

        warningDialog = DialogFactory.createDialog(details);
        warningDialog.setOwnerActivity(activity);

        // Created but not shown; the positive click builds and shows a new one.
        progressDialog = dialogFactory.createProgressDialog(activity, true, activity.getString(R.string.progress_deleting),
                null);
        progressDialog.setCancelable(true);

        deleteCallback = new AbstractGuiCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                dialogFactory.dismissDialogWithMessage(activity, progressDialog, null, R.string.delete_success);
                // The listener is read at call time, so assigning it after the callback is built
                // still works as long as execute finishes before a result arrives.
                if (DeletePlaylistAction.this.listener != null) {
                    if (DeletePlaylistAction.this.arguments == null) {
                        DeletePlaylistAction.this.arguments = new Bundle();
                    }
                    DeletePlaylistAction.this.arguments.putBoolean("delayed_dismiss_dialog", true);
                    DeletePlaylistAction.this.listener.onActionAccepted(DeletePlaylistAction.this);
                }
            }

            @Override
            public boolean onError(Exception ex) {
                log.error("ERROR", ex.toString());
                dialogFactory.dismissDialog(activity, progressDialog);
                // When the base callback handles the error, no warning screen is opened.
                if (super.onError(ex)) {
                    return true;
                }

                // Resource ids for WarningActivity's title, head and body.
                Bundle bundle = new Bundle();
                bundle.putInt("TITLE", R.string.delete_failed_title);
                bundle.putInt("HEAD", R.string.delete_failed_head);
                bundle.putInt("BODY", R.string.delete_failed_body);
                Intent i = new Intent(activity, WarningActivity.class);
                i.putExtras(bundle);
                activity.startActivity(i);
                return false;
            }

        };
        this.listener = listener;

        if (multipleCollections) {
            // In the multi-playlist case the caller supplies the whole warning text under
            // "message".
            String warningMessage = arguments.getString("message");
            ((CustomAlertDialog) warningDialog).setTitle(R.string.delete_dialog_title);
            ((CustomAlertDialog) warningDialog).setMessage(warningMessage);
        } else {
            String name = this.arguments.getString("name");
            // Only a non-empty name replaces the default confirmation text with one naming the
            // item.
            if (name != null && !"".equals(name)) {
                ((CustomAlertDialog) warningDialog).setMessage(activity.getString(
                        R.string.delete_named_item_confirm_format, name));
            }
        }
        warningDialog.show();
        // Always reports that the action started; the real outcome comes through the listener.
        return true;
    }

    private void buildPlaylistParameters() {
        // One parameter per name, with the name used as the playlist UID; for example ["a", "b"]
        // yields two entries.
        for (String singleCollectionName : collectionNames) {
            PlaylistDefinitionParameters playlistDefinitionParameters = new PlaylistDefinitionParameters();
            playlistDefinitionParameters.setSpecificPlaylistUID(singleCollectionName);
            playlistParameters.add(playlistDefinitionParameters);
        }
    }

    @Override
    public final int getActionType() {
        return actionId;
    }

    @Override
    public final Bundle getArguments() {
        return arguments;
    }

    public final void cancel() {
        deleteCallback.cancel();
    }
}
