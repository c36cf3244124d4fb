/*
 * Fetches the detail record of one item and copies its transcoded path and link flag into that
 * item, then reports both items to a listener inside an UpdateAction. execute reads the Bundle,
 * picks the local or remote endpoint by MODE, builds an ItemQueryDto and hands an anonymous
 * callback to the endpoint. When the context is an Activity, a progress dialog covers the request
 * and errors open WarningActivity; with any other context the request runs with no UI at all. The
 * callback is built inside execute, so execute must run before cancel, and setUserData must run
 * before the result arrives for the data to be passed back.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.DataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.net.HttpURLConnection;

import javax.inject.Provider;

/**
 * Performs a File info {@link com.bridato.syncdrive.android.model.datalayer.gui.endpoints.DataEndPoint}
 * query for a given file. The {@link DetailDescriptionItem} returned by this query is then used to
 * update the given item, which is passed on to the listener.
 */
public class UpdateItemInfoAction implements FileAction, Constants {

    /**
     * Turns mime type and extension into an item type, but only when item_type is ALL or RECENT.
     */
    private final TypeRecognized typeRecognizer;

    /**
     * Supplies the repository path put in front of folder paths when a repository is given.
     */
    private final ApiConfigManager apiConfig;

    private final Provider<LocalDataEndPoint> localEndPointProvider;

    private final Provider<RemoteDataEndPoint> remoteEndPointProvider;

    /**
     * Builds the progress dialog, and is used only when the context is an Activity.
     */
    final DialogFactory dialogFactory;

    /**
     * True when the context is not an Activity; then dialog stays null, so every show and dismiss
     * is guarded by this flag.
     */
    boolean detached = false;

    private Bundle arguments;
    FileActionListener listener;
    /**
     * Changed in place on success and handed back to the listener in the UpdateAction.
     */
    DescriptionItem item;
    /**
     * Passed back unchanged in the UpdateAction; the factory fills it from its user argument.
     */
    int index;
    Dialog dialog;
    final Context context;
    /**
     * Created again on each execute, and cancel calls it.
     */
    private AbstractGuiCallback<DetailDescriptionItem> callback;
    private final int actionId;
    Object userData;

    public UpdateItemInfoAction(TypeRecognized typeRecognizer, ApiConfigManager apiConfig,
            Provider<LocalDataEndPoint> localEndPointProvider,
            Provider<RemoteDataEndPoint> remoteEndPointProvider, DialogFactory dialogFactory,
            Context context, DescriptionItem item, int index){
        super();
        this.typeRecognizer = typeRecognizer;
        this.apiConfig = apiConfig;
        this.localEndPointProvider = localEndPointProvider;
        this.remoteEndPointProvider = remoteEndPointProvider;
        this.dialogFactory = dialogFactory;
        this.context = context;
        // Only an Activity can host the dialog, so any other context, such as an application
        // context, runs the action without UI.
        this.detached = !(context instanceof Activity);
        // Fixed value returned by getActionType.
        this.actionId = 8;
        this.item = item;
        this.index = index;
    }

    /**
     * Method to pass external userData , it will be passed back to the FileActionListener via the
     * internal UpdateAction.
     * @param data - Object to be set
     */
    public final void setUserData(Object data) {
        userData = data;
    }

