/*
 * Checked exception that carries a string error code, an optional detail message, an optional
 * wrapped exception and a display flag, all held in its own fields rather than passed to the
 * Exception superclass. Codes come in as ints turned to text, as any string, or from the ERR_
 * constants declared here, and a wrapped ModelException hands on its code. getMessage rebuilds its
 * text from the code and detail on each call, so later calls to setCode or addToMessage change
 * what it reports. The flag starts false and changes only through setForceDisplay.
 */
package com.bridato.syncdrive.android.model;

import java.io.Serializable;

public class ModelException extends Exception implements Serializable {
    /**
     * Pins the serialization version so it is not computed from the class shape; changing it makes
     * previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 3836767764528777660L;
    /**
     * Error code constants follow; each is a plain string meant to be given as aCode, and getCode
     * hands back the same string so callers can compare it with equals against these names.
     */
    public static final String ERR_COULDNT_DOWN = "err_file_could_not_be_downloaded";
    public static final String ERR_COULDNT_UPLO = "err_file_could_not_be_uploaded";
    public static final String ERR_COULDNT_UPLO_NEED_TO_LOG_IN = "err_file_could_not_be_uploaded_need_to_log_in";
    public static final String ERR_ANDROID_NOTSUPPORT = "err_file_not_supported_by_android";
    public static final String ERR_CARD_NOT_INSERTED = "err_card_not_inserted";
    public static final String ERR_FOLDER_FULL = "err_folder_full";
    public static final String ERR_NO_SPACE = "err_no_space_on_device";
    public static final String ERR_NO_TMP_SPACE = "err_no_tmp_space_on_device";
    public static final String ERR_SDCARD_UNMOUNTED = "err_sdcard_unmounted";
    public static final String ERR_NEED_CLEAR_CACHE_THUMBNAILS = "err_need_clear_thumbnails";
    public static final String ERR_CONNECTION_ERR_HANDLING = "err_conn_err_handling";
    public static final String ERR_UPLO_IN_PROGRESS = "err_uploading_in_progress";
    public static final String ERR_BACKUP_ABORTED = "err_backup_aborted";
    public static final String ERR_BACKUP_ABORTED_DOWNLOAD_IN_PROGRESS = "err_backup_aborted_downl_progr";
    public static final String ERR_CANT_TRANSFER_BACKUP_IN_PROGRESS = "cant_transfer_backup_in_progress";
    public static final String ERR_CANT_TRANSFER_DOWNLOAD_IN_PROGRESS = "cant_transfer_download_in_progress";
    public static final String ERR_CANT_TRANSFER_RESTORE_IN_PROGRESS = "cant_transfer_restore_in_progress";
    public static final String ERR_BACKUP_ABORTED_NO_WIFI = "err_backup_aborted_no_wifi";
    public static final String ERR_BACKUP_ON_MOBILE = "err_backup_on_mobile";
    public static final String ERR_ONE_TOUCH_SSO_TOKEN_OBSERVING = "err_one_touch_sso_token_observing";
    public static final String ERR_ONE_TOUCH_TOKEN = "err_one_touch_token_auth";
    public static final String ERR_ONE_TOUCH_TOKEN_USER_CANCEL = "err_one_touch_token_auth_user_cancel";
    public static final String ERR_VIDEO_TOO_LARGE = "err_video_too_large";
    public static final String ERR_SONG_TOO_LARGE = "err_song_too_large";
    public static final String ERR_FILE_TOO_LARGE = "err_file_too_large";
    public static final String ERR_OUT_OF_MEMORY = "err_out_of_memory";
    public static final String ERR_UNRECOGNIZED_FILE_TYPE = "err_unrecognized_file_type";

    public static final String ERR_SHARE_NOT_FOUND = "err_share_not_found";

