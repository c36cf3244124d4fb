/*
 * Runs one-off downloads described by Android Bundles, on top of the pause and network handling
 * inherited from PauseableTransport. enqueueRequest wraps a bundle in a ModelRequest and hands it
 * to a RequestsQueue; the queue then calls startRequest, which submits an AdHocDownloader$3 task
 * to a thread pool and records the request, its Future and the task in requestParamsList. That
 * list is the shared state: every method that reads or changes it locks on the list itself.
 * Entries leave it when the queue reports the request finished, when a cancel succeeds, or when
 * startRequest prunes futures that are done. Pause and resume changes reach only running tasks
 * whose bundle sets "is_pausable".
 */
package com.bridato.syncdrive.android.model.transport;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class AdHocDownloader extends PauseableTransport implements Constants,
        RequestsQueue.OnTaskListener<Path, AdHocDownloader$AdHocDownloadBundle>, PauseableTransport$Callback {
    
    Set<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>> activeRequests;
    LinkedHashMap<String, String> requestExtras;
    private Context context;
    /**
     * One entry per submitted task, holding the request, its Future and the task object; it is
     * guarded by synchronizing on the list itself.
     */
    private ArrayList<AdHocDownloader$RequestParams> requestParamsList;
    private ExecutorService executor;
    private RequestsQueue<Path, AdHocDownloader$AdHocDownloadBundle> requestsQueue;
    /**
     * Points at the request queue, so a cancel made here is reported back to the queue that
     * scheduled the request.
     */
    OnRequestDoneListener<Path, AdHocDownloader$AdHocDownloadBundle> requestDoneListener;
    final Log log6;
    final Provider<FileDownloadController> fileDownloadControllerProvider;
    final TypeRecognizationUtils typeRecognizer;
    final ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;
    final FileContentMapper fileContentMapper;
    final HashtableWrapper hashtableWrapper;
    
    ThumbnailCacheManager.OnLoadResponseListener thumbnailListener;

    @Inject
    public AdHocDownloader(Context context,
                TypeRecognizationUtils typeRecognizer,
                Provider<FileDownloadController> fileDownloadControllerProvider,
                ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
                FileContentMapper fileContentMapper,
                HashtableWrapper hashtableWrapper,
                ConnectivityState connectivityState, TelephonyState telephonyState, BatteryState batteryState,
                Log log) {
        super(log, connectivityState, telephonyState, batteryState);
        // Thumbnail listener that changes nothing: decorate hands back the same drawable, onLoaded
        // is empty, and errors and loaded values are only written to the debug log.
        this.thumbnailListener = new ThumbnailCacheManager.OnLoadResponseListener()
        {
        @Override
            public final Drawable decorate(Drawable drawable, ThumbnailCacheManager.LoadRequest r) {
            return drawable;
        }
        @Override
            public final void onLoaded(ThumbnailCacheManager.LoadRequest r, Drawable drawable) {
        }
        @Override
            public final void onError(ThumbnailCacheManager.LoadRequest r, Throwable throwable) {
                AdHocDownloader.this.log6.debug("AdHocDownloader", "operation failed r.key: %s, r: %s", r.getKey(), r);
        }
        @Override
            public final void onValueLoaded(ThumbnailCacheManager.LoadRequest r, String value) {
                AdHocDownloader.this.log6.debug("AdHocDownloader", "value operation successful, r.key: %s, value: %s", r.getKey(), value);
        }
        };

        // A cached pool creates a thread when no idle one is free and reuses idle ones, so
        // concurrent downloads are not bounded by the pool; threads come from
        // AdHocDownloader$DownloadThreadFactory.
        this.executor = Executors.newCachedThreadPool(new AdHocDownloader$DownloadThreadFactory(this, (byte) 0));
        this.activeRequests = new HashSet<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>>();
        this.requestExtras = new LinkedHashMap<String, String>() {
        };
        this.log6 = log;
        this.context = context;
        this.typeRecognizer = typeRecognizer;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.fileDownloadControllerProvider = fileDownloadControllerProvider;
        this.fileContentMapper = fileContentMapper;
        this.hashtableWrapper = hashtableWrapper;
        this.requestParamsList = new ArrayList<AdHocDownloader$RequestParams>();

        // The queue is built with the same logger and gets this object both as a constructor
        // argument and, below, as its task listener, so startRequest, cancelRequest and
        // onRequestFinished are driven by it.
        this.requestsQueue = new RequestsQueue<Path, AdHocDownloader$AdHocDownloadBundle>(this.log6, 6, 10, true, true, this);
        this.requestsQueue.setTag("AdHocDownloader");
        this.requestsQueue.setRunningTimeout(120000);
        this.requestsQueue.setTaskListener(this);
        this.requestDoneListener = this.requestsQueue;
        this.setAllowedNetworks(-1, 0);
        this.listenServices();
        // The inherited callback field is assigned last, after the queue, the list and the service
        // listeners are set up.
        callback = this;
    }

    /**
     * Each call builds a new ModelRequest with TIMESTAMP priority; nothing here checks whether an
     * equal request is already queued.
     */
    public final void enqueueRequest(Bundle bundle, AdHocDownloader$AdHocDownloaderCallback<Path> callback) {
        this.requestsQueue.addRequest(new RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>(callback,
                new AdHocDownloader$AdHocDownloadBundle(bundle), RequestsQueue.RequestPriorityType.TIMESTAMP));
    }

    /**
     * Synchronized on this object, not on requestParamsList; it only reads the bundle and the
     * display, so it does not touch the task list.
     */
    private synchronized ItemQueryDto buildQueryDto(Bundle bundle) {
        String thumbPath;
        ItemQueryDto itemQueryDto;
        itemQueryDto = new ItemQueryDto();
        itemQueryDto.setTypeOfItem(bundle.getString("item_type"));
        thumbPath = bundle.getString("path");
        // The MIME type is always set to an empty string here, whatever the bundle holds.
        itemQueryDto.setMimeType("");
        itemQueryDto.setPath(new Path(thumbPath));
        itemQueryDto.setFileName(bundle.getString("name"));
        // Bundle.getLong yields 0 when the "file size" key is absent, so a missing size becomes 0.
        itemQueryDto.setSize(bundle.getLong("file size"));
        itemQueryDto.setContentToken(bundle.getString("content_token"));
        String fileName;
        // Only picture items get a renamed file, the preview-only flag and a target image size;
        // other items keep the bundle's name.
        if (itemQueryDto.getTypeOfItem().contains("PICTURE")) {
            fileName = bundle.getString("name");
            String ending = Path.retrieveExtension(fileName);
            // When the name yields no extension, "jpg" is used, so for example a name without a
            // dot becomes the mapped content token followed by ".jpg".
            if (TextUtils.isEmpty(ending)) {
                // Set default extension
                ending = "jpg";
            }
            // The stored file name is built from the mapped content token, not from the item's own
            // name; only its extension is kept.
            fileName = this.fileContentMapper.mapKey(bundle.getString("content_token")) + "." + ending;            
            itemQueryDto.setFileName(fileName);
            // Bundle.getBoolean with a false default, so the original link is requested only when
            // "download_original" is explicitly true.
            itemQueryDto.setOriginalLink(bundle.getBoolean("download_original", false));
            itemQueryDto.setOnlyPreview(true);

            // The default display size is only a fallback: "expected_image_width" and
            // "expected_image_height" from the bundle take precedence when present.
            Display defaultDisplay = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            itemQueryDto.setScreenWidth(bundle.getInt("expected_image_width", defaultDisplay.getWidth()));
            itemQueryDto.setScreenHeight(bundle.getInt("expected_image_height", defaultDisplay.getHeight()));
        }
        // These share fields are copied for every item type; missing keys give false or null as
        // Bundle returns them.
        itemQueryDto.setPlaylistItemShareByMe(bundle.getBoolean("is_playlist_item_share_by_me"));
        itemQueryDto.setShareUid(bundle.getString("share_uid"));
        itemQueryDto.setServer(bundle.getString("share_media_server"));
        return itemQueryDto;
    }

    /**
     * Try to cancel request. If it is in progress it is interrupted asynchronously. On interruption, Canceled action
     * is sent.
     *
     * @param request - model request to cancel
     * @return true/false for whether operation succeeded
     */
    private boolean cancelRequest2(RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle> request) {
        // Matching uses equals, not identity, because cancelBundleRequest passes a freshly built
        // ModelRequest rather than the one that was queued.
        log6.debug("AdHocDownloader", "cancelRequest.called");
        boolean success = false;
        synchronized (this.requestParamsList) {
            int index = 0;
            while (true) {
                int size = this.requestParamsList.size();
                if (index >= size) {
                    break;
                }
                AdHocDownloader$RequestParams params = this.requestParamsList.get(index);
                if (params.request.equals(request)) {
                    // Future.cancel(true) interrupts a running task; it returns false when the
                    // task has already completed or was cancelled, and then the entry stays and
                    // scanning goes on.
                    success = params.future.cancel(true);
                    if (success) {
                        log6.debug("AdHocDownloader", "task: %s get canceled", params.future);
                        // Removing before notifying keeps the entry from being counted or
                        // cancelled twice while the queue handles onRequestCanceled.
                        this.requestParamsList.remove(index);
                        if (this.requestDoneListener != null) {
                            request.setRequestState(RequestsQueue.RequestState.CANCELED);
                            this.requestDoneListener.onRequestCanceled(request);
                        }

                        // Marks the caller's bundle so any code holding the same bundle can see
                        // that the request was cancelled.
                        if (params.request.getParams().getBundle() != null) {
                            params.request.getParams().getBundle().putBoolean("bundle_request_cancelled", true);
                        }

                        if (params.callable != null) {
                            // The task's own cancel is called in addition to interrupting its
                            // Future.
                            params.callable.cancel();
                        }
                        // Only the first entry whose cancel succeeds is handled; a false result
                        // means no matching entry was found or none could be cancelled.
                        break;
                    }
                }
                index++;
            }
        }

        return success;
    }

    /**
     * Builds a new ModelRequest from the bundle and callback so that equals can find the queued
     * one in the task list.
     */
    public final boolean cancelBundleRequest(Bundle bundle, AdHocDownloader$AdHocDownloaderCallback<Path> callback) {
        return this.cancelRequest2(new RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>(callback,
                new AdHocDownloader$AdHocDownloadBundle(bundle), RequestsQueue.RequestPriorityType.TIMESTAMP));
    }

    /**
     * The downloads submitted and not yet finished or cancelled.
     */
    public final int getActiveDownloadCount() {
        // Counts list entries, which can include tasks already done until onRequestFinished or the
        // pruning in startRequest removes them.
        synchronized (requestParamsList) {
            return requestParamsList.size();
        }
    }

    @Override
    public final int getExtraRunningCount() {
        return -1;
    }

    /**
     * Called when request is starting to exetute.
     *
     * @param request - model requests that contains executed task
     */
    @Override
    public final void startRequest(RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle> request) {
        // The request is marked READY before submission, even when the executor turns out to be
        // shut down.
        request.setRequestState(RequestsQueue.RequestState.READY);
        this.log6.debug("AdHocDownloader", "onTaskExecute.called");
        // After a shutdown the request is only logged; nothing is submitted or tracked for it.
        if (!executor.isShutdown()) {
            synchronized (requestParamsList) {
                AdHocDownloader$3 task = new AdHocDownloader$3(this, request);
                // The task object is kept next to its Future so pause, resume and cancel can be
                // called on it directly.
                requestParamsList.add(new AdHocDownloader$RequestParams(request, executor.submit(task), task));
            }
        } else {
            log6.debug("AdHocDownloader", "mExecutor is shutdown!");
        }
        synchronized (requestParamsList) {
        // Prunes entries whose futures are done or cancelled; i-- keeps the index on the element
        // that slid into the removed slot, e.g. removing index 1 of 3 moves the old index 2 to 1,
        // which is checked next.
        for (int i = 0; i < requestParamsList.size(); i++) {
            AdHocDownloader$RequestParams requestParams = requestParamsList.get(i);
            if (requestParams != null) {
                Future<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>> result = requestParams.future;
                if (result != null && (result.isDone() || result.isCancelled())) {
                    requestParamsList.remove(i);
                    i--;
                }
            }
        }
        }
    }

    /**
     * Try to cancel request. If it is in progress it is interrupted asynchronously. On interruption, Canceled action
     * is sent.
     *
     * @param request - model request to cancel
     * @return true/false for whether operation succeeded
     */
    @Override
    public final boolean cancelRequest(RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle> request) {
        // Same path as cancelBundleRequest, but with the queue's own request object.
        return cancelRequest2(request);
    }

    /**
     * Called when has been finished or after cancelation.
     *
     * @param request - model requests that contains executed/canceled task
     */
    @Override
    public final void onRequestFinished(RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle> request) {
        // Removes only the first entry equal to the request; a request with no entry, such as one
        // already cancelled, leaves the list unchanged.
        synchronized (requestParamsList) {
            for (int i = 0; i < requestParamsList.size(); i++) {
                if (requestParamsList.get(i).request.equals(request)) {
                    requestParamsList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Cancel all model requests
     */
    public final void cancel() {
        // Entries whose futures are already done cannot be cancelled and stay in the list.
        log6.debug("AdHocDownloader", "cancel.called");
        int i;
        synchronized (requestParamsList) {
            for (i = 0; i < requestParamsList.size(); i = i + 1) {
                AdHocDownloader$RequestParams params = requestParamsList.get(i);
                RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle> request = params.request;
                if (params.future.cancel(true)) {
                    log6.debug("AdHocDownloader", "task: %s get canceled", new Object[]{params.future});
                    requestParamsList.remove(i);
                    // the next entry has moved into this index
                    i--;
                    if (requestDoneListener != null) {
                        request.setRequestState(RequestsQueue.RequestState.CANCELED);
                        requestDoneListener.onRequestCanceled(request);
                    }
                    if (params.request.getParams().getBundle() != null) {
                        params.request.getParams().getBundle().putBoolean("bundle_request_cancelled", true);
                    }
                    if (params.callable != null) {
                        params.callable.cancel();
                    }
                }
            }
        }
    }

    /**
     * Roaming is no pause reason of its own here: the network permission (reason 2048) decides.
     */
    @Override
    public final synchronized void onRoaming() {
        // Only resumes for reason 128; nothing is paused here.
        log6.debug("AdHocDownloader", "onRoaming[0x%h]", this);
        resumeFor(128);
    }

    @Override
    public final synchronized void onNotRoaming() {
        log6.debug("AdHocDownloader", "onNotRoaming[0x%h]", this);
        // 0x80 equals 128, so the override bit for the reason being resumed is cleared before
        // resuming it.
        overrideFlags &= ~0x80;
        resumeFor(128);
    }

    /**
     * The user waits for an ad hoc download, so a low battery does not pause it.
     */
    @Override
    public final void onBatteryLow() {
        log6.debug("AdHocDownloader", "onBatteryLow[0x%h]: not paused", this);
    }

    @Override
    public final void onBatteryOk() {
        // Only logs, since a low battery never paused anything here.
        log6.debug("AdHocDownloader", "onBatteryOk[0x%h]", this);
    }

    @Override
    public final boolean shouldCheckNetworks() {
        // Always true, so network checks stay active for these downloads.
        return true;
    }

    /**
     * Every network is allowed to ad hoc downloads (no callback networks), so the user is never
     * asked.
     */
    @Override
    public final boolean onSwitchingToGreyNetwork() {
        return true;
    }

    /**
     * Static bridge that lets code outside this class call the private buildQueryDto.
     */
    static ItemQueryDto access$3000(AdHocDownloader downloader, Bundle bundle) {
        return downloader.buildQueryDto(bundle);
    }

    @Override
    public final void onPauseReasonChange(int pauseReasonsBitsSet, boolean shouldResume) {
        log6.debug("AdHocDownloader", "onPauseReasonChange(0x%x, isResume==%b)", pauseReasonsBitsSet, shouldResume);
        synchronized (requestParamsList) {
            // Each live, pausable entry with a task object gets the change through its request's
            // callback, which is cast to AdHocDownloader$AdHocDownloaderCallback.
            for (int i = 0; i < requestParamsList.size(); i++) {
                AdHocDownloader$RequestParams requestParams = requestParamsList.get(i);
                if (requestParams != null) {
                    Future<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>> result = requestParams.future;
                    if (result != null && !result.isDone() && !result.isCancelled() && isPausable(requestParams)
                            && requestParams.callable != null) {
                        AdHocDownloader$AdHocDownloaderCallback<Path> adHocDownloaderCallback = (AdHocDownloader$AdHocDownloaderCallback<Path>) requestParams.request
                                .getCallback();
                        adHocDownloaderCallback.onPauseChanged(pauseReasonsBitsSet, shouldResume);
                    }
                }
            }
        }
    }

    @Override
    public final boolean pauseFor(int pauseReasonsBitsSet) {
        log6.debug("AdHocDownloader", "pause(0x%x)", pauseReasonsBitsSet);
        // The base class decides first; the tasks are paused only when it returns true.
        boolean result = super.pauseFor(pauseReasonsBitsSet);
        if (result) {
            synchronized (requestParamsList) {
                for (int i = 0; i < requestParamsList.size(); i++) {
                    AdHocDownloader$RequestParams requestParams = requestParamsList.get(i);
                    if (requestParams != null) {
                        Future<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>> future = requestParams.future;
                        // Done, cancelled and non-pausable tasks are skipped, so a finished
                        // download is never paused.
                        if (future != null && !future.isDone() && !future.isCancelled() && isPausable(requestParams)
                                && requestParams.callable != null) {
                            requestParams.callable.pause();
                        }
                    }
                }

            }
        }
        return result;
    }

    @Override
    public final boolean resumeFor(int pauseReasonsBitsSet) {
        log6.debug("AdHocDownloader", "resume(0x%x)", pauseReasonsBitsSet);
        // Same order as pauseFor: running tasks are resumed only when the base class reports a
        // change.
        boolean result = super.resumeFor(pauseReasonsBitsSet);
        if (result) {
            synchronized (requestParamsList) {
                for (int i = 0; i < requestParamsList.size(); i++) {
                    AdHocDownloader$RequestParams requestParams = requestParamsList.get(i);
                    if (requestParams != null) {
                        Future<RequestsQueue.ModelRequest<Path, AdHocDownloader$AdHocDownloadBundle>> future = requestParams.future;
                        if (future != null && !future.isDone() && !future.isCancelled() && isPausable(requestParams)
                                && requestParams.callable != null) {
                            requestParams.callable.resume();
                        }
                    }
                }

            }
        }
        return result;
    }

    private static boolean isPausable(AdHocDownloader$RequestParams requestParams) {
        // Defaults to false, so a bundle without "is_pausable" keeps downloading through every
        // pause and never gets onPauseChanged.
        return requestParams.request.getParams().bundle.getBoolean("is_pausable", false);
    }
}
