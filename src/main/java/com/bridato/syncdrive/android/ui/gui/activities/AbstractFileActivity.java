/*
 * Shared base for the single-file viewers. It registers with the offline mode manager once created
 * and removes itself on destroy. The three network callbacks do nothing here, so a subclass that
 * wants to react calls postAppOnlineInUiThread, which redraws through setUpViews as if sign-in had
 * fully passed. It also listens to the file action it tracks in currentAction and drops that
 * reference when the action is accepted or rejected, or when the screen is destroyed. The
 * protected fields hold the opened file's details for subclasses to fill in and read.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Base of the full screen viewers of one file (a picture, a video): they page through the items
 * of the list they were opened from. It holds what the opening list passes about the file shown
 * (the extras "MODE", "path", "localPath", "itemUid", "content_token", "title", "thumbnail_path",
 * "total count", read by the subclass), runs the file actions of the viewer's menu (details,
 * update of the item's info) with itself as their listener, and follows the network: once the
 * app is back online the current file is shown again.
 */
public abstract class AbstractFileActivity extends AbstractLauncherActivity implements FileActionListener,
        OfflineModeManager.OnAppNetworkChangedListener {

    @Inject
    protected Provider<BundleHelper> mBundleHelperProvider;
    @Inject
    protected PreferencesEndPoint mPep;
    @Inject
    protected ShareErrorDialogHelper mShareErrorDialogHelper;

    /** The type of the list the file comes from (the query's type of item). */
    protected String adapterType;
    /** 1: the file is in the cloud, 2: on the device (the list's "MODE"). */
    protected int sourceType;
    /** The file's content token on the server. */
    protected String serverId;
    /** The path of the full size file once it is on the device, or null. */
    protected String sdCardPath;
    /** The file's item uid. */
    protected String parentPath;
    /** The file's id path ("path"). */
    protected String localPath;
    /** The path the file was opened with ("path"), kept as given. */
    protected String serverPath;
    /** The file's title, as a file name. */
    protected String fileHash;
    /** The path of the file's thumbnail. */
    protected String targetName;
    /** How many items the list holds ("total count"). */
    protected int listItemCount;
    /** The file action running for the menu, if any. */
    protected FileAction currentAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exited screen skips registration, so it gets no network callbacks.
        if (!getExited()) {
            mOfflineModeManager.addNetworkListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        mOfflineModeManager.removeNetworkListener(this);
        currentAction = null;
        super.onDestroy();
    }

    /**
     * The content type of the list the viewer was opened from ("content_type").
     */
    public abstract String getContentType();

    @Override
    public boolean onActionAccepted(FileAction fileAction) {
        // Only the tracked action is cleared; the result of any other action leaves currentAction
        // unchanged. Both result callbacks always return true.
        if (fileAction == currentAction) {
            currentAction = null;
        }
        return true;
    }

    @Override
    public boolean onActionRejected(FileAction fileAction) {
        if (fileAction == currentAction) {
            currentAction = null;
        }
        return true;
    }

    /**
     * These network callbacks do nothing by default and are left for subclasses to override.
     */
    @Override
    public void notifyNetworkConnected(AuthResponseStage stage) {
    }

    @Override
    public void notifyNetworkError(Exception exception) {
    }

    @Override
    public void notifyAppOnline() {
    }

    /**
     * Shows the current file again, on the UI thread: the viewer's reaction to the app coming
     * back online.
     */
    protected final void postAppOnlineInUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // By the time the runnable runs, the screen may have exited or begun finishing, so
                // it checks again before drawing with full sign-in rights in online mode.
                if (!getExited() && !isFinishing()) {
                    setUpViews(AuthResponseStage.ALL_PASS, false);
                }
            }
        });
    }
}
