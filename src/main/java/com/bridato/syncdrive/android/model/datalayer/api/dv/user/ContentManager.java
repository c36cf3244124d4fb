/*
 * Declares the two DV content requests a transfer uses, one that creates content and one that
 * queries it, each reporting failure as a ModelException. It also declares pause, resume and
 * cancel hooks whose effect is left to each implementation.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;

/**
 * Uploads file content (whole or in chunks) to DV and asks whether content already exists there.
 */
public interface ContentManager {

    ContentResponse createContent(ContentCreateRequest createRequest) throws ModelException;

    ContentQueryResponse queryContent(ContentRequest request) throws ModelException;

    void onPaused();

    void onResumed();

    void cancel();
}
