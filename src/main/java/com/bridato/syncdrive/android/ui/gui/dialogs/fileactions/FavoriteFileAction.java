/*
 * Adds or removes the favorite mark on a list of items as a background task and reports the
 * result. The class is both the FileAction and the task's GuiCallback: execute shows a progress
 * dialog, reads the "delayed_dismiss_dialog" flag and starts a task from FavoriteAsyncTaskFactory
 * with this object as callback. onSuccess picks the added or removed message and shows it either
 * with the dialog's dismissal or as a toast, depending on that flag, then notifies the listener.
 * onError dismisses the dialog and opens WarningActivity with a file-not-found screen or a
 * favorite-failed screen.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FavoriteAsyncTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.util.List;

public class FavoriteFileAction implements Constants, GuiCallback<Object>, FileAction {

    private final Log log;
    private final DialogFactory dialogFactory;
    private final Activity activity;
    private final ToastFactory toastFactory;
    /**
     * Fixed at 14 and returned by getActionType.
     */
    private final int actionId;
    private Dialog progressDialog;
    private FileActionListener listener;
    private QueryDto query = null;
    private final FavoriteAsyncTaskFactory favoriteAsyncTaskFactory;
    private final List<DescriptionItem> descriptionItems;
    /**
     * True adds the favorite mark, false removes it; it also picks every success and failure
     * message.
     */
    private final boolean favorite;

    private Bundle arguments;
    /**
     * Read from the arguments in execute; chooses between a message on dismissal and a toast in
     * onSuccess.
     */
    private boolean delayedDismissDialog;
    /**
     * Always false here, so onError takes the single-item message branches. The same holds for
     * query, which is always null.
     */
    private boolean multiple = false;


    public FavoriteFileAction(Log log, ToastFactory toastFactory,
            FavoriteAsyncTaskFactory favoriteAsyncTaskFactory,
            DialogFactory dialogFactory, Activity activity, List<DescriptionItem> descriptionItems, boolean favorite) {
        this.log = log;
        this.toastFactory = toastFactory;
        this.favoriteAsyncTaskFactory = favoriteAsyncTaskFactory;
        this.dialogFactory = dialogFactory;
        this.activity = activity;
        this.actionId = 14;
        this.descriptionItems = descriptionItems;
        this.favorite = favorite;
    }

    /**
     * Always false, and cancel does nothing, so a running task is not stopped through this action.
     */
    @Override
    public final boolean isCancelled() {
        return false;
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final boolean execute(Bundle arguments, FileActionListener listener) {
        progressDialog = dialogFactory.createProgressDialog(activity, true, null, null);
        // arguments must not be null; a missing key reads as false and leads to the toast path.
        delayedDismissDialog = arguments.getBoolean("delayed_dismiss_dialog");
        this.arguments = arguments;
        progressDialog.show();
        this.listener = listener;
        // Passing this as callback routes the task's result to onSuccess or onError below.
        favoriteAsyncTaskFactory.create(descriptionItems, favorite, this).execute();
        return true;
    }

    @Override
    public final int getActionType() {
        return actionId;
    }

    /**
     * The task handle is not kept.
     */
    @Override
    public final void setTask(AsyncTask task) {

    }

    @Override
    public final void onSuccess(Object value) {
        int templateId;
        // Example: favorite false with the flag set dismisses the dialog with favorite_removed;
        // with the flag unset the dialog closes and favorite_removed appears as a long toast.
        if (delayedDismissDialog) {
            templateId = favorite ? R.string.favorite_added : R.string.favorite_removed;
            dialogFactory.dismissDialogWithMessage(activity, progressDialog, null, templateId);
        } else {
            dialogFactory.dismissDialog(activity, progressDialog);
            templateId = favorite ? R.string.favorite_added : R.string.favorite_removed;
            toastFactory.makeToastFromResId(templateId, Toast.LENGTH_LONG).show();
        }
        // Notified only on success; the failure paths below use onActionRejected or nothing.
        if (listener != null) {
            listener.onActionAccepted(this);
        }
    }

    @Override
    public final void onResult(Object result) {
    }

    @Override
    public final boolean onError(Exception ex) {
        // Dismissed first so the dialog closes on every error path.
        dialogFactory.dismissDialog(activity, progressDialog);
        log.errorWithThrowable("ERROR", "exception: %s", ex);
        // A ModelException with code "err_filenotfound" gets its own screen and a rejection sent
        // with a new EmptyAction rather than this action.
        if ((ex instanceof ModelException)
                && "err_filenotfound".equals(((ModelException) ex).getCode())) {
            Bundle bundle = new Bundle();
            bundle.putInt("TITLE", R.string.dialog_title_error_default);
            bundle.putInt("HEAD", R.string.file_not_found_head);
            if (multiple) {
                bundle.putInt("BODY", R.string.files_not_found_body);
            } else {
                bundle.putInt("BODY", R.string.file_not_found_body);
            }
            Intent i = new Intent(activity, WarningActivity.class);
            i.putExtras(bundle);
            activity.startActivity(i);
            if (listener != null) {
                listener.onActionRejected(new EmptyAction(null, 5));
            }
        } else {
            // Any other error opens the favorite-failed screen without notifying the listener.
            Bundle bundle = new Bundle();
            boolean fav = favorite;

            bundle.putInt("TITLE", R.string.favorite_failed_title);
            if (multiple || query != null) {
                bundle.putInt("HEAD", fav ? R.string.favorite_add_failed_multiple_head
                        : R.string.favorite_remove_failed_multiple_head);
            } else {
                bundle.putInt("HEAD", fav ? R.string.favorite_add_failed_head
                        : R.string.favorite_remove_failed_head);
            }
            bundle.putInt("BODY", fav ? R.string.favorite_add_failed_body
                    : R.string.favorite_remove_failed_body);
            Intent i = new Intent(activity, WarningActivity.class);
            i.putExtras(bundle);
            activity.startActivity(i);
        }
        // Returns true on both paths.
        return true;
    }

    @Override
    public final Bundle getArguments() {
        return arguments;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    public final List<DescriptionItem> getDescriptionItems() {
        return descriptionItems;
    }
}
