package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants.CopyRightActionType;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;

import java.text.DecimalFormat;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared through injection; its fields are final and it keeps no per-call state,
 * so calls do not affect one another.
 */
@Singleton
public class WarningFactory {
	
    /**
     * Tag used for every debug line this class logs.
     */
    private static final String TAG = "gui.dialogs.factory.WarningFactory";

    private final Log log;

    /**
     * Supplies the size limits that are shown in the file-too-large and song-too-large messages.
     */
    private final ApiConfigManager apiConfigManager;

    private final BaseActivityUtils baseActivityUtils;

    @Inject
	public WarningFactory(Log log, ApiConfigManager apiConfigManager, BaseActivityUtils baseActivityUtils) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.baseActivityUtils = baseActivityUtils;
    }

    /**
     * Returns null when errorCode is null, is unknown, or belongs to one of the two groups that
     * deliberately get no warning, because every branch uses "literal".equals(errorCode) and a
     * null code matches none of them. Callers must handle null or use the show methods, which
     * substitute err_generic.
     */
    public final Intent getWarningIntent(Context context,String errorCode) {
    	log.debug(TAG, "getIntentWarning(code=%s)", errorCode);
    	Intent intent=null;
	    	
        // The four media codes share one bundle layout and differ only in the HEAD text chosen
        // below.
        if (("DOCUMENT".equals(errorCode))
            || ("MOVIE".equals(errorCode))
            || ("PICTURE".equals(errorCode))
            || ("SONG".equals(errorCode))) {

            // Default head; each of the four codes matches one inner branch, so this value only
            // matters if the outer and inner lists diverge.
            int messageId = R.string.download_failed_head;

            if ("MOVIE".equals(errorCode)) {

                messageId = R.string.download_video_failed_head;

            } else if ("PICTURE".equals(errorCode)) {

                messageId = R.string.download_picture_failed_head;

            } else if ("SONG".equals(errorCode)) {

                messageId = R.string.download_song_failed_head;

            } else if ("DOCUMENT".equals(errorCode)) {

                messageId = R.string.download_document_failed_head;

            }

            log.debug(TAG, "errDownloadGeneric()");
            // TITLE, HEAD and BODY hold resource ids as ints, not text; putExtras copies them into
            // the intent.
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", messageId);
            b.putInt("BODY", R.string.download_failed_body);
            // Explicit component intent, so it opens WarningActivity regardless of any intent
            // filters.
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("lost_connection".equals(errorCode)
            || "pars_xml".equals(errorCode)
            || "pars_date".equals(errorCode)
            || "pars_long".equals(errorCode)
            || "pars_integer".equals(errorCode)
            || "err_io".equals(errorCode)
            || "err_xml".equals(errorCode)
            || "err_clientprotocol".equals(errorCode)) {

            // no dedicated warning for these codes

        } else if ("err_filenotfound".equals(errorCode)) {

            log.debug(TAG, "errFilenotfound()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.file_not_found_head);
            b.putInt("BODY", R.string.file_not_found_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_file_not_found_transcoded".equals(errorCode)) {

            log.debug(TAG, "errFilenotfoundTranscoded()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.video_not_ready_head);
            b.putInt("BODY", R.string.video_not_ready_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_file_not_found_transcoded_processing".equals(errorCode)) {

            // Only TITLE and BODY are set here; there is no HEAD key.
            log.debug(TAG, "errFilenotfoundTranscodedProcessing()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("BODY", R.string.file_still_processing_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_file_not_found_transcoded_failed".equals(errorCode)) {

            // Same title-and-body-only shape as the processing case.
            log.debug(TAG, "errFilenotfoundTranscodedFailed()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("BODY", R.string.video_conversion_failed_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_file_not_found_transcoded_play".equals(errorCode)) {

            log.debug(TAG, "errFilenotfoundTranscodedPlay()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.video_cannot_play_head);
            b.putInt("BODY", R.string.video_cannot_play_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_url".equals(errorCode)
            || "err_httpcode".equals(errorCode)
            || "err_no_algorithm".equals(errorCode)
            || "err_keymanagament".equals(errorCode)
            || "err_security".equals(errorCode)
            || "err_classcast".equals(errorCode)
            || "err_outofbounds".equals(errorCode)
            || "err_illegalargument".equals(errorCode)
            || "Unable to run nab".equals(errorCode)
            || "email_is_empty".equals(errorCode)) {

            // no dedicated warning for these codes

        } else if ("err_generic".equals(errorCode)) {

            // This is the fallback branch used by both show methods, and it always returns a
            // non-null intent.
            log.debug(TAG, "errGeneric()");
            Bundle b = new Bundle();
            b.putInt("TITLE",R.string.dialog_title_error_default);
            b.putInt("HEAD", R.string.generic_error_head);
            b.putInt("BODY", R.string.generic_error_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_uploading_in_progress".equals(errorCode)) {

            log.debug(TAG, "errUploInProgress()");
            // Unlike the bundle branches, this one resolves the strings now with context.getString
            // and stores text under TITLE_FULL, BODY_FULL and HEAD_FULL.
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.dialog_title_warning_default));
            intent.putExtra("BODY_FULL", context.getString(R.string.upload_in_progress_body));
            intent.putExtra("HEAD_FULL", context.getString(R.string.upload_in_progress_head));
            
        } else if ("err_no_space_on_device".equals(errorCode)) {

            log.debug(TAG, "errNoSpace()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.no_space_title);
            b.putInt("HEAD", R.string.no_space_head);
            b.putInt("BODY", R.string.no_space_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_no_tmp_space_on_device".equals(errorCode)) {

            // Produces exactly the same title, head and body as err_no_space_on_device; the two
            // codes differ only in the log line.
            log.debug(TAG, "errNoTmpSpace()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.no_space_title);
            b.putInt("HEAD", R.string.no_space_head);
            b.putInt("BODY", R.string.no_space_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_file_too_large".equals(errorCode)) {

            log.debug(TAG, "errFileTooLarge()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.file_too_large_head);
            StringBuilder sb = new StringBuilder();
            // Body text is built from parts: start text, the limit in MB and end text. For
            // example, a maximum download size of 51200 KB gives "50.0", so the result reads start
            // + " 50.0 MB " + end.
            sb.append(context.getString(R.string.file_too_large_body_start)).append(" ").append(toMegabyteString(apiConfigManager.getMaxDownloadSizeKb())).append(" MB ");
            sb.append(context.getString(R.string.file_too_large_body_end));
            // The body goes under BODY_FULL as a string, while the title and head stay as resource
            // ids.
            b.putString("BODY_FULL", sb.toString());
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_card_not_inserted".equals(errorCode)) {

            log.debug(TAG, "errCardNotInserted()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.memory_card_missing_head);
            b.putInt("BODY", R.string.memory_card_missing_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_file_could_not_be_downloaded".equals(errorCode)) {

            log.debug(TAG, "errCoulndntDown()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.download_failed_head);
            b.putInt("BODY", R.string.download_failed_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_file_could_not_be_uploaded".equals(errorCode)) {

            log.debug(TAG, "errCoulndntUplo()");
            Bundle b = new Bundle();           
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.upload_failed_head);
            b.putInt("BODY", R.string.upload_failed_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_file_could_not_be_uploaded_need_to_log_in".equals(errorCode)) {

            log.debug(TAG, "errCoulndntUploLogin()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.upload_sign_in_required_head);
            b.putInt("BODY", R.string.upload_sign_in_required_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_file_not_supported_by_android".equals(errorCode)) {

            log.debug(TAG, "errCoulndntOpen()");       
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.file_cannot_open_head);
            b.putInt("BODY", R.string.file_cannot_open_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_one_touch_token_auth".equals(errorCode)) {

            log.debug(TAG, "errOneTouchToken()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.upload_sign_in_failed_head);
            b.putInt("BODY", R.string.upload_sign_in_failed_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_one_touch_token_auth_user_cancel".equals(errorCode)) {

            log.debug(TAG, "errOneTouchToken()");
            Bundle b = new Bundle();

            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.upload_sign_in_cancelled_head);
            b.putInt("BODY", R.string.upload_sign_in_cancelled_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_permissions_virus".equals(errorCode)) {

            // The virus and pending permission cases set only TITLE and BODY and log nothing.
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("BODY", R.string.file_virus_warning_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_permissions_pending".equals(errorCode)) {

            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            // Reuses the same body text as err_file_not_found_transcoded_processing.
            b.putInt("BODY", R.string.file_still_processing_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_permissions_copyright_send".equals(errorCode)) {

            // The intent comes entirely from baseActivityUtils; context plays no part in this
            // branch.
            intent = baseActivityUtils.createCopyRightIntent(CopyRightActionType.SEND);
            
        } else if ("err_backup_aborted".equals(errorCode)) {

            log.debug(TAG, "errBackupAborted()");
            
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.backup_stopped_head);
            b.putInt("BODY", R.string.backup_stopped_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_backup_aborted_no_wifi".equals(errorCode)) {

            log.debug(TAG, "errBackupAbortedNoWifi()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.backup_stopped_head);
            b.putInt("BODY", R.string.backup_stopped_no_wifi_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_backup_aborted_downl_progr".equals(errorCode)) {

            log.debug(TAG, "errBackupAbortedDownloadInProgress()");
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.backup_stopped_head);
            b.putInt("BODY", R.string.backup_stopped_download_body);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
            
        } else if ("err_backup_on_mobile".equals(errorCode)) {

        	log.debug(TAG, "errBackupOnMobile()");
        	// Implicit action intent; setPackage limits resolution to this app's own components.
        	intent = new Intent("com.bridato.syncdrive.intent.action.BACKUP_ON_MOBILE_QUESTION");
        	intent.setPackage(context.getPackageName());
        	// setFlags replaces any earlier flags with no-history, new-task and clear-top
        	// together; showWarningNewTask overwrites these again.
        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	
        } else if ("cant_restore_download_in_progress".equals(errorCode)) {
        	log.debug(TAG, "errCantRestoreDownloadInProgress()");
            // The six "cant_*_in_progress" branches set only TITLE_FULL and BODY_FULL, with
            // resolved strings and no head.
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.download_in_progress_title));
            intent.putExtra("BODY_FULL", context.getString(R.string.cant_restore_download_in_progress));
        } else if ("cant_download_restore_in_progress".equals(errorCode)) {
        	log.debug(TAG, "errCantDownloadRestoreInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.restore_in_progress_title));
            intent.putExtra("BODY_FULL", context.getString(R.string.cant_download_restore_in_progress));
        } else if ("cant_restore_restore_in_progress".equals(errorCode)) {
        	log.debug(TAG, "errCantRestoreRestoreInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.restore_in_progress_title));
            intent.putExtra("BODY_FULL", context.getString(R.string.cant_restore_restore_in_progress));
        }  else if ("cant_transfer_restore_in_progress".equals(errorCode)) {
        	log.debug(TAG, "errCantTransferRestoreInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.restore_in_progress_title));
            intent.putExtra("BODY_FULL", context.getString(R.string.cant_transfer_restore_in_progress));
        } else if ("cant_transfer_download_in_progress".equals(errorCode)) {
        	log.debug(TAG, "errCantTransferDownloadInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.download_in_progress_title));
            intent.putExtra("BODY_FULL", context.getString(R.string.cant_transfer_download_in_progress));
        } else if ("cant_transfer_backup_in_progress".equals(errorCode)) {
        	log.debug(TAG, "errCantTransferBackupInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.backup_in_progress_title));
            intent.putExtra("BODY_FULL", context.getString(R.string.cant_transfer_backup_in_progress));
        }
        // Still null here if no branch assigned an intent.
        return intent;
    }

    /**
     * Handles only err_song_too_large; any other code returns null, and there is no err_generic
     * fallback here.
     */
    public final Intent getSongTooLargeIntent(Context context, String errorCode, String songName) {
        Intent intent = null;

        if ("err_song_too_large".equals(errorCode)) {
            log.debug(TAG, "errSongTooLarge()");
            // Limit formatted in MB; for example, 10240 KB becomes "10.0", which is passed as the
            // format argument of song_too_large_body_format.
            String batchSize = toMegabyteString(apiConfigManager.getMaxTranscodeSizeKb());
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.dialog_title_warning_default);
            b.putInt("HEAD", R.string.song_too_large_head);
            StringBuilder sb = new StringBuilder();
            // The song name is wrapped in single quotes; a null name is appended as the text
            // "null" by StringBuilder.
            sb.append(context.getString(R.string.song_too_large_body_start)).append(" '").append(songName).append("' ");
            sb.append(context.getString(R.string.song_too_large_body_format, batchSize));

            b.putString("BODY_FULL", sb.toString());
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(b);
        }
        return intent;
    }

    /**
     * Takes an Activity, so the intent starts without a new-task flag; an unknown or silent code
     * still shows the err_generic warning instead of nothing.
     */
    public final void showWarning(Activity context, String code) {
    	log.debug(TAG, "showWarning(code=%s)", code);
        Intent intent = getWarningIntent(context, code);
        if (intent == null) {
        	// err_generic always matches a branch that creates an intent, so intent is non-null
        	// from here on.
        	intent = getWarningIntent(context, "err_generic");
        }
        
        context.startActivity(intent);
    }
    
    /**
     * Like showWarning, but NEW_TASK lets a non-activity context start it. setFlags replaces any
     * flags the intent had, for example the set given to "err_backup_on_mobile", before SINGLE_TOP
     * is added.
     */
    public final void showWarningNewTask(Context context, String code) {
    	log.debug(TAG, "showWarningNewTask(code=%s)", code);
        Intent intent = getWarningIntent(context, code);
        if (intent == null) {
        	intent = getWarningIntent(context, "err_generic");
        }
        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
    
    /**
     * Converts kilobytes to megabytes by dividing by 1024.0 and formats with one decimal. For
     * example, 1536 gives "1.5", and 1000 gives 0.9765625, which rounds to "1.0". DecimalFormat
     * follows the default locale, so the separator may be a comma. A new formatter is made per
     * call.
     */
    private static String toMegabyteString(int sizeInKilobyte) {
        DecimalFormat df = new DecimalFormat("0.0");
        double sizeInMbyte = sizeInKilobyte / 1024.0;
        return df.format(sizeInMbyte);
    }

}
