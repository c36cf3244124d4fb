/*
 * Counts the entries of a shared playlist with SharedPlaylistTotalCountTask and, on success, opens
 * DetailsActivity with a CollectionDetailDescriptionItem built from the share_item_dto argument
 * plus that count. execute stores the arguments and listener, creates the count callback and a
 * cancellable progress dialog, shows the dialog, then starts the task. Unlike the details action,
 * there is no mode or end point; the server, share uid, share location and media server strings go
 * straight to the task. Errors are handled the same way: 404 model errors warn and reject, other
 * exceptions warn, and cancellation only dismisses.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.CollectionDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.share.SharedPlaylistTotalCountTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.description.visitor.DetailDescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.DetailTitleHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;

import java.net.HttpURLConnection;

/**
 * Keeps per-execute state in fields, so one instance handles one execute call at a time.
 */
public class RetrieveSharedPlaylistInfoAction implements Constants, FileAction {

    Dialog progressDialog = null;

    Bundle arguments;

    FileActionListener listener;

    /**
     * Receives the count from the task; cancel and the dialog's cancel listener both go through
     * it.
     */
    private AbstractGuiCallback<Integer> countCallback;

    final Log log;

    final ApiConfigManager apiConfigManager;

    final DialogFactory dialogFactory;

    final Activity activity;

    private final PlaylistManager playlistManager;

    final Converter converter;

    final CsDaoOperation daoOperation;

    final DetailTitleHelper detailTitleHelper;

    public RetrieveSharedPlaylistInfoAction(Log log, ApiConfigManager apiConfigManager,
            DialogFactory dialogFactory, PlaylistManager playlistManager,
            DetailTitleHelper detailTitleHelper, Converter converter, CsDaoOperation daoOperation,
            Activity activity) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.dialogFactory = dialogFactory;
        this.activity = activity;
        this.playlistManager = playlistManager;
        this.converter = converter;
        this.daoOperation = daoOperation;
        this.detailTitleHelper = detailTitleHelper;
    }

    
    @Override
	public final boolean execute(Bundle arguments, FileActionListener listener) {
        this.arguments = arguments;
        this.listener = listener;

		countCallback = new AbstractGuiCallback<Integer>() {

			@Override
			public final void onSuccess(Integer response) {

				Integer count = response;
				dialogFactory.dismissDialog(activity, progressDialog);
				// share_item_dto must hold a DescriptionItem; if it is absent, the next line
				// throws a NullPointerException.
				final DescriptionItem sharedPlaylisDto = (DescriptionItem) RetrieveSharedPlaylistInfoAction.this.arguments
                        .get("share_item_dto");

				CollectionDetailDescriptionItem collectionDescription = new CollectionDetailDescriptionItem();
				// The collection name serves as the uid, and the title comes from
				// DetailTitleHelper rather than a raw field.
				collectionDescription.setUid(sharedPlaylisDto.getCollectionName());
				collectionDescription.setDate(sharedPlaylisDto.getCreationDate());
				collectionDescription.setCount(count);
				collectionDescription.setName(detailTitleHelper.getItemTitle(sharedPlaylisDto));
				Bundle bundle = new Bundle();
				// A fresh visitor per response, unlike the details action which reuses one.
				DetailDescriptionVisitorImpl visitor = new DetailDescriptionVisitorImpl(activity,
                        apiConfigManager);
				collectionDescription.acceptVisitor(converter, daoOperation, visitor);

				bundle.putParcelable("response_singular", visitor);
				// share_uid and server are sent alongside the visitor so DetailsActivity receives
				// the share identity too.
				bundle.putString("share_uid", sharedPlaylisDto.getShareUid());
				bundle.putString("server", sharedPlaylisDto.getServer());
				Intent intent = new Intent(activity, DetailsActivity.class);
				intent.putExtras(bundle);
				activity.startActivity(intent);

				if (RetrieveSharedPlaylistInfoAction.this.listener != null) {
					RetrieveSharedPlaylistInfoAction.this.listener.onActionAccepted(RetrieveSharedPlaylistInfoAction.this);
				}
			}

			@Override
			public final boolean onError(Exception error) {
				super.onError(error);
				boolean errorResolved = false;
				// A cancelled count counts as resolved and only dismisses the dialog.
				if (cancelled) {
					dialogFactory.dismissDialog(activity, progressDialog);
					errorResolved = true;
				} else {
					// Logging and warning activities run on the UI thread through the activity.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							log.error("RetrieveSharedPlaylistAction", error.getMessage());
							dialogFactory.dismissDialog(activity, progressDialog);
							if (error instanceof ModelException) {
								// Matches the string code "404"; other ModelException codes only
								// log and dismiss.
								if (String.valueOf(HttpURLConnection.HTTP_NOT_FOUND).equals(((ModelException) error).getCode())) {
									Bundle bundle = new Bundle();
									bundle.putInt("TITLE", R.string.dialog_title_error_default);
									bundle.putInt("HEAD", R.string.file_not_found_head);
									bundle.putInt("BODY", R.string.file_not_found_body);
									Intent intent = new Intent(activity, WarningActivity.class);
									intent.putExtras(bundle);
									activity.startActivity(intent);
									if (RetrieveSharedPlaylistInfoAction.this.listener != null) {
										RetrieveSharedPlaylistInfoAction.this.listener.onActionRejected(new EmptyAction(null, 5));
									}
								} else if ("err_share_not_found".equals(((ModelException) error).getCode())) {
									// no warning is shown for this error code
								}
							} else {
								Bundle bundle = new Bundle();
								bundle.putInt("TITLE", R.string.dialog_title_warning_default);
								bundle.putInt("HEAD", R.string.item_not_opened_head);
								bundle.putInt("BODY", R.string.item_not_opened_body);
								Intent intent = new Intent(activity, WarningActivity.class);
								intent.putExtras(bundle);
								activity.startActivity(intent);
							}
						}
					});
				}
				// True only when cancelled.
				return errorResolved;
			}

			@Override
			public final void cancel() {
				super.cancel();
				dialogFactory.dismissDialog(activity, progressDialog);
			}
		};
		countCallback.setContext(activity.getApplicationContext());

		// Cancelling the dialog cancels the callback, which dismisses it again.
		progressDialog = dialogFactory.createProgressDialog(activity, false, null, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
                countCallback.cancel();
			}
		});

		// Unlike the details action, the dialog is shown before any work starts, whatever the
		// arguments hold.
		if (progressDialog != null) {
			progressDialog.show();
		}

		// Missing bundle keys reach the task as null strings.
		SharedPlaylistTotalCountTask countTask = new SharedPlaylistTotalCountTask(
                this.arguments.getString("server"), this.arguments.getString("share_uid"),
                this.arguments.getString("share_location"),
                this.arguments.getString("share_media_server"), log, playlistManager, countCallback);

		// The task reports its result through countCallback; execute returns true without waiting
		// for it.
		countTask.execute();
		return true;
	}

    /**
     * Throws a NullPointerException if called before execute.
     */
    public final void cancel() {
        countCallback.cancel();
    }

    @Override
    public final int getActionType() {
        // A fixed action type of 15.
        return 15;
    }

    @Override
    public final Bundle getArguments() {
        return arguments;
    }

}
