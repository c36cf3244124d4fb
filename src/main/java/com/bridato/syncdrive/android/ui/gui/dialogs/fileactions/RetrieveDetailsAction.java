/*
 * Builds a details query from a Bundle of item arguments, sends it to a local or remote data end
 * point chosen by MODE, and on success opens DetailsActivity with a parcelled visitor holding the
 * converted result. execute stores the arguments and listener, creates a callback and a
 * cancellable progress dialog, picks the end point, resolves the item type and builds an
 * ItemQueryDto before starting the request. The callback dismisses the progress dialog on success,
 * on error and on cancel. It reports acceptance on success and rejection only for a 404
 * ModelException. Failures open WarningActivity with string resource ids for title, head and body.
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
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.DataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.description.visitor.DetailDescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;

import java.net.HttpURLConnection;

import javax.inject.Provider;

/**
 * File action that asks the chosen local or remote data end point for an item's details and opens
 * DetailsActivity with the result. One instance serves one execute call at a time, since
 * arguments, listener, callback and progress dialog are stored in fields.
 */
public class RetrieveDetailsAction implements Constants, FileAction {

    /**
     * Null until execute; the null check before show covers a factory that returns no dialog.
     */
    Dialog progressDialog = null;

    Bundle arguments;

    FileActionListener listener;

    /**
     * Created anew by each execute call and also used by cancel, so cancel needs a prior execute.
     */
    private AbstractGuiCallback<DetailDescriptionItem> detailsCallback;

    final Log log;

    private final TypeRecognized typeRecognizer;

    private final ApiConfigManager apiConfigManager;

    private final Provider<LocalDataEndPoint> localEndPointProvider;

    private final Provider<RemoteDataEndPoint> remoteEndPointProvider;

    final DialogFactory dialogFactory;

    final Converter converter;

    final CsDaoOperation daoOperation;

    /**
     * Fixed at 4 by the constructor and returned unchanged by getActionType.
     */
    private final int actionId;

    final Activity activity;

    /**
     * One visitor per action, reused by every successful response and handed to DetailsActivity as
     * the Parcelable itself.
     */
    final DetailDescriptionVisitorImpl visitor;

    public RetrieveDetailsAction(Log log, TypeRecognized typeRecognizer, ApiConfigManager apiConfigManager,
            Provider<LocalDataEndPoint> localEndPointProvider,
            Provider<RemoteDataEndPoint> remoteEndPointProvider, DialogFactory dialogFactory, Converter converter,
            CsDaoOperation daoOperation, Activity activity) {
        this.log = log;
        this.typeRecognizer = typeRecognizer;
        this.apiConfigManager = apiConfigManager;
        this.localEndPointProvider = localEndPointProvider;
        this.remoteEndPointProvider = remoteEndPointProvider;
        this.dialogFactory = dialogFactory;
        this.converter = converter;
        this.daoOperation = daoOperation;
        this.activity = activity;
        actionId = 4;
        visitor = new DetailDescriptionVisitorImpl(this.activity, this.apiConfigManager);
    }

