/*
 * Holds a download request together with the Future and the callable that run it; two holders are
 * equal when their requests are equal.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;

import java.util.concurrent.Future;

class AdHocDownloader$RequestParams {
    AdHocDownloader$AdHocDownloadCallable<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>> callable;
    Future<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>> future;
    RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle> request;

    public AdHocDownloader$RequestParams(RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle> request, Future<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>> future, AdHocDownloader$AdHocDownloadCallable<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>> callable) {
        this.request = request;
        this.future = future;
        this.callable = callable;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores future and callable, so a holder built around an equal request matches
        // by equals, for example in a list's indexOf or remove.
        return (o instanceof AdHocDownloader$RequestParams) && this.request.equals(((AdHocDownloader$RequestParams) o).request);
    }
}
