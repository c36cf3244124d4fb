/*
 * Serves the resources inside a share in two ways. queryShareResources queues a paged request
 * while online, and createTask turns it into a ShareResourcesQueryTask that reports to the
 * callback. loadAllShareResources instead walks every page synchronously on the calling thread by
 * following the next-page cursor, bypassing the queue. Both use the same share manager and
 * resource call.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ShareResourcesQueryController extends AbstractQueryController<ShareResourceDescriptionItem> {

    final ShareManager shareManager;
    private final OfflineModeManager offlineModeManager;
    /**
     * Read by the task to turn a query into the resource type and subtype arguments.
     */
    final CsDtoBuilder dtoBuilder;

    @Inject
    public ShareResourcesQueryController(Context context,
                                         QueryMapper queryMapper, ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager,
                                         Log log, PageCountHelper pageCountHelper, ShareManager shareManager, OfflineModeManager offlineModeManager,
                                         CsDtoBuilder dtoBuilder) {
        // Passes null for the list cache manager, and this controller reads no cache.
        super(context, queryMapper, null, apiConfigManager, authenticationManager, log, pageCountHelper);
        this.shareManager = shareManager;
        this.offlineModeManager = offlineModeManager;
        this.dtoBuilder = dtoBuilder;
    }

    @Override
    protected final void init() {
        // The same tag string as ShareQueryController's queue.
        requestsQueue.setTag("ShareQuery");
    }

    /**
     * Always returns null. Pages arrive only through the callback, and offline calls are only
     * logged.
     */
    public final DescriptionContainer<DescriptionItem> queryShareResources(ListQueryDto listQueryDto, ListGuiCallback<DescriptionContainer<ShareResourceDescriptionItem>> listGuiCallback) {

        if (offlineModeManager.isAppInOnlineMode()) {
            // A concurrency limit of -1 in the query means the default of 4, and requests are
            // ordered by timestamp.
            requestsQueue.addRequest(new RequestsQueue.ModelRequest<DescriptionContainer<ShareResourceDescriptionItem>, ListQueryDto>(listGuiCallback, listQueryDto, (listQueryDto.getMaxAllowedConcurrentQueries() == -1) ?
                    4 : listQueryDto.getMaxAllowedConcurrentQueries(), listQueryDto.getAllowedCancelQuery(), RequestsQueue.RequestPriorityType.TIMESTAMP));
        } else {
            log.debug("ShareQueryController", "not online mode, ignore server query");
        }
        return null;
    }

    @Override
    protected final AbstractQueryController$AbstractQueryTask<Object, Void, DescriptionContainer<ShareResourceDescriptionItem>> createTask(RequestsQueue.ModelRequest<DescriptionContainer<ShareResourceDescriptionItem>, ListQueryDto> request) {
        return new ShareResourcesQueryController$ShareResourcesQueryTask(this, log, request);
    }

    /**
     * Blocks until every page is read. A ModelException from any page propagates and the pages
     * already collected are lost.
     */
    public final List<ShareResourceDescriptionItem> loadAllShareResources(String shareUid, String resourceType, String resourceSubType, int pageSize, boolean owner) throws ModelException {
        List<ShareResourceDescriptionItem> resources = new ArrayList<ShareResourceDescriptionItem>();
        // Starts as two null entries, so the first call passes a null cursor.
        String[] links = new String[2];
        // Follow the next-page cursor until the server returns no further link
        do {
            // A new list each round. getResourcesOfShare fills it as an output argument.
            List<ShareResourceDescriptionItem> tempList = new ArrayList<ShareResourceDescriptionItem>();
            // The returned array replaces links. Its element 0 becomes the cursor for the next
            // round.
            links = shareManager.getResourcesOfShare(shareUid, links[0], resourceType, resourceSubType, pageSize, tempList, owner);
            resources.addAll(tempList);
        } while (links != null && !TextUtils.isEmpty(links[0]));

        // Pages are appended in fetch order. If the first page is empty and has no next link, the
        // list comes back empty.
        return resources;
    }
}