    @Override
	public final boolean execute(Bundle arguments, FileActionListener listener) {
        this.arguments = arguments;
        this.listener = listener;

		// Every branch of this callback dismisses progressDialog, so the spinner never outlives
		// the request.
		detailsCallback = new AbstractGuiCallback<DetailDescriptionItem>() {

			@Override
			public final void onSuccess(DetailDescriptionItem response) {

				DetailDescriptionItem singleDetailDescriptionItem = response;
				dialogFactory.dismissDialog(activity, progressDialog);
				// Reads MODE from the stored arguments at response time, so a later execute on
				// the same instance changes which mode the visitor sees.
				visitor.setMode(RetrieveDetailsAction.this.arguments.getInt("MODE"));
				singleDetailDescriptionItem.acceptVisitor(converter, daoOperation, visitor);
				Bundle bundle = new Bundle();
				// The visitor, now filled by acceptVisitor, travels to DetailsActivity under the
				// key response_singular.
				bundle.putParcelable("response_singular", visitor);
				Intent intent = new Intent(activity, DetailsActivity.class);
				intent.putExtras(bundle);
				activity.startActivity(intent);

				// A null listener is allowed; the activity is still started.
				if (RetrieveDetailsAction.this.listener != null) {
					RetrieveDetailsAction.this.listener.onActionAccepted(RetrieveDetailsAction.this);
				}
			}

			@Override
			public final boolean onError(Exception error) {
				super.onError(error);
				boolean errorResolved = false;
				// A cancelled request only dismisses the dialog and counts as resolved, with no
				// log entry or warning.
				if (cancelled) {
					dialogFactory.dismissDialog(activity, progressDialog);
					errorResolved = true;
				} else {
					// Logging, dismissal and any warning activity run on the UI thread through the
					// activity.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							log.error("RetrieveDetailsAction", error.getMessage());
							dialogFactory.dismissDialog(activity, progressDialog);
							if (error instanceof ModelException) {
								// The error code is a string, so the 404 constant is compared as
								// "404".
								if (String.valueOf(HttpURLConnection.HTTP_NOT_FOUND).equals(((ModelException) error).getCode())) {
									Bundle bundle = new Bundle();
									bundle.putInt("TITLE", R.string.dialog_title_error_default);
									bundle.putInt("HEAD", R.string.file_not_found_head);
									bundle.putInt("BODY", R.string.file_not_found_body);
									Intent intent = new Intent(activity, WarningActivity.class);
									intent.putExtras(bundle);
									activity.startActivity(intent);
									if (RetrieveDetailsAction.this.listener != null) {
										// Only this 404 case tells the listener; other
										// ModelException codes just log and dismiss.
										RetrieveDetailsAction.this.listener.onActionRejected(new EmptyAction(null, 5));
									}
								} else if ("err_share_not_found".equals(((ModelException) error).getCode())) {
									// no warning is shown for this error code
								}
							} else {
								// Any exception that is not a ModelException gets the generic
								// item-not-opened warning, without a listener call.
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
				// True only for the cancelled case; every real failure returns false.
				return errorResolved;
			}

			@Override
			public final void cancel() {
				super.cancel();
				dialogFactory.dismissDialog(activity, progressDialog);
			}
		};
		// The callback gets the application context, not the activity.
		detailsCallback.setContext(activity.getApplicationContext());

		// Cancelling the dialog calls the callback's cancel, which also dismisses the dialog.
		progressDialog = dialogFactory.createProgressDialog(activity, false, null, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
                detailsCallback.cancel();
			}
		});

        // Bundle.getInt gives 0 for a missing key, so 2 selects local, 1 selects remote, and a
        // missing or other value throws.
        int mode = arguments.getInt("MODE");
        DataEndPoint dataEndPoint = null;

        if (2 == mode) {
            dataEndPoint = localEndPointProvider.get();
        } else if (1 == mode) {
            dataEndPoint = remoteEndPointProvider.get();
        } else {
            throw new RuntimeException("MODE not passed to" + getClass().getCanonicalName());
        }

		String type = arguments.getString("item_type");
		// For ALL or RECENT, the type is replaced by the media type the recognizer derives from
		// mime type and extension.
		if ("ALL".equals(type) || "RECENT".equals(type)) {
			String mimeType = arguments.getString("mime_type");
			String extension = arguments.getString("extension");
			type = typeRecognizer.getMediaType(mimeType, extension);
			// An unrecognized item shows a warning with "null" printed for missing values; type
			// stays null, so no query is built or sent.
			if (type == null) {
				if (mimeType == null) {
					mimeType = "null";
				}
				if (extension == null) {
					extension = "null";
				}
				Bundle bundle = new Bundle();
				bundle.putInt("TITLE", R.string.dialog_title_warning_default);
				bundle.putInt("HEAD", R.string.item_not_opened_head);
				bundle.putString("BODY_FULL", "An item of \nmime:\t" + mimeType + "\nextension:\t" + extension + "\nhas not been recognized.");
				Intent intent = new Intent(activity, WarningActivity.class);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		}
		ItemQueryDto itemQueryDto = null;
		if (type != null) {
			itemQueryDto = new ItemQueryDto();
			itemQueryDto.setShareUid(arguments.getString("share_uid"));
			itemQueryDto.setServer(arguments.getString("server"));
			// Folder example: repository "music", path "a/b", name "c" gives a space, the
			// configured repository path, "music", then "/path=a/b/c". With no repository it is
			// "/path=a/b/c", and a null path gives "/path=/c".
			if (type.equals("BROWSE FOLDER")) {
				String repository = arguments.getString("repository");
				String repositoryUri = "";
				if (repository != null && repository.length() > 0) {
					repositoryUri = " " + apiConfigManager.getRepositoryPath() + repository;
				}
				String path = arguments.getString("path");
				if (path == null) {
					path = "";
				}
				// Ensures exactly one slash before the name when the path lacks a trailing one.
				if (!path.endsWith("/")) {
					path += "/";
				}

				path = repositoryUri + "/path=" + path + arguments.getString("name");
				itemQueryDto.setPath(new Path(path));
			} else {
				// Other types use the path argument as given.
				itemQueryDto.setPath(new Path(arguments.getString("path")));
			}

			itemQueryDto.setTypeOfItem(type);
		}
		// The dialog is shown only when a request is actually sent.
		if (itemQueryDto != null) {
			if (progressDialog != null) {
				progressDialog.show();
			}
			dataEndPoint.getDetails(itemQueryDto, detailsCallback);
		}
		// Returns true even when nothing was sent.
		return true;
	}

    /**
     * Fails with a NullPointerException if called before execute has created the callback.
     */
    public final void cancel() {
        detailsCallback.cancel();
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