    @Override
    public final boolean execute(Bundle arguments, FileActionListener listener) {
        // Kept so getArguments returns the Bundle from the last execute; before that it returns
        // null.
        this.arguments = arguments;
        this.listener = listener;
        callback = new AbstractGuiCallback<DetailDescriptionItem>() {

             @Override
             public final void onSuccess(DetailDescriptionItem detailDescriptionItem) {
                 // Each outcome (success, error, cancel) dismisses the dialog,
                 // in every case only when attached.
                 if (!detached) {
                     dialog.dismiss();
                 }
                 // With no listener the fetched data is dropped and item is not changed at all.
                 if (UpdateItemInfoAction.this.listener != null) {
                     DescriptionItem newItem = detailDescriptionItem.getItem();
                     // Only these two fields are copied into the caller's item; the fetched item
                     // is also passed whole as the UpdateAction's third argument.
                     item.setTranscodedPath(newItem.getTranscodedPath());
                     item.setLinkFound(newItem.getLinkFound());
                     UpdateItemInfoAction.this.listener.onActionAccepted(new UpdateItemInfoAction$UpdateAction(index, item, newItem, userData));
                 }
             }

             @Override
             public final boolean onError(Exception debugMessage) {
                 // The superclass handles the error first, then the cancelled flag decides the
                 // path.
                 super.onError(debugMessage);
                 // A cancelled request ends quietly: the dialog closes, no warning is shown and
                 // the listener hears nothing.
                 if (cancelled) {
                     if (!detached) {
                         dialog.dismiss();
                     }
                     return true;
                 } else {
                     if (!detached) {
                         dialog.dismiss();
                     }
                     if (!detached) {
                         if (debugMessage instanceof ModelException) {
                             // The error code is compared as text, so HTTP 404 must arrive as
                             // "404"; that case shows a file-not-found warning and rejects with an
                             // EmptyAction.
                             if (String.valueOf(HttpURLConnection.HTTP_NOT_FOUND)
                                     .equals(((ModelException) debugMessage).getCode())) {
                                 if (!detached) {
                                     Bundle bundle = new Bundle();
                                     bundle.putInt("TITLE", R.string.dialog_title_error_default);
                                     bundle.putInt("HEAD", R.string.file_not_found_head);
                                     bundle.putInt("BODY", R.string.file_not_found_body);
                                     Intent warningIntent =
                                             new Intent(context, WarningActivity.class);
                                     warningIntent.putExtras(bundle);
                                     context.startActivity(warningIntent);
                                 }
                                 // This rejection sits inside the attached branch, so when
                                 // detached the listener gets no call on any error.
                                 if (UpdateItemInfoAction.this.listener != null) {
                                     UpdateItemInfoAction.this.listener.onActionRejected(new EmptyAction(null, 5));
                                 }
                             } else if ("err_share_not_found".equals(((ModelException) debugMessage)
                                     .getCode())) {
                                 //resource not found
                             }
                         } else {
                             // Any exception that is not a ModelException shows the
                             // item-not-opened warning; a ModelException with another code shows
                             // nothing.
                             if (!detached) {
                                 Bundle bundle = new Bundle();
                                 bundle.putInt("TITLE", R.string.dialog_title_warning_default);
                                 bundle.putInt("HEAD", R.string.item_not_opened_head);
                                 bundle.putInt("BODY", R.string.item_not_opened_body);
                                 Intent warningIntent = new Intent(context, WarningActivity.class);
                                 warningIntent.putExtras(bundle);
                                 context.startActivity(warningIntent);
                             }
                         }
                     }
                     // Every error that was not cancelled returns false, whatever was shown.
                     return false;

                 }
             }
             @Override
             public final void cancel() {
                 // The superclass cancel runs before the dialog closes.
                 super.cancel();
                 if (!detached) {
                     dialog.dismiss();
                 }
             }

         };

        // The callback gets the application context rather than the Activity.
        callback.setContext(context.getApplicationContext());
        if (!detached) {
            // The dialog is created here but shown only once a query exists; cancelling it, for
            // example with the back button, calls this action's cancel, which cancels the
            // callback.
            dialog = dialogFactory.createDialog((Activity) context, false, null,
                    new OnCancelListener() {

                        public void onCancel(android.content.DialogInterface dialog) {
                            cancel();
                        }
                    });
        }

        DataEndPoint endpoint;
        // MODE 2 selects the local endpoint and 1 the remote one; a missing MODE reads as 0 and
        // throws, after the dialog was created but before it is shown.
        if (2 == arguments.getInt("MODE")) {
            // Provider.get is called only for the endpoint that was chosen.
            endpoint = localEndPointProvider.get();
        } else if (1 == arguments.getInt("MODE")) {
            endpoint = remoteEndPointProvider.get();
        } else {
            throw new RuntimeException("MODE not passed to" + this.getClass().getCanonicalName());
        }

        ItemQueryDto query = null;
        String type = arguments.getString("item_type");
        // Only ALL and RECENT are resolved through the recognizer; any other item_type is used as
        // given, and a null item_type builds no query and shows no warning.
        if ("ALL".equals(type)
                || "RECENT".equals(type)) {
            String mime = arguments.getString("mime_type");
            String ext = arguments.getString("extension");
            type = typeRecognizer.getMediaType(mime, ext);
            // An unrecognised item leaves type null, so no query is built, no callback fires and
            // the listener is never notified, yet execute still returns true.
            if (type == null) {

                // Null values become the text "null", so the warning reads, for example,
                // "mime:\tnull".
                if (mime == null) {
                    mime = "null";
                }
                if (ext == null) {
                    ext = "null";
                }
                if (!detached) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("TITLE", R.string.dialog_title_warning_default);
                    bundle.putInt("HEAD", R.string.item_not_opened_head);
                    // BODY_FULL carries ready-made text instead of the BODY resource id used
                    // elsewhere.
                    bundle.putString(
                            "BODY_FULL",
                            "An item of \nmime:\t" + mime + "\nextension:\t" + ext
                                    + "\nhas not been recognized.");
                    Intent warningIntent = new Intent(context, WarningActivity.class);
                    warningIntent.putExtras(bundle);
                    context.startActivity(warningIntent);
                }
            }
        }

        if (type != null) {
            query = new ItemQueryDto();
            query.setShareUid(arguments.getString("share_uid"));
            query.setServer(arguments.getString("server"));
            // Example: no repository, path "/docs" and name "a" give "/path=/docs/a"; a null path
            // gives "/path=/a". With a repository, a space, the repository path and the repository
            // name come first.
            if (type.equals("BROWSE FOLDER")) {
                String repo = arguments.getString("repository");
                String repoPrefix = "";
                if (repo != null && repo.length() > 0) {
                    repoPrefix = " " + apiConfig.getRepositoryPath() + repo;
                }
                String path = arguments.getString("path");
                if (path == null) {
                    path = "";
                }
                // Adds the separator between the folder path and the name only when it is missing.
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                String name = arguments.getString("name");
                query.setPath(new Path(repoPrefix + "/path=" + path + name));
            } else {
                // Other types pass the path as given, which may be null.
                query.setPath(new Path(arguments.getString("path")));
            }
            query.setTypeOfItem(type);
        }

        if (query != null) {
            // The dialog appears just before the request, so it stays hidden when no query was
            // built.
            if (!detached) {
                dialog.show();
            }
            endpoint.getDetails(query, callback);
        }
        // Returns true on every path that does not throw, including when no query was sent.
        return true;
    }

    @Override
    public final Bundle getArguments() {
        return arguments;
    }

    @Override
    public final int getActionType() {
        return actionId;
    }

    /**
     * Calls the callback created in execute, so it must not be called before execute has run.
     */
    public final void cancel() {
        callback.cancel();

    }

}
