/*
 * Opens a chosen file item, either from a cached local copy or by downloading it, and builds the
 * item's context menu. openDescriptionItem and openItem resolve the MIME type into the shared
 * static mimeType and submit a value request answered through the Files$1 listener. A found local
 * path is opened by openLocalFile or handed to the content picker; a failed lookup leads to
 * showItem. showItem packs the item into a download bundle, shows a progress dialog and enqueues
 * the download with a Files$4 callback. The dialog and cancelled fields are shared with those
 * callbacks.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.ContentPicker;

import java.io.File;
import java.util.List;

public class Files implements Constants {

    final Log log;

    final ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;

    private final TypeRecognized typeRecognized;

    final TypeRecognizationUtils typeRecognizationUtils;

    final AdHocDownloader adHocDownloader;

    private final DynamicContextMenu contextMenu;

    final DialogFactory dialogFactory;

    final ToastFactory toastFactory;

    final PagingActivity pagingActivity;

    final ApiConfigManager apiConfigManager;

    final Converter converter;

    /**
     * Copied into each download bundle under the key MODE; it stays 0 until setMode is called.
     */
    int mode;

    /**
     * Set by openItem and openDescriptionItem to the item being opened, and read only by those two
     * methods; later steps use the item passed to them.
     */
    DescriptionItem currentItem;

    /**
     * One intent is reused for every open. setDataAndType replaces its data each time, and the
     * flags are added again, which leaves them unchanged.
     */
    final Intent viewIntent = new Intent(Intent.ACTION_VIEW);

    /**
     * Static, so all instances share it; openLocalFile uses whatever the most recent openItem or
     * openDescriptionItem stored.
     */
    static String mimeType;

    /**
     * The progress dialog of the current download. showItem replaces it after dismissing the
     * previous one, and the Files$4 callback reads it to update and dismiss it.
     */
    Dialog dialog;

    /**
     * Reset to false at the start of each download in showItem and set to true by the cancel
     * handlers Files$2 and Files$3. Files$4 passes it to setActionEnabled when the download
     * finishes.
     */
    boolean cancelled = false;

    public Files(Log log,
                 ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
                 TypeRecognized typeRecognized,
                 TypeRecognizationUtils typeRecognizationUtils,
                 AdHocDownloader adHocDownloader,
                 DynamicContextMenu contextMenu,
                 DialogFactory dialogFactory,
                 ToastFactory toastFactory,
                 PagingActivity pagingActivity,
                 ApiConfigManager apiConfigManager,
                 Converter converter) {
        super();
        this.log = log;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.typeRecognized = typeRecognized;
        this.typeRecognizationUtils = typeRecognizationUtils;
        this.adHocDownloader = adHocDownloader;
        this.contextMenu = contextMenu;
        this.dialogFactory = dialogFactory;
        this.toastFactory = toastFactory;
        this.pagingActivity = pagingActivity;
        this.apiConfigManager = apiConfigManager;
        this.converter = converter;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns true only when mimeType is non-null, passes isSupportedMimeType if checked is true,
     * and the package manager finds at least one ACTION_VIEW activity for that type; each match is
     * logged. A null type gives false without any query.
     */
    public static boolean hasViewerForMimeType(Log log,
            String mimeType,
            Context applicationContext,
            TypeRecognized typeRecognized, boolean checked) {
        if (mimeType != null && (!checked || typeRecognized.isSupportedMimeType(mimeType))) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(mimeType);
            final List<ResolveInfo> list = applicationContext.getPackageManager().queryIntentActivities(intent, 0);
            if (list.size() != 0) {
                log.debug("gui.views.Files", "----------list element--------------------------------");
                log.debug("gui.views.Files", "mimeType = %s", mimeType);
                int index = 0;
                for (ResolveInfo info : list) {
                    log.debug("gui.views.Files", "%d: %s", Integer.valueOf(index), info);
                    index++;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Always calls hasViewerForMimeType with checked false, so the supported-type test is skipped
     * whatever the caller passes.
     */
    public static boolean hasViewerForMimeTypeUnchecked(Log log,
            String mimeType,
            Context applicationContext,
            TypeRecognized typeRecognized, boolean checked) {
        return hasViewerForMimeType(log, mimeType, applicationContext, typeRecognized, false);
    }

    /**
     * Field initializers run before the constructor body, so the listener exists before any open
     * method submits a request. This one listener serves every request the instance submits.
     */
    private ThumbnailCacheManager.OnLoadResponseListener loadListener = new Files$1(this);

    /**
     * Shows the progress indicator, then either submits a cached-path request or falls through to
     * the visitor at the end. The visitor is used at once when the content type has no MIME type.
     */
    public final void openDescriptionItem(DescriptionItem item, DescriptionFilesVisitor visitor) {
        currentItem = item;
        if (currentItem != null) {
            pagingActivity.showProgress();
            mimeType = currentItem.getContentType().getType();
            if (mimeType == null) {
                currentItem.acceptVisitor(visitor, null);
                return;
            }
            // A generic binary type is handled here only for text extensions that are not also
            // song, picture or video extensions; the MIME type is then derived again from the
            // extension.
            if (mimeType.equals("application/octet-stream")) {
                String extension = currentItem.getExtension();
                if (!typeRecognized.isSongExtension(extension)
                        && !typeRecognized.isPictureExtension(extension)
                        && !typeRecognized.isVideoExtension(extension)
                        && typeRecognized.isTextExtension(extension)) {
                    // This overwrites the static mimeType even when no viewer is found and the
                    // visitor is used afterwards.
                    mimeType = typeRecognized.getMimeType(currentItem.getExtension());
                    if (hasViewerForMimeType(log, mimeType, pagingActivity
                            .getActivity2(), typeRecognized, false)) {
                        ThumbnailCacheManagerImpl.ValueLoadRequest lr;
                        // Keyed by the item uid and tagged with the item, so a failed lookup in
                        // Files$1.onError leads to a download of this item.
                        lr = new ThumbnailCacheManagerImpl.ValueLoadRequest(item.getItemUid(),
                                typeRecognizationUtils.toValueType(currentItem.getExtension()),
                                ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET, null,
                                loadListener);
                        lr.setTag(item);
                        thumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(lr);
                        return;
                    }
                }
            } else {
                // Only document and unsupported items with a viewer app take the cached-path
                // route; every other item type goes to the visitor.
                if (currentItem instanceof DocumentDescriptionItem
                        || currentItem instanceof NotSupportedDescriptionItem) {
                    if (hasViewerForMimeType(log, mimeType, pagingActivity
                            .getActivity2(), typeRecognized, false)) {
                        ThumbnailCacheManagerImpl.ValueLoadRequest lr;
                        lr = new ThumbnailCacheManagerImpl.ValueLoadRequest(item.getItemUid(),
                                typeRecognizationUtils.toValueType(currentItem.getExtension()),
                                ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET, null,
                                loadListener);
                        lr.setTag(item);
                        thumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(lr);
                        return;
                    }
                }
            }
            currentItem.acceptVisitor(visitor, null);
        }
    }

    /**
     * Unlike openDescriptionItem, a null item is ignored, the request is keyed by the content
     * token, and no visitor is involved.
     */
    public final void openItem(DescriptionItem item) throws ModelException {
        if (item != null) {
            currentItem = item;
            mimeType = currentItem.getContentType().getType();
            // An empty content type falls back to the platform MIME map by extension, which
            // returns null for an unknown extension.
            if (TextUtils.isEmpty(mimeType)) {
                String extension = item.getExtension();
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType != null) {
                    log.debug("gui.views.Files", "mMimeType = %s", mimeType);
                }
            }
            boolean isPickerMode = isPickerMode();
            // Outside picker mode, an item without a MIME type cannot be viewed, so it fails here
            // before any request is made; the picker accepts it without one.
            if (!isPickerMode) {
                if (TextUtils.isEmpty(mimeType)) {
                    throw new ModelException("err_illegalargument",
                            "Can not determine MIME type, can not open item");
                }
            }

            ThumbnailCacheManagerImpl.ValueLoadRequest lr;
            lr = new ThumbnailCacheManagerImpl.ValueLoadRequest(item.getContentToken(),
                    typeRecognizationUtils.toValueType(currentItem.getExtension()),
                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET, null,
                    loadListener);
            lr.setTag(item);
            if (isPickerMode) {
                lr.setCheckType(
                        ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType.LOCAL_PATH_ONLY);
            }
            thumbnailCacheManagerProvider
                    .getThumbnailCacheManager()
                    .submitValueRequest(lr);
        }
    }

    /**
     * Opens the file in an external viewer with the static mimeType from the last open call, using
     * request code 2 for the result.
     */
    void openLocalFile(String localPath) {
        final Uri uri = Uri.fromFile(new File(localPath));
        viewIntent.setDataAndType(uri, mimeType);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Activity activity = pagingActivity.getActivity2();
        // Without an attached activity nothing is opened. A start failure, for example when no app
        // handles the type, is printed and otherwise ignored.
        if (activity != null) {
            try {
                activity.startActivityForResult(viewIntent, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reached from the Files$1 callbacks on the UI thread when no usable local copy exists. It
     * builds the download bundle, replaces the progress dialog and enqueues the download with a
     * Files$4 callback.
     */
    void showItem(DescriptionItem item) {
        boolean isPickerMode = isPickerMode();
        if (isPickerMode) {
            // The picker allows one download at a time: while any download is active, the action
            // is disabled and this item is not downloaded.
            if (adHocDownloader.getActiveDownloadCount() != 0) {
                ((ContentPicker) pagingActivity).setActionEnabled(false);
                return;
            }
            ((ContentPicker) pagingActivity).onDescriptionPicked(item);
        }
        // Reset before the new download, so that a cancel from an earlier download does not
        // re-enable the picker action when this one finishes.
        cancelled = false;
        Bundle downloadBundle = new Bundle();
        downloadBundle.putInt("MODE", mode);
        if (item.getDownloadUrl(apiConfigManager) != null) {
            downloadBundle.putString("path", item.getDownloadUrl(apiConfigManager));
        } else {
            downloadBundle.putString("path", item.getIdPathFile());
        }
        downloadBundle.putString("item_type", "DOCUMENT");
        downloadBundle.putString("content_token", item.getContentToken());
        downloadBundle.putString("title", item.getTitle());
        downloadBundle.putString("name", item.getFileName());
        downloadBundle.putLong("size", item.getContentType().getSize());
        downloadBundle.putBoolean("content_permission", item.getCopyrighted());
        downloadBundle.putBoolean("permission_detail", item.getPending());
        if (!TextUtils.isEmpty(item.getShareUid())) {
            downloadBundle.putString("share_uid", item.getShareUid());
            downloadBundle.putBoolean("is_public_share", item.isPublicShare());
        }
        if (!TextUtils.isEmpty(item.getServer())) {
            downloadBundle.putString("server", item.getServer());
        }

        if (isPickerMode) {
            downloadBundle.putBoolean("is_pausable", true);
        }

        // Created once and shared by the enqueue call and both cancel handlers, so a cancel names
        // the same callback that the request was enqueued with.
        Files$4 callback = new Files$4(this, isPickerMode);

        // The earlier dialog is dismissed while the field still refers to it; after the assignment
        // below, that reference is lost.
        dialogFactory.dismissDialog(pagingActivity.getActivity2(), dialog);
        String titleString = null;
        String fileTitleTrimmed = null;
        String cancelTitle = null;
        if (isPickerMode) {
            Activity activity = pagingActivity == null ? null : pagingActivity.getActivity2();
            if (activity != null) {
                titleString = activity.getString(R.string.picker_download_title);
                fileTitleTrimmed = activity.getString(R.string.picker_download_file_format,
                        downloadBundle.getString("name"),
                        converter.formatSize(downloadBundle.getLong("size", 0)).toString());
                cancelTitle = activity.getString(R.string.button_cancel);
            }
        }
        if (pagingActivity != null) {
            dialog = dialogFactory.createProgressDialog(pagingActivity.getActivity2(),
                    !isPickerMode, fileTitleTrimmed,
                    new Files$2(this, downloadBundle, callback), isPickerMode);
        }
        // The horizontal bar and cancel button are added only in picker mode, and only when the
        // message was built, which needs an attached activity.
        if (isPickerMode
                && dialog instanceof ProgressDialog && !TextUtils.isEmpty(fileTitleTrimmed)) {
            final ProgressDialog progressDialog = (ProgressDialog) dialog;
            if (titleString != null) {
                progressDialog.setTitle(titleString);
            }
            // The horizontal style is what makes the setProgress values from
            // Files$4.onProgressChange show as a bar.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelTitle,
                    new Files$3(this, downloadBundle, callback));
        }
        adHocDownloader.enqueueRequest(downloadBundle, callback);

        dialogFactory.showDialog(pagingActivity.getActivity2(), dialog);
        if (!isPickerMode) {
            pagingActivity.getActivity2().runOnUiThread(new Files$5(this));
        }
    }

    /**
     * Fills the context menu by item type. Songs, movies and pictures get their own labels; for
     * other items, the labels depend on plain-text status and viewer availability.
     */
    public final void configureContextMenu(DescriptionItem item,
            Menu menu, boolean editOperationEnabled) {

        // This local MIME type comes from the item and shadows the static field, which stays
        // unchanged.
        String mimeType = item.getMimeType();
        String extension = item.getExtension();
        boolean hasExtension = (extension != null && extension.length() > 0);
        if (item instanceof SongDescriptionItem) {
            DynamicContextMenu.addDefaultItems(menu,
                    R.string.menu_remove_song_from_drive,
                    R.string.menu_save_song_to_drive,
                    R.string.menu_delete_song);
            MenuItem remove = menu.findItem(R.id.id_0399);
            if (remove != null) {
                remove.setVisible(false);
                remove.setEnabled(false);
            }
        } else {
            if (item instanceof MovieDescriptionItem) {
                DynamicContextMenu.addItems(menu,
                        R.string.menu_remove_video_from_drive,
                        R.string.menu_save_video_to_drive,
                        R.string.menu_delete_video);
            } else {
                if (item instanceof PictureDescriptionItem) {
                    DynamicContextMenu.addItems(menu,
                            R.string.menu_remove_picture_from_drive,
                            R.string.menu_save_picture_to_drive,
                            R.string.menu_delete_picture);
                } else {
                    // Both halves query with checked false, so together they mean: not plain text
                    // and no viewer app for the MIME type. Such items get the generic labels.
                    if ((!isPlainTextItem(item) && !hasExtension && !hasViewerForMimeTypeUnchecked(log, mimeType, pagingActivity
                            .getActivity2(), typeRecognized,false))
                            || (!isPlainTextItem(item) && hasExtension && !hasViewerForMimeType(log, mimeType, pagingActivity
                                    .getActivity2(), typeRecognized,false))) {
                        DynamicContextMenu.updateItems(menu, editOperationEnabled,
                                R.string.menu_remove_from_drive,
                                R.string.menu_save_to_drive);
                    } else {
                        // && binds tighter than ||, so every document gets document labels, but an
                        // unsupported item gets them only when it is plain text.
                        if (item instanceof DocumentDescriptionItem
                                || item instanceof NotSupportedDescriptionItem &&
                                isPlainTextItem(item)) {
                            DynamicContextMenu.addItems(menu,
                                    R.string.menu_remove_document_from_drive,
                                    R.string.menu_save_document_to_drive,
                                    R.string.menu_delete_document);
                        } else {
                            DynamicContextMenu.updateItems(menu, editOperationEnabled,
                                    R.string.menu_remove_from_drive,
                                    R.string.menu_save_to_drive);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null MIME type counts as not plain text. The extension match
     * ignores case, so "TXT" counts.
     */
    private static boolean isPlainTextItem(DescriptionItem item) {
        String mimeType = item.getMimeType();
        String extension = item.getExtension();
        boolean hasExtension = (extension != null && extension.length() > 0);
        // For example, application/octet-stream with extension Txt is plain text, while text/plain
        // with txt is not, because the MIME type must be the generic binary one.
        boolean isPlainText = "application/octet-stream".equals(mimeType)
            && hasExtension
            && extension.equalsIgnoreCase("txt");
        return isPlainText;
    }

    /**
     * Both conditions are required: the extras flag is_picker_for_get_content and the activity
     * being a ContentPicker, which is what the ContentPicker casts rely on. A null activity or
     * missing extras give false.
     */
    final boolean isPickerMode() {
        boolean isPickerMode = false;
        Bundle extras = (pagingActivity != null) ? pagingActivity.getExtras() : null;
        boolean isPickerForGetContent = (extras != null)
                && extras.getBoolean("is_picker_for_get_content", false);
        isPickerMode = isPickerForGetContent
                && pagingActivity instanceof ContentPicker;
        return isPickerMode;
    }

    /**
     * Failures while dismissing are logged and swallowed, and a null dialog is only logged.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                log.debug("gui.views.Files", "dismissDialog: Could not dismiss dialog");
            }
        } else {
            log.debug("gui.views.Files", "dismissDialog: Dialog is null, ignoring.");
        }
    }
}
