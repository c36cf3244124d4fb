/*
 * Builds one complete page that lists every repository the sync repository manager knows about.
 * queryRepositoryItems sorts that list with a comparator built from the upload repository name and
 * wraps each entry in a RepositoryDescriptionItem. It may store the container in the controller's
 * list cache, then copies paging fields from the query onto it. The wrapper reads the controller's
 * package-visible fields directly and keeps no other state.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryComparator;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

class RepositoryQueryController$RepositoryQueryWrapper
{
  final RepositoryQueryController controller;

  RepositoryQueryController$RepositoryQueryWrapper(RepositoryQueryController controller)
  {
    this.controller = controller;
  }

  protected final DescriptionContainer<DescriptionItem> queryRepositoryItems(Object... params) throws ModelException {
    DescriptionContainer result = null;
    // params[0] must be a ListQueryDto. The cast runs even when no repositories exist.
    ListQueryDto listQueryDto = (ListQueryDto)params[0];
    ArrayList repositoryItems = this.controller.syncRepositoryManagerProvider.get().getRepositoryItems();
    // With a null or empty repository list nothing is built and null is returned, which callers
    // treat as no result.
    if ((repositoryItems != null) && (repositoryItems.size() > 0))
    {
      // Sorts the list returned by getRepositoryItems in place before indexes are assigned, so
      // index 0 is the first item after sorting.
      Collections.sort(repositoryItems, new RepositoryComparator(this.controller.apiConfigManager2.getUploadRepositoryName()));
      DescriptionContainer container = new DescriptionContainer();
      ArrayList descriptionItems = new ArrayList();
      int index = 0;
      Iterator iterator = repositoryItems.iterator(); result = container;

      // The first repository in sorted order is flagged as the default one
      while (iterator.hasNext()) {
        RepositoryItem repositoryItem = (RepositoryItem)iterator.next();
        descriptionItems.add(new RepositoryDescriptionItem(repositoryItem, index == 0));
        index++;
      }
      result.setTotalCount(repositoryItems.size());
      result.setResultList(descriptionItems);
      // The cache is written only when useCache accepts the query. Its key is the folder-detail
      // parameters mapped from the same query that the cache read in getRepositoryDescriptions
      // uses.
      if (controller.useCache(listQueryDto)) {
        controller.listCacheManager.saveDescriptionItems(controller.queryMapper.toFolderDetailQueryParameters(listQueryDto), result);
      }
      // Marked final and not first, unlike the cache path in getRepositoryDescriptions, which
      // marks its container first and not final.
      result.setFinalContainer(true);
      result.setFirstContainer(false);
      result.setStartItem(listQueryDto.getStartItem());
      result.setEndItem(listQueryDto.getEndItem());
      // The uid is the query's hashCode, the same value the cache path uses.
      result.setUid(listQueryDto.hashCode());
    }
    return result;
  }
}
