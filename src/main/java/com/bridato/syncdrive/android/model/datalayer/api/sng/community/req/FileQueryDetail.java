/*
 * Carries what one send request needs: the items to send, a path, several text fields and ids.
 * Senders read it through the getters and dump it to the debug log with logFields;
 * MediaManagerImpl.send calls logFields before building its send operation.
 */
package com.bridato.syncdrive.android.model.datalayer.api.sng.community.req;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.sendview.DataToSend;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper that encapsulate an item to send
 */
public class FileQueryDetail {

    /**
     * Created empty in the constructor and never replaced, so getDataToSendList returns this same
     * instance and callers fill it in place.
     */
    private List<DataToSend> dataToSendList;
    private Path path;
    private String title;
    private String subject;
    private String message;
    private String contentToken;
    private String snsUid;
    private String playlistId;
    private String description;

    public FileQueryDetail() {
        dataToSendList = new ArrayList<DataToSend>();
        // Only title gets a starting value; path and the other strings stay null until assigned.
        title = "";
    }

    public final List<DataToSend> getDataToSendList() {
        return dataToSendList;
    }

    public final String getMessage() {
        return message;
    }

    public final String getSubject() {
        return subject;
    }

    public final Path getPath() {
        return path;
    }

    public final String getContentToken() {
        return contentToken;
    }

    /**
     * Writes eight debug lines under one tag, covering path and the seven strings; the items in
     * dataToSendList are not logged.
     */
    public final void logFields(final Log log) {
        log.debug("datalayer.api.sng.community.req.FileQueryDetail", "mPath         = %s", path);
        log.debug("datalayer.api.sng.community.req.FileQueryDetail", "mTitle        = %s", title);
        log.debug("datalayer.api.sng.community.req.FileQueryDetail", "mSubject      = %s", subject);
        log.debug("datalayer.api.sng.community.req.FileQueryDetail", "mMessage      = %s", message);
        log.debug("datalayer.api.sng.community.req.FileQueryDetail", "mContentToken = %s", contentToken);
        log.debug("datalayer.api.sng.community.req.FileQueryDetail", "mSnsUid       = %s", snsUid);
        log.debug("datalayer.api.sng.community.req.FileQueryDetail", "mPlaylistId   = %s", playlistId);
        log.debug("datalayer.api.sng.community.req.FileQueryDetail", "mDescription  = %s", description);
    }

}
