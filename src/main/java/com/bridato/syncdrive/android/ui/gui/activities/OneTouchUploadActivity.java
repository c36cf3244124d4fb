/*
 * Receives files shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE intents and
 * queues them for upload. onCreate rejects relaunches from history, unavailable storage and
 * mandatory updates, then starts a terms-of-service check, and handleLaunchIntent runs only once
 * that check is no longer in progress. Each shared URI is resolved to a local file, either
 * directly, by copying content to a temp file, or by writing shared text to a .txt file, and then
 * wrapped in a DescriptionItem; video paths are also queued for a media scan. If the user is not
 * logged in or configuration is incomplete, the items are parked in pendingItems, the app is
 * relaunched, and a preference listener resumes the upload once the login status changes.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDetailDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.UpdateCheckUtil;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.nab.AppUpdateActivity;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.TermsOfServiceUpdateCheck;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

public class OneTouchUploadActivity extends RootActivity implements SharedPreferences.OnSharedPreferenceChangeListener, FileActionListener {

    static final String TAG = OneTouchUploadActivity.class.getSimpleName();

    /**
     * Set in handleLaunchIntent and registered as the SharedPreferences listener in finishLaunch;
     * also used to unregister it after the parked upload resumes.
     */
    static OneTouchUploadActivity instance;
    /**
     * Set when a shared URI cannot be turned into a file URI, so the next createDescriptionItem
     * call builds a DocumentDescriptionItem whatever the MIME type; that call resets it only when
     * it gets far enough to build an item, so an early null return leaves it set for the next URI.
     */
    boolean forceDocument;
	/**
	 * Connected only when pendingScanPaths is non-empty after items are built, and disconnected
	 * from onScanCompleted once the last queued path has been scanned.
	 */
	MediaScannerConnection mediaScannerConnection;

	/**
	 * Video file paths added by createDescriptionItem; also the lock object for every access,
	 * because the scanner callbacks and handleLaunchIntent both read and change it.
	 */
	LinkedList<String> pendingScanPaths;

	/**
	 * Items held back while the app is relaunched for login or configuration;
	 * onSharedPreferenceChanged uploads them and then sets this to null.
	 */
	ArrayList<DescriptionItem> pendingItems;
    /**
     * The preferences the listener was registered on, kept so onSharedPreferenceChanged
     * unregisters from the same object.
     */
    SharedPreferences sharedPreferences;
    private NabCallback nabCallback;
    private NabSyncServiceHandler nabSyncServiceHandler = null;

    @Inject
	DialogFactory mDialogFactory;
    @Inject
    UploadFileActionFactory mUploadFileActionFactory;
    @Inject
    LocalDescriptionHelper mLocalDescriptionHelper;
    @Inject
    Converter mConverter;
    @Inject
    PreferenceManager mPreferenceManager;
    @Inject
    DataStorage mDataStorage;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    LocalDetailDescriptionFactory mLocalDetailDescriptionFactory;
    @Inject
    Appenrich mAppenrich;
    @Inject
	IntentActivityManager mIntentActivityManager;
    @Inject
	ToastFactory mToastFactory;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
	UpdateCheckUtil mUpdateCheckUtil;
    @Inject
    NabUtil mNabUtil;
    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    SyncListener mSynclistener;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    TermsOfServiceUpdateCheck termsOfServiceUpdateCheck;
    @Inject
    BaseActivityUtils mBaseActivityUtils;

	/**
	 * Empty override: whatever the base class would do through this hook does not happen for this
	 * activity.
	 */
	@Override
	protected void setInMctActivity() {

	}

    /**
     * Empty override, so no connectivity-warning setting is applied for this screen through this
     * hook.
     */
    @Override
	protected void setAllowConnectivityWarnings() {

	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have exited the activity; nothing below should run in that
        // case.
        if (getExited()) {
            return;
        }

        final OneTouchUploadActivity activity = this;

        Intent intent = getIntent();
        // A launch from the recents list replays the original share intent, which was already
        // handled, so the app is started normally instead of uploading the same content again.
        boolean isIntentConsumed = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        activity.mLog.debug(TAG, "isIntentConsumed: %b", isIntentConsumed);

        if (isIntentConsumed) {
            activity.relaunchAppWithAction(null);
            finish();
        } else if (activity.mActivityRuntimeState.isStorageUnavailable()) {
            activity.showWarningActivity(getString(R.string.storage_unavailable_dialog_created),
                    getString(R.string.storage_unavailable_dialog_message));
            finish();
        } else {
            // A mandatory update ends the share flow before any file handling or terms-of-service
            // check starts.
            if (mUpdateCheckUtil.checkMandatoryUpdate(getApplicationContext(), -1)) {
                activity.finish();
                return;
            }
            // Must exist before handleLaunchIntent runs, because createDescriptionItem adds to it
            // and both launch branches synchronize on it.
            activity.pendingScanPaths = new LinkedList<String>();
            activity.mediaScannerConnection = new MediaScannerConnection(activity.getApplicationContext(),
                    new MediaScannerConnection.MediaScannerConnectionClient() {

                        @Override
                        public void onMediaScannerConnected() {
                            // Scans every queued path in a single connection; the list is cleared
                            // only after the last scan reports back.
                            synchronized (activity.pendingScanPaths) {
                                for (String path : activity.pendingScanPaths) {
                                    activity.mediaScannerConnection.scanFile(path, null);
                                }
                            }

                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            synchronized (activity.pendingScanPaths) {
                                // Only completion of the last queued path ends the session. For
                                // example, with [a, b] queued, the callback for a leaves the
                                // connection open, and the callback for b disconnects and clears
                                // the list.
                                if (path.equals(activity.pendingScanPaths.getLast())) {
                                    activity.mediaScannerConnection.disconnect();
                                    activity.pendingScanPaths.clear();
                                }
                            }
                        }
                    });

                // Picks which number lookup runs, based on screen size; neither return value is
                // kept here.
                if(!mBaseActivityUtils.isLargeScreen()){
                    mNabUtil.getDeviceMdn();
                } else {
                    mNabUtil.getProvisionedMDN();
                }
            // Every outcome of the terms-of-service check, success or failure, continues to
            // handleLaunchIntent, but only when the check reports no update still in progress, so
            // the share is processed after any update has been dealt with.
            nabCallback = new NabCallback() {

                @Override
                public void onNabCallSuccess(int action, Map<String, Object> values) {
                    mLog.verbose(TAG, "onNabCallSuccess nabAction:%d values -- %s",action, values.toString());
                    switch (action) {

                        // Both user-event actions are handled the same way: the result is passed
                        // to the check, then the share is processed if the check has settled.
                        // Other actions are ignored.
                        case NabActions.GET_USER_EVENTS:
                            termsOfServiceUpdateCheck.handleNabCallSuccess(action, values);
                            mLog.debug(TAG, "TOS : GET_USER_EVENTS");
                            if (!termsOfServiceUpdateCheck.isUpdateInProgress()) {
                                handleLaunchIntent(OneTouchUploadActivity.this);
                            }
                            break;
                        case NabActions.USER_EVENT_TOS_UPDATE:
                            termsOfServiceUpdateCheck.handleNabCallSuccess(action, values);
                            mLog.debug(TAG, "TOS : USER_EVENT_TOS_UPDATE");
                            if (!termsOfServiceUpdateCheck.isUpdateInProgress()) {
                                handleLaunchIntent(OneTouchUploadActivity.this);
                            }
                            break;
                    }
                }

                @Override
                public void onNabCallFail(NabException exception) {
                    termsOfServiceUpdateCheck.handleNabException(exception);
                    mLog.debug(TAG, "TOS : onNabCallFail");
                    if (!termsOfServiceUpdateCheck.isUpdateInProgress()) {
                        handleLaunchIntent(OneTouchUploadActivity.this);
                    }
                }
            };

            // The handler carries nabCallback, so startUpdateCheck's network results arrive in the
            // callback above.
            nabSyncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(nabCallback);

            mLog.debug(TAG,"TOS Check started");
            termsOfServiceUpdateCheck.enableFactoryDialog(true);
            termsOfServiceUpdateCheck.startUpdateCheck(this, nabSyncServiceHandler,
                    mPreferenceManager, mLog, mDialogFactory, mApiConfigManager, true);



        }

	}

    /**
     * Turns the launching intent into DescriptionItems and starts the upload, then finishes the
     * activity. Single sends may use either a stream or text extra, while multiple sends require a
     * stream list. Anything without a stream or text extra, or without a MIME type, is skipped,
     * but the activity is still finished.
     */
    static void handleLaunchIntent(OneTouchUploadActivity activity) {

        final OneTouchUploadActivity act = activity;

        Intent intent = activity.getIntent();

            if (intent != null) {
                act.mLog.verbose(TAG, "intent != null");

                boolean hasStreamExtra = intent
                        .hasExtra(Intent.EXTRA_STREAM);

                boolean hasTextExtra = intent.hasExtra(Intent.EXTRA_TEXT);

                if (hasStreamExtra) {
                    act.mLog.debug(TAG, "this intent DOES have required Extra(Intent.EXTRA_STREAM)");
                }

                if (hasTextExtra) {
                    act.mLog.debug(TAG, "this intent DOES have required Extra(Intent.EXTRA_TEXT)");
                }

                // Recorded here so finishLaunch can register this activity as the preference
                // listener if the upload has to wait for login.
                instance = act;
                act.mLog.verbose(TAG, "intent type=%s", intent.getType());

                if (hasStreamExtra || hasTextExtra) {

                    String type = intent.getType();
                    if (type != null) {

                        String action = intent.getAction();
                        Uri streamUri = null;
                        if (Intent.ACTION_SEND.equals(action)) {

                            DescriptionItem item = null;
                            if (hasStreamExtra) {
                                streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                                act.mLog.verbose(TAG, "STREAM uri=%s", streamUri);

                            } else {
                                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                                act.mLog.verbose(TAG, "Intent.EXTRA_TEXT=%s", text);
                                // Shared plain text is saved as a .txt file so it can be uploaded
                                // like any other file; the result is null if writing fails.
                                streamUri = act.createUriFromPlainText(text);
                                act.mLog.verbose(TAG, "streamUri=%s", streamUri);
                            }


                            // Resolution order: first ask the provider for a real file path; if
                            // there is none, copy the content bytes to a temp file; if that also
                            // fails, keep the original URI and force a document item.
                            Uri fileUri = act.getFileUriFromContentUri(streamUri);

                            if (fileUri != null) {
                                act.mLog.verbose(TAG, "created file uri.");
                                streamUri = fileUri;
                            } else {
                                fileUri = act.copyContentUriToFile(streamUri);
                                if (fileUri != null) {
                                    act.mLog.verbose(TAG, "created file uri.");
                                    streamUri = fileUri;

                                } else {
                                    act.mLog.verbose(TAG, "force document - can't create file uri from uri=%s",
                                            streamUri);
                                    act.forceDocument = true;
                                }

                            }


                            // streamUri is null only when there was no usable stream or the text
                            // file could not be written, and then nothing is uploaded.
                            if (streamUri != null) {
                                item = act.createDescriptionItem(streamUri, type, action);

                                // Connection starts only after createDescriptionItem, because that
                                // call is what queues video paths.
                                synchronized (act.pendingScanPaths) {
                                    if (act.pendingScanPaths != null && act.pendingScanPaths.size() > 0) {
                                        act.mediaScannerConnection.connect();
                                    }
                                }

                                // When a mobile number change is detected, progress 15 is reported
                                // to the sync listener in place of the upload.
                                if (act.mNabUtil.isMDNChangeDetected()) {
                                    act.mLog.debug(TAG, "Mobile number change detected for ACTION_SEND!");
                                    act.mSynclistener.onProgressChanged(15);
                                } else {
                                    act.mLog.debug(TAG, "user is logged in, try to do addd backup");
                                    if (item != null) {
                                        act.mLog.debug(TAG, "startFileUpload(DescriptionItem)");
                                        ArrayList<DescriptionItem> items =
                                                new ArrayList<DescriptionItem>();
                                        items.add(item);
                                        act.startFileUpload(items);
                                    }
                                }
                            }


                        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {

                            if (!hasStreamExtra && hasTextExtra) {
                                // this should not happen
                                act.mLog.verbose(TAG, "SEND_MULTIPLE: but EXTRA_TEXT and NO EXTRA_STREAM?!" +
                                        " it should not happen - returning");
                                return;
                            }

                            ArrayList<DescriptionItem> items = new ArrayList<DescriptionItem>();
                            // Unlike the single-send branch, URIs with no resolvable file path are
                            // not copied; they keep their content URI and are forced to documents.
                            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                            if (uris.size() > 0) {
                                for (Uri uri : uris) {
                                    Uri fileUri = act.getFileUriFromContentUri(uri);
                                    if (fileUri != null) {
                                        act.mLog.verbose(TAG, "created file uri.");
                                        uri = fileUri;
                                    } else {
                                        act.mLog.verbose(TAG, "force document - can't create file uri from uri=%s",
                                                uri);
                                        act.forceDocument = true;
                                    }

                                    // Items that resolve to no file path, or are http/https links,
                                    // come back null and are dropped from the batch.
                                    DescriptionItem item = act.createDescriptionItem(uri, type, action);

                                    if (item != null) {
                                        items.add(item);
                                    }
                                }

                                synchronized (act.pendingScanPaths) {
                                    if (act.pendingScanPaths != null && act.pendingScanPaths.size() > 0) {
                                        act.mediaScannerConnection.connect();
                                    }
                                }

                                if (act.mNabUtil.isMDNChangeDetected()) {
                                    act.mLog.debug(TAG, "Mobile number change detected for ACTION_SEND_MULTIPLE!");
                                    act.mSynclistener.onProgressChanged(15);
                                } else {
                                    act.mLog.debug(TAG, "user is logged mulbtin, try to do a backup");
                                    act.startFileUpload(items);


                                }
                            }

                        }
                    }
                }


                // Emitted for every non-null intent, whether or not anything was uploaded.
                if (act.mAppenrich != null) {
                    act.mAppenrich.emitAppEvent("CLOUD_APP_INTERACTIONS");
                }

                // The upload has already been handed to runUploadOnUiThread, so finishing here
                // does not depend on it completing.
                act.finish();
            } else {
                act.mLog.verbose(TAG, "oh no! intent == null");
            }
    }


    /**
     * Writes the text to a .txt file named after its first ten characters. For example, "Hello
     * World Foo" gives "Hello Worl", then "hello worl", then hello_worl.txt. Wrapping the name in
     * File and taking getName drops any directory part, so "a/b" becomes b.txt.
     */
    private Uri createUriFromPlainText(String text) {

        mLog.verbose(TAG, "createUriFromPlainText text=%s", text);
        Uri resultUri = null;
        BufferedWriter out;
        try {
            int maxTitleLength = 10;
            String titleStr = text.substring(0,
                    text.length() > maxTitleLength ? maxTitleLength : text.length());
            String fileName = new File(titleStr.toLowerCase().trim().replaceAll(" ", "_")
                    .concat(".txt")).getName();

            mLog.verbose(TAG, "filename=%s", fileName);
            // Shared temp directory under the public files root, also used by
            // copyContentUriToFile.
            String fullPath = mDataStorage.getPublicFilesRoot(TAG)
                    + "Cache/.Temp";

            mLog.verbose(TAG, "full dir path=%s", fullPath);

            File file;
            (new File(fullPath)).mkdirs();

            fullPath = fullPath + "/" + fileName;
            file = new File(fullPath);

            // Two shares whose text begins with the same ten characters map to the same file name;
            // the older file is replaced.
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            // Marks the temp file for deletion when the process exits.
            file.deleteOnExit();

            (out = new BufferedWriter(new FileWriter(file))).write(text);
            out.close();
            // Stays null if any IOException occurs, which the caller treats as having no stream to
            // upload.
            resultUri = Uri.fromFile(file);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return resultUri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Results for request code 38 go to the terms-of-service check, which started that
            // activity from this one; all others go to the base class.
            case 38:
                termsOfServiceUpdateCheck.handleActivityResult(this, requestCode, resultCode,data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);

        }
    }
    private Uri getFileUriFromContentUri(Uri contentUri) {
        Uri fileUri = contentUri;

        mLog.verbose(TAG, "starting uri=%s", contentUri);
        if (contentUri == null) {
            return null;
        }

        // Matched on the whole URI string, not the scheme.
        if (contentUri.toString().contains("content://")) {
            String filename = null;

            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = managedQuery(contentUri, proj, null, null, null);
                if (cursor != null && cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    filename = cursor.getString(columnIndex);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    mLocalDescriptionHelper.closeCursor(cursor);
                }
            }

            if (filename != null) {
                File f = new File(filename);
                if (f.exists()) {
                    fileUri = Uri.fromFile(f);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        return fileUri;
    }

    /**
     * Resolves a local path for the URI, picks an item subclass from the MIME type, and fills in
     * the file metadata. Returns null for http/https links, which also show a toast, and for URIs
     * with no readable local path.
     */
    final DescriptionItem createDescriptionItem(Uri fileUri, String type, String action) {

        String filePath = null;

        String uriScheme = fileUri.getScheme();

        if ("file".equals(uriScheme)) {
            filePath = fileUri.getPath();
        } else {
            if ("http".equals(uriScheme) || "https".equals(uriScheme)) {
                mToastFactory.makeToastFromText(getString(R.string.if_ot_upload_inavlid), Toast.LENGTH_SHORT).show();
                return null;
            } else {
                // For other schemes, the first column of the DATA query is taken as the path; if
                // the query returns nothing, the URI string itself is used as a path, but only if
                // a file exists there.
                Cursor cursor = managedQuery(fileUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    filePath = cursor.getString(0);
                } else {
                    filePath = fileUri.toString();
                    if (!TextUtils.isEmpty(filePath)) {
                        boolean ok = (new File(filePath)).exists();
                        if (!ok) {
                            filePath = null;
                        }

                    } else {
                        filePath = null;
                    }
                }
            }
        }

        if (filePath == null) {
            return null;
        }

        DescriptionItem item = null;
        String ext = "Unknown";

        // Everything after the last dot becomes the extension; for example, /x/report.pdf gives
        // pdf. Paths with no dot, or a dot only at position 0, keep "Unknown".
        int index = filePath.lastIndexOf(".");
        if (index > 0) {
            ext = filePath.substring(index + 1);
        }

        mLog.debug(TAG, "ext=%s", ext);
        String recognizedType;
        // A wildcard type, or any multi-send (whose single type covers all files), is replaced by
        // a type looked up from the extension and URI; otherwise the intent's own type is used.
        if (type.equals("*/*")
                || action.equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
            recognizedType = mApiConfigManager.getMimeTypeFromExtension(ext, fileUri);
        } else {
            recognizedType = type;
        }

        mLog.debug(TAG, "Uploading:  type=%s, recognizedType=%s, uri=%s, path=%s", type, recognizedType,
                fileUri, filePath);

        // Image, video and audio items are keyed by the URI string, while documents, including
        // forced ones, are keyed by the file path.
        if (!forceDocument) {
            if ((recognizedType != null) && recognizedType.contains("image")) {
                item = new PictureDescriptionItem();
                item.setIdPathFile(fileUri.toString());

                PictureDescriptionItem pictureItem = (PictureDescriptionItem) item;
                String[] projection = new String[]{MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION};
                Cursor cursor = null;

                // For file URIs the media row is looked up through the factory, trying the true
                // variant first and then the false variant if that returns no cursor; other URIs
                // are queried directly.
                if (fileUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                    cursor = mLocalDetailDescriptionFactory.prepareUriAsContent(fileUri,
                            getApplicationContext(), "image", projection, true);

                    if (cursor == null) {
                        cursor = mLocalDetailDescriptionFactory
                                .prepareUriAsContent(fileUri, getApplicationContext(), "image",
                                        projection, false);
                    }
                } else {
                    cursor = managedQuery(fileUri, projection, null, null, null);
                }

                try {
                    // Id and orientation are copied only when exactly one media row matches;
                    // otherwise the picture item keeps its defaults.
                    if (cursor != null && cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        long id = cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Images.Media._ID));
                        pictureItem.setId(id);

                        int orientationIndex = cursor
                                .getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                        String orientation = "0";
                        // Column index -1 means the orientation column was not returned, so the
                        // default "0" stays; a found index here is 2, the third projection entry.
                        if (orientationIndex > 0) {
                            orientation = cursor.getString(orientationIndex);
                        }
                        if (!TextUtils.isEmpty(orientation)) {
                            pictureItem.setOrientation(orientation);
                        }
                    }
                } finally {
                    mLocalDescriptionHelper.closeCursor(cursor);
                }
            } else if ((recognizedType != null) && recognizedType.contains("video")) {

                // Videos are queued for a media scan; handleLaunchIntent connects the scanner
                // after all items are built.
                synchronized (pendingScanPaths) {
                    pendingScanPaths.add(fileUri.getPath());
                }

                item = new MovieDescriptionItem();
                item.setIdPathFile(fileUri.toString());
            } else if ((recognizedType != null) && recognizedType.contains("audio")) {
                item = new SongDescriptionItem();
                item.setIdPathFile(fileUri.toString());
            } else {
                item = new DocumentDescriptionItem();
                item.setExtension(ext);
                item.setIdPathFile(filePath);
            }
        } else {
            // Forced documents keep the file path even when the type says image, video or audio.
            item = new DocumentDescriptionItem();
            item.setExtension(ext);
            item.setIdPathFile(filePath);
        }

        // Date, name and size all come from the resolved file path, not from the URI. For a path
        // with no file, lastModified and length return 0.
        Date creationDate = new Date(new File(filePath).lastModified());
        item.setCreationDate(creationDate);
        item.setFileName(new File(filePath).getName());
        // ContentType stores the type from the intent, not the recognized type, together with the
        // file length.
        item.setContentType(new ContentType(type, new File(filePath).length()));

        item.setTitle(Path.retrieveFileNameFromPath(filePath));
        item.setLocalFilePath(filePath);
        // Reset here so the next URI in a batch is typed normally.
        forceDocument = false;

        return item;

    }

    private Uri copyContentUriToFile(Uri contentUri) {

        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(contentUri);
            mLog.verbose(TAG, "is: %s", is);
            if (is != null) {
                String fullPath = mDataStorage.getPublicFilesRoot(TAG)
                        + "Cache/.Temp";

                mLog.verbose(TAG, "full dir path=%s", fullPath);
                File directory = new File(fullPath);
                directory.mkdirs();
                // Fallback name, the current millisecond count followed by .dat, used when the
                // provider gives no single display name.
                String fileName = System.currentTimeMillis() + ".dat";
                Cursor cursor = null;
                try {
                    cursor = managedQuery(contentUri,
                            new String[]{OpenableColumns.DISPLAY_NAME},
                            null, null, null);
                    if (cursor != null && cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        // The display name is cut down to its last path segment, so a name such as
                        // dir/photo.jpg is saved as photo.jpg inside the temp directory.
                        fileName = lastPathSegment(cursor.getString(0), fileName);
                    }
                } finally {
                    mLocalDescriptionHelper.closeCursor(cursor);
                }
                File saveFile = new File(fullPath + "/" + fileName);
                // A file with the same display name from an earlier share is replaced.
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                saveFile.createNewFile();
                saveFile.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(saveFile);
                try {

                    byte[] buf = new byte[1024];
                    int len = 0;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                } catch (Exception e) {
                    mLog.debug(TAG, "Can't save file from content Uri", e);
                    saveFile.delete();
                    return null;
                } finally {
                    IOUtils.closeQuietly(fos);
                }
                return Uri.fromFile(saveFile);

            }
        } catch (Exception e) {
            mLog.debug(TAG, "Can't save file from content Uri", e);
        }
        return null;

    }

    /**
     * Returns the final path component of name. For example, dir/a.jpg gives a.jpg, while null, an
     * empty result, "." or ".." give the fallback.
     */
    private static String lastPathSegment(String name, String fallback) {
        if (name == null) {
            return fallback;
        }
        String base = new File(name).getName();
        if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
            return fallback;
        }
        return base;
    }

    private void startFileUpload(final ArrayList<DescriptionItem> items) {
        mLog.debug(TAG, "startFileUpload(ArrayList<DescriptionItem>)");
        runUploadOnUiThread(items);
    }

    /**
     * Runs the login and configuration checks on the UI thread, then either uploads now or parks
     * the items and relaunches the app.
     */
    private void runUploadOnUiThread(final ArrayList<DescriptionItem> items) {

        // Cleared before the checks, so the flag is false whether the upload runs now or is
        // resumed later.
        mApiConfigManager.setUploadDeferred(false);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                boolean isLogged = mPreferenceManager.isUserLoggedIn();

                if (isLogged) {

                    boolean emptyLocationUri = TextUtils
                            .isEmpty(mApiConfigManager.getSncLocationUri());
                    // A config version or global config version of zero counts as incomplete, the
                    // same as an empty location URI; either one sends the user through the main
                    // app action first.
                    boolean missingConfigVersion = mPreferenceManager.getConfigVersion() == 0
                            || mPreferenceManager.getGlobalConfigVersion() == 0;
                    if (emptyLocationUri || missingConfigVersion) {
                        mLog.debug(TAG, "calling relaunchApp(...) because (emptyLocationUri:%b || missingConfigVersion:%b) == true",
                                emptyLocationUri, missingConfigVersion);
                        finishLaunch(mIntentActivityManager.getMainAction(), isLogged);
                    } else {
                        mLog.debug(TAG, "trying to upload now");
                        startUploadForActivity(OneTouchUploadActivity.this, items);
                    }
                } else {
                    mLog.debug(TAG, "user login: %b", isLogged);
                    // A logged-out user gets a plain relaunch with a null action; the items wait
                    // for the login preference to change.
                    finishLaunch(null, isLogged);
                }
            }

            // Parks the items and relaunches the app, then listens for the login change.
            // Logged-out users are watched through the "GeneralPref" file, and logged-in users
            // with incomplete configuration through the endpoint's preferences. Registration is
            // skipped if instance was never set.
            private void finishLaunch(final String action, final boolean isLogged) {
                pendingItems = items;
                relaunchAppWithAction(action);
                if (!isLogged) {
                    // Marks the stored authentication as logged out before the app restarts.
                    mAuthenticationStorage.setLoggedIn(false);
                    if (instance != null) {
                        sharedPreferences = getApplicationContext()
                                .getSharedPreferences("GeneralPref",
                                        MODE_PRIVATE);
                        sharedPreferences
                                .registerOnSharedPreferenceChangeListener(
                                        instance);
                    }
                } else {
                    if (instance != null) {
                        sharedPreferences = mPreferencesEndPoint.getSharedPreferences();
                        sharedPreferences
                                .registerOnSharedPreferenceChangeListener(
                                        instance);
                    }
                }
            }
        });

    }

    /**
     * The upload screen restarts the app in the current task, with exactly the given action.
     */
    @Override
    public void relaunchAppWithAction(String action) {
        PackageManager pm = getPackageManager();
        Intent startAgain = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        startAgain.addCategory(Intent.CATEGORY_LAUNCHER);
        // A null action clears the launcher intent's action; onCreate uses that for a relaunch
        // from history, and finishLaunch uses it for a logged-out user.
        startAgain.setAction(action);
        startActivity(startAgain);
    }

    /**
     * Builds the upload arguments and runs the upload action, but only after a sync update check
     * confirms there is no mandatory update. A null or empty list is ignored with a warning.
     */
    static void startUploadForActivity(final OneTouchUploadActivity activity, ArrayList<DescriptionItem> items) {

        if (items == null || items.size() == 0) {
            activity.mLog.warning(TAG, "empty upload list, ignore!");
            return;
        }

        final Bundle arguments = new Bundle();
        DescriptionContainer list = new DescriptionContainer();
        list.setResultList(items);

        // Batches mark every item as both backup and manual upload; a single item is marked manual
        // only.
        if (items.size() > 1) {
            for (DescriptionItem item : items) {
                item.setBackup(true);
                item.setManualUpload(true);
            }
        } else {
            items.get(0).setManualUpload(true);
        }


        // Sorts in place, smallest file first, before the container is serialized into the
        // arguments.
        Collections.sort(items, new FileSizeComparator(activity));

        arguments.putSerializable("description_container", list);

        final UploadFileAction action = activity.mUploadFileActionFactory.create(activity);

        // The key is spelled exactly as written here; whatever reads this flag must use the same
        // spelling.
        arguments.putBoolean("one_touhch_upload", true);


        activity.mSyncUtils.startUpdateCheck(new SyncUtils.UpdateCheckCallback() {
            @Override
            public final boolean onUpdateCheckComplete(boolean isMandatoryUpdateAvailable) {
                // With no mandatory update the upload action runs with the prepared arguments;
                // otherwise the update screen opens with mandatory_update set and nothing is
                // uploaded.
                if (!isMandatoryUpdateAvailable) {
                    activity.mLog.debug(OneTouchUploadActivity.TAG, "No mandatory upgrade available, doing upload");
                    action.execute(arguments, activity);
                } else {
                    activity.mLog.debug(OneTouchUploadActivity.TAG, "Mandatory Upgrade available, will not upload");
                    Intent intent = new Intent(activity.getApplicationContext(), AppUpdateActivity.class);
                    intent.putExtra("mandatory_update", true);
                    activity.startActivity(intent);
                }
                return isMandatoryUpdateAvailable;
            }

        },false);


    }

    /**
     * Returns false whatever the action, and the same holds for rejections below.
     */
    @Override
    public final boolean onActionAccepted(FileAction action) {
        return false;
    }

    @Override
    public final boolean onActionRejected(FileAction action) {
        return false;
    }

    /**
     * Accepts every application state, so the base class never turns this activity away on state
     * grounds.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        return true;
    }

    /**
     * Resumes a parked upload when login completes. The login-status key counts as logged in if
     * two-step login is disabled or NAB is authenticated, the NAB key needs NAB authentication,
     * and every other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        boolean isUserLoggedIn = false;
        if ("user_login_status_key".equals(key)) {
            isUserLoggedIn = !getResources().getBoolean(R.bool.is_two_step_login_enabled)
                    || mPreferenceManager.isNabAuthenticated();
        } else if ("nab_auth_status_key".equals(key)) {
            isUserLoggedIn = mPreferenceManager.isNabAuthenticated();
        }

        if (isUserLoggedIn) {
            // The general login flag must also be set; until it is, the items stay parked and the
            // listener stays registered.
            boolean open = mPreferenceManager.isUserLoggedIn();
            mLog.debug(TAG, "onSharedPreferenceChanged, login status: %b",
                    open);

            if (open) {
                // Runs the checks again with the parked items, then clears them and unregisters
                // from the preferences saved in finishLaunch, so this resumes at most once.
                runUploadOnUiThread(pendingItems);
                pendingItems = null;
                if (instance != null) {
                    this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(instance);
                }
            }
        }
    }
    /**
     * Orders items by ascending file size, counting a null item as size 0. For example, sizes 300,
     * 100 and 200 sort to 100, 200, 300.
     */
    private static class FileSizeComparator implements Comparator<Object> {
        private final OneTouchUploadActivity activity;

        private FileSizeComparator(OneTouchUploadActivity activity) {
            this.activity = activity;
        }

        @Override
        public int compare(Object object1, Object object2) {
            DescriptionItem item1 = (DescriptionItem) object1;
            DescriptionItem item2 = (DescriptionItem) object2;
            long length1 = item1 == null ? 0 : item1.getFileSize();
            long length2 = item2 == null ? 0 : item2.getFileSize();

            // Compared with relational operators, not by subtracting, so large long sizes cannot
            // overflow the int result.
            return length1 > length2 ? 1 : (length1 < length2 ? -1 : 0);
        }

    }

}
