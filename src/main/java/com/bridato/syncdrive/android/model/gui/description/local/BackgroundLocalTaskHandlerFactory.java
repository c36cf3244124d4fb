/*
 * Declares how callers obtain BackgroundLocalTaskHandler instances: either bare, or bound to one
 * queued model request and the listener that receives its result, a DescriptionContainer of
 * DescriptionItem built from a LocalModelRequestParam that wraps a QueryDto.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;

public interface BackgroundLocalTaskHandlerFactory {
    BackgroundLocalTaskHandler createTaskHandler();

    /**
     * Both arguments share the same result and parameter types, so the listener always matches the
     * request it is given with.
     */
    BackgroundLocalTaskHandler createTaskHandler(
            OnRequestDoneListener<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> aListener,
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> aRequest);
}
