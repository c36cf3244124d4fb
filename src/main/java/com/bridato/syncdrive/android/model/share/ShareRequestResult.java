/*
 * Outcome of one share request: a success flag, any returned share, and the params it ran with;
 * getRequestType yields null when params was never set.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.share.ShareRequestParams.RequestType;

public class ShareRequestResult {
    public boolean success = false;

    public ShareDescriptionItem share;

    public ShareRequestParams params;

    public final RequestType getRequestType() {
        return params != null ? params.requestType : null;
    }
}
