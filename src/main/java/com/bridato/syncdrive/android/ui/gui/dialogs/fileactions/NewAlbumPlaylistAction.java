/*
 * Creates a new album or playlist through a NewPlaylistTask and reports the outcome. execute reads
 * the name, group type, repository paths and the allowed-empty flag from the arguments, creates
 * the progress dialog, starts the task with the callback built in the constructor and shows the
 * dialog. On success the callback toasts the created name, dismisses the dialog and notifies the
 * listener; on error it dismisses the dialog and, unless the base callback handles the error,
 * opens WarningActivity with an album or playlist failure text.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.NewPlayListTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.NewPlaylistTask;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

public class NewAlbumPlaylistAction implements Constants, FileAction {

    private final ToastFactory toastFactory;

    final DialogFactory dialogFactory;
    final Log log;
    private final NewPlayListTaskFactory taskFactory;
    final Activity activity;

    /**
     * Fixed at 13 and returned by getActionType.
     */
    private final int actionId;
    /**
     * Built once in the constructor; it reads albumName, groupType, progressDialog and listener
     * when a result arrives, so it reflects the latest execute call.
     */
    private GuiCallback<String[]> callback;
    FileActionListener listener;
    String albumName;
    String groupType;

    /**
     * Task creating the new album or playlist.
     */
    private NewPlaylistTask playlistTask;
    private Bundle arguments;
    Dialog progressDialog;

    public NewAlbumPlaylistAction(Log log, ToastFactory toastFactory,
                                  DialogFactory dialogFactory, NewPlayListTaskFactory taskFactory,
                                  Activity activity) {
        this.log = log;
        this.toastFactory = toastFactory;
        this.dialogFactory = dialogFactory;
        this.taskFactory = taskFactory;
        this.activity = activity;
        this.actionId = 13;

        callback = new AbstractGuiCallback<String[]>() {
            @Override
            public void onSuccess(String[] object) {
                // The toast uses the name read in execute and is shown before the dialog closes.
                showMessage(albumName);
                dialogFactory.dismissDialog(activity, progressDialog);
                if (listener != null) {
                    listener.onActionAccepted(NewAlbumPlaylistAction.this);
                }
            }

            @Override
            public boolean onError(Exception ex) {
                log.error("ERROR", ex.toString());
                dialogFactory.dismissDialog(activity, progressDialog);
                // When the base callback handles the error, no warning screen is opened and true
                // is returned.
                if (super.onError(ex)) {
                    return true;
                }

                Bundle bundle = new Bundle();
                bundle.putInt("TITLE", R.string.dialog_title_warning_default);
                // Example: group type "image" shows create_album_failed_body; any other value,
                // null included, shows create_playlist_failed_body.
                bundle.putInt("BODY", "image".equals(groupType) ? R.string.create_album_failed_body
                        : R.string.create_playlist_failed_body);
                Intent i = new Intent(activity, WarningActivity.class);
                i.putExtras(bundle);
                activity.startActivity(i);
                return false;
            }
        };
    }

    protected final void showMessage(String msg) {
        toastFactory.makeToastFromText(
                activity.getString(R.string.collection_created_format,
                        msg), Toast.LENGTH_LONG).show();
    }

    @Override
    public final boolean execute(Bundle arguments, FileActionListener listener) {
        this.arguments = arguments;
        this.listener = listener;
        albumName = this.arguments.getString("name");
        groupType = this.arguments.getString("group_type");
        String[] reposPath = this.arguments.getStringArray("repos_path");
        // arguments must not be null; a missing key reads as false.
        boolean allowedEmptyReposPath = this.arguments.getBoolean("allowed_empty_repos_path");
        progressDialog = dialogFactory.createProgressDialog(activity, true, activity.getString(R.string.progress_creating), null);
        playlistTask = taskFactory.create(albumName, groupType, reposPath, allowedEmptyReposPath,
                callback);
        // progressDialog is already assigned, so even a fast result dismisses the right dialog,
        // though the dialog is shown only after the task starts.
        playlistTask.execute();
        progressDialog.show();
        // Always true; the result arrives through the callback.
        return true;
    }

    @Override
    public final int getActionType() {
        return actionId;
    }

    @Override
    public final Bundle getArguments() {
        return arguments;
    }
}
