/*
 * Background task that fetches one page of resources in a share and delivers it to the request's
 * list callback. doInBackground asks the share manager for the page at the query's cursor,
 * collecting items into the results field. It builds a container with a total estimate, a slice
 * for the item range and next/previous links. The exception field carries a failure to the
 * post-execute step. There, a share-not-found error is swallowed and any other outcome goes to
 * onResult or onError.
 */
package com.bridato.syncdrive.android.model.workers;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareResourcesQueryController$ShareResourcesQueryTask extends
		AbstractQueryController$AbstractQueryTask<Object, Void, 
		DescriptionContainer<ShareResourceDescriptionItem>> {
	
	final ShareResourcesQueryController controller;
	/**
	 * Reused across runs. getResourcesOfShare fills it as an output argument.
	 */
	List<ShareResourceDescriptionItem> results = new ArrayList();
	/**
	 * Set only in the catch block. Whenever doInBackground returns null, this field has been set.
	 */
	ModelException exception = null;
	ListGuiCallback<DescriptionContainer<ShareResourceDescriptionItem>> callback;

	public ShareResourcesQueryController$ShareResourcesQueryTask(ShareResourcesQueryController controller, 
			Log log, 
			RequestsQueue.ModelRequest<DescriptionContainer<ShareResourceDescriptionItem>, 
			ListQueryDto> modelRequest) {
		super(controller, log);
		this.controller = controller;
		this.modelRequest = modelRequest;
		callback = 
				((ListGuiCallback)modelRequest.getCallback());
	}


	@Override
	final RequestsQueue.ModelRequest<DescriptionContainer<ShareResourceDescriptionItem>, 
			ListQueryDto> getModelRequest() {
		return modelRequest;
	}
	
	
	@Override
	protected DescriptionContainer<ShareResourceDescriptionItem> doInBackground(Object... params) {
		

            // Cleared first so the container holds only items from this fetch.
            this.results.clear();
            DescriptionContainer container = new DescriptionContainer();
            List tempList = Collections.synchronizedList(new ArrayList());
            // Although requests are typed with ListQueryDto, params[0] must actually be a
            // ShareResourcesQueryDto.
            ShareResourcesQueryDto queryDto = (ShareResourcesQueryDto)params[0];

            try {
            String[] links;
            // Only the first page or a page with a cursor can still be fetched
            if ((queryDto.getStartItem() == 1) || ((queryDto.getStartItem() > 1) && (!TextUtils.isEmpty(queryDto.getCursor()))))
            {
               // The share manager adds items to results and returns the links array. Element 0
               // becomes the next link and element 1 the previous link.
               links = this.controller.shareManager.getResourcesOfShare(queryDto.getShareUid(), queryDto.getCursor(), this.controller.dtoBuilder.getResourceTypeFromQuery(queryDto), this.controller.dtoBuilder.getResourceSubTypeFromQuery(queryDto), queryDto.getPageSize(), this.results, queryDto.isOwner());
            }
            else
            {
              this.mLog.debug("ShareQueryController", "reach the end of resources"); 
              // No fetch happens here, so results stay empty and no links are set. For example,
              // start 41 with no cursor and a page start of 40 gives indexes 0 and 0, an empty
              // list and a total of 0.
              links = null;
            }
            tempList.addAll(this.results);
            // The total is the count of items before this page plus the fetched ones. For example,
            // start 21 with 10 items gives 30.
            container.setTotalCount(queryDto.getStartItem() + -1 + this.results.size());
            // The 1-based range is turned into 0-based indexes relative to the page start, and
            // endIndex is clamped to the fetched size.
            int startIndex = queryDto.getStartItem() - this.controller.getPageStartIndex(queryDto.getStartItem(), queryDto) - 1;
            int endIndex = queryDto.getEndItem() - this.controller.getPageStartIndex(queryDto.getStartItem(), queryDto);
            if (endIndex >= tempList.size())
              endIndex = tempList.size();
            // An empty or inverted range gives an empty list instead of calling subList.
            container.setResultList(endIndex > startIndex ? tempList.subList(startIndex, endIndex) : new ArrayList());
            container.setStartItem(queryDto.getStartItem());
            container.setEndItem(queryDto.getEndItem());
            container.setFinalContainer(true);
            container.setFirstContainer(false);
            // With links present, the container carries the cursors for the neighbouring pages.
            if (links != null)
            {
              container.setNextLink(links[0]);
              container.setPrevLink(links[1]);
            }
            // An empty slice overrides the estimated total with 0.
            if (endIndex <= startIndex)
              container.setTotalCount(0);
            return container;
            }
            catch (ModelException e)
            { this.exception = e;
            // The stack trace is printed and null is returned, so the post-execute step sees the
            // stored exception.
            e.printStackTrace();
            return null;
            }
 	}

	@Override
	protected void onPostExecute(DescriptionContainer<ShareResourceDescriptionItem> result) {
		 try
         {
           if (result == null)
           {
             if (!this.callback.isCancelled())
             {
               // Share-not-found is only logged, so the callback gets neither a result nor an
               // error.
               if ((this.exception != null) && ("err_share_not_found".equals(this.exception.getCode())))
                 this.mLog.debug("ShareQueryController", "share not found, ignored");
               else
                 this.callback.onError(this.exception);
             }
             else
               this.mLog.debug("ShareQueryController", "Drop the callback silently.");
           }
           else
             this.callback.onResult(result);
         }
         finally
         {
           finishRequest();
         }
	}
}
