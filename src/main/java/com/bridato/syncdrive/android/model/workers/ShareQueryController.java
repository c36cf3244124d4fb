/*
 * Entry point for share listings. queryShares queues a request only while the app is online and
 * never returns data itself. The queue then asks createTask for a ShareQueryTask, which calls the
 * share manager and reports to the callback.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;

public class ShareQueryController extends AbstractQueryController<ShareDescriptionItem> {

    /**
     * Read directly by ShareQueryTask to load shares.
     */
    final ShareManager shareManager;
    private final OfflineModeManager offlineModeManager;


    @Inject
    public ShareQueryController(Context context,
                                QueryMapper queryMapper, ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager,
                                Log log, PageCountHelper pageCountHelper, ShareManager shareManager, 
                                OfflineModeManager offlineModeManager) {
        // Passes null for the list cache manager, and this controller reads no cache.
        super(context, queryMapper, null, apiConfigManager, authenticationManager, log, pageCountHelper);
        this.shareManager = shareManager;
        this.offlineModeManager = offlineModeManager;
    }

    @Override
    protected final void init() {
        // The same tag string as ShareResourcesQueryController's queue.
        requestsQueue.setTag("ShareQuery");
    }

    /**
     * Always returns null. Any result comes only through the callback.
     */
    public final DescriptionContainer<ShareDescriptionItem> queryShares(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<ShareDescriptionItem>> listGuiCallback) {

        if (offlineModeManager.isAppInOnlineMode()) {
            // A concurrency limit of -1 in the query means the default of 4, and requests are
            // ordered by timestamp. Offline calls are only logged, so the callback is never
            // invoked.
            requestsQueue.addRequest(new RequestsQueue.ModelRequest<DescriptionContainer<ShareDescriptionItem>, ListQueryDto>(listGuiCallback, listQueryDto, (listQueryDto.getMaxAllowedConcurrentQueries() == -1) ?
                    4 : listQueryDto.getMaxAllowedConcurrentQueries(), listQueryDto.getAllowedCancelQuery(),
                    RequestsQueue.RequestPriorityType.TIMESTAMP));
        } else {
            log.debug("ShareQueryController", "not online mode, ignore server query");
        }
        return null;
    }

    @Override
    protected final AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<ShareDescriptionItem>> createTask(RequestsQueue.ModelRequest<DescriptionContainer<ShareDescriptionItem>, ListQueryDto> request) {
        // Each queued request gets its own task bound to this controller.
        return new ShareQueryController$ShareQueryTask(this, log, request);
    }
}
