/*
 * Holds the ApiConfigManager that restore tasks share and builds the two objects their searches
 * need: a query aimed at the default repository and paging parameters for an all-files search.
 * Subclasses create both once and then change the page number themselves as they walk the results.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query.SearchQueryItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Base of the tasks that look into the user's cloud for content to restore: they search every
 * file of the default repository, page by page.
 */
public abstract class AbstractRestoreTask extends AsyncTask {

    protected final ApiConfigManager apiConfigManager;

    protected AbstractRestoreTask(Log log, ApiConfigManager apiConfigManager) {
        super(log);
        this.apiConfigManager = apiConfigManager;
    }

    /**
     * The repository name is read when this is called, not when the task is built.
     */
    protected final ItemRepositoryQuery createItemRepositoryQuery() {
        ItemRepositoryQuery query = new ItemRepositoryQuery();
        query.setRepoName(apiConfigManager.getDefaultRepoName());
        return query;
    }

    /**
     * A search for every file, count files per page, starting at the first page.
     */
    protected final FolderDetailQueryParameters createQueryParameters(int count) {
        FolderDetailQueryParameters params = new FolderDetailQueryParameters();
        params.setSearchQuery(new SearchQueryItem("file:true"));
        params.setCount(count);
        // Pages start at 1; callers move through later pages by calling setPage on the returned
        // object.
        params.setPage(1);
        return params;
    }
}