    /**
     * Unlike the lowercase underscore codes around it, this constant holds readable text with
     * spaces.
     */
    public static final String ERR_MSG_UNABLE_RUN_PROVISIOING = "Unable to run nab";
    /**
     * Error code, set by every constructor and replaceable with setCode; it is null only if a null
     * String code is passed in or copied from a wrapped ModelException.
     */
    private String mCode;
    /**
     * Detail text; it may stay null, which getMessage prints as the word null.
     */
    private String mMessage;

    public static final String ERR_EMAIL_EMPTY = "email_is_empty";

    public static final String ERR_FILENOTFOUND = "err_filenotfound";
    public static final String ERR_LOST_CONN = "lost_connection";
    public static final String ERR_NO_ALGORITHM = "err_no_algorithm";
    public static final String ERR_CANT_RESTORE_RESTORE_IN_PROGRESS="cant_restore_restore_in_progress";
    public static final String ERR_CANT_RESTORE_DOWNLOAD_IN_PROGRESS="cant_restore_download_in_progress";
    public static final String ERR_CANT_DOWNLOAD_RESTORE_IN_PROGRESS="cant_download_restore_in_progress";

    public static final String ERR_PARS_XML = "pars_xml";
    public static final String ERR_PARS_DATE = "pars_date";
    public static final String ERR_PARS_INT = "pars_integer";
    public static final String ERR_BOUNDS = "err_outofbounds";
    public static final String ERR_PARS_LONG = "pars_long";

    public static final String ERR_KEY_MANAGAMENT = "err_keymanagament";
    public static final String ERR_IO = "err_io";
    public static final String ERR_CONN = "err_conn";
    public static final String ERR_CP = "err_clientprotocol";
    public static final String ERR_XML = "err_xml";
    public static final String ERR_GENERIC = "err_generic";
    public static final String ERR_ILLEGAL = "err_illegalargument";
    public static final String ERR_HTTP_CODE = "err_httpcode";
    public static final String ERR_HTTP_ABORT = "err_httpabort";
    public static final String ERR_CALLBACK_CANCELLED = "err_callback_cancelled";
    public static final String ERR_URL = "err_url";
    public static final String ERR_SECURITY = "err_security";
    public static final String ERR_UNABLE_CONNECT = "err_unable_connect";
    public static final String ERR_UNABLE_SEND = "err_unable_send";
    public static final String ERR_CANNOT_LOGIN = "err_cannot_login";
    public static final String ERR_CANNOT_CHECK_LOGGIN = "err_cannot_check_login";
    public static final String ERR_CAST = "err_classcast";
    public static final String ERR_CANCEL_QUEUE = "err_cancel_queue";
    // Spg upgrade
    public static final String ERR_SPG_UPGRADE = "err_spg_upgrade";
    public static final String ERR_SPG_UPGRADE_DONE = "err_spg_upgrade_done";
    public static final String ERR_UNABLE_CONNECT_FB = "err_unable_connect_fb";
    public static final String ERR_UNABLE_CONNECT_MS = "err_unable_connect_ms";
    public static final String ERR_UNABLE_SEND_FB = "err_unable_send_fb";
    public static final String ERR_UNABLE_SEND_MS = "err_unable_send_ms";
    public static final String ERR_CANNOT_LOGIN_FB = "err_cannot_login_fb";
    public static final String ERR_CANNOT_LOGIN_MS = "err_cannot_login_ms";
    public static final String ERR_CANNOT_LOGOUT_FB = "err_cannot_logout_fb";
    public static final String ERR_CANNOT_LOGOUT_MS = "err_cannot_logout_ms";
    public static final String ERR_WIFI_LOGIN_SCREEN_REQUIRED = "wifi_login_screen_required";

    public static final String ERR_FILE_NOT_FOUND_TRANSCODED_PROCESSING = "err_file_not_found_transcoded_processing";
	public static final String ERR_FILE_NOT_FOUND_TRANSCODED_FOR_SENDING = "err_file_not_found_transcoded_for_sending";
    public static final String ERR_FILE_NOT_FOUND_TRANSCODED = "err_file_not_found_transcoded";
    public static final String ERR_FILE_NOT_FOUND_TRANSCODED_PLAY = "err_file_not_found_transcoded_play";
    public static final String ERR_FILE_NOT_FOUND_TRANSCODED_FAILED = "err_file_not_found_transcoded_failed";

    public static final String ERR_PERMISSIONS_PENDING ="err_permissions_pending";
    public static final String ERR_PERMISSIONS_VIRUS ="err_permissions_virus";
    public static final String ERR_PERMISSIONS_COPYRIGHT_SEND ="err_permissions_copyright_send";

    /**
     * Wrapped cause, kept here instead of in Exception's own cause, so getException is the way to
     * read it; null when no constructor was given one.
     */
    private Exception mException;

    private boolean mForceDisplay = false;

    /**
     * Stores the int code in text form, e.g. 404 becomes "404"; message and cause stay null.
     */
    public ModelException(final int aCode) {
        this.mCode = String.valueOf(aCode);
    }

    public ModelException(final int aCode, final String aMessage) {
        this.mCode = String.valueOf(aCode);
        this.mMessage = aMessage;
    }

    /**
     * Wraps another exception, taking its getMessage text, and its code if it is a ModelException,
     * else code "0". A null argument throws NullPointerException at e.getMessage(). When wrapping
     * a ModelException, the copied message is that exception's formatted text, so wrapping one
     * with code "err_io" and message "x" stores message "Abnormal situation Code err_io/ x", and
     * getMessage then shows the prefix twice.
     */
    public ModelException(final Exception e) {
        this.mException = e;
        this.mMessage = e.getMessage();
        if (e instanceof ModelException) {
            ModelException me = (ModelException) e;
            this.mCode = me.getCode();
        } else {
            this.mCode = "0";
        }
    }

    /**
     * Creates exception with its code and attaches the cause,
     * taking the message from the cause.
     * @param aCode the code to set
     * @param e cause
     */
    public ModelException(final String aCode, final Exception e) {
        // This also calls e.getMessage(), so a null e throws NullPointerException, and a
        // ModelException cause contributes its full formatted text.
        this(aCode, e.getMessage(),e);
    }

    public ModelException(final String aCode) {
        this.mCode = aCode;
    }

    public ModelException(final String aCode, final String aMessage) {
        this.mCode = aCode;
        this.mMessage = aMessage;
    }

    /**
     * Sets all three fields directly; no argument is checked for null.
     */
    public ModelException(final String aCode, final String aMessage, final Exception e) {
        this.mCode = aCode;
        this.mMessage = aMessage;
        this.mException = e;
    }


    @Override
    public String getMessage() {
        // Built on each call from the current fields, e.g. code "err_io" with no detail gives
        // "Abnormal situation Code err_io/ null".
        return "Abnormal situation Code " + mCode + "/ " + mMessage;
    }

    /**
     * Appends with no separator, e.g. "Timeout" then " on upload" gives "Timeout on upload"; a
     * null detail is replaced rather than prefixed with "null".
     */
    public void addToMessage(String aMessageToAdd) {
        if (this.mMessage == null) {
            this.mMessage = aMessageToAdd;
        } else {
            this.mMessage = this.mMessage + aMessageToAdd;
        }
    }

    /**
     * update the current code
     * @param aCode the code to set
     */
    public void setCode(String aCode) {
        this.mCode = aCode;
    }

    /**
     * @return the code
     */
    public String getCode() {
        // Returns the stored code unchanged; the single-Exception constructor copies it from a
        // wrapped ModelException.
        return this.mCode;
    }

    /**
     * @return the exception cause
     */
    public Exception getException() {
        // Returns the exception passed to a constructor that takes one, or null.
        return this.mException;
    }

    /**
     * @param aForceDisplay the forceDisplay to set
     */
    public void setForceDisplay(boolean aForceDisplay) {
        this.mForceDisplay = aForceDisplay;
    }

    /**
     * @return the forceDisplay
     */
    public boolean getForceDisplay() {
        return this.mForceDisplay;
    }


}
